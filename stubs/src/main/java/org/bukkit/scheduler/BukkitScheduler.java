/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: tasks run on the main thread by server ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        private Task(int id, Plugin plugin, Runnable runnable, long delay, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1, so a negative period repeats every tick, whereas CraftBukkit
        // runs a task with a negative period once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(t -> t.plugin == plugin);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    /** Host side: advances one tick and runs every task that is due. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        for (Task task : due) {
            if (!tasks.containsKey(task.id)) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                tasks.remove(task.id);
            }
            // Only RuntimeException is caught and logged, so an Error thrown by a task escapes
            // tick, whereas CraftBukkit catches any Throwable.
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                task.plugin.getLogger().log(Level.SEVERE, "Task #" + task.id + " threw an exception", ex);
            }
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }
}
