/*
 * Runs /ksadmin: every path first needs the kelfushop.admin permission, then no arguments gives a
 * player the admin tool and a subcommand creates an admin shop, lists shops, shows one shop in
 * detail or sets a player's tax rate. Shops are resolved by numeric id first and by name second.
 * onCommand returns true on every path, so Bukkit never prints the plugin.yml usage text.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopItem;
import com.lanlaria.money.MoneyPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class KsAdminCommand implements CommandExecutor {

    private final KelfuShop plugin;

    public KsAdminCommand(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check applies to the console as well as players, before any argument is
        // read.
        if (!sender.hasPermission("kelfushop.admin")) {
            sender.sendMessage(ChatColor.RED + "No tienes permiso para usar este comando.");
            return true;
        }

        if (args.length == 0) {
            // A console sender has no inventory, so with no arguments it gets the usage text
            // instead.
            if (sender instanceof Player player) {
                player.getInventory().addItem(plugin.getAdminToolManager().createAdminTool());
                player.sendMessage(ChatColor.GREEN + "Has recibido la herramienta de administración de KelfuShop.");
                return true;
            }
            sendUsage(sender); return true;
        }

        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage("Este comando solo puede utilizarse desde el juego."); return true; }
                // Looks for a block within 5 blocks; null when nothing is in reach, and only a
                // plain CHEST is accepted, not a trapped chest.
                Block target = player.getTargetBlockExact(5);
                if (target == null || target.getType() != Material.CHEST) { player.sendMessage(ChatColor.RED + "Mira a un cofre para crear la tienda de administrador."); return true; }
                // A chest whose location already belongs to a shop is refused before
                // createAdminShop is called.
                if (plugin.getShopManager().getShopAt(target.getLocation()) != null) { player.sendMessage(ChatColor.RED + "Ese cofre ya pertenece a una tienda."); return true; }
                Shop shop = plugin.getShopManager().createAdminShop(target.getLocation());
                if (shop == null) { player.sendMessage(ChatColor.RED + "No se pudo crear la tienda."); return true; }
                player.sendMessage(ChatColor.GREEN + "Tienda ADMIN #" + shop.getId() + " creada.");
                plugin.getShopGuiManager().openForPlayer(player, shop);
            }
            case "list", "shops", "tiendas" -> {
                sender.sendMessage(ChatColor.AQUA + "=== KelfuShop — Tiendas ===");
                for (Shop shop : plugin.getShopManager().getShops().values()) {
                    // The admin flag wins over the mode, so an admin shop in sell mode is listed
                    // as ADMIN.
                    sender.sendMessage(ChatColor.GRAY + "#" + shop.getId() + " " + ChatColor.WHITE + shop.getName() + ChatColor.GRAY + " | " + (shop.isAdminShop() ? "ADMIN" : shop.isSellMode() ? "SELL" : "BUY") + " | productos " + shop.getItems().size() + "/" + shop.getMaxItemSlots() + " | Vault " + shop.getVaultBalance() + "$");
                }
            }
            case "info" -> {
                if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Uso: /ksadmin info <id>"); return true; }
                Shop shop = findShop(args[1]);
                if (shop == null) { sender.sendMessage(ChatColor.RED + "No se encontró esa tienda."); return true; }
                sendInfo(sender, shop);
            }
            case "tax" -> {
                // Bukkit's getOfflinePlayer by name never returns null, so an unknown name still
                // gets a tax rate stored under its UUID.
                if (args.length < 3) { sender.sendMessage(ChatColor.YELLOW + "Uso: /ksadmin tax <jugador> <0-100>"); return true; }
                OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[1]);
                try {
                    // A comma is taken as the decimal separator, so "12,5" becomes 12.5.
                    double rate = Double.parseDouble(args[2].replace(',', '.'));
                    // Written as a negation so NaN also fails, since every comparison with NaN is
                    // false; out-of-range values are thrown as NumberFormatException to reuse the
                    // same error message.
                    if (!(rate >= 0 && rate <= 100)) throw new NumberFormatException();
                    plugin.getPlayerShopSettingsService().setTaxRate(target.getUniqueId(), rate);
                    sender.sendMessage(ChatColor.GREEN + "Impuesto de " + target.getName() + " actualizado a " + rate + "%.");
                } catch (NumberFormatException ex) { sender.sendMessage(ChatColor.RED + "El impuesto debe estar entre 0 y 100."); }
            }
            default -> sendUsage(sender);
        }
        return true;
    }

    /**
     * A number whose id has no shop falls through to the name search, so "12" with no shop #12 can
     * still match a shop named "12"; names match ignoring case, and the first hit in the map's
     * iteration order wins.
     */
    private Shop findShop(String value) {
        try { Shop shop = plugin.getShopManager().getShop(Integer.parseInt(value)); if (shop != null) return shop; } catch (NumberFormatException ignored) { }
        return plugin.getShopManager().getShops().values().stream().filter(shop -> shop.getName().equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    private void sendInfo(CommandSender sender, Shop shop) {
        sender.sendMessage(ChatColor.AQUA + "=== KelfuShop #" + shop.getId() + " ===");
        sender.sendMessage(ChatColor.GRAY + "Nombre: " + shop.getName());
        sender.sendMessage(ChatColor.GRAY + "Tipo: " + (shop.isAdminShop() ? "ADMIN" : shop.isSellMode() ? "SELL / VENTA" : "BUY / COMPRA"));
        // A null owner marks a server shop; otherwise the name comes from the settings service by
        // UUID.
        sender.sendMessage(ChatColor.GRAY + "Propietario: " + (shop.getOwner() == null ? "SERVIDOR" : plugin.getPlayerShopSettingsService().getPlayerName(shop.getOwner())));
        sender.sendMessage(ChatColor.GRAY + "Productos: " + shop.getItems().size() + "/" + shop.getMaxItemSlots());
        sender.sendMessage(ChatColor.GRAY + "Objetos almacenados: " + shop.getItemStorageCount());
        sender.sendMessage(ChatColor.GRAY + "Vault: " + shop.getVaultBalance() + "$");
        Plugin money = plugin.getServer().getPluginManager().getPlugin("KelfuCash");
        // The cash line is shown only when a plugin named KelfuCash is loaded, is a MoneyPlugin
        // and has a banknote manager.
        if (money instanceof MoneyPlugin moneyPlugin && moneyPlugin.getBanknoteManager() != null) sender.sendMessage(ChatColor.GRAY + "Efectivo: " + shop.getCashStorageValue(moneyPlugin.getBanknoteManager()) + "$");
        sender.sendMessage(ChatColor.GRAY + "Ubicación: " + shop.getLocation().getWorld().getName() + " " + shop.getLocation().getBlockX() + "," + shop.getLocation().getBlockY() + "," + shop.getLocation().getBlockZ());
        for (ShopItem item : shop.getItems().values()) sender.sendMessage(ChatColor.DARK_GRAY + "  Slot " + item.getSlot() + " | " + item.getItem().getType() + " | precio " + item.getPrice() + " | stock " + item.getStock());
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "/ksadmin — recibir herramienta de administración");
        sender.sendMessage(ChatColor.YELLOW + "/ksadmin create — crear tienda ADMIN mirando a un cofre");
        sender.sendMessage(ChatColor.YELLOW + "/ksadmin info <id> — ver todos los datos de una tienda");
        sender.sendMessage(ChatColor.YELLOW + "/ksadmin list — listar tiendas");
        sender.sendMessage(ChatColor.YELLOW + "/ksadmin tax <jugador> <0-100> — establecer impuesto");
    }
}
