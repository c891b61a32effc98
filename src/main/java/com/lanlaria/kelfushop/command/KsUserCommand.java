/*
 * Handles the admin subcommands for one player: info, shops, tax and tax-target. The player is
 * resolved by name from the first argument and the action comes from the second. Each action reads
 * or writes that player's values in the player shop settings service, which is fetched once at
 * construction. Every input error is answered with a chat message rather than a false return, so
 * the server never prints its own usage text.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.service.PlayerShopSettingsService;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class KsUserCommand implements CommandExecutor {

    private final KelfuShop plugin;
    /**
     * The settings service is cached when the command is built, so a service swapped out later
     * would not be seen by this instance.
     */
    private final PlayerShopSettingsService settings;

    public KsUserCommand(KelfuShop plugin) {
        this.plugin = plugin;
        this.settings = plugin.getPlayerShopSettingsService();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("kelfushop.admin.user")) {
            sender.sendMessage(ChatColor.RED + "No tienes permiso para usar este comando.");
            return true;
        }
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        // The name lookup is the deprecated by-name call, hence the warning suppression. The name
        // shown back is checked for null below, so a player whose name is not known is displayed
        // by UUID.
        OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[0]);
        UUID uuid = target.getUniqueId();
        // The action word is matched case-insensitively; any unknown word falls through to the
        // usage listing.
        switch (args[1].toLowerCase()) {
            case "info" -> sendInfo(sender, target);
            case "shops" -> setShops(sender, uuid, args);
            case "tax" -> setTax(sender, uuid, args);
            case "tax-target" -> setTaxTarget(sender, uuid, args);
            default -> sendUsage(sender);
        }
        return true;
    }

    private void sendInfo(CommandSender sender, OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        sender.sendMessage(ChatColor.AQUA + "=== KelfuShop: " + (player.getName() == null ? uuid : player.getName()) + " ===");
        sender.sendMessage(ChatColor.GRAY + "Tiendas: " + plugin.getPlayerShopService().getPlayerShopCount(uuid) + "/" + settings.getShopLimit(uuid));
        sender.sendMessage(ChatColor.GRAY + "Impuesto: " + settings.getTaxRate(uuid) + "%");
        sender.sendMessage(ChatColor.GRAY + "Destino de impuestos: " + settings.getTaxDestination(uuid));
        UUID recipient = settings.getTaxRecipient(uuid);
        // A null recipient means no player receives the tax. Otherwise the recipient's name is
        // resolved through the settings service rather than the server.
        sender.sendMessage(ChatColor.GRAY + "Receptor: " + (recipient == null ? "Ninguno / economía" : settings.getPlayerName(recipient)));
    }

    private void setShops(CommandSender sender, UUID uuid, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(ChatColor.YELLOW + "Uso: /ksuser <jugador> shops <cantidad>");
            return;
        }
        try {
            int limit = Integer.parseInt(args[2]);
            // Negative limits are routed into the same catch as unparsable or overflowing input,
            // so one error message covers every rejected value. Zero is allowed.
            if (limit < 0) throw new NumberFormatException();
            settings.setShopLimit(uuid, limit);
            sender.sendMessage(ChatColor.GREEN + "Límite de tiendas actualizado a " + limit + ".");
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "La cantidad debe ser un número entero igual o superior a 0.");
        }
    }

    private void setTax(CommandSender sender, UUID uuid, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(ChatColor.YELLOW + "Uso: /ksuser <jugador> tax <porcentaje>");
            return;
        }
        try {
            // Accepts a comma as the decimal separator, so "12,5" is stored as 12.5.
            double rate = Double.parseDouble(args[2].replace(',', '.'));
            // Written as a negated range test so that NaN, which fails both comparisons, is
            // rejected along with values below 0 or above 100. Both 0 and 100 themselves are
            // accepted.
            if (!(rate >= 0 && rate <= 100)) throw new NumberFormatException();
            settings.setTaxRate(uuid, rate);
            sender.sendMessage(ChatColor.GREEN + "Impuesto actualizado a " + rate + "%.");
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "El impuesto debe estar entre 0 y 100.");
        }
    }

    private void setTaxTarget(CommandSender sender, UUID uuid, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(ChatColor.YELLOW + "Uso: /ksuser <jugador> tax-target <server|sink|jugador>");
            return;
        }
        String target = args[2];
        // "server" and "sink" are synonyms. Both store the SINK destination and clear any
        // recipient, so a player set earlier is not left behind.
        if (target.equalsIgnoreCase("server") || target.equalsIgnoreCase("sink")) {
            settings.setTaxDestination(uuid, "SINK");
            settings.setTaxRecipient(uuid, null);
            sender.sendMessage(ChatColor.GREEN + "Los impuestos de este jugador se retirarán de la economía.");
        } else {
            // Any other word is taken as a player name and stored as the recipient's UUID, with
            // the destination set to PLAYER.
            OfflinePlayer recipient = plugin.getServer().getOfflinePlayer(target);
            settings.setTaxDestination(uuid, "PLAYER");
            settings.setTaxRecipient(uuid, recipient.getUniqueId());
            sender.sendMessage(ChatColor.GREEN + "Los impuestos se enviarán a " + (recipient.getName() == null ? recipient.getUniqueId() : recipient.getName()) + ".");
        }
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "/ksuser <jugador> info");
        sender.sendMessage(ChatColor.YELLOW + "/ksuser <jugador> shops <cantidad>");
        sender.sendMessage(ChatColor.YELLOW + "/ksuser <jugador> tax <porcentaje>");
        sender.sendMessage(ChatColor.YELLOW + "/ksuser <jugador> tax-target <server|sink|jugador>");
    }
}
