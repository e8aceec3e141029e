/* Stand-in for Bukkit's org.bukkit.entity.Ambient. */
package org.bukkit.entity;

public interface Ambient extends LivingEntity {
}
