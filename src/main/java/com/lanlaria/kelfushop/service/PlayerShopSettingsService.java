/*
 * Reads and writes per-player shop settings stored under "players.<uuid>" in the plugin's player
 * settings config: shop limit, tax rate, tax destination and tax recipient. A default from the
 * main config is used when the player has no entry or the id is null. Each setter writes its value
 * and saves the file at once. Limits are kept at zero or above and tax rates within 0 to 100.
 */
package com.lanlaria.kelfushop.service;

import com.lanlaria.kelfushop.KelfuShop;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;

public final class PlayerShopSettingsService {
    private final KelfuShop plugin;

    public PlayerShopSettingsService(KelfuShop plugin) {
        this.plugin = plugin;
    }

    public int getShopLimit(UUID playerId) {
        if (playerId == null) {
            return getGlobalLimit();
        }

        String path = path(playerId) + ".shop-limit";

        // The contains check tells an unset limit from an explicit 0, so a stored 0 blocks new
        // shops instead of falling back.
        if (!config().contains(path)) {
            return getGlobalLimit();
        }

        return Math.max(0, config().getInt(path));
    }

    public void setShopLimit(UUID playerId, int limit) {
        if (playerId == null) {
            return;
        }

        config().set(path(playerId) + ".shop-limit", Math.max(0, limit));
        save();
    }

    public double getTaxRate(UUID playerId) {
        if (playerId == null) {
            return getDefaultTaxRate();
        }

        String path = path(playerId) + ".tax-rate";

        if (!config().contains(path)) {
            return getDefaultTaxRate();
        }

        // Stored values out of range are clamped, so 150 reads as 100 and -5 as 0.
        return clampTax(config().getDouble(path));
    }

    public void setTaxRate(UUID playerId, double rate) {
        if (playerId == null) {
            return;
        }

        config().set(path(playerId) + ".tax-rate", clampTax(rate));
        save();
    }

    public String getTaxDestination(UUID playerId) {
        if (playerId == null) {
            return getDefaultTaxDestination();
        }

        String value = config().getString(path(playerId) + ".tax-destination");

        // A blank value falls back to the default too; upper-casing lets "player" match "PLAYER".
        if (value == null || value.isBlank()) {
            return getDefaultTaxDestination();
        }

        return value.toUpperCase();
    }

    public void setTaxDestination(UUID playerId, String destination) {
        if (playerId == null || destination == null) {
            return;
        }

        // The destination is stored upper-cased, with no check against known destination names.
        config().set(path(playerId) + ".tax-destination", destination.toUpperCase());
        save();
    }

    public UUID getTaxRecipient(UUID playerId) {
        // A recipient only applies when the destination is PLAYER; every other destination returns
        // null.
        if (!"PLAYER".equals(getTaxDestination(playerId))) {
            return null;
        }

        // A null player reads the main config default, while a real player reads only their own
        // entry, with no fallback to the default.
        String value = playerId == null
                ? plugin.getConfig().getString("taxes.default-recipient", "")
                : config().getString(path(playerId) + ".tax-recipient", "");

        if (value == null || value.isBlank()) {
            return null;
        }

        // A malformed stored string yields null instead of throwing.
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public void setTaxRecipient(UUID playerId, UUID recipient) {
        if (playerId == null) {
            return;
        }

        // A null recipient is stored as an empty string, which reads back as null through the
        // blank check.
        config().set(
                path(playerId) + ".tax-recipient",
                recipient == null ? "" : recipient.toString()
        );

        save();
    }

    public int getGlobalLimit() {
        // The default is 10, and a negative configured value becomes 0.
        return Math.max(0, plugin.getConfig().getInt("shops.max-per-player", 10));
    }

    public double getDefaultTaxRate() {
        // Disabling taxes forces this default to 0, but per-player rates stored through setTaxRate
        // are still returned by getTaxRate.
        if (!plugin.getConfig().getBoolean("taxes.enabled", true)) {
            return 0.0D;
        }

        return clampTax(plugin.getConfig().getDouble("taxes.default-rate", 0.0D));
    }

    public String getDefaultTaxDestination() {
        return plugin.getConfig().getString("taxes.default-destination", "SINK").toUpperCase();
    }

    public boolean areTaxesEnabled() {
        return plugin.getConfig().getBoolean("taxes.enabled", true);
    }

    public String getPlayerName(UUID playerId) {
        if (playerId == null) {
            return "Desconocido";
        }

        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);

        // The name is null for a player the server has never seen, so the UUID string is shown
        // instead.
        return player.getName() == null ? playerId.toString() : player.getName();
    }

    public void save() {
        plugin.savePlayerSettingsConfig();
    }

    /**
     * Fetched on every use, because a reload replaces the plugin's player settings config.
     */
    private FileConfiguration config() {
        return plugin.getPlayerSettingsConfig();
    }

    private String path(UUID playerId) {
        // A UUID has hyphens but no dots, so it forms one key segment, as in
        // "players.<uuid>.tax-rate".
        return "players." + playerId;
    }

    private double clampTax(double rate) {
        return Math.max(0.0D, Math.min(100.0D, rate));
    }
}
