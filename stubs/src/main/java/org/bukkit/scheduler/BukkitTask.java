/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask. */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
