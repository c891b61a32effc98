// Stand-in for the Bukkit API (Minecraft server): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null when the server never saw this player. */
    String getName();

    boolean isOnline();
}
