/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryType: the inventory kinds the stand-in opens,
 * with their default sizes and titles. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"),
    FURNACE(3, "Furnace"),
    WORKBENCH(10, "Crafting"),
    CRAFTING(5, "Crafting"),
    ENCHANTING(2, "Enchant"),
    BREWING(5, "Brewing"),
    PLAYER(41, "Player"),
    MERCHANT(3, "Villager"),
    SMITHING(4, "Upgrade Gear");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }
}
