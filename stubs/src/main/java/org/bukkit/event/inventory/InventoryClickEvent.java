/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of the open view;
 * the clicked inventory is the view's own top or bottom inventory object. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * No slot type, cursor, action or setCurrentItem, unlike Bukkit.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The view's top or bottom inventory, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    /** The stack in the clicked slot, or null when it is empty or outside. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }
}
