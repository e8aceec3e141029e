/* Stand-in for Bukkit's org.bukkit.inventory.CraftingInventory: slot 0 is the result, slots 1.. the grid
 * (2x2 for the player's own CRAFTING inventory, 3x3 for a WORKBENCH). */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), type.getDefaultTitle());
        if (type != InventoryType.CRAFTING && type != InventoryType.WORKBENCH) {
            throw new IllegalArgumentException("Not a crafting inventory type: " + type);
        }
    }

    /** The grid, row by row (4 or 9 entries; null for empty cells). */
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }

    public void setMatrix(ItemStack[] contents) {
        for (int i = 0; i < getSize() - 1; i++) {
            setItem(i + 1, i < contents.length ? contents[i] : null);
        }
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    @Override
    protected int storageSize() {
        return 0;
    }
}
