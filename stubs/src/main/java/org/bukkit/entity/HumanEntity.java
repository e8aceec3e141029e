/* Stand-in for Bukkit's org.bukkit.entity.HumanEntity: a player's inventory, open view and game mode. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view; the player's own inventory view when nothing else is open. */
    InventoryView getOpenInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
