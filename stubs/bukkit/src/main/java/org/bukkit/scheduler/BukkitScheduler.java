// Stand-in for the Bukkit API (Minecraft server): queues tasks for the server's next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task at the next tick (here: after the current console line). */
    BukkitTask runTask(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
