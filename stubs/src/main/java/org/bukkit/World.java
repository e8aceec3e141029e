/* Stand-in for Bukkit's org.bukkit.World: holds its entities and the blocks set in it (all else is air); chunks
 * are 16x16 block columns; biomes are bands along x (PLAINS until a band is set); the time of day runs with the
 * server ticks from 0 (sunrise). */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import standin.Entities;

public class World {
    private static final BlockData AIR = new BlockData(Material.AIR);

    private record Position(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<Position, BlockData> blocks = new HashMap<>();
    private final TreeMap<Integer, Biome> biomeBands = new TreeMap<>();
    private long timeOffset;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new Chunk(x, z));
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Host side (Block reads through it): the state at a position, air where nothing was set. */
    public BlockData getBlockData(int x, int y, int z) {
        return blocks.getOrDefault(new Position(x, y, z), AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(new Position(x, y, z));
        } else {
            blocks.put(new Position(x, y, z), data);
        }
    }

    public Biome getBiome(int x, int y, int z) {
        Map.Entry<Integer, Biome> band = biomeBands.floorEntry(x);
        return band == null ? Biome.PLAINS : band.getValue();
    }

    /** Host side: from block x onwards (until the next band) the world has this biome. */
    public void setBiomeFrom(int x, Biome biome) {
        biomeBands.put(x, biome);
    }

    /** Time of day in ticks, 0-23999 (13000 and later is night). */
    public long getTime() {
        return Math.floorMod(timeOffset + Bukkit.getScheduler().getCurrentTick(), 24000L);
    }

    public void setTime(long time) {
        timeOffset = time - Bukkit.getScheduler().getCurrentTick();
    }

    /** Drops a copy of the stack as an item entity at the location. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return Entities.spawnItem(location, item.clone());
    }

    /** Host side: an entity entering or leaving this world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
