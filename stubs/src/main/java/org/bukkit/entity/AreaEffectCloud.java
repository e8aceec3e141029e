/* Stand-in for Bukkit's org.bukkit.entity.AreaEffectCloud. */
package org.bukkit.entity;

public interface AreaEffectCloud extends Entity {
}
