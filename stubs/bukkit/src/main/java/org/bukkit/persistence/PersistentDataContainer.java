// Stand-in for the Bukkit API (Minecraft server): typed values stored under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private static final List<PersistentDataType<?, ?>> TYPES =
            List.of(PersistentDataType.INTEGER, PersistentDataType.STRING, PersistentDataType.BOOLEAN);

    private record Entry(PersistentDataType<?, ?> type, Object value) { }

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("null key, type or value");
        values.put(key, new Entry(type, type.getComplexType().cast(value)));
    }

    /** The value, or null when the key is missing or holds another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = values.get(key);
        // A key holding another type gives null in this stub; Bukkit throws
        // IllegalArgumentException when the stored tag type does not match.
        return e != null && e.type == type ? type.getComplexType().cast(e.value) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((k, v) -> {
            if (replace || !other.values.containsKey(k)) other.values.put(k, v);
        });
    }

    /** The YAML form: "namespace:key" -> {type: INTEGER, value: 5}. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, e) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", e.type.toString());
            entry.put("value", e.value);
            map.put(k.toString(), entry);
        });
        return map;
    }

    /** Reads the form written by serialize(); unknown types are skipped. */
    public static PersistentDataContainer deserialize(Map<?, ?> map) {
        PersistentDataContainer pdc = new PersistentDataContainer();
        map.forEach((key, raw) -> {
            if (!(raw instanceof Map<?, ?> entry) || entry.get("value") == null) return;
            Object v = entry.get("value");
            for (PersistentDataType<?, ?> type : TYPES) {
                if (!type.toString().equals(String.valueOf(entry.get("type")))) continue;
                Object value = type == PersistentDataType.STRING ? String.valueOf(v)
                        : type == PersistentDataType.BOOLEAN ? Boolean.valueOf(String.valueOf(v))
                        : v instanceof Number n ? (Object) n.intValue() : null;
                if (value != null) pdc.values.put(NamespacedKey.fromString(String.valueOf(key)), new Entry(type, value));
            }
        });
        return pdc;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    /** "namespace:key=value" pairs separated by spaces. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        values.forEach((k, e) -> sb.append(sb.length() == 0 ? "" : " ").append(k).append('=').append(e.value));
        return sb.toString();
    }
}
