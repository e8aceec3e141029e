/* Stand-in for Paper's org.bukkit.event.entity.EntityDeathEvent: a living entity dying (cancellable in Paper). */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * No drops or experience, unlike Bukkit.
 */
public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityDeathEvent(LivingEntity what) {
        super(what);
    }

    public LivingEntity getEntity() {
        return (LivingEntity) entity;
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
