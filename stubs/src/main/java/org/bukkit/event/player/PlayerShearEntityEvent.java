/* Stand-in for Bukkit's org.bukkit.event.player.PlayerShearEntityEvent: a player shearing an entity. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * No item or hand, unlike Bukkit.
 */
public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public PlayerShearEntityEvent(Player who, Entity what) {
        super(who);
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
