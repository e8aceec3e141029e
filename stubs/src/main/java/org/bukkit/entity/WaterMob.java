/* Stand-in for Bukkit's org.bukkit.entity.WaterMob. */
package org.bukkit.entity;

public interface WaterMob extends LivingEntity {
}
