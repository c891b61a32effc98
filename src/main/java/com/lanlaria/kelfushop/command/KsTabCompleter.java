/*
 * Provides tab-completion suggestions for the ks and ksa commands. It picks a branch from the
 * lower-cased command name, then from the number and content of the arguments typed so far. Each
 * branch builds a candidate list and narrows it to entries that start with the word being typed.
 * Candidates are fixed keywords, shop ids, deleted-shop ids from the shop manager, or online
 * player names. Any other command or argument shape gets an empty list.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class KsTabCompleter implements TabCompleter {

    private final KelfuShop plugin;

    public KsTabCompleter(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Lower-casing with the root locale makes the ks and ksa checks independent of how the
        // command was registered or typed.
        String name = command.getName().toLowerCase(Locale.ROOT);

        if (name.equals("ks")) {
            if (args.length == 1) {
                return filter(List.of("tienda", "tiendas", "entregas", "reload", "ayuda"), args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("tienda")) {
                return filter(List.of("buy", "sell", "entregas", "reload"), args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("tiendas")) {
                return filter(List.of("1", "2", "3", "4", "5"), args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("entregas")) {
                return filter(List.of("crear", "quitar", "info"), args[1]);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("entregas") && args[1].equalsIgnoreCase("crear")) {
                return shopIds(args[2]);
            }
            // A purely numeric first word is treated as a shop id, so the second word offers
            // per-shop actions; for example, "12 mi" narrows to "miembros".
            if (args.length == 2 && args[0].matches("\\d+")) {
                return filter(List.of("info", "abrir", "open", "miembros", "members", "añadir", "add", "quitar", "remove", "producto", "product", "editar", "edit", "addproduct", "removeproduct", "stock", "dinero", "money", "efectivo", "cash"), args[1]);
            }
            return List.of();
        }

        if (name.equals("ksa")) {
            if (args.length == 1) {
                return filter(List.of("info", "list", "create", "tax", "user", "logs", "rollback", "entrega", "reload", "ayuda"), args[0]);
            }
            if (args.length == 2 && (args[0].equalsIgnoreCase("entrega") || args[0].equalsIgnoreCase("entregas") || args[0].equalsIgnoreCase("delivery"))) {
                return filter(List.of("crear", "quitar", "info"), args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("rollback")) {
                // A copy is made so the deleted-shop ids can be appended after the two fixed
                // keywords, and the combined list then goes through the same prefix filter.
                List<String> out = new ArrayList<>(List.of("lista", "list"));
                out.addAll(plugin.getShopManager().listDeletedIds());
                return filter(out, args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("user")) {
                return onlinePlayers(args[1]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("logs")) {
                return filter(List.of("10", "20", "50", "100"), args[1]);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("entrega") && args[1].equalsIgnoreCase("crear")) {
                return shopIds(args[2]);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("user")) {
                return filter(List.of("info", "shops", "tax", "tax-target"), args[2]);
            }
            return List.of();
        }

        return List.of();
    }

    /**
     * Shop ids are matched against the raw input without lower-casing, which is enough for digits.
     * An empty input returns every shop id.
     */
    private List<String> shopIds(String input) {
        return plugin.getShopManager().getShops().values().stream()
                .map(shop -> String.valueOf(shop.getId()))
                .filter(id -> id.startsWith(input))
                .toList();
    }

    private List<String> listDeletedIds() {
        return plugin.getShopManager().listDeletedIds();
    }

    /**
     * Names are compared in lower case but returned with their original casing, so typing "st"
     * still offers a player named "Steve".
     */
    private List<String> onlinePlayers(String input) {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(input.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Does a case-insensitive prefix match and keeps the candidates in their given order. For
     * example, input "RE" against the ks root list keeps only "reload", and an empty input keeps
     * every value.
     */
    private List<String> filter(List<String> values, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
