/* Stand-in for Bukkit's org.bukkit.block.Block: one block position of a world, reading the world's state. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /**
     * Blocks are built with this public constructor here, whereas in Bukkit Block is an interface
     * and blocks come from the world.
     */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setBlockData(new BlockData(type));
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public String toString() {
        return getType() + "@" + world.getName() + "(" + x + ", " + y + ", " + z + ")";
    }
}
