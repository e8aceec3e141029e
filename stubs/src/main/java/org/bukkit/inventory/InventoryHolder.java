/* Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder: whatever owns an inventory (a player, a plug-in's view). */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
