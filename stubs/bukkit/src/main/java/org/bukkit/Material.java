// Stand-in for the Bukkit API (Minecraft server): the materials this stand-in knows.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64, true), STONE(64, true), DIRT(64, true), GRASS_BLOCK(64, true), COBBLESTONE(64, true), OAK_LOG(64, true),
    OAK_PLANKS(64, true), SAND(64, true), GLASS(64, true), CHEST(64, true), TRAPPED_CHEST(64, true),
    BARREL(64, true), BARRIER(64, true), HOPPER(64, true), TNT(64, true), COMPARATOR(64, true),
    EMERALD_BLOCK(64, true), GOLD_BLOCK(64, true), DIAMOND_BLOCK(64, true), IRON_BLOCK(64, true),
    REDSTONE_BLOCK(64, true), GRAY_STAINED_GLASS_PANE(64, true), LIGHT_GRAY_STAINED_GLASS_PANE(64, true),
    BLACK_STAINED_GLASS_PANE(64, true), BLUE_STAINED_GLASS_PANE(64, true),
    PAPER, DIAMOND, EMERALD, GOLD_INGOT, GOLD_NUGGET, IRON_INGOT, COAL, ARROW, BOOK, CLOCK, COMPASS, MAP, NAME_TAG,
    NETHER_STAR, BREAD, APPLE, ENDER_PEARL(16, false), EGG(16, false), CHEST_MINECART(1, false),
    IRON_SWORD(1, false), DIAMOND_SWORD(1, false), DIAMOND_PICKAXE(1, false);

    private final int maxStackSize;
    private final boolean block;

    Material() { this(64, false); }

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }

    /** Finds a material by name, ignoring case and an optional "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, whereas Bukkit's matchMaterial rejects null with an
        // IllegalArgumentException.
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
