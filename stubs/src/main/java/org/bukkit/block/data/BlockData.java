/* Stand-in for Bukkit's org.bukkit.block.data.BlockData: the state of a placed block. */
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public String toString() {
        return material.name();
    }
}
