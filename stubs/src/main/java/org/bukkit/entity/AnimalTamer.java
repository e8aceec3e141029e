/* Stand-in for Bukkit's org.bukkit.entity.AnimalTamer: who can own a tamed animal. */
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
