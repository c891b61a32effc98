/*
 * Creates and recognises the admin tool. The tool is an emerald with a green name, lore, a hidden
 * enchant and the unbreakable flag, tagged with a boolean true in its persistent data under a
 * plugin-scoped key. Recognition checks only the material and that tag, not the name or lore, so a
 * renamed tool still counts and an emerald without the tag does not.
 */
package com.lanlaria.kelfushop.item;

import com.lanlaria.kelfushop.KelfuShop;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AdminToolManager {
    private final NamespacedKey adminToolKey;

    public AdminToolManager(KelfuShop plugin) {
        this.adminToolKey = new NamespacedKey(plugin, "kelfushop_admin_tool");
    }

    public ItemStack createAdminTool() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();

        // Without meta the plain emerald is returned untagged, so isAdminTool will reject it.
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(ChatColor.GREEN + "KelfuShop Admin");
        meta.setLore(List.of(ChatColor.GRAY + "Herramienta de administración",
                "", ChatColor.YELLOW + "Clic derecho en un cofre", ChatColor.GRAY + "Crear o configurar una tienda", "",
                ChatColor.YELLOW + "Clic izquierdo en creativo", ChatColor.GRAY + "Eliminar una tienda"));
        // The enchant is added with level limits ignored, and the flags below hide its tooltip
        // line and the unbreakable line.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
        meta.getPersistentDataContainer().set(adminToolKey, PersistentDataType.BOOLEAN, true);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isAdminTool(ItemStack item) {
        if (item == null || item.getType() != Material.EMERALD) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        Boolean value = meta.getPersistentDataContainer().get(
                adminToolKey,
                PersistentDataType.BOOLEAN
        );

        // A missing tag reads as null, which counts as false here.
        return Boolean.TRUE.equals(value);
    }
}
