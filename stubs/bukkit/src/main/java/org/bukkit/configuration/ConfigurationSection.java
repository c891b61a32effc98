// Stand-in for the Bukkit API (Minecraft server): a tree of values addressed by '.'-separated paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    /** The key that marks a serialized object in YAML, as Bukkit writes it. */
    protected static final String TYPE_KEY = "==";
    protected static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Direct keys in insertion order, or (deep) every path below this section. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(key + "." + sub);
            }
        });
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path) != null; }
    /**
     * This stub keeps no default values, so a missing path gives null where Bukkit would fall back
     * to the configuration's defaults.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.values.get(path.substring(0, dot)) instanceof ConfigurationSection child)) return def;
            section = child;
            path = path.substring(dot + 1);
        }
        Object value = section.values.get(path);
        return value == null ? def : value;
    }

    /** null removes the path; a Map becomes a section; anything else is stored as it is. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object next = section.values.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                section.values.put(key, next);
            }
            section = (ConfigurationSection) next;
            path = path.substring(dot + 1);
        }
        if (value == null) {
            section.values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.values.put(path, child);
        } else {
            section.values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection child = new ConfigurationSection();
        set(path, child);
        return child;
    }

    /** The live section at the path, or null when the path holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        // A section at the path gives the default here, where Bukkit returns the section's text
        // form.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public ItemStack getItemStack(String path) { return getItemStack(path, null); }

    /** The stored ItemStack, or one rebuilt from a serialized map or section at the path. */
    public ItemStack getItemStack(String path, ItemStack def) {
        Object value = get(path);
        if (value instanceof ItemStack item) return item;
        // Bukkit returns only a stored ItemStack and the default for anything else; this stub also
        // rebuilds one from a map or section that has a type entry.
        if (value instanceof ConfigurationSection s) value = s.toPlain();
        if (value instanceof Map<?, ?> map && map.get("type") != null) {
            try {
                return ItemStack.deserialize(stringKeys(map));
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
        return def;
    }

    /** This section as plain maps and lists, with ItemStacks written as maps (what YAML saves). */
    protected Map<String, Object> toPlain() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, plain(v)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) return s.toPlain();
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_TYPE);
            map.putAll(item.serialize());
            return plain(map);
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> map = new LinkedHashMap<>();
            m.forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List<?> list) return new ArrayList<>(list.stream().map(ConfigurationSection::plain).toList());
        if (value instanceof Enum<?> e) return e.name();
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        return String.valueOf(value);
    }

    /** Reads a map parsed from YAML into this section: keys as strings, serialized items as ItemStacks. */
    protected void loadPlain(Map<?, ?> map) { map.forEach((k, v) -> set(String.valueOf(k), fromYaml(v))); }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (ITEM_TYPE.equals(map.get(TYPE_KEY))) {
                try {
                    return ItemStack.deserialize(stringKeys(map));
                } catch (IllegalArgumentException e) {
                    // kept as a plain section; getItemStack gives the default for it
                }
            }
            ConfigurationSection section = new ConfigurationSection();
            section.loadPlain(map);
            return section;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object o : list) {
                copy.add(o instanceof Map<?, ?> m && ITEM_TYPE.equals(m.get(TYPE_KEY)) ? ItemStack.deserialize(stringKeys(m)) : o);
            }
            return copy;
        }
        return value;
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(String.valueOf(k), v));
        return result;
    }

    /**
     * Bukkit prints the section's path and root class here; this stub prints the whole contents.
     */
    @Override public String toString() { return getClass().getSimpleName() + toPlain(); }
}
