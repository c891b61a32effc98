// Stand-in for the Bukkit API (Minecraft server): enchantments (only the ones this stand-in needs).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = new NamespacedKey("minecraft", key);
        this.maxLevel = maxLevel;
        BY_KEY.put(this.key, this);
    }

    /**
     * Only two enchantments exist here, so any other key gives null.
     */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
