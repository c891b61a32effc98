// Stand-in for the Bukkit API (Minecraft server): an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    /** The block the player looks at when it is not air and within range blocks, else null. */
    Block getTargetBlockExact(int range);

    boolean teleport(Location location);
}
