/*
 * Decides at highest priority whether breaking a shop block deletes the shop. An admin shop falls
 * only to a player who has the admin permission and holds the admin tool in the main hand. A
 * player shop falls to its recorded owner or to such an admin. Any other break is cancelled with a
 * message. Deletion goes through the shop manager by id, and a permitted break proceeds normally.
 */
package com.lanlaria.kelfushop.listener;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class ShopBreakListener implements Listener {
    private final KelfuShop plugin;
    public ShopBreakListener(KelfuShop plugin) { this.plugin = plugin; }

    // A break that another listener has already cancelled is left alone, so the shop is never
    // deleted while its chest stays.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // The shop is found by block location; blocks that belong to no shop are left to other
        // listeners.
        Shop shop = plugin.getShopManager().getShopAt(block.getLocation());
        if (shop == null) return;

        // Both conditions are required, so an admin with an empty hand or any other item is
        // refused.
        if (shop.isAdminShop()) {
            boolean hasAdminTool = player.hasPermission("kelfushop.admin")
                    && plugin.getAdminToolManager().isAdminTool(player.getInventory().getItemInMainHand());
            if (!hasAdminTool) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "No puedes romper una tienda de administrador.");
                return;
            }
            plugin.getShopManager().deleteShop(shop.getId());
            player.sendMessage(ChatColor.GREEN + "La tienda de administrador " + ChatColor.YELLOW + "#" + shop.getId() + ChatColor.GREEN + " ha sido eliminada.");
            return;
        }

        // A shop that is neither an admin shop nor a player shop is not handled here, and its
        // break is left uncancelled.
        if (shop.isPlayerShop()) {
            // Only the single recorded owner UUID counts here; other members fall through to the
            // admin tool check.
            if (shop.getOwner() != null && shop.getOwner().equals(player.getUniqueId())) {
                plugin.getShopManager().deleteShop(shop.getId());
                player.sendMessage(ChatColor.GREEN + "Tu tienda ha sido eliminada.");
                return;
            }
            boolean hasAdminTool = player.hasPermission("kelfushop.admin")
                    && plugin.getAdminToolManager().isAdminTool(player.getInventory().getItemInMainHand());
            if (hasAdminTool) {
                plugin.getShopManager().deleteShop(shop.getId());
                player.sendMessage(ChatColor.GREEN + "La tienda del jugador ha sido eliminada.");
                return;
            }
            // Everyone else is refused, and the shop and its chest stay in place.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "No puedes romper la tienda de otro jugador.");
        }
    }
}
