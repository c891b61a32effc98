/*
 * Bukkit listener that hands every inventory click to the plugin's shop GUI manager, and does
 * nothing while that manager is still null.
 */
package com.lanlaria.kelfushop.gui;

import com.lanlaria.kelfushop.KelfuShop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class ShopGuiListener implements Listener {
    private final KelfuShop plugin;
    public ShopGuiListener(KelfuShop plugin){this.plugin=plugin;}
    @EventHandler public void onInventoryClick(InventoryClickEvent event){if(plugin.getShopGuiManager()==null)return;plugin.getShopGuiManager().handleInventoryClick(event);}
}
