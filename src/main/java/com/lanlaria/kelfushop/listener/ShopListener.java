/*
 * Handles chests used as shops. A right-click with the admin tool creates or opens an admin shop.
 * A sneaking right-click on an unregistered chest starts player shop creation, which is finished
 * by typing a mode in chat. A sneaking right-click with a chest item expands an existing shop, and
 * a plain right-click opens its GUI. Pending creations are kept in a concurrent map keyed by
 * player UUID because chat events arrive off the main thread; the chat handler removes the entry
 * and schedules the actual creation back on the main thread. Breaks are limited to the owner role
 * or an admin with the tool, and explosions skip shop blocks.
 */
package com.lanlaria.kelfushop.listener;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.service.PlayerShopService;
import com.lanlaria.kelfushop.shop.PlayerShopMode;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopRole;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class ShopListener implements Listener {
    private final KelfuShop plugin;
    /**
     * Holds at most one pending creation per player; a sneaking click on another chest replaces
     * it. It is written on the main thread and read or removed on the async chat thread.
     */
    private final Map<UUID, PendingCreation> pending = new ConcurrentHashMap<>();
    public ShopListener(KelfuShop plugin) { this.plugin = plugin; }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Events for the off hand are skipped, so each click is handled only once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        // Only blocks of type CHEST are handled.
        if (block == null || block.getType() != Material.CHEST) return;

        Player player = event.getPlayer();
        Shop shop = plugin.getShopManager().getShopAt(block.getLocation());
        ItemStack hand = player.getInventory().getItemInMainHand();

        // The admin tool path runs before every other branch, whether or not the player is
        // sneaking.
        if (plugin.getAdminToolManager().isAdminTool(hand) && player.hasPermission("kelfushop.admin")) {
            event.setCancelled(true);
            if (shop == null) {
                Shop created = plugin.getShopManager().createAdminShop(block.getLocation());
                if (created == null) {
                    player.sendMessage(ChatColor.RED + "No se pudo crear la tienda de administrador.");
                }
                else {
                    player.sendMessage(ChatColor.GREEN + "Tienda de administrador #" + created.getId() + " creada.");
                    plugin.getShopGuiManager().openForPlayer(player, created);
                }
            } else if (shop.isAdminShop()) {
                plugin.getShopGuiManager().openForPlayer(player, shop);
            } else {
                player.sendMessage(ChatColor.YELLOW + "Ese cofre pertenece a una tienda de jugador.");
            }
            return;
        }

        if (shop == null) {
            // Without sneaking, an unregistered chest opens normally.
            if (!player.isSneaking()) return;
            event.setCancelled(true);
            PendingCreation current = pending.get(player.getUniqueId());
            // A second sneaking click on the same chest cancels the pending creation, acting as a
            // toggle.
            if (current != null && current.location.equals(block.getLocation())) {
                pending.remove(player.getUniqueId());
                player.sendMessage(ChatColor.YELLOW + "Creación de tienda cancelada.");
                return;
            }
            PlayerShopService service = plugin.getPlayerShopService();
            // A null service is treated the same as reaching the limit.
            if (service == null || !service.canCreateShop(player)) {
                player.sendMessage(ChatColor.RED + "No puedes crear otra tienda.");
                return;
            }
            // The same price and limit that createShop applies.
            int price = service.getCreationPrice(player.getUniqueId(), service.getCreationSize(block.getLocation()));
            pending.put(player.getUniqueId(), new PendingCreation(block.getLocation(), price));
            player.sendMessage(ChatColor.GOLD + "Crear tienda por " + price + "$.");
            player.sendMessage(ChatColor.GRAY + "Capacidad usada: " + service.getUsedShopCapacity(player.getUniqueId()) + "/" + plugin.getPlayerShopSettingsService().getShopLimit(player.getUniqueId()) + " unidades.");
            player.sendMessage(ChatColor.YELLOW + "Escribe BUY para una tienda que COMPRA objetos al jugador.");
            player.sendMessage(ChatColor.GREEN + "Escribe SELL para una tienda que VENDE objetos al jugador.");
            player.sendMessage(ChatColor.GRAY + "Escribe CANCELAR o vuelve a hacer Shift + clic derecho en el mismo cofre.");
            return;
        }

        // Every click on an existing shop is cancelled, so the chest's own inventory never opens
        // through it.
        event.setCancelled(true);
        if (player.isSneaking() && hand.getType() == Material.CHEST && canManage(shop, player)) {
            // A size of 54 means the shop has already been expanded.
            if (shop.getSize() >= 54) {
                player.sendMessage(ChatColor.RED + "Esta tienda ya está ampliada.");
                return;
            }
            // findExpansionBlock returns only an air block or null, so the air test below checks
            // that again.
            Block target = findExpansionBlock(block, event.getBlockFace());
            if (target == null || !target.getType().isAir()) {
                player.sendMessage(ChatColor.RED + "Necesitas un bloque de aire al lado del cofre para ampliarlo.");
                return;
            }
            // The extra chest is placed and one chest item taken from the hand only after
            // expandShop succeeds; for example, a stack of 3 chests becomes 2.
            if (plugin.getShopGuiManager().expandShop(player, shop)) {
                target.setType(Material.CHEST);
                hand.setAmount(hand.getAmount() - 1);
                player.sendMessage(ChatColor.GREEN + "Tienda ampliada a 18 espacios de producto (2 páginas).");
            }
            return;
        }
        plugin.getShopGuiManager().openForPlayer(player, shop);
    }

    private Block findExpansionBlock(Block clicked, BlockFace face) {
        // UP and DOWN have zero X and Z offsets, so only a side face counts as the preferred
        // direction.
        if (face != null && (face.getModX() != 0 || face.getModZ() != 0)) {
            Block candidate = clicked.getRelative(face);
            if (candidate.getType().isAir()) return candidate;
        }
        // The fallback takes the first air block in the order north, south, east, west.
        for (BlockFace side : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block candidate = clicked.getRelative(side);
            if (candidate.getType().isAir()) return candidate;
        }
        return null;
    }

    private boolean canManage(Shop shop, Player player) {
        // For player shops, any role lets the player expand, while deleting one in onBlockBreak
        // needs the OWNER role.
        return shop.isAdminShop() ? player.hasPermission("kelfushop.admin") : shop.getRole(player.getUniqueId()) != null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Chat input that the GUI manager consumes takes precedence, and the pending creation is
        // then left untouched.
        if (plugin.getShopGuiManager() != null && plugin.getShopGuiManager().handleChatInput(event)) return;
        PendingCreation creation = pending.get(event.getPlayer().getUniqueId());
        if (creation == null) return;

        // The reply is cancelled so it is not broadcast to chat.
        event.setCancelled(true);
        // Trimming and upper-casing let inputs such as " sell " or "Buy" match.
        String text = event.getMessage().trim().toUpperCase();
        if (text.equals("CANCELAR") || text.equals("CANCEL")) {
            pending.remove(event.getPlayer().getUniqueId());
            event.getPlayer().sendMessage(ChatColor.YELLOW + "Creación de tienda cancelada.");
            return;
        }

        PlayerShopMode mode = switch (text) {
            case "BUY", "COMPRA", "COMPRAR" -> PlayerShopMode.BUY;
            case "SELL", "VENTA", "VENDER" -> PlayerShopMode.SELL;
            default -> null;
        };
        if (mode == null) {
            event.getPlayer().sendMessage(ChatColor.RED + "Escribe BUY, SELL o CANCELAR.");
            return;
        }

        // The entry is removed before scheduling, so a second message cannot start another
        // creation.
        pending.remove(event.getPlayer().getUniqueId());
        // Creation runs as a main-thread task and first re-checks the location, because a shop may
        // have been created there since the click.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getShopManager().getShopAt(creation.location) != null) {
                event.getPlayer().sendMessage(ChatColor.RED + "Ya existe una tienda ahí.");
                return;
            }
            plugin.getPlayerShopService().createShop(event.getPlayer(), creation.location, mode);
        });
    }

    // Skips a break that ShopBreakListener, or any other listener, has already cancelled.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Unlike ShopBreakListener, a player shop here accepts any player with the OWNER role, and
        // the admin tool does not override it.
        Shop shop = plugin.getShopManager().getShopAt(event.getBlock().getLocation());
        if (shop == null) return;
        Player player = event.getPlayer();

        if (shop.isAdminShop()) {
            if (!player.hasPermission("kelfushop.admin") || !plugin.getAdminToolManager().isAdminTool(player.getInventory().getItemInMainHand())) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Las tiendas de administrador son irrompibles. Usa la herramienta de administración.");
                return;
            }
        } else if (!shop.hasRole(player.getUniqueId(), ShopRole.OWNER)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Solo el propietario puede eliminar esta tienda.");
            return;
        }

        // Reached only by an admin holding the tool on an admin shop, or by an owner on a player
        // shop.
        plugin.getShopManager().deleteShop(shop.getId());
        player.sendMessage(ChatColor.GREEN + "Tienda eliminada y guardada en el historial.");
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // Removing shop blocks from the list spares them, while the rest of the explosion still
        // breaks other blocks.
        event.blockList().removeIf(block -> plugin.getShopManager().getShopAt(block.getLocation()) != null);
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> plugin.getShopManager().getShopAt(block.getLocation()) != null);
    }

    /**
     * Stores where the creation was started and the price that was quoted.
     */
    private record PendingCreation(Location location, int price) {}
}
