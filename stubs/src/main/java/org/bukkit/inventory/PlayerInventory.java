/* Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 41 slots (0-8 hotbar, 9-35 main, 36-39 armour,
 * 40 off hand); the held item is hotbar slot 0; addItem fills only slots 0-35. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private static final int HELD_SLOT = 0;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, InventoryType.PLAYER.getDefaultSize(), owner.getName());
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** The held stack; an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(HELD_SLOT);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }
}
