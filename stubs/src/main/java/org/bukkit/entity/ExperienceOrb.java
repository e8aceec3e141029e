/* Stand-in for Bukkit's org.bukkit.entity.ExperienceOrb. */
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
}
