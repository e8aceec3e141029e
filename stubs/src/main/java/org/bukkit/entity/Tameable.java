/* Stand-in for Bukkit's org.bukkit.entity.Tameable. */
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
}
