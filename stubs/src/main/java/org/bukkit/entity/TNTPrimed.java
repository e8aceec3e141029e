/* Stand-in for Bukkit's org.bukkit.entity.TNTPrimed. */
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
