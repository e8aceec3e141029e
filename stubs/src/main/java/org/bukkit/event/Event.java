/* Stand-in for Bukkit's org.bukkit.event.Event: the stand-in dispatches by the handler's parameter type. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
