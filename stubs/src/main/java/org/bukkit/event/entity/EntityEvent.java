/* Stand-in for Bukkit's org.bukkit.event.entity.EntityEvent: an event about one entity. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

/**
 * Lacks Bukkit's getEntity().
 */
public abstract class EntityEvent extends Event {
    protected final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }
}
