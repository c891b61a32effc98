// Stand-in for the Bukkit API (Minecraft server): a queued task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
