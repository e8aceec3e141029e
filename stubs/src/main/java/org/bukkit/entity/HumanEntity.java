/* Stand-in for Bukkit's org.bukkit.entity.HumanEntity. */
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
