// Stand-in for the Bukkit API (Minecraft server): a stack of items with optional meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (type.isAir()) meta = null;
    }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (changes need setItemMeta), or null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy; an empty meta counts as no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || itemMeta.equals(new ItemMeta()) ? null : itemMeta.clone();
        // Always true in this stub; Bukkit returns false when the meta does not suit the material.
        return true;
    }

    public boolean hasItemMeta() { return meta != null; }

    /** Same type and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.meta, meta); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }

    /** The map written to YAML: type, amount and (when present) the meta map. */
    public Map<String, Object> serialize() {
        // Unlike Bukkit, which adds a data version, leaves out an amount of 1 and stores the meta
        // object itself, this stub always writes the amount and writes the meta as a plain map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null) map.put("meta", meta.serialize());
        return map;
    }

    /** Rebuilds a stack from a map made by serialize(). */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material: " + map.get("type"));
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (!(map.get("meta") instanceof Map<?, ?> raw) || type.isAir()) return item;
        ItemMeta meta = item.getItemMeta();
        if (raw.get("display-name") != null) meta.setDisplayName(String.valueOf(raw.get("display-name")));
        if (raw.get("lore") instanceof List<?> lore) {
            List<String> lines = new ArrayList<>();
            for (Object line : lore) lines.add(String.valueOf(line));
            meta.setLore(lines);
        }
        if (raw.get("enchants") instanceof Map<?, ?> enchants) {
            for (Map.Entry<?, ?> e : enchants.entrySet()) {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(e.getKey())));
                if (ench != null && e.getValue() instanceof Number level) meta.addEnchant(ench, level.intValue(), true);
            }
        }
        meta.setUnbreakable(Boolean.TRUE.equals(raw.get("unbreakable")));
        if (raw.get("flags") instanceof List<?> flags) {
            for (Object flag : flags) meta.addItemFlags(ItemFlag.valueOf(String.valueOf(flag)));
        }
        if (raw.get("persistent-data") instanceof Map<?, ?> data) {
            PersistentDataContainer.deserialize(data).copyTo(meta.getPersistentDataContainer(), true);
        }
        item.setItemMeta(meta);
        return item;
    }
}
