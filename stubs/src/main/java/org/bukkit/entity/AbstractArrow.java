/* Stand-in for Bukkit's org.bukkit.entity.AbstractArrow. */
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
