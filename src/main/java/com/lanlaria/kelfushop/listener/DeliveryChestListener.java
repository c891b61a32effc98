/*
 * Protects chests registered as delivery chests for a shop. On a right-click, the chest opens only
 * for its recorded owner or a player with the admin permission. Breaking the chest is cancelled
 * unless the breaker has that permission, in which case the chest's registration is removed. Both
 * handlers look the block up in the delivery chest manager and ignore any block that is not
 * registered.
 */
package com.lanlaria.kelfushop.listener;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;

import java.util.UUID;

import org.bukkit.block.Chest;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class DeliveryChestListener implements Listener {

    private final KelfuShop plugin;

    public DeliveryChestListener(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        Integer shopId = plugin.getDeliveryChestManager().getShopId(event.getClickedBlock());
        if (shopId == null) {
            return;
        }

        // If a registered chest's shop no longer exists, the player only gets a message and the
        // event is not cancelled, so normal chest handling continues.
        Shop shop = plugin.getShopManager().getShop(shopId);
        if (shop == null) {
            event.getPlayer().sendMessage("§cEste cofre de entregas está vinculado a una tienda que ya no existe.");
            return;
        }

        UUID owner = plugin.getDeliveryChestManager().getOwner(event.getClickedBlock());
        // A null owner means no owner is recorded, so any player may open the chest.
        if (owner != null && !owner.equals(event.getPlayer().getUniqueId())
                && !event.getPlayer().hasPermission("kelfushop.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cEste cofre de entregas pertenece a otro jugador.");
            return;
        }

        // The normal open is cancelled and the chest's own block inventory is opened directly
        // instead.
        event.setCancelled(true);
        if (event.getClickedBlock().getState() instanceof Chest chest) {
            event.getPlayer().openInventory(chest.getBlockInventory());
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Integer shopId = plugin.getDeliveryChestManager().getShopId(event.getBlock());
        if (shopId == null) {
            return;
        }

        if (!event.getPlayer().hasPermission("kelfushop.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cEste cofre de entregas está protegido.");
            return;
        }

        // The registration is removed only once the permission check passes, and the break itself
        // is allowed to proceed.
        plugin.getDeliveryChestManager().unmark(event.getBlock());
    }
}
