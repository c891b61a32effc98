/*
 * Prices, limits and creates player-owned shops. Usage is the sum of maxItemSlots / 9 over the
 * shop manager's player shops owned by the player, checked against the per-player limit from the
 * settings service. The price grows geometrically with that usage and is withdrawn from the
 * player's bank through the Vault service of the KelfuCash plugin, which the constructor requires.
 * createShop checks the limit, then takes payment, then allocates an id and saves the shop, in
 * that order.
 */
package com.lanlaria.kelfushop.service;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.PlayerShopMode;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopType;
import com.lanlaria.money.MoneyPlugin;
import com.lanlaria.money.economy.VaultService;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;

public final class PlayerShopService {
    private final KelfuShop plugin;
    private final PlayerShopSettingsService settingsService;
    private final VaultService vaultService;

    public PlayerShopService(KelfuShop plugin) {
        this.plugin = plugin;
        this.settingsService = plugin.getPlayerShopSettingsService();

        MoneyPlugin moneyPlugin = (MoneyPlugin) plugin.getServer()
                .getPluginManager()
                .getPlugin("KelfuCash");

        // Failing here stops construction, so every method can use vaultService without checking
        // it.
        if (moneyPlugin == null || moneyPlugin.getVaultService() == null) {
            throw new IllegalStateException("KelfuCash/Vault no está disponible.");
        }

        this.vaultService = moneyPlugin.getVaultService();
    }

    /**
     * Price is base * multiplier^count, rounded up to unit by default. Example with defaults and
     * one 27-slot shop (count 1): 100 * 2.5^1 = 250, which rounds up to 300.
     */
    public int getNextShopPrice(UUID owner) {
        int currentShops = getPlayerShopCount(owner);

        // A negative base is clamped to 0 and a multiplier below 1 is raised to 1, so the price
        // never falls as usage grows.
        double base = Math.max(0.0, plugin.getConfig().getDouble(
                "shops.creation-cost.base-price",
                100.0
        ));

        double multiplier = Math.max(1.0, plugin.getConfig().getDouble(
                "shops.creation-cost.multiplier",
                2.5
        ));

        // currentShops is the row count. For example, a count of 2 gives 100 * 2.5^2 = 625.
        double rawPrice = base * Math.pow(multiplier, currentShops);

        if (!plugin.getConfig().getBoolean("shops.creation-cost.rounding.enabled", true)) {
            // With rounding off, the price is only rounded up to a whole number. Java's narrowing
            // cast caps very large doubles at Integer.MAX_VALUE.
            return Math.max(0, (int) Math.ceil(rawPrice));
        }

        // A unit below 1 is raised to 1, so the division below never uses zero or a fraction.
        double unit = Math.max(1.0, plugin.getConfig().getDouble(
                "shops.creation-cost.rounding.unit",
                100.0
        ));

        String mode = plugin.getConfig()
                .getString("shops.creation-cost.rounding.mode", "CEILING")
                .toUpperCase();

        double rounded = switch (mode) {
            case "FLOOR" -> Math.floor(rawPrice / unit) * unit;
            case "NEAREST" -> Math.round(rawPrice / unit) * unit;
            // Any unknown mode acts as CEILING. For 625 with unit 100, FLOOR gives 600, NEAREST
            // gives 600 and CEILING gives 700.
            default -> Math.ceil(rawPrice / unit) * unit;
        };

        return Math.max(0, (int) Math.min(Integer.MAX_VALUE, rounded));
    }

    public int getNextExpandedShopPrice(UUID owner) {
        int base = getNextShopPrice(owner);

        // tienda grande: x1.5 del precio normal
        return Math.max(0, (int) Math.min(Integer.MAX_VALUE, Math.ceil(base * 1.5D)));
    }

    /** Chests of 54 slots or more get the larger size, 54; other blocks get 27. */
    public int getCreationSize(Location location) {
        return location.getBlock().getState() instanceof Chest chest && chest.getInventory().getSize() >= 54 ? 54 : 27;
    }

    /** The larger size costs the x1.5 price, e.g. 1600 becomes 2400. */
    public int getCreationPrice(UUID owner, int shopSize) {
        return shopSize >= 54 ? getNextExpandedShopPrice(owner) : getNextShopPrice(owner);
    }

    /**
     * Counts rows, not shops. Each player shop adds maxItemSlots / 9, so a 27-slot shop adds 1 and
     * a 54-slot shop adds 2. Limits and prices use this unit.
     */
    public int getPlayerShopCount(UUID owner) {
        // A null owner owns nothing, so it counts as 0.
        if (owner == null) {
            return 0;
        }

        int count = 0;

        // Every shop in the manager is scanned on each call.
        for (Shop shop : plugin.getShopManager().getShops().values()) {
            if (shop.isPlayerShop() && owner.equals(shop.getOwner())) {
                // Server shops and other owners' shops are skipped. The integer division drops
                // remainders, so 26 slots add 2.
                count += shop.getMaxItemSlots() / 9;
            }
        }

        return count;
    }

    public boolean canCreateShop(Player player) {
        if (player == null) {
            return false;
        }

        // This compares current rows with the limit only; createShop also adds the new shop's own
        // rows before checking.
        return getPlayerShopCount(player.getUniqueId()) < settingsService.getShopLimit(player.getUniqueId());
    }

    public Shop createShop(Player player, Location location, PlayerShopMode mode) {
        if (player == null || location == null || mode == null) {
            return null;
        }

        UUID owner = player.getUniqueId();
        int currentShops = getPlayerShopCount(owner);
        int limit = settingsService.getShopLimit(owner);
        // The size comes from the block at the location, so both the row cost and the price follow
        // the chest placed there.
        int shopSize = getCreationSize(location);

        // The new shop's own rows count too: a 54-slot shop adds 2.
        if (currentShops + (shopSize >= 54 ? 2 : 1) > limit) {
            player.sendMessage(ChatColor.RED + "Has alcanzado tu límite de " + limit + " tiendas.");
            return null;
        }

        int price = getCreationPrice(owner, shopSize);

        // The withdrawal comes before id allocation and saving, so a refused withdrawal leaves no
        // shop behind.
        if (!vaultService.withdraw(player, price)) {
            player.sendMessage(ChatColor.RED + "No tienes suficiente dinero en el banco para crear esta tienda.");
            player.sendMessage(ChatColor.GRAY + "Necesitas " + formatMoney(price) + "$.");
            return null;
        }

        // The manager supplies the id, which also forms the shop's key "shop_" plus the id.
        int id = plugin.getShopManager().getNextId();

        Shop shop = new Shop(
                id,
                "shop_" + id,
                "Tienda de " + player.getName(),
                location,
                ShopType.PLAYER,
                owner,
                mode,
                shopSize
        );

        // Once saved, the new shop counts toward usage, so the next-price check and message below
        // use the updated count.
        plugin.getShopManager().saveShop(shop);

        player.sendMessage(ChatColor.GREEN + "Tienda creada correctamente.");
        player.sendMessage(ChatColor.GRAY + "Coste: " + formatMoney(price) + "$ desde tu banco.");

        // The next price is shown only while room remains, and it is the regular-size price, not
        // the larger one.
        if (settingsService.getShopLimit(owner) > getPlayerShopCount(owner)) {
            player.sendMessage(ChatColor.GRAY + "Siguiente tienda: "
                    + formatMoney(getNextShopPrice(owner)) + "$.");
        }

        return shop;
    }

    private String formatMoney(int amount) {
        // Digits are grouped with the default locale and commas become dots. Under a
        // comma-grouping locale, 12500 shows as 12.500.
        return String.format("%,d", amount).replace(',', '.');
    }

    public int getUsedShopCapacity(UUID owner) {
        return getPlayerShopCount(owner);
    }

    public int getRemainingShopCapacity(UUID owner) {
        // If the limit was lowered below current usage, this shows 0 rather than a negative
        // number.
        return Math.max(0, settingsService.getShopLimit(owner) - getUsedShopCapacity(owner));
    }

    public int getMaxPlayerShops() {
        // This is the configured default for all players, not any player's own override.
        return settingsService.getGlobalLimit();
    }
}
