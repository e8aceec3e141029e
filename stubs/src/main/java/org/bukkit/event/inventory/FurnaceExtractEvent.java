/* Stand-in for Bukkit's org.bukkit.event.inventory.FurnaceExtractEvent: a player taking smelted items out of a furnace. */
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockEvent;

/**
 * No experience amount here, unlike Bukkit's version, which extends BlockExpEvent.
 */
public class FurnaceExtractEvent extends BlockEvent {
    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    public FurnaceExtractEvent(Player player, Block furnace, Material itemType, int itemAmount) {
        super(furnace);
        this.player = player;
        this.itemType = itemType;
        this.itemAmount = itemAmount;
    }

    public Player getPlayer() {
        return player;
    }

    public Material getItemType() {
        return itemType;
    }

    public int getItemAmount() {
        return itemAmount;
    }
}
