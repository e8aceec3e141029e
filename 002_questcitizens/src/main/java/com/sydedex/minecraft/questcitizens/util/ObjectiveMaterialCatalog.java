package com.sydedex.minecraft.questcitizens.util;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingRecipe;

/**
 * Materials used to validate that objective picks are plausible for the action (e.g. fishing treasure, animal breeding, cooking).
 * <p>
 * Satisfaction checks are <strong>not</strong> implemented here.
 */
public final class ObjectiveMaterialCatalog {

    /**
     * Java Edition style fishing <em>treasure</em> items.
     */
    public static final Set<Material> JAVA_FISHING_TREASURE = EnumSet.of(
            Material.BOW,
            Material.ENCHANTED_BOOK,
            Material.FISHING_ROD,
            Material.NAME_TAG,
            Material.NAUTILUS_SHELL,
            Material.SADDLE
    );

    /**
     * Spawn eggs of animals whose babies count for breeding objectives.
     */
    public static final Set<Material> JAVA_BREED_BABY_SPAWN_EGGS = EnumSet.of(
            Material.AXOLOTL_SPAWN_EGG,
            Material.BEE_SPAWN_EGG,
            Material.CAMEL_SPAWN_EGG,
            Material.CAT_SPAWN_EGG,
            Material.CHICKEN_SPAWN_EGG,
            Material.COW_SPAWN_EGG,
            Material.DONKEY_SPAWN_EGG,
            Material.FOX_SPAWN_EGG,
            Material.FROG_SPAWN_EGG,
            Material.GOAT_SPAWN_EGG,
            Material.HOGLIN_SPAWN_EGG,
            Material.HORSE_SPAWN_EGG,
            Material.LLAMA_SPAWN_EGG,
            Material.MOOSHROOM_SPAWN_EGG,
            Material.MULE_SPAWN_EGG,
            Material.OCELOT_SPAWN_EGG,
            Material.PANDA_SPAWN_EGG,
            Material.PIG_SPAWN_EGG,
            Material.RABBIT_SPAWN_EGG,
            Material.SHEEP_SPAWN_EGG,
            Material.SNIFFER_SPAWN_EGG,
            Material.STRIDER_SPAWN_EGG,
            Material.TURTLE_SPAWN_EGG,
            Material.WOLF_SPAWN_EGG
    );

    private static final AtomicReference<Set<Material>> COOKING_RECIPE_OUTPUTS = new AtomicReference<>();
    private static final AtomicReference<Set<Material>> SMITHING_RECIPE_OUTPUTS = new AtomicReference<>();

    private ObjectiveMaterialCatalog() {
    }

    public static boolean isJavaFishingTreasure(Material m) {
        return m != null && JAVA_FISHING_TREASURE.contains(m);
    }

    public static boolean isBreedBabySpawnEgg(Material m) {
        return m != null && JAVA_BREED_BABY_SPAWN_EGGS.contains(m);
    }

    /**
     * True when at least one cooking recipe in the server recipe registry has {@code m}
     * as output. The set of outputs is collected once and cached.
     */
    public static boolean isCookingRecipeOutput(Material m) {
        if (m == null || m.isAir()) {
            return false;
        }
        return getCookingRecipeOutputs().contains(m);
    }

    /**
     * True when at least one smithing recipe in the server recipe registry has {@code m}
     * as output. The set of outputs is collected once and cached.
     */
    public static boolean isSmithingRecipeOutput(Material m) {
        if (m == null || m.isAir()) {
            return false;
        }
        return getSmithingRecipeOutputs().contains(m);
    }

    private static Set<Material> getCookingRecipeOutputs() {
        Set<Material> cached = COOKING_RECIPE_OUTPUTS.get();
        if (cached != null) {
            return cached;
        }

        EnumSet<Material> built = EnumSet.noneOf(Material.class);
        try {
            Iterator<Recipe> it = Bukkit.recipeIterator();
            while (it.hasNext()) {
                Recipe r = it.next();
                if (!(r instanceof CookingRecipe<?> cooking)) {
                    continue;
                }
                ItemStack result = cooking.getResult();
                if (result != null && !result.getType().isAir()) {
                    built.add(result.getType());
                }
            }
        } catch (Throwable ignored) {
            // Keep catalog best-effort if the recipe API throws.
        }

        COOKING_RECIPE_OUTPUTS.compareAndSet(null, built.isEmpty() ? EnumSet.noneOf(Material.class) : built);
        return COOKING_RECIPE_OUTPUTS.get();
    }

    private static Set<Material> getSmithingRecipeOutputs() {
        Set<Material> cached = SMITHING_RECIPE_OUTPUTS.get();
        if (cached != null) {
            return cached;
        }

        EnumSet<Material> built = EnumSet.noneOf(Material.class);
        try {
            Iterator<Recipe> it = Bukkit.recipeIterator();
            while (it.hasNext()) {
                Recipe r = it.next();
                if (!(r instanceof SmithingRecipe smithing)) {
                    continue;
                }
                ItemStack result = smithing.getResult();
                if (result != null && !result.getType().isAir()) {
                    built.add(result.getType());
                }
            }
        } catch (Throwable ignored) {
            // Keep catalog best-effort if the recipe API throws.
        }

        SMITHING_RECIPE_OUTPUTS.compareAndSet(null, built.isEmpty() ? EnumSet.noneOf(Material.class) : built);
        return SMITHING_RECIPE_OUTPUTS.get();
    }
}
