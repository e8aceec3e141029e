/* Stand-in for Bukkit's org.bukkit.entity.Boat: every boat, chest boats included. */
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
