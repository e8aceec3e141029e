/* Stand-in for Bukkit's org.bukkit.Chunk: a 16x16 column of a world. */
package org.bukkit;

public record Chunk(int getX, int getZ) {
}
