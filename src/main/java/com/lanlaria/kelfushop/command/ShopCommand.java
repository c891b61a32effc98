/*
 * Handles the kelfushop command. A reload word reloads plugin data for admins, whether or not the
 * sender is a player. For players, a single buy or sell word turns the chest they look at into a
 * player shop of that mode. It checks the argument, the looked-at block, any existing shop there
 * and whether the player shop service is available, then calls the service.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.service.PlayerShopService;
import com.lanlaria.kelfushop.shop.PlayerShopMode;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShopCommand implements CommandExecutor {

    private final KelfuShop plugin;

    public ShopCommand(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
        CommandSender sender,
        Command command,
        String label,
        String[] args
    ) {
        // Reload is checked before the player check, so the console can reload without a target
        // block.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("kelfushop.admin")) {
                sender.sendMessage(ChatColor.RED + "No tienes permiso para recargar KelfuShop.");
                return true;
            }
            plugin.reloadPluginData();
            sender.sendMessage(ChatColor.GREEN + "KelfuShop recargado correctamente.");
            return true;
        }

        if (sender instanceof Player player) {
            if (args.length != 1) {
                player.sendMessage(ChatColor.YELLOW + "Uso: /kelfushop <buy|sell> o /kelfushop reload");
                return true;
            }

            PlayerShopMode mode = parseMode(args[0]);
            if (mode == null) {
                player.sendMessage(ChatColor.RED + "Modo inválido. Usa buy o sell.");
                return true;
            }
            Block target = player.getTargetBlockExact(5);
            // Only a plain chest up to 5 blocks away qualifies here; trapped chests are not
            // accepted.
            if (target != null && target.getType() == Material.CHEST) {
                // Refuses a chest that the shop manager already maps to a shop, so one location
                // never gets two shops.
                if (plugin.getShopManager().getShopAt(target.getLocation()) != null) {
                    player.sendMessage(ChatColor.RED + "Ya existe una tienda en ese cofre.");
                    return true;
                }
                PlayerShopService service = plugin.getPlayerShopService();
                // The plugin may return no player shop service, in which case shop creation is
                // reported as unavailable instead of failing with a null dereference.
                if (service == null) {
                    player.sendMessage(ChatColor.RED + "La creación de tiendas de jugador no está disponible.");
                    return true;
                }
                service.createShop(player, target.getLocation(), mode);
                return true;
            } else {
                player.sendMessage(ChatColor.RED + "Debes mirar un cofre para crear la tienda.");
            }
        } else {
            sender.sendMessage("Este comando solo puede ser utilizado por un jugador.");
        }
        return true;
    }

    private PlayerShopMode parseMode(String value) {
        if (value == null) return null;
        try {
            // The word is upper-cased and matched against the mode constant names; any unmatched
            // word makes valueOf throw, and null is returned, which the caller reports as an
            // invalid mode.
            return PlayerShopMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
