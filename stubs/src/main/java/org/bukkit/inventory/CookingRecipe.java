/* Stand-in for Bukkit's org.bukkit.inventory.CookingRecipe: one input cooked into the result (furnace and kin). */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = new RecipeChoice.MaterialChoice(source);
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }

    public float getExperience() {
        return experience;
    }

    /** Ticks one item takes. */
    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
