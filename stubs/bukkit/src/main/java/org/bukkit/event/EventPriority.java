// Stand-in for the Bukkit API (Minecraft server): handler order, LOWEST runs first and MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
