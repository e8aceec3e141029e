/* Stand-in for Bukkit's org.bukkit.inventory.FurnaceRecipe: a furnace smelting recipe. */
package org.bukkit.inventory;

public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(ItemStack result) {
        super(result);
    }
}
