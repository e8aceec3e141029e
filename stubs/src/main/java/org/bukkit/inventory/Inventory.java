/* Stand-in for Bukkit's org.bukkit.inventory.Inventory: numbered slots, its holder, type and size; setItem stores
 * a copy, getItem/getContents hand out the stored stacks (as CraftBukkit's mirrors do); addItem merges and
 * returns what did not fit. */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;

    /** Host side: the server and the player create inventories. */
    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return slots.length;
    }

    /** Host side: the title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    /** The stack in the slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** How many slots, from 0, addItem may fill. */
    protected int storageSize() {
        return slots.length;
    }

    /**
     * Adds the stacks, topping up stacks of the same kind first, then filling empty slots in order.
     *
     * @return by argument index, what did not fit
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack there = slots[s];
                if (there != null && ItemStack.stacksWith(there, item) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    slots[s] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
