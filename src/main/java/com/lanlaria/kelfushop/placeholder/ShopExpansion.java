/*
 * Exposes a PlaceholderAPI expansion under the identifier "kshop" with a single value. That value
 * is a player's shop usage, read from the plugin's player shop service, which counts rows rather
 * than shops.
 */
package com.lanlaria.kelfushop.placeholder;

import com.lanlaria.kelfushop.KelfuShop;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class ShopExpansion extends PlaceholderExpansion {
    private final KelfuShop plugin;

    public ShopExpansion(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "kshop";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // With no player there is no owner to look up, so an empty string is shown instead of a
        // count.
        if (player == null) {
            return "";
        }

        // Lower-casing makes the four aliases case-insensitive, and all of them give the same
        // value.
        return switch (params.toLowerCase()) {
            case "shops", "tiendas", "shop_count", "tiendas_count" ->
                    String.valueOf(plugin.getPlayerShopService().getPlayerShopCount(player.getUniqueId()));
            // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left
            // as written.
            default -> null;
        };
    }
}
