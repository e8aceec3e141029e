/*
 * Builds plain-text labels for quest objectives: category names stripped of color codes, material
 * names in title case, and one progress line per active quest. Travel objectives carry their
 * condition as a material, and the matcher, normaliser and label helpers treat a null or air
 * material as the compass, the "any distance" case. progressLine ties these together by picking a
 * verb per objective type and reusing prettyMaterial and travelConditionLabel. All methods are
 * static and share no state.
 */
package com.sydedex.minecraft.questcitizens.util;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * Plain-text labels for quest objectives and progress lines.
 */
public final class QuestObjectiveFormat {

    /**
     * Only static helpers; no instances are made.
     */
    private QuestObjectiveFormat() {
    }

    /**
     * Category name without Minecraft color codes; falls back to the category id.
     */
    public static String categoryPlain(ConfigManager config, String categoryId) {
        var cat = config.getCategory(categoryId);
        if (cat == null) {
            return categoryId;
        }
        // Display names use '&' codes, so they are translated first; stripColor only removes the
        // translated codes.
        String withColors = ChatColor.translateAlternateColorCodes('&', cat.displayName());
        String plain = ChatColor.stripColor(withColors);
        // A name made only of color codes strips to blank, so the category id is used instead.
        return plain == null || plain.isBlank() ? categoryId : plain;
    }

    public static String prettyMaterial(Material material) {
        // Each underscore-separated word is title-cased and joined with spaces, e.g. DIAMOND_ORE
        // gives "Diamond Ore"; empty parts from doubled underscores stay empty and leave a double
        // space.
        return Arrays.stream(material.name().split("_"))
                .map(part -> part.isEmpty()
                        ? part
                        : Character.toUpperCase(part.charAt(0)) + part.substring(1).toLowerCase())
                .collect(Collectors.joining(" "));
    }

    public static boolean isCookFurnaceOutput(Material output) {
        return ObjectiveMaterialCatalog.isCookingRecipeOutput(output);
    }

    public static String furnaceOutputVerb(Material output) {
        // Edible outputs read "Cook" and everything else, null included, reads "Smelt".
        return output != null && output.isEdible() ? "Cook" : "Smelt";
    }

    public static List<Material> resolveTravelMaterialPool(List<Material> mats) {
        if (mats == null || mats.isEmpty()) {
            return defaultTravelVariants();
        }
        // Null and air entries are dropped, and an all-dropped list falls back to the defaults, so
        // the returned pool is never empty.
        List<Material> filtered = mats.stream()
                .filter(m -> m != null && !m.isAir())
                .toList();
        return filtered.isEmpty() ? defaultTravelVariants() : filtered;
    }

    /** Travel: allow compass or any configured transport/location material on the active quest. */
    public static boolean travelProgressMatches(Material questMaterial, Set<Material> travelTags) {
        // With no tags nothing matches, not even the compass.
        if (travelTags == null || travelTags.isEmpty()) {
            return false;
        }
        // A null or air quest material counts as the compass, the same mapping
        // normalizeTravelQuestMaterial applies.
        if (questMaterial == null || questMaterial.isAir()) {
            return travelTags.contains(Material.COMPASS);
        }
        return travelTags.contains(questMaterial);
    }

    public static Material normalizeTravelQuestMaterial(Material material) {
        return material == null || material.isAir() ? Material.COMPASS : material;
    }

    public static List<Material> defaultTravelVariants() {
        return List.of(
                Material.COMPASS,
                Material.CARROT_ON_A_STICK,
                Material.HORSE_SPAWN_EGG,
                Material.DONKEY_SPAWN_EGG,
                Material.MULE_SPAWN_EGG,
                Material.CAMEL_SPAWN_EGG,
                Material.LLAMA_SPAWN_EGG,
                Material.PIG_SPAWN_EGG,
                Material.STRIDER_SPAWN_EGG,
                Material.LEATHER_BOOTS,
                Material.OAK_BOAT,
                Material.MINECART,
                Material.CLOCK,
                Material.REDSTONE_TORCH,
                Material.DEEPSLATE);
    }

    public static String travelConditionLabel(Material material) {
        if (material == null || material.isAir()) {
            return "any distance";
        }
        // Materials outside this list fall back to their pretty name, e.g. SADDLE gives "Saddle".
        return switch (material) {
            case COMPASS -> "any distance";
            case CARROT_ON_A_STICK -> "by any vehicle";
            case HORSE_SPAWN_EGG -> "by horse";
            case DONKEY_SPAWN_EGG -> "by donkey";
            case MULE_SPAWN_EGG -> "by mule";
            case CAMEL_SPAWN_EGG -> "by camel";
            case LLAMA_SPAWN_EGG -> "by llama";
            case PIG_SPAWN_EGG -> "by pig";
            case STRIDER_SPAWN_EGG -> "by strider";
            case LEATHER_BOOTS -> "on foot";
            case OAK_BOAT -> "by boat";
            case MINECART -> "by minecart";
            case CLOCK -> "during day";
            case REDSTONE_TORCH -> "at night";
            case DEEPSLATE -> "in caves";
            default -> prettyMaterial(material);
        };
    }

    public static String progressLine(QuestModels.ActiveQuest q) {
        // The switch expression has no default, so it must cover every objective type; a new type
        // needs a verb here to compile.
        String verb = switch (q.objectiveType()) {
            case BLOCK_BREAK -> "Break ";
            case BLOCK_BREAK_SILK_TOUCH -> "Break ";
            case ITEM_TURN_IN -> "Bring ";
            case KILL_MOBS -> "Kill ";
            case FISH_CATCH -> "Catch ";
            case SMELT_ITEMS -> furnaceOutputVerb(q.material()) + " ";
            case CRAFT_ITEMS -> "Craft ";
            case PLANT_CROPS -> "Plant ";
            case HARVEST_MATURE_CROPS -> "Harvest ";
            case BREED_ANIMALS -> "Breed ";
            case SHEAR_ANIMALS -> "Shear ";
            case TRAVEL_DISTANCE -> "Travel ";
            case ITEM_USE -> "Use ";
            case BLOCK_PLACE -> "Place ";
            case BREW_POTIONS -> "Brew ";
            case ENCHANT_ITEM -> "Enchant ";
            case FISH_TREASURE -> "Fish ";
            case TRADE_VILLAGER -> "Trade ";
            case TAME_ANIMALS -> "Tame ";
            case SMITHING_UPGRADE -> "Apply trim to ";
            case EXPLORE_BIOMES -> "Visit ";
        };
        String target = q.material() == null || q.material().isAir()
                ? ""
                : prettyMaterial(q.material());
        if (q.objectiveType() == QuestModels.ObjectiveType.KILL_MOBS
                || q.objectiveType() == QuestModels.ObjectiveType.BREED_ANIMALS
                || q.objectiveType() == QuestModels.ObjectiveType.SHEAR_ANIMALS
                || q.objectiveType() == QuestModels.ObjectiveType.TAME_ANIMALS) {
            // Spawn eggs stand for the mob itself, so PIG_SPAWN_EGG reads "Pig" rather than "Pig
            // Spawn Egg".
            target = target.replace(" Spawn Egg", "");
        }
        // Turn-ins show only the required amount and no progress, e.g. amount 5 of DIAMOND gives
        // "Bring 5x Diamond".
        if (q.objectiveType() == QuestModels.ObjectiveType.ITEM_TURN_IN) {
            return target.isBlank()
                    ? "Bring " + q.amount() + "x"
                    : "Bring " + q.amount() + "x " + target;
        }
        // Biome goals ignore the material and count distinct visits.
        if (q.objectiveType() == QuestModels.ObjectiveType.EXPLORE_BIOMES) {
            return "Visit different biomes " + q.progress() + "/" + q.amount();
        }
        if (q.objectiveType() == QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
            // The travel label replaces the target, e.g. HORSE_SPAWN_EGG at 120 of 500 gives
            // "Travel by horse 120/500".
            return "Travel " + travelConditionLabel(q.material()) + " " + q.progress() + "/" + q.amount();
        }
        // Trimming the verb drops its trailing space when there is no target, giving "Kill 3/10"
        // rather than a double space.
        return target.isBlank()
                ? verb.trim() + " " + q.progress() + "/" + q.amount()
                : verb + target + " " + q.progress() + "/" + q.amount();
    }
}
