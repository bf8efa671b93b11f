// Stand-in for Bukkit's scheduler: tasks run when the server's ticks advance; "asynchronous" ones run on the tick too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private record Task(Plugin plugin, Runnable runnable, long due, long period) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), 0));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    /** Lets the ticks pass, running each due task of an enabled plug-in; a disabled plug-in's tasks are dropped. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (!task.plugin().isEnabled()) {
                    tasks.remove(task);
                } else if (task.due() <= tick) {
                    tasks.remove(task);
                    // Period 0 runs once here; Bukkit makes it 1 and repeats every tick.
                    if (task.period() > 0) {
                        tasks.add(new Task(task.plugin(), task.runnable(), tick + task.period(), task.period()));
                    }
                    task.runnable().run();
                }
            }
        }
    }
}
