/* Stand-in for Bukkit's org.bukkit.inventory.meta.SkullMeta: the meta of a PLAYER_HEAD, naming the head's owner. */
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owningPlayer == null;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerId(), ((SkullMeta) other).ownerId());
    }

    private Object ownerId() {
        return owningPlayer == null ? null : owningPlayer.getUniqueId();
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(ownerId());
    }

    @Override
    public String toString() {
        return super.toString() + ", owner=" + (owningPlayer == null ? null : owningPlayer.getName());
    }
}
