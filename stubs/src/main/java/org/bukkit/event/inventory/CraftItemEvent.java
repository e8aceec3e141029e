/* Stand-in for Bukkit's org.bukkit.event.inventory.CraftItemEvent: taking the result of a crafting grid
 * (raw slot 0), before the grid is used up. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public CraftingInventory getInventory() {
        return (CraftingInventory) getView().getTopInventory();
    }
}
