// Stand-in for the Bukkit API (Minecraft server): name, lore, enchantments, flags and data of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * ItemMeta is an interface in Bukkit, got from the item factory; this stub is a class that can be
 * built directly.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    /** An empty list counts as no lore. */
    public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    public Set<ItemFlag> getItemFlags() { return new LinkedHashSet<>(flags); }

    /** Live for this meta object; it reaches an item through ItemStack.setItemMeta. */
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.enchants = getEnchants();
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.data = new PersistentDataContainer();
            data.copyTo(copy.data, true);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The YAML form: display-name, lore, enchants, unbreakable, flags, persistent-data (only what is set). */
    public Map<String, Object> serialize() {
        // Unlike Bukkit, whose serialized meta also holds a meta-type entry, this map holds only
        // the fields that are set.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", getLore());
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((ench, level) -> e.put(ench.getKey().toString(), level));
            map.put("enchants", e);
        }
        if (unbreakable) map.put("unbreakable", true);
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (!data.isEmpty()) map.put("persistent-data", data.serialize());
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && unbreakable == m.unbreakable && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, unbreakable, flags, data); }

    @Override
    public String toString() { return "ItemMeta" + serialize(); }
}
