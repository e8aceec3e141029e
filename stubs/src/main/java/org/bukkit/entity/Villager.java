/* Stand-in for Bukkit's org.bukkit.entity.Villager. */
package org.bukkit.entity;

public interface Villager extends LivingEntity {
}
