/* Stand-in for Bukkit's org.bukkit.entity.LivingEntity. */
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
