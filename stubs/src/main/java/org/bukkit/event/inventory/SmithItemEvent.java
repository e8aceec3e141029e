/* Stand-in for Bukkit's org.bukkit.event.inventory.SmithItemEvent: taking the result of a smithing table. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click);
    }
}
