/* Stand-in for Bukkit's org.bukkit.event.block.Action: what a player's interaction was. */
package org.bukkit.event.block;

public enum Action {
    /**
     * No LEFT_CLICK_BLOCK or PHYSICAL, unlike Bukkit.
     */
    RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
