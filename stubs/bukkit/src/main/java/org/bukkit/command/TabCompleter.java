// Stand-in for the Bukkit API (Minecraft server): suggests the last argument of a command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
