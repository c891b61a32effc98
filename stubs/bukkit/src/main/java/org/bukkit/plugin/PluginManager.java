// Stand-in for the Bukkit API (Minecraft server): loaded plug-ins and event dispatch.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled, long order) { }

    private final Server server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long registrations;

    public PluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    /** Loads the plug-ins (jar files or folders holding plugin.yml) through one class loader, in order. */
    public Plugin[] loadPlugins(File[] files) {
        // Bukkit orders loading by the depend and softdepend entries; this stub keeps the loader's
        // order.
        List<Plugin> loaded = new ArrayList<>();
        for (Plugin plugin : loader.loadPlugins(files)) {
            if (getPlugin(plugin.getName()) != null) {
                server.getLogger().severe("Ambiguous plugin name '" + plugin.getName() + "', skipping the second one");
                continue;
            }
            plugins.add(plugin);
            loaded.add(plugin);
        }
        return loaded.toArray(new Plugin[0]);
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) { loader.enablePlugin(plugin); }

    /** Calls onDisable, then drops the plug-in's event handlers and queued tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) loader.disablePlugin(plugin);
        // Bukkit does this cleanup only for an enabled plug-in; here it runs either way.
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() { for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i)); }

    /** Forgets every plug-in and closes their class loader. */
    public void clearPlugins() {
        disablePlugins();
        plugins.clear();
        handlers.clear();
        loader.close();
    }

    /** Registers every method annotated with @EventHandler that takes a single Event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in; this stub registers
        // it anyway.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid EventHandler method signature: " + m);
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled(), registrations++));
        }
        handlers.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
    }

    /** Runs the handlers whose parameter accepts the event, by priority then registration order. */
    public void callEvent(Event event) {
        // No thread check here; Bukkit throws IllegalStateException for a synchronous event fired
        // off the main thread or an asynchronous one fired on it.
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.eventType.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Cannot call " + h.method, e);
            }
        }
    }
}
