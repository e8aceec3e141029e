/* Stand-in for Bukkit's org.bukkit.event.vehicle.VehicleMoveEvent: a vehicle (minecart, boat) moving; with the
 * getVehicle() of its VehicleEvent parent. */
package org.bukkit.event.vehicle;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/**
 * Extends Event, not VehicleEvent as in Bukkit.
 */
public class VehicleMoveEvent extends Event {
    private final Vehicle vehicle;
    private final Location from;
    private final Location to;

    public VehicleMoveEvent(Vehicle vehicle, Location from, Location to) {
        this.vehicle = vehicle;
        this.from = from;
        this.to = to;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
