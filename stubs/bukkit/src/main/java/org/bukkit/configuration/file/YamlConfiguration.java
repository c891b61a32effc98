// Stand-in for the Bukkit API (Minecraft server): a configuration read and written as YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        Map<String, Object> data = toPlain();
        return data.isEmpty() ? "" : new Yaml(options).dump(data);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // Only serialized ItemStacks are rebuilt from the parsed maps here, while Bukkit's
            // loader rebuilds every registered serializable type.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        for (String key : getKeys(false)) set(key, null);
        if (root != null) loadPlain((Map<?, ?>) root);
    }

    /** A missing or empty file gives an empty configuration; a broken one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // nothing to read yet
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            // Bukkit logs only I/O and parse failures here and lets runtime exceptions propagate.
            String message = "Cannot load " + file + ": " + e.getMessage();
            if (Bukkit.getServer() != null) Bukkit.getServer().getLogger().severe(message);
            else System.err.println(message);
            return new YamlConfiguration();
        }
        return config;
    }
}
