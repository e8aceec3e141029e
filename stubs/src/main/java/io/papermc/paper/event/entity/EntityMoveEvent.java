/* Stand-in for Paper's io.papermc.paper.event.entity.EntityMoveEvent: a living entity other than a player moving. */
package io.papermc.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

public class EntityMoveEvent extends EntityEvent implements Cancellable {
    private final Location from;
    /**
     * This field is final, so the destination cannot be changed, unlike Paper's event, which has
     * setTo.
     */
    private final Location to;
    private boolean cancelled;

    public EntityMoveEvent(LivingEntity entity, Location from, Location to) {
        super(entity);
        this.from = from;
        this.to = to;
    }

    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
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
