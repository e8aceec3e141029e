/* Stand-in for Bukkit's org.bukkit.entity.Minecart: every minecart. */
package org.bukkit.entity;

public interface Minecart extends Vehicle {
}
