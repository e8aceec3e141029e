/* Stand-in for Bukkit's org.bukkit.entity.Fish. */
package org.bukkit.entity;

public interface Fish extends WaterMob {
}
