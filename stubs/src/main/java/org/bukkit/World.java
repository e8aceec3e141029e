/* Stand-in for Bukkit's org.bukkit.World: holds its entities; chunks are 16x16 block columns. */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;

public class World {
    private final String name;
    private final UUID uid;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();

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
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new Chunk(this, x, z));
    }

    /** Host side: an entity entering or leaving this world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
