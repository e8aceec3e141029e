/* Stand-in for Bukkit's org.bukkit.entity.Painting. */
package org.bukkit.entity;

public interface Painting extends Entity {
}
