/* Stand-in for Paper's org.bukkit.block.Biome: a few common biomes of the overworld, the Nether and the End. */
package org.bukkit.block;

/** Biomes, with their Minecraft 1.21 names. */
public enum Biome {
    PLAINS,
    FOREST,
    DESERT,
    TAIGA,
    SWAMP,
    JUNGLE,
    SAVANNA,
    BADLANDS,
    OCEAN,
    RIVER,
    BEACH,
    SNOWY_PLAINS,
    MUSHROOM_FIELDS,
    DEEP_DARK,
    NETHER_WASTES,
    THE_END
}
