// Stand-in for the Bukkit API (Minecraft server): the contents of a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml: name and main are required; version, commands and permissions are optional. */
    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(root instanceof Map<?, ?> yaml)) throw new IllegalArgumentException("plugin.yml is not a map");
        if (yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs 'name' and 'main'");
        }
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        readSections(yaml.get("commands"), commands);
        readSections(yaml.get("permissions"), permissions);
    }

    private static void readSections(Object raw, Map<String, Map<String, Object>> into) {
        if (!(raw instanceof Map<?, ?> map)) return;
        map.forEach((key, value) -> {
            Map<String, Object> section = new LinkedHashMap<>();
            if (value instanceof Map<?, ?> m) m.forEach((k, v) -> section.put(String.valueOf(k), v));
            into.put(String.valueOf(key), section);
        });
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    /** Command name -> its plugin.yml entries (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** The 'default' of a permission declared here (true, false, op, not op), or null if it is not declared. */
    public String getPermissionDefault(String permission) {
        Map<String, Object> entry = permissions.get(permission);
        return entry == null || entry.get("default") == null ? null
                : String.valueOf(entry.get("default")).toLowerCase(Locale.ROOT);
    }
}
