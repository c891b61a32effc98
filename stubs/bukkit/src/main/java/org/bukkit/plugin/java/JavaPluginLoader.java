// Stand-in for the Bukkit API (Minecraft server): loads, enables and disables JavaPlugins.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;
    private URLClassLoader classLoader;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** A file inside a plug-in jar or folder, or null when it is not there. */
    static byte[] readEntry(File source, String name) throws IOException {
        if (source.isDirectory()) {
            File f = new File(source, name);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        try (JarFile jar = new JarFile(source)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * One class loader over all the files (its parent loaded the server, so classes already on the class path
     * come from there); each plugin.yml is read from its own file. Plug-ins that fail to load are logged and skipped.
     */
    public List<Plugin> loadPlugins(File[] files) {
        List<URL> urls = new ArrayList<>();
        for (File f : files) {
            try {
                urls.add(f.toURI().toURL());
            } catch (IOException e) {
                server.getLogger().severe("Bad plug-in path " + f + ": " + e);
            }
        }
        classLoader = new URLClassLoader(urls.toArray(new URL[0]), Server.class.getClassLoader());
        List<Plugin> loaded = new ArrayList<>();
        for (File f : files) {
            try {
                byte[] yml = readEntry(f, "plugin.yml");
                if (yml == null) throw new IllegalArgumentException("no plugin.yml");
                PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
                Class<?> main = Class.forName(description.getMain(), true, classLoader);
                JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                File dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
                plugin.init(server, description, dataFolder, f);
                loaded.add(plugin);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load plug-in " + f + ": " + e, e);
            }
        }
        for (Plugin plugin : loaded) {
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error while loading " + plugin.getDescription().getFullName(), e);
            }
        }
        return loaded;
    }

    /** Calls onEnable; when it throws, the error is logged and the plug-in is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
    }

    public void close() {
        try {
            if (classLoader != null) classLoader.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
