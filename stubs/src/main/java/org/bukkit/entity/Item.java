/* Stand-in for Bukkit's org.bukkit.entity.Item: a dropped item stack lying in the world. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
