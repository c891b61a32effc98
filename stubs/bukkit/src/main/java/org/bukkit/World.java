// Stand-in for the Bukkit API (Minecraft server): the one world, its blocks and its save file.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds blocks in a map, creating each on first lookup, and writes non-air blocks with tile data
 * and chest items to YAML, reading them back in load.
 */
public class World {
    private record Pos(int x, int y, int z) { }

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Block> blocks = new HashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
        // The UID comes from the name, so the same name always gives the same UID, unlike Bukkit,
        // which gives a random UID kept with the world.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Pos(x, y, z), p -> new Block(this, x, y, z) { });
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Nothing is kept: the drop is only reported on the console. */
    public void dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) return;
        server.print("dropped " + item.getType() + " x" + item.getAmount() + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    /** Every non-air block, ordered by x, y, z. */
    List<Block> solidBlocks() {
        List<Block> list = new ArrayList<>();
        for (Block b : blocks.values()) if (!b.getType().isAir()) list.add(b);
        list.sort(Comparator.comparingInt(Block::getX).thenComparingInt(Block::getY).thenComparingInt(Block::getZ));
        return list;
    }

    void save(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Block b : solidBlocks()) {
            String path = "blocks." + b.getX() + "," + b.getY() + "," + b.getZ();
            yaml.set(path + ".type", b.getType().name());
            if (b.getState() instanceof TileState tile && !tile.getPersistentDataContainer().isEmpty()) {
                yaml.set(path + ".data", tile.getPersistentDataContainer().serialize());
            }
            if (b.getState() instanceof Chest chest) {
                Inventory inv = chest.getBlockInventory();
                for (int slot = 0; slot < inv.getSize(); slot++) {
                    if (inv.getItem(slot) != null) yaml.set(path + ".items." + slot, inv.getItem(slot));
                }
            }
        }
        yaml.save(file);
    }

    void load(File file) {
        if (!file.exists()) return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("blocks");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String[] xyz = key.split(",");
            Material type = Material.matchMaterial(section.getString(key + ".type"));
            if (xyz.length != 3 || type == null) {
                server.getLogger().warning("world.yml: skipping block " + key);
                continue;
            }
            Block b = getBlockAt(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim()));
            b.setType(type);
            ConfigurationSection data = section.getConfigurationSection(key + ".data");
            if (data != null && b.getState() instanceof TileState tile) {
                PersistentDataContainer.deserialize(plain(data)).copyTo(tile.getPersistentDataContainer(), true);
                tile.update(true, false);
            }
            ConfigurationSection items = section.getConfigurationSection(key + ".items");
            if (items != null && b.getState() instanceof Chest chest) {
                for (String slot : items.getKeys(false)) {
                    chest.getBlockInventory().setItem(Integer.parseInt(slot), items.getItemStack(slot));
                }
            }
        }
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection s ? plain(s) : value);
        }
        return map;
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
