/* Stand-in for Bukkit's org.bukkit.inventory.CookingRecipe: one input cooked into the result (furnace and kin). */
package org.bukkit.inventory;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe {
    private final ItemStack result;

    /**
     * Result only; no input.
     */
    protected CookingRecipe(ItemStack result) {
        this.result = result.clone();
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
