/* Stand-in for Bukkit's org.bukkit.inventory.SmithingRecipe: a base item and an addition make the result. */
package org.bukkit.inventory;

public class SmithingRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    /**
     * No key, unlike Bukkit.
     */
    public SmithingRecipe(ItemStack result, RecipeChoice base, RecipeChoice addition) {
        this.result = result.clone();
        this.base = base;
        this.addition = addition;
    }

    public RecipeChoice getBase() {
        return base;
    }

    public RecipeChoice getAddition() {
        return addition;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
