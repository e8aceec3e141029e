/* Stand-in for Bukkit's org.bukkit.entity.Entity. */
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    void remove();

    Component customName();

    Set<String> getScoreboardTags();

    List<Entity> getPassengers();

    /** The entity this one rides, or null. */
    Entity getVehicle();
}
