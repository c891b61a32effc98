/*
 * Lets the owner of a deleted shop, or an admin, take back stock stored under that shop's id in a
 * recovery chest. Clicking the chest opens a paged 54-slot view of the stored item list, with 45
 * item slots per page and a bottom row of filler plus previous, collect-all and next buttons.
 * Every click in that view is cancelled and checked against a freshly read stored list. That list
 * is then written back with setContents and the view is rebuilt, so the stored list stays the
 * source of truth rather than the view. No one can break a recovery chest.
 */
package com.lanlaria.kelfushop.listener;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.gui.RecoveryInventoryHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class RecoveryChestListener implements Listener {

    private final KelfuShop plugin;

    public RecoveryChestListener(KelfuShop plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Unlike the delivery chest, any action on the block is handled here, left clicks
        // included, and each one is cancelled below.
        if (event.getClickedBlock() == null) return;
        Integer id = plugin.getRecoveryChestManager().getShopId(event.getClickedBlock());
        if (id == null) return;
        event.setCancelled(true);
        if (!event.getPlayer().hasPermission("kelfushop.admin") && !isOwner(event.getPlayer(), id)) {
            event.getPlayer().sendMessage(ChatColor.RED + "Este cofre contiene el stock devuelto de una tienda eliminada.");
            return;
        }
        open(event.getPlayer(), id, 0);
    }

    private void open(Player player, int shopId, int page) {
        List<ItemStack> items = plugin.getRecoveryChestManager().getContents(shopId);
        // Page count is the ceiling of size/45, with a minimum of 1: 0 or 45 items give 1 page,
        // and 46 items give 2.
        int pages = Math.max(1, (items.size() + 44) / 45);
        // Clamps the requested page into range, for example after a collect has shrunk the list
        // below the current page.
        page = Math.max(0, Math.min(page, pages - 1));
        RecoveryInventoryHolder holder = new RecoveryInventoryHolder(shopId, page);
        Inventory inv = Bukkit.createInventory(holder, 54, "§8Stock devuelto §7• §f#" + shopId + " §8(" + (page + 1) + "/" + pages + ")");
        // The holder is created first because createInventory needs it; it receives the inventory
        // afterwards so click handling can reach both.
        holder.setInventory(inv);
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8");
        // The whole bottom row is filled first, then the buttons overwrite slots 45, 49 and 53.
        for (int i = 45; i < 54; i++) inv.setItem(i, filler);
        int start = page * 45;
        // Copies only this page's slice, from start to start+44, stopping early on the last page.
        for (int i = 0; i < 45 && start + i < items.size(); i++) inv.setItem(i, items.get(start + i));
        inv.setItem(45, item(Material.ARROW, "§7Página anterior"));
        inv.setItem(49, item(Material.HOPPER, "§eRecoger todo", "§7Intentar llevar todo al inventario."));
        inv.setItem(53, item(Material.ARROW, "§7Página siguiente"));
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof RecoveryInventoryHolder holder)) return;
        // The top inventory's holder decides this, so clicks in the player's own inventory are
        // also cancelled while the view is open.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Clicks from anyone who is neither an admin nor the deleted shop's owner are silently
        // ignored.
        if (!player.hasPermission("kelfushop.admin") && !isOwner(player, holder.getShopId())) return;
        int slot = event.getRawSlot();
        List<ItemStack> items = plugin.getRecoveryChestManager().getContents(holder.getShopId());
        int pages = Math.max(1, (items.size() + 44) / 45);
        // A previous or next click on the first or last page falls through and is dropped by the
        // slot range check below.
        if (slot == 45 && holder.getPage() > 0) { open(player, holder.getShopId(), holder.getPage() - 1); return; }
        if (slot == 53 && holder.getPage() + 1 < pages) { open(player, holder.getShopId(), holder.getPage() + 1); return; }
        // Collect-all adds each stack in turn and keeps whatever addItem reports as leftover; the
        // leftovers become the new stored list and the view reopens at page 0.
        if (slot == 49) {
            List<ItemStack> remaining = new ArrayList<>();
            for (ItemStack item : items) {
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                remaining.addAll(overflow.values());
            }
            plugin.getRecoveryChestManager().setContents(holder.getShopId(), remaining);
            player.sendMessage(remaining.isEmpty() ? ChatColor.GREEN + "Has recogido todo el stock devuelto." : ChatColor.YELLOW + "Tu inventario se llenó. El resto sigue en el cofre.");
            open(player, holder.getShopId(), 0);
            return;
        }
        // Raw slots 54 and above belong to the player's inventory, and 45 to 53 are the control
        // row, so neither is treated as stored stock.
        if (slot < 0 || slot >= 45 || slot >= event.getInventory().getSize()) return;
        ItemStack item = event.getInventory().getItem(slot);
        if (item == null || item.getType().isAir()) return;
        // Maps the clicked slot back to the full list. For example, page index 1, slot 3 gives
        // 1*45+3 = 48. A view that no longer shows the stored stack there is only refreshed.
        int index = holder.getPage() * 45 + slot;
        if (index >= items.size() || !items.get(index).equals(item)) { open(player, holder.getShopId(), holder.getPage()); return; }
        // The part that does not fit stays stored in place of the stack.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
        if (overflow.isEmpty()) items.remove(index);
        else {
            // With a single argument, addItem keys its leftover under index 0.
            items.set(index, overflow.get(0));
            player.sendMessage(ChatColor.RED + "No tienes espacio suficiente.");
        }
        plugin.getRecoveryChestManager().setContents(holder.getShopId(), items);
        open(player, holder.getShopId(), holder.getPage());
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Integer id = plugin.getRecoveryChestManager().getShopId(event.getBlock());
        if (id == null) return;
        // The break is always cancelled, with no permission check, so admins cannot break the
        // chest either.
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "No puedes romper el cofre de stock devuelto.");
    }

    /**
     * Ownership is the owner the shop manager records for the deleted shop with this id; a null
     * result matches no player.
     */
    private boolean isOwner(Player player, int id) {
        UUID deleted = plugin.getShopManager().findDeletedOwner(id);
        return deleted != null && deleted.equals(player.getUniqueId());
    }

    /**
     * Builds a named button or filler item; the meta can be null for some materials, and passing
     * no lore sets an empty lore list.
     */
    private ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(List.of(lore));
            item.setItemMeta(meta);
        }
        return item;
    }
}
