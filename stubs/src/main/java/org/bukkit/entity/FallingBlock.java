/* Stand-in for Bukkit's org.bukkit.entity.FallingBlock. */
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
