/*
 * Shows an admin the last lines of the transaction log file, 10 by default or the count given as
 * the first argument, clamped to 1 to 50. A missing file gets a notice instead of an error, and
 * any other read failure reports its message.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class KsLogsCommand implements CommandExecutor {

    private final KelfuShop plugin;

    public KsLogsCommand(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kelfushop.admin")) { sender.sendMessage(ChatColor.RED + "No tienes permiso."); return true; }
        int amount = 10;
        // "200" becomes 50, "0" becomes 1, and a non-number such as "abc" leaves the default 10.
        if (args.length > 0) try { amount = Math.max(1, Math.min(50, Integer.parseInt(args[0]))); } catch (NumberFormatException ignored) { }
        try {
            List<String> lines = Files.readAllLines(plugin.getTransactionLogger().getFile().toPath());
            sender.sendMessage(ChatColor.AQUA + "=== KelfuShop — últimos " + amount + " logs ===");
            // Starts at max(0, size - amount), so a 4-line file with amount 10 prints all 4 lines,
            // oldest first.
            for (int i = Math.max(0, lines.size() - amount); i < lines.size(); i++) sender.sendMessage(ChatColor.GRAY + lines.get(i));
        } catch (NoSuchFileException ex) { sender.sendMessage(ChatColor.YELLOW + "Todavía no hay logs de tiendas."); }
        catch (Exception ex) { sender.sendMessage(ChatColor.RED + "No se pudieron leer los logs: " + ex.getMessage()); }
        return true;
    }
}
