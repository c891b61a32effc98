/*
 * Routes the ksa admin command after a single kelfushop.admin permission check. Info, list, create
 * and tax go to the admin executor; user goes to the user executor and logs to the logs executor.
 * Rollback, delivery-chest management and reload are handled here. Each delegate is built once in
 * the constructor and receives a placeholder Command, since only its argument handling is used.
 * The method always returns true, so unknown input shows the help listing.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class KsaCommand implements CommandExecutor {

    private final KelfuShop plugin;
    /**
     * The three delegates are created per instance of this class; each does its own permission
     * checks on top of the one here.
     */
    private final KsAdminCommand admin;
    private final KsUserCommand user;
    private final KsLogsCommand logs;

    public KsaCommand(KelfuShop plugin) {
        this.plugin = plugin;
        this.admin = new KsAdminCommand(plugin);
        this.user = new KsUserCommand(plugin);
        this.logs = new KsLogsCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kelfushop.admin")) {
            sender.sendMessage(ChatColor.RED + "No tienes permiso para usar este comando.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String root = args[0].toLowerCase();
        // The arguments without the routing word are what the user and logs executors expect; with
        // "ksa user Steve info" they receive "Steve info".
        String[] rest = Arrays.copyOfRange(args, 1, args.length);

        switch (root) {
            // The admin executor receives the full array, routing word included, so its first
            // argument is the subcommand itself.
            case "info", "list", "shops", "tiendas", "create", "tax" ->
                admin.onCommand(sender, commandFor("ksadmin"), "ksa", args);

            case "user", "jugador" ->
                user.onCommand(sender, commandFor("ksuser"), "ksa", rest);

            case "logs" ->
                logs.onCommand(sender, commandFor("kslogs"), "ksa", rest);

            case "rollback" ->
                rollback(sender, rest);

            case "entrega", "delivery" ->
                delivery(sender, rest);

            case "reload" -> {
                plugin.reloadPluginData();
                sender.sendMessage(ChatColor.GREEN + "KelfuShop recargado correctamente.");
            }

            case "help", "ayuda" -> sendHelp(sender);

            default -> sendHelp(sender);
        }
        return true;
    }

    private void rollback(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Uso: /ksa rollback <id>");
            sender.sendMessage(ChatColor.GRAY + "Usa /ksa rollback lista para ver tiendas eliminadas.");
            return;
        }
        // The list keyword is checked before number parsing, so "lista" never reaches the catch
        // below.
        if (args[0].equalsIgnoreCase("lista") || args[0].equalsIgnoreCase("list")) {
            sender.sendMessage(ChatColor.AQUA + "=== Tiendas eliminadas disponibles ===");
            plugin.getShopManager().listDeletedShops().forEach(line -> sender.sendMessage(ChatColor.GRAY + line));
            return;
        }

        try {
            int id = Integer.parseInt(args[0]);
            // The shop manager reports success as a boolean; this branch only turns it into a
            // message, and a non-numeric or overflowing id is caught below.
            if (plugin.getShopManager().restoreDeletedShop(id)) {
                sender.sendMessage(ChatColor.GREEN + "La tienda #" + id + " ha sido restaurada.");
            } else {
                sender.sendMessage(ChatColor.RED + "No se pudo restaurar la tienda #" + id + ".");
            }
        } catch (NumberFormatException ex) {
            sender.sendMessage(ChatColor.RED + "El ID debe ser un número.");
        }
    }

    private void delivery(CommandSender sender, String[] args) {
        // Delivery handling needs a looked-at block, so console senders are turned away first.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Este comando solo puede usarlo un jugador.");
            return;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/ksa entrega <crear|quitar|info> <id>");
            return;
        }
        // Looks up to 5 blocks away and needs a regular or trapped chest. This check runs before
        // the action word is read, so even info requires looking at a chest.
        Block target = player.getTargetBlockExact(5);
        if (target == null || (target.getType() != Material.CHEST && target.getType() != Material.TRAPPED_CHEST)) {
            player.sendMessage(ChatColor.RED + "Mira a un cofre para usar esta herramienta.");
            return;
        }

        switch (args[0].toLowerCase()) {
            case "crear", "create" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.YELLOW + "/ksa entrega crear <id>");
                    return;
                }
                try {
                    int id = Integer.parseInt(args[1]);
                    Shop shop = plugin.getShopManager().getShop(id);
                    if (shop == null) {
                        player.sendMessage(ChatColor.RED + "No existe esa tienda.");
                        return;
                    }
                    // The shop must exist before the chest is marked; if the manager returns
                    // false, no message is sent from here.
                    if (plugin.getDeliveryChestManager().mark(target, id)) {
                        player.sendMessage(ChatColor.GREEN + "Cofre de entregas vinculado a la tienda #" + id + ".");
                    }
                } catch (NumberFormatException ex) {
                    player.sendMessage(ChatColor.RED + "El ID debe ser un número.");
                }
            }
            case "quitar", "remove" -> {
                plugin.getDeliveryChestManager().unmark(target);
                player.sendMessage(ChatColor.GREEN + "El cofre ya no es un cofre de entregas.");
            }
            case "info" -> {
                // A null id from the delivery chest manager means the chest is not linked to any
                // shop.
                Integer id = plugin.getDeliveryChestManager().getShopId(target);
                player.sendMessage(id == null
                        ? ChatColor.YELLOW + "No es un cofre de entregas."
                        : ChatColor.GREEN + "Cofre de entregas de la tienda #" + id + ".");
            }
            default -> player.sendMessage(ChatColor.YELLOW + "/ksa entrega <crear|quitar|info> <id>");
        }
    }

    // Placeholder command handed to the delegated executors; never executed itself.
    private Command commandFor(String name) {
        return new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return false;
            }
        };
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== KelfuShop Admin ===");
        sender.sendMessage(ChatColor.YELLOW + "/ksa info <id>");
        sender.sendMessage(ChatColor.YELLOW + "/ksa list");
        sender.sendMessage(ChatColor.YELLOW + "/ksa create");
        sender.sendMessage(ChatColor.YELLOW + "/ksa tax <jugador> <porcentaje>");
        sender.sendMessage(ChatColor.YELLOW + "/ksa user <jugador> <info|shops|tax|tax-target>");
        sender.sendMessage(ChatColor.YELLOW + "/ksa logs [cantidad]");
        sender.sendMessage(ChatColor.YELLOW + "/ksa rollback lista");
        sender.sendMessage(ChatColor.YELLOW + "/ksa rollback <id>");
        sender.sendMessage(ChatColor.YELLOW + "/ksa entrega <crear|quitar|info> <id>");
        sender.sendMessage(ChatColor.YELLOW + "/ksa reload");
    }
}
