/*
 * Decides which Bukkit materials a quest editor accepts for each objective type, and how those
 * materials are stored and shown. A material added in the editor goes through normalize first,
 * which folds seeds, produce and vehicle variants into one canonical material. isAllowed then
 * tests that canonical value against a rule for the objective type, and hint gives the message to
 * show when it is rejected. editorIcon reverses the crop folding so that stored crop blocks
 * display as their seed or produce items. The fixed pools are EnumSets built when the class loads,
 * while CRAFT_ITEMS and ENCHANT_ITEM query the running server's recipes and enchantments on each
 * call.
 */
package com.sydedex.minecraft.questcitizens.util;

import com.sydedex.minecraft.questcitizens.model.QuestModels.ObjectiveType;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Java Edition-style rules for which concrete materials may fill each {@link ObjectiveType} pool.
 */
public final class QuestEditorMaterialRules {
    /**
     * SHEAR_ANIMALS is an exact membership test against these two eggs, so every other spawn egg
     * is rejected for shearing.
     */
    private static final Set<Material> SHEAR_SPAWN_EGGS = EnumSet.of(Material.SHEEP_SPAWN_EGG, Material.MOOSHROOM_SPAWN_EGG);
    /**
     * TAME_ANIMALS uses exact membership here, so a breedable but untamable mob's egg fails even
     * though BREED_ANIMALS would accept it.
     */
    private static final Set<Material> TAME_SPAWN_EGGS = EnumSet.of(
            Material.WOLF_SPAWN_EGG,
            Material.CAT_SPAWN_EGG,
            Material.PARROT_SPAWN_EGG,
            Material.HORSE_SPAWN_EGG,
            Material.DONKEY_SPAWN_EGG,
            Material.MULE_SPAWN_EGG,
            Material.CAMEL_SPAWN_EGG,
            Material.LLAMA_SPAWN_EGG);
    /**
     * Holds block forms, not seed items, so a raw CARROT only matches after normalize has turned
     * it into CARROTS. Unlike the harvest list, it also includes the melon and pumpkin stems and
     * the sweet berry bush.
     */
    private static final Set<Material> PLANTABLE_CROP_BLOCKS = EnumSet.of(
            Material.WHEAT,
            Material.CARROTS,
            Material.POTATOES,
            Material.BEETROOTS,
            Material.NETHER_WART,
            Material.COCOA,
            Material.TORCHFLOWER_CROP,
            Material.PITCHER_CROP,
            Material.MELON_STEM,
            Material.PUMPKIN_STEM,
            Material.SWEET_BERRY_BUSH);
    /**
     * Computed once during class initialisation by scanning Material.values(), so it reflects the
     * Material enum of the running server and never changes afterward.
     */
    private static final Set<Material> VILLAGER_TRADE_RECEIVE = buildVillagerTradeReceiveSet();

    private QuestEditorMaterialRules() {
    }

    /**
     * Normalizes added materials into the canonical form for the objective type (e.g. wheat seeds → wheat).
     */
    public static Material normalize(ObjectiveType objectiveType, Material added) {
        // A null type, a null material or air is returned untouched, so the caller still has to
        // reject it; isAllowed returns false for all three.
        if (objectiveType == null || added == null || added.isAir()) {
            return added;
        }
        // Maps item forms onto the crop block that harvestCropBlockAllowed checks, e.g. POTATO
        // becomes POTATOES. Anything unlisted, including a material that is already a block form,
        // falls to default, so normalizing twice gives the same result.
        if (objectiveType == ObjectiveType.HARVEST_MATURE_CROPS) {
            return switch (added) {
                case WHEAT_SEEDS -> Material.WHEAT;
                case TORCHFLOWER_SEEDS -> Material.TORCHFLOWER_CROP;
                case PITCHER_POD -> Material.PITCHER_CROP;
                case CARROT -> Material.CARROTS;
                case POTATO -> Material.POTATOES;
                case BEETROOT -> Material.BEETROOTS;
                case NETHER_WART_BLOCK -> Material.NETHER_WART;
                case NETHER_WART -> Material.NETHER_WART;
                case COCOA_BEANS -> Material.COCOA;
                default -> added;
            };
        }
        // Covers a seed or produce item for each of the eleven PLANTABLE_CROP_BLOCKS entries, e.g.
        // PUMPKIN_SEEDS becomes PUMPKIN_STEM and SWEET_BERRIES becomes SWEET_BERRY_BUSH. Both
        // BEETROOT_SEEDS and BEETROOT give BEETROOTS.
        if (objectiveType == ObjectiveType.PLANT_CROPS) {
            return switch (added) {
                case WHEAT_SEEDS -> Material.WHEAT;
                case CARROT -> Material.CARROTS;
                case POTATO -> Material.POTATOES;
                case BEETROOT_SEEDS, BEETROOT -> Material.BEETROOTS;
                case NETHER_WART -> Material.NETHER_WART;
                case COCOA_BEANS -> Material.COCOA;
                case TORCHFLOWER_SEEDS -> Material.TORCHFLOWER_CROP;
                case PITCHER_POD -> Material.PITCHER_CROP;
                case MELON_SEEDS -> Material.MELON_STEM;
                case PUMPKIN_SEEDS -> Material.PUMPKIN_STEM;
                case SWEET_BERRIES -> Material.SWEET_BERRY_BUSH;
                default -> added;
            };
        }
        // Collapses vehicle variants onto the only two vehicle tags that travelTagAllowed lists.
        // For example, BAMBOO_RAFT and BIRCH_CHEST_BOAT become OAK_BOAT, and HOPPER_MINECART
        // becomes MINECART. Plain MINECART has no "_MINECART" suffix, so it reaches the final
        // return unchanged.
        if (objectiveType == ObjectiveType.TRAVEL_DISTANCE) {
            String n = added.name();
            if (n.endsWith("_BOAT") || n.endsWith("_CHEST_BOAT") || n.endsWith("_RAFT") || n.endsWith("_CHEST_RAFT")) {
                return Material.OAK_BOAT;
            }
            if (n.endsWith("_MINECART")) {
                return Material.MINECART;
            }
            return added;
        }
        // All other objective types store exactly the material that was added.
        return added;
    }

    /**
     * Paper/GUI icon material for an objective row (maps crop blocks back to sensible display items).
     */
    public static Material editorIcon(ObjectiveType objectiveType, Material stored) {
        // An empty slot in an objective row is shown as paper.
        if (stored == null || stored.isAir()) {
            return Material.PAPER;
        }
        // Reverses the crop folding in normalize for both crop objective types, e.g. stored
        // CARROTS is shown as CARROT. Crop blocks such as CARROTS are block-only materials with no
        // item to put in an inventory slot.
        if (objectiveType == ObjectiveType.HARVEST_MATURE_CROPS || objectiveType == ObjectiveType.PLANT_CROPS) {
            return switch (stored) {
                case WHEAT -> Material.WHEAT_SEEDS;
                case CARROTS -> Material.CARROT;
                case POTATOES -> Material.POTATO;
                case BEETROOTS -> Material.BEETROOT;
                case NETHER_WART -> Material.NETHER_WART;
                case COCOA -> Material.COCOA_BEANS;
                case TORCHFLOWER_CROP -> Material.TORCHFLOWER_SEEDS;
                case PITCHER_CROP -> Material.PITCHER_POD;
                case MELON_STEM -> Material.MELON_SEEDS;
                case PUMPKIN_STEM -> Material.PUMPKIN_SEEDS;
                case SWEET_BERRY_BUSH -> Material.SWEET_BERRIES;
                default -> stored;
            };
        }
        // Every other type displays its stored material directly.
        return stored;
    }

    /**
     * Expects the output of normalize; PLANT_CROPS and HARVEST_MATURE_CROPS only match block
     * forms. The switch has no default, so it must name every ObjectiveType constant or it will
     * not compile, and a new constant forces a decision here.
     */
    public static boolean isAllowed(ObjectiveType objectiveType, Material normalized) {
        if (objectiveType == null || normalized == null || normalized.isAir()) {
            return false;
        }
        return switch (objectiveType) {
            case BLOCK_PLACE -> normalized.isBlock();
            // Both mining variants share one rule: any block except those rejected by
            // breakOkForMining.
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> normalized.isBlock() && breakOkForMining(normalized);
            case ITEM_TURN_IN -> normalized.isItem();
            // Asks the running server for recipes whose result is this item, so plugin-registered
            // recipes count and the answer can differ between servers. A new ItemStack is built on
            // every call.
            case CRAFT_ITEMS -> normalized.isItem() && !Bukkit.getRecipesFor(new ItemStack(normalized)).isEmpty();
            // The smelting, smithing, breeding and treasure checks are decided by
            // ObjectiveMaterialCatalog, and fish catches by FishCatchMaterial.
            case SMELT_ITEMS -> normalized.isItem() && ObjectiveMaterialCatalog.isCookingRecipeOutput(normalized);
            case SMITHING_UPGRADE -> normalized.isItem() && ObjectiveMaterialCatalog.isSmithingRecipeOutput(normalized);
            // Any spawn egg counts as a killable mob, unlike the fixed egg sets used for shearing
            // and taming.
            case KILL_MOBS -> normalized.name().endsWith("_SPAWN_EGG");
            case BREED_ANIMALS -> ObjectiveMaterialCatalog.isBreedBabySpawnEgg(normalized);
            case FISH_CATCH -> FishCatchMaterial.isRelevantCaughtFish(normalized);
            case FISH_TREASURE -> ObjectiveMaterialCatalog.isJavaFishingTreasure(normalized);
            case TRAVEL_DISTANCE -> travelTagAllowed(normalized);
            // Biome exploration has no material pool, so every material is refused.
            case EXPLORE_BIOMES -> false;
            case SHEAR_ANIMALS -> SHEAR_SPAWN_EGGS.contains(normalized);
            case TAME_ANIMALS -> TAME_SPAWN_EGGS.contains(normalized);
            case PLANT_CROPS -> PLANTABLE_CROP_BLOCKS.contains(normalized);
            case HARVEST_MATURE_CROPS -> harvestCropBlockAllowed(normalized);
            case ITEM_USE -> itemUseAllowed(normalized);
            // Only the three potion containers match; the potion's contents are not part of the
            // material and are not checked.
            case BREW_POTIONS -> normalized == Material.POTION || normalized == Material.SPLASH_POTION
                    || normalized == Material.LINGERING_POTION;
            // Accepted only if at least one registered enchantment can apply, as decided by
            // canReceiveAnyEnchantment.
            case ENCHANT_ITEM -> normalized.isItem() && canReceiveAnyEnchantment(normalized);
            // The isItem test is repeated here, although the precomputed set was itself filtered
            // to items.
            case TRADE_VILLAGER -> normalized.isItem() && VILLAGER_TRADE_RECEIVE.contains(normalized);
        };
    }

    /**
     * A null type gets a generic message; like isAllowed, the switch must list every constant
     * because it has no default.
     */
    public static String hint(ObjectiveType objectiveType) {
        if (objectiveType == null) {
            return "That item doesn't match this objective type.";
        }
        return switch (objectiveType) {
            case HARVEST_MATURE_CROPS -> "Use mature crop block materials (wheat, carrots, potatoes, …).";
            case PLANT_CROPS -> "Use crop/seed items that plant Ageable crops (carrot → carrots block, etc.).";
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> "Use a breakable block (e.g. ores, stone, logs).";
            case ITEM_TURN_IN -> "Use a real item (not AIR).";
            case BREED_ANIMALS -> "Use spawn eggs for mobs that can be bred (baby types per minecraft.wiki Breeding; e.g. not parrots).";
            case KILL_MOBS -> "Use spawn eggs for mobs you can kill.";
            case SMITHING_UPGRADE -> "Use an item that is the result of a smithing table recipe on this server (trim/netherite/transform).";
            case SMELT_ITEMS -> "Use an item produced by a furnace, smoker, blast furnace, or campfire recipe on this server.";
            case CRAFT_ITEMS -> "Use a craftable recipe result item.";
            case FISH_CATCH -> "Use a valid fish item (cod, salmon, pufferfish, tropical fish).";
            case FISH_TREASURE -> "Java fishing treasure only: bow, enchanted book, fishing rod, name tag, nautilus shell, saddle.";
            case TRADE_VILLAGER -> "Use an item the player can receive from a vanilla villager trade (not random resources like wind charges).";
            case ENCHANT_ITEM -> "Use an item that can receive at least one vanilla enchantment.";
            case BREW_POTIONS -> "Use POTION / SPLASH_POTION / LINGERING_POTION as the material.";
            case ITEM_USE -> "Use items with a real right-click “use” (food, potions, buckets, boats, rods, …).";
            case SHEAR_ANIMALS -> "Only sheep and mooshroom spawn eggs can be sheared for wool.";
            case TAME_ANIMALS -> "Only tamable mob spawn eggs (wolf, cat, parrot, horse, donkey, mule, camel, llama).";
            case TRAVEL_DISTANCE -> "Use Travel tags only.";
            case BLOCK_PLACE -> "Use placeable block materials only.";
            case EXPLORE_BIOMES -> "This objective has no material pool.";
        };
    }

    /**
     * A blocklist of unbreakable or operator-only blocks. Every block not named here passes, so
     * new block materials are allowed by default.
     */
    private static boolean breakOkForMining(Material normalized) {
        return switch (normalized) {
            case BEDROCK,
                    BARRIER,
                    COMMAND_BLOCK,
                    CHAIN_COMMAND_BLOCK,
                    REPEATING_COMMAND_BLOCK,
                    STRUCTURE_BLOCK,
                    STRUCTURE_VOID,
                    JIGSAW -> false;
            default -> true;
        };
    }

    /**
     * An allowlist of the materials that act as travel tags. OAK_BOAT and MINECART are the only
     * vehicle entries, which is why normalize folds every boat and minecart variant onto them.
     */
    private static boolean travelTagAllowed(Material normalized) {
        return switch (normalized) {
            case AIR,
                    COMPASS,
                    CARROT_ON_A_STICK,
                    LEATHER_BOOTS,
                    HORSE_SPAWN_EGG,
                    DONKEY_SPAWN_EGG,
                    MULE_SPAWN_EGG,
                    CAMEL_SPAWN_EGG,
                    LLAMA_SPAWN_EGG,
                    PIG_SPAWN_EGG,
                    STRIDER_SPAWN_EGG,
                    OAK_BOAT,
                    MINECART,
                    CLOCK,
                    REDSTONE_TORCH,
                    DEEPSLATE,
                    SADDLE -> true;
            default -> false;
        };
    }

    /**
     * Only the eight crop blocks are accepted. The stems and the sweet berry bush are plantable
     * but not harvestable under this rule.
     */
    private static boolean harvestCropBlockAllowed(Material normalized) {
        return switch (normalized) {
            case WHEAT,
                    CARROTS,
                    POTATOES,
                    BEETROOTS,
                    NETHER_WART,
                    COCOA,
                    TORCHFLOWER_CROP,
                    PITCHER_CROP -> true;
            default -> false;
        };
    }

    /**
     * Tests each registered enchantment against a one-item stack and returns at the first one that
     * fits. A DIAMOND_SWORD stops early, while DIRT scans every enchantment before returning
     * false. The null check skips empty entries in the array.
     */
    private static boolean canReceiveAnyEnchantment(Material material) {
        ItemStack stack = new ItemStack(material);
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment != null && enchantment.canEnchantItem(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-items and spawn eggs are skipped before any rule runs, so an egg can never enter the set
     * even if a later check would match its name. The first matching rule adds the material and
     * moves on to the next one. Most rules test name suffixes, e.g. RED_WOOL, BLUE_CARPET and
     * WHITE_BED are all admitted by suffix.
     */
    private static Set<Material> buildVillagerTradeReceiveSet() {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            if (!m.isItem()) {
                continue;
            }
            String n = m.name();
            if (n.endsWith("_SPAWN_EGG")) {
                continue;
            }
            if (m == Material.EMERALD) {
                set.add(m);
                continue;
            }
            if (n.endsWith("_DYE")) {
                set.add(m);
                continue;
            }
            if (n.endsWith("_WOOL")) {
                set.add(m);
                continue;
            }
            if (n.endsWith("_CARPET")) {
                set.add(m);
                continue;
            }
            if (n.endsWith("_BED")) {
                set.add(m);
                continue;
            }
            if (n.endsWith("_BANNER")) {
                set.add(m);
                continue;
            }
            // Admits plain CANDLE plus every coloured variant, e.g. LIME_CANDLE.
            if (m == Material.CANDLE || n.endsWith("_CANDLE")) {
                set.add(m);
                continue;
            }
            if (m == Material.GLASS || m == Material.TINTED_GLASS) {
                set.add(m);
                continue;
            }
            // The extra "_PANE" test keeps out pane names; only full stained glass blocks such as
            // RED_STAINED_GLASS are added.
            if (n.endsWith("_STAINED_GLASS") && !n.endsWith("_PANE")) {
                set.add(m);
                continue;
            }
            // Together with the next check, this admits both dyed and glazed terracotta.
            // WHITE_TERRACOTTA is taken here, and WHITE_GLAZED_TERRACOTTA is left to the glazed
            // check.
            if ((n.endsWith("_TERRACOTTA") && !n.contains("GLAZED"))) {
                set.add(m);
                continue;
            }
            if (n.endsWith("GLAZED_TERRACOTTA")) {
                set.add(m);
                continue;
            }
            // The remaining categories are tested in order by three helpers, and the first one to
            // return true adds the material.
            if (villagerFoodOrTradeGood(m, n)) {
                set.add(m);
                continue;
            }
            if (villagerGearOrTool(m, n)) {
                set.add(m);
                continue;
            }
            if (villagerMasonOrMisc(m, n)) {
                set.add(m);
            }
        }
        return set;
    }

    /**
     * Exact constants for food, brewing, ammunition, books, lights and other goods. The
     * horse-armour suffix check is the only name-based test in this helper.
     */
    private static boolean villagerFoodOrTradeGood(Material m, String n) {
        if (m == Material.BREAD
                || m == Material.COOKIE
                || m == Material.CAKE
                || m == Material.APPLE
                || m == Material.PUMPKIN_PIE
                || m == Material.GOLDEN_CARROT
                || m == Material.GLISTERING_MELON_SLICE
                || m == Material.SUSPICIOUS_STEW
                || m == Material.MELON_SLICE) {
            return true;
        }
        if (m == Material.COOKED_BEEF
                || m == Material.COOKED_PORKCHOP
                || m == Material.COOKED_MUTTON
                || m == Material.COOKED_CHICKEN
                || m == Material.COOKED_RABBIT
                || m == Material.COOKED_COD
                || m == Material.COOKED_SALMON) {
            return true;
        }
        if (m == Material.POTION
                || m == Material.SPLASH_POTION
                || m == Material.LINGERING_POTION
                || m == Material.GLASS_BOTTLE
                || m == Material.EXPERIENCE_BOTTLE) {
            return true;
        }
        if (m == Material.ARROW
                || m == Material.TIPPED_ARROW
                || m == Material.SPECTRAL_ARROW) {
            return true;
        }
        if (m == Material.BOOK || m == Material.ENCHANTED_BOOK || m == Material.BOOKSHELF) {
            return true;
        }
        if (m == Material.LANTERN || m == Material.SOUL_LANTERN) {
            return true;
        }
        if (m == Material.COMPASS
                || m == Material.CLOCK) {
            return true;
        }
        if (m == Material.BELL
                || m == Material.SHEARS
                || m == Material.PAINTING) {
            return true;
        }
        // Together with the next check, every name ending in "_HORSE_ARMOR" is accepted, leather
        // included.
        if (n.endsWith("_HORSE_ARMOR") && m != Material.LEATHER_HORSE_ARMOR) {
            return true;
        }
        if (m == Material.LEATHER_HORSE_ARMOR || m == Material.SADDLE) {
            return true;
        }
        if (m == Material.COD_BUCKET || m == Material.SALMON_BUCKET
                || m == Material.PUFFERFISH_BUCKET || m == Material.TROPICAL_FISH_BUCKET) {
            return true;
        }
        if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
            return true;
        }
        if (m == Material.MAP || m == Material.FILLED_MAP) {
            return true;
        }
        return m == Material.REDSTONE
                || m == Material.GLOWSTONE
                || m == Material.LAPIS_LAZULI
                || m == Material.ENDER_PEARL;
    }

    /**
     * Chainmail, iron and diamond qualify for both armour pieces and tools, stone and golden for
     * tools only, and leather for armour only. For example, IRON_PICKAXE matches the first block,
     * GOLDEN_HELMET matches none, and IRON_INGOT skips the inner suffix test and falls through to
     * the later checks.
     */
    private static boolean villagerGearOrTool(Material m, String n) {
        if ((n.startsWith("CHAINMAIL_") || n.startsWith("IRON_") || n.startsWith("DIAMOND_"))
                && !n.contains("NETHERITE")) {
            if (n.endsWith("_HELMET")
                    || n.endsWith("_CHESTPLATE")
                    || n.endsWith("_LEGGINGS")
                    || n.endsWith("_BOOTS")
                    || n.endsWith("_SWORD")
                    || n.endsWith("_PICKAXE")
                    || n.endsWith("_AXE")
                    || n.endsWith("_SHOVEL")
                    || n.endsWith("_HOE")) {
                return !n.contains("NETHERITE");
            }
        }
        if ((n.startsWith("STONE_") || n.startsWith("GOLDEN_"))
                && (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE"))) {
            return true;
        }
        if (n.startsWith("LEATHER_")
                && (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS"))) {
            return true;
        }
        return m == Material.BOW || m == Material.CROSSBOW;
    }

    /**
     * Mason goods: brick, selected decorative and polished stones, and quartz products.
     */
    private static boolean villagerMasonOrMisc(Material m, String n) {
        if (m == Material.BRICK) {
            return true;
        }
        if (m == Material.CHISELED_STONE_BRICKS
                || m == Material.DRIPSTONE_BLOCK
                || m == Material.QUARTZ_PILLAR
                || m == Material.QUARTZ_BLOCK
                || m == Material.CHISELED_QUARTZ_BLOCK
                || m == Material.SMOOTH_QUARTZ) {
            return true;
        }
        if (m == Material.POLISHED_ANDESITE
                || m == Material.POLISHED_DIORITE
                || m == Material.POLISHED_GRANITE
                || m == Material.POLISHED_BLACKSTONE
                || m == Material.POLISHED_BASALT
                || m == Material.POLISHED_DEEPSLATE
                || m == Material.POLISHED_TUFF) {
            return true;
        }
        // Once a name contains QUARTZ and not ORE, this branch decides the result alone.
        // QUARTZ_STAIRS and QUARTZ itself pass, while QUARTZ_BRICKS returns false here instead of
        // reaching any later test.
        if (n.contains("QUARTZ") && m.isItem() && !n.contains("ORE")) {
            return m == Material.QUARTZ
                    || n.endsWith("_SLAB")
                    || n.endsWith("_STAIRS")
                    || n.endsWith("_WALL");
        }
        return false;
    }

    /**
     * Non-items are rejected first, then edible materials pass at once, e.g. COOKED_BEEF. The rest
     * are matched by name suffix for buckets, boats, minecarts, armour and spawn eggs, and by
     * explicit constants for everything else.
     */
    private static boolean itemUseAllowed(Material m) {
        if (!m.isItem()) {
            return false;
        }
        String n = m.name();
        if (m.isEdible()) {
            return true;
        }
        if (m == Material.POTION || m == Material.SPLASH_POTION || m == Material.LINGERING_POTION) {
            return true;
        }
        if (m == Material.MILK_BUCKET || m == Material.HONEY_BOTTLE || m == Material.GLASS_BOTTLE
                || m == Material.EXPERIENCE_BOTTLE) {
            return true;
        }
        // Matches every name ending in "_BUCKET", e.g. WATER_BUCKET or AXOLOTL_BUCKET. Plain
        // BUCKET has no such suffix and is not listed elsewhere in this method.
        if (n.endsWith("_BUCKET")) {
            return true;
        }
        // Boats and minecarts are judged by suffix here, so every wood, chest and cart variant
        // passes without being normalized.
        if (n.endsWith("_BOAT") || n.endsWith("_CHEST_BOAT")) {
            return true;
        }
        if (n.endsWith("_MINECART")) {
            return true;
        }
        if (m == Material.ENDER_PEARL
                || m == Material.ENDER_EYE
                || m == Material.WIND_CHARGE
                || m == Material.SNOWBALL
                || m == Material.EGG
                || m == Material.TRIDENT
                || m == Material.BOW
                || m == Material.CROSSBOW
                || m == Material.SHIELD
                || m == Material.MACE) {
            return true;
        }
        if (m == Material.FISHING_ROD
                || m == Material.FLINT_AND_STEEL
                || m == Material.FIRE_CHARGE
                || m == Material.BRUSH
                || m == Material.SPYGLASS
                || m == Material.GOAT_HORN) {
            return true;
        }
        if (m == Material.COMPASS
                || m == Material.RECOVERY_COMPASS
                || m == Material.CLOCK
                || m == Material.MAP
                || m == Material.FILLED_MAP) {
            return true;
        }
        if (m == Material.BOOK
                || m == Material.WRITABLE_BOOK
                || m == Material.WRITTEN_BOOK
                || m == Material.KNOWLEDGE_BOOK) {
            return true;
        }
        if (m == Material.CARROT_ON_A_STICK
                || m == Material.WARPED_FUNGUS_ON_A_STICK
                || m == Material.FIREWORK_ROCKET
                || m == Material.CHORUS_FRUIT) {
            return true;
        }
        if (m == Material.LEAD
                || m == Material.NAME_TAG
                || m == Material.SADDLE
                || m == Material.SHEARS) {
            return true;
        }
        if (m == Material.ARMOR_STAND || m == Material.END_CRYSTAL) {
            return true;
        }
        if (m == Material.TOTEM_OF_UNDYING || m == Material.ELYTRA) {
            return true;
        }
        if (m == Material.WOLF_ARMOR) {
            return true;
        }
        if (n.endsWith("_HORSE_ARMOR")) {
            return true;
        }
        // Armour pieces of any material pass by suffix, e.g. TURTLE_HELMET or NETHERITE_BOOTS.
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) {
            return true;
        }
        if (n.endsWith("_SKULL") || m == Material.PLAYER_HEAD || m == Material.CREEPER_HEAD || m == Material.ZOMBIE_HEAD
                || m == Material.SKELETON_SKULL
                || m == Material.WITHER_SKELETON_SKULL) {
            return true;
        }
        // Every spawn egg counts as usable.
        if (n.endsWith("_SPAWN_EGG")) {
            return true;
        }
        if (m == Material.RESPAWN_ANCHOR || m == Material.GLOWSTONE) {
            return true;
        }
        if (m == Material.CAKE || m == Material.ITEM_FRAME || m == Material.GLOW_ITEM_FRAME
                || m == Material.PAINTING) {
            return true;
        }
        // The final fallback accepts trial keys; any item not matched above returns false.
        return m == Material.TRIAL_KEY || m == Material.OMINOUS_TRIAL_KEY;
    }
}
