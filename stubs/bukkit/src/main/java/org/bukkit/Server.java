// Stand-in for the Minecraft server: the server itself, with the console that plays it (see host-stand-in.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    private static final Map<String, String> USAGES = new LinkedHashMap<>();

    static {
        for (String usage : List.of("join <player>", "op <player>",
                "give <player> <MATERIAL> [amount] [ns:key=number ...]", "hold <player> <slot 0-8>",
                "sneak <player> on|off", "tp <player> <x> <y> <z>", "setblock <x> <y> <z> <MATERIAL>",
                "look <player> <x> <y> <z>", "use <player> <x> <y> <z> [face]", "break <player> <x> <y> <z>",
                "explode <x> <y> <z> <radius> [block]", "say <player> <text>",
                "cmd <player|console> /<command> [args...]", "tab <player|console> /<command> [args...]",
                "click <player> <slot> [shift]", "screen <player>", "inv <player>", "block <x> <y> <z>", "stop")) {
            USAGES.put(usage.split(" ")[0], usage);
        }
    }

    /** A console line that cannot be performed; a null message means "print the usage". */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message, null, false, false); }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final World world;
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Console console = new Console();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, String> userCache = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private StringBuilder captured = new StringBuilder();
    private boolean stopped;

    /** A server in that folder, printing to out; it becomes Bukkit.getServer() and loads world.yml and usercache.yml. */
    public Server(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        this.logger = new Logger("Minecraft", null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new OutputHandler());
        this.world = new World(this, "world");
        this.pluginManager = new PluginManager(this);
        Bukkit.setServer(this);
        loadUserCache();
        world.load(new File(this.folder, "world.yml"));
    }

    // ---- the console ----

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("").getAbsoluteFile(), System.out);
        server.start(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) server.run(line);
        server.stop();
    }

    /** Loads the plug-ins (jar files or folders holding plugin.yml) and enables them in that order. */
    public void start(List<File> pluginFiles) {
        Plugin[] loaded = pluginManager.loadPlugins(pluginFiles.toArray(new File[0]));
        for (Plugin plugin : loaded) registerCommands(plugin);
        for (Plugin plugin : loaded) pluginManager.enablePlugin(plugin);
        logger.info("Done: " + Arrays.stream(loaded).filter(Plugin::isEnabled).count() + " plug-in(s) enabled");
        scheduler.runPending();
    }

    /** Performs one console line, then the queued tasks; returns what was printed meanwhile (colours removed). */
    public synchronized String run(String line) {
        captured = new StringBuilder();
        String text = line == null ? "" : line.replaceAll("[\r\n]+$", "").stripLeading();
        if (!text.isBlank() && !text.startsWith("#")) {
            if (stopped) {
                print("The server has stopped");
            } else {
                try {
                    perform(text);
                } catch (Usage e) {
                    String action = text.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
                    print(e.getMessage() != null ? e.getMessage() : "Usage: " + USAGES.get(action));
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error while running '" + text.trim() + "'", e);
                }
                if (!stopped) scheduler.runPending();
            }
        }
        String result = captured.toString();
        captured = new StringBuilder();
        return result;
    }

    /** Disables the plug-ins (last loaded first), saves world.yml and usercache.yml, and unsets Bukkit's server. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        pluginManager.clearPlugins();
        try {
            world.save(new File(folder, "world.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save world.yml", e);
        }
        saveUserCache();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        print("Server stopped");
    }

    private void perform(String text) {
        String[] a = text.trim().split("\\s+");
        String action = a[0].toLowerCase(Locale.ROOT);
        if (!USAGES.containsKey(action)) {
            throw new Usage("Unknown action: " + a[0] + " (actions: " + String.join(", ", USAGES.keySet()) + ")");
        }
        try {
            switch (action) {
                case "join" -> join(arg(a, 1));
                case "op" -> {
                    ServerPlayer p = player(arg(a, 1));
                    p.setOp(true);
                    print("Made " + p.getName() + " a server operator");
                }
                case "give" -> give(a);
                case "hold" -> {
                    int slot = Integer.parseInt(arg(a, 2));
                    if (slot < 0 || slot > 8) throw new Usage(null);
                    player(a[1]).getInventory().setHeldItemSlot(slot);
                }
                case "sneak" -> {
                    if (!arg(a, 2).equalsIgnoreCase("on") && !a[2].equalsIgnoreCase("off")) throw new Usage(null);
                    player(a[1]).setSneaking(a[2].equalsIgnoreCase("on"));
                }
                case "tp" -> player(a[1]).teleport(new Location(world, Double.parseDouble(arg(a, 2)),
                        Double.parseDouble(arg(a, 3)), Double.parseDouble(arg(a, 4))));
                case "setblock" -> {
                    Block b = block(a, 1);
                    Material type = material(arg(a, 4));
                    if (!type.isBlock()) throw new Usage(type + " is not a block");
                    b.setType(type);
                    print("Changed the block at " + where(b) + " to " + type);
                }
                case "look" -> player(arg(a, 1)).target = block(a, 2);
                case "use" -> use(a);
                case "break" -> breakBlock(a);
                case "explode" -> explode(a);
                case "say" -> say(text);
                case "cmd", "tab" -> command(text, action.equals("tab"));
                case "click" -> click(a);
                case "screen" -> screen(player(arg(a, 1)));
                case "inv" -> inv(player(arg(a, 1)));
                case "block" -> showBlock(block(a, 1));
                default -> stop();
            }
        } catch (NumberFormatException e) {
            throw new Usage(null);
        }
    }

    private static String arg(String[] a, int index) {
        if (index >= a.length) throw new Usage(null);
        return a[index];
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new Usage("No player named " + name + " is online");
        return p;
    }

    private Block block(String[] a, int index) {
        return world.getBlockAt(Integer.parseInt(arg(a, index)), Integer.parseInt(arg(a, index + 1)),
                Integer.parseInt(arg(a, index + 2)));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Usage("Unknown material: " + name);
        return m;
    }

    private static String where(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) return;
        UUID id = offlineUuid(name);
        players.put(name.toLowerCase(Locale.ROOT), new ServerPlayer(this, name, id, new Location(world, 0, 64, 0)));
        userCache.put(id, name);
        saveUserCache();
        print(name + " joined the game");
    }

    private void give(String[] a) {
        ServerPlayer p = player(arg(a, 1));
        Material type = material(arg(a, 2));
        if (type.isAir()) throw new Usage("Cannot give AIR");
        int i = 3;
        int amount = 1;
        if (a.length > 3 && !a[3].contains("=")) {
            amount = Integer.parseInt(a[3]);
            i = 4;
        }
        if (amount < 1) throw new Usage("The amount must be at least 1");
        ItemStack item = new ItemStack(type, amount);
        if (i < a.length) {
            ItemMeta meta = item.getItemMeta();
            for (; i < a.length; i++) {
                int eq = a[i].indexOf('=');
                if (eq < 0 || a[i].indexOf(':') < 0 || a[i].indexOf(':') > eq) throw new Usage(null);
                meta.getPersistentDataContainer().set(NamespacedKey.fromString(a[i].substring(0, eq)),
                        PersistentDataType.INTEGER, Integer.parseInt(a[i].substring(eq + 1)));
            }
            item.setItemMeta(meta);
        }
        int left = p.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
        print("Gave " + (amount - left) + " " + type + " to " + p.getName() + (left > 0 ? " (" + left + " did not fit)" : ""));
    }

    private void use(String[] a) {
        ServerPlayer p = player(arg(a, 1));
        Block b = block(a, 2);
        BlockFace face = BlockFace.UP;
        if (a.length > 5) {
            face = Arrays.stream(BlockFace.values()).filter(f -> f.name().equalsIgnoreCase(a[5])).findFirst()
                    .orElseThrow(() -> new Usage("Unknown face: " + a[5]));
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        boolean air = b.getType().isAir();
        PlayerInteractEvent event = new PlayerInteractEvent(p, air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, air ? null : b, air ? BlockFace.SELF : face, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && b.getState() instanceof Chest chest) {
            print(p.getName() + " opened " + p.openInventory(chest.getInventory()).getTitle());
        }
    }

    private void breakBlock(String[] a) {
        ServerPlayer p = player(arg(a, 1));
        Block b = block(a, 2);
        if (b.getType().isAir()) throw new Usage("There is no block at " + where(b));
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        print(p.getName() + " broke " + b.getType() + " at " + where(b));
        b.setType(Material.AIR);
    }

    private void explode(String[] a) {
        Block centre = block(a, 1);
        double radius = Double.parseDouble(arg(a, 4));
        List<Block> hit = new ArrayList<>();
        for (Block b : world.solidBlocks()) {
            double dx = b.getX() - centre.getX(), dy = b.getY() - centre.getY(), dz = b.getZ() - centre.getZ();
            if (dx * dx + dy * dy + dz * dz <= radius * radius) hit.add(b);
        }
        Event event = a.length > 5 && a[5].equalsIgnoreCase("block") ? new BlockExplodeEvent(centre, hit, 1f)
                : new EntityExplodeEvent(centre.getLocation(), hit, 1f);
        pluginManager.callEvent(event);
        int destroyed = 0;
        if (!((Cancellable) event).isCancelled()) {
            for (Block b : hit) {
                if (b.getType().isAir()) continue;
                b.setType(Material.AIR);
                destroyed++;
            }
        }
        print("Explosion at " + where(centre) + " destroyed " + destroyed + " block(s)");
    }

    private void say(String text) {
        String[] parts = text.trim().split("\\s+", 3);
        if (parts.length < 3) throw new Usage(null);
        ServerPlayer p = player(parts[1]);
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, parts[2], new LinkedHashSet<>(players.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print(String.format(event.getFormat(), p.getDisplayName(), event.getMessage()));
    }

    private void command(String text, boolean tab) {
        String[] parts = text.split("\\s+", 3);
        if (parts.length < 3 || parts[2].isBlank()) throw new Usage(null);
        CommandSender sender = parts[1].equalsIgnoreCase("console") ? console : player(parts[1]);
        String line = parts[2].startsWith("/") ? parts[2].substring(1) : parts[2];
        if (tab) {
            tab(sender, line);
        } else if (!dispatchCommand(sender, line.stripTrailing())) {
            sender.sendMessage("Unknown command: /" + line.trim().split(" ")[0]);
        }
    }

    private void tab(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        List<String> result;
        if (parts.length == 1) {
            result = commands.keySet().stream().filter(c -> c.startsWith(label) && !c.contains(":")).sorted().toList();
        } else {
            PluginCommand command = commands.get(label);
            if (command == null) {
                sender.sendMessage("Unknown command: /" + parts[0]);
                return;
            }
            try {
                result = command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable e) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to tab-complete this command");
                logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete /" + line, e);
                return;
            }
        }
        sender.sendMessage("tab:" + (result.isEmpty() ? "" : " " + String.join(", ", result)));
    }

    private void click(String[] a) {
        ServerPlayer p = player(arg(a, 1));
        int raw = Integer.parseInt(arg(a, 2));
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new Usage(p.getName() + " has no inventory open");
        if (raw < 0 || raw >= view.countSlots()) throw new Usage("The slot must be between 0 and " + (view.countSlots() - 1));
        boolean shift = a.length > 3 && a[3].equalsIgnoreCase("shift");
        InventoryClickEvent event = new InventoryClickEvent(view, raw, shift);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !shift) return;
        // A shift-click moves the stack to the other inventory of the view; what does not fit stays.
        Inventory from = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack item = from.getItem(slot);
        if (item == null) return;
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        from.setItem(slot, to.addItem(item).get(0));
    }

    private void screen(ServerPlayer p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new Usage(p.getName() + " has no inventory open");
        print(view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (item == null || isFiller(item, meta)) continue;
            StringBuilder line = new StringBuilder().append(slot).append(' ').append(item.getType()).append(" x")
                    .append(item.getAmount()).append(' ').append(meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "-");
            if (meta != null && meta.hasLore()) line.append(" | ").append(String.join(" | ", meta.getLore()));
            print(line.toString());
        }
    }

    private static boolean isFiller(ItemStack item, ItemMeta meta) {
        if (meta != null && meta.hasDisplayName()) return ChatColor.stripColor(meta.getDisplayName()).isBlank();
        return item.getType().name().endsWith("_STAINED_GLASS_PANE");
    }

    private void inv(ServerPlayer p) {
        PlayerInventory inv = p.getInventory();
        print("Inventory of " + p.getName() + " (held slot " + inv.getHeldItemSlot() + "):");
        printSlots(inv, "(empty)");
    }

    private void showBlock(Block b) {
        String data = b.getState() instanceof TileState tile && !tile.getPersistentDataContainer().isEmpty()
                ? " " + tile.getPersistentDataContainer() : "";
        print(where(b) + " " + b.getType() + data);
        if (b.getState() instanceof Chest chest) printSlots(chest.getBlockInventory(), "(empty chest)");
    }

    /** One line per non-empty slot: slot, material, amount, quoted name, persistent data. */
    private void printSlots(Inventory inv, String whenEmpty) {
        boolean any = false;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            any = true;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder().append(slot).append(' ').append(item.getType()).append(" x").append(item.getAmount());
            if (meta != null && meta.hasDisplayName()) line.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta != null && !meta.getPersistentDataContainer().isEmpty()) line.append(' ').append(meta.getPersistentDataContainer());
            print(line.toString());
        }
        if (!any) print(whenEmpty);
    }

    // ---- output ----

    /** Prints a line (colour codes removed) to the output and to what run() returns. */
    synchronized void print(String text) {
        String clean = ChatColor.stripColor(text);
        captured.append(clean).append('\n');
        out.println(clean);
    }

    /** The stack trace without reflection frames and without the console's own frames. */
    private static String trace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        StringBuilder sb = new StringBuilder();
        for (String line : w.toString().split("\\R")) {
            String frame = line.trim();
            if (frame.startsWith("at ") && (frame.contains("reflect.") || frame.startsWith("at org.bukkit.Server."))) continue;
            sb.append(sb.length() == 0 ? "" : "\n").append(line);
        }
        return sb.toString();
    }

    /** Server log lines print as they are; plug-in loggers add "[Name] "; warnings and errors are tagged. */
    private final class OutputHandler extends Handler {
        @Override
        public void publish(LogRecord r) {
            String message = r.getMessage();
            if (r.getParameters() != null && r.getParameters().length > 0) message = MessageFormat.format(message, r.getParameters());
            String prefix = "Minecraft".equals(r.getLoggerName()) ? "" : "[" + r.getLoggerName() + "] ";
            int level = r.getLevel().intValue();
            String tag = level >= Level.SEVERE.intValue() ? "ERROR " : level >= Level.WARNING.intValue() ? "WARN " : "";
            print(prefix + tag + message);
            if (r.getThrown() != null) print(trace(r.getThrown()));
        }

        @Override public void flush() { out.flush(); }
        @Override public void close() { }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) print(line);
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public void setOp(boolean op) { }
    }

    // ---- the Bukkit Server API ----

    public File getWorldContainer() { return folder; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * This stub has one world and the name must match exactly, whereas Bukkit's server looks
     * worlds up ignoring case.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * Returns a copy taken at the call, whereas Bukkit hands out a live unmodifiable view of the
     * online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(UUID id) {
        for (ServerPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** The online player with that name (ignoring case), or null. */
    public Player getPlayerExact(String name) { return name == null ? null : players.get(name.toLowerCase(Locale.ROOT)); }

    /** The online player, else a player known from usercache.yml, else a new offline-mode identity. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (Map.Entry<UUID, String> e : userCache.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue());
        }
        // Unknown names always get the offline-mode UUID built from "OfflinePlayer:" and the name;
        // a Bukkit server in online mode may look the name up instead.
        return new Offline(offlineUuid(name), name);
    }

    /** The online player, else an offline player whose name is known from usercache.yml (or null). */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new Offline(id, userCache.get(id));
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    /** A plug-in command by name, alias or "plugin:name", or null. */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." (a leading '/' is allowed); false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) return false;
        // A command that throws is reported here and still counts as run, whereas Bukkit's command
        // map wraps the throwable in a CommandException that dispatchCommand passes on to the
        // caller.
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + line, e);
        }
        return true;
    }

    // ---- internals ----

    private void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, entry) -> {
            PluginCommand command = new PluginCommand(name, plugin) { };
            if (entry.get("usage") != null) command.setUsage(String.valueOf(entry.get("usage")));
            List<String> labels = new ArrayList<>(List.of(name));
            if (entry.get("aliases") instanceof List<?> list) list.forEach(alias -> labels.add(String.valueOf(alias)));
            else if (entry.get("aliases") != null) labels.add(String.valueOf(entry.get("aliases")));
            command.setAliases(labels.subList(1, labels.size()));
            for (String label : labels) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        });
    }

    /** A non-op player has a permission only when a loaded plugin.yml declares it with default true (or not op). */
    boolean grantedByDefault(String permission) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            String value = plugin.getDescription().getPermissionDefault(permission);
            if (value != null) return List.of("true", "not op", "notop", "!op", "not_op").contains(value);
        }
        return false;
    }

    private static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private void loadUserCache() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        for (String key : yaml.getKeys(false)) {
            try {
                userCache.put(UUID.fromString(key), yaml.getString(key));
            } catch (IllegalArgumentException e) {
                logger.warning("usercache.yml: skipping " + key);
            }
        }
    }

    private void saveUserCache() {
        YamlConfiguration yaml = new YamlConfiguration();
        userCache.forEach((id, name) -> yaml.set(id.toString(), name));
        try {
            yaml.save(new File(folder, "usercache.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save usercache.yml", e);
        }
    }

    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return Bukkit.getServer() != null && Bukkit.getServer().getPlayer(id) != null; }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    /** Tasks wait in a queue until the end of the current console line (the next tick). */
    private final class Scheduler implements BukkitScheduler {
        private final Deque<Task> queue = new ArrayDeque<>();
        private int nextId = 1;

        @Override
        public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
            // Bukkit throws IllegalPluginAccessException for a disabled plug-in; this stub throws
            // IllegalStateException instead, so a catch for the Bukkit type does not see it.
            if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            Task t = new Task(nextId++, plugin, Objects.requireNonNull(task, "task"));
            queue.add(t);
            return t;
        }

        @Override
        public synchronized void cancelTasks(Plugin plugin) {
            for (Task t : queue) if (t.owner == plugin) t.cancel();
        }

        /** Runs the queue, including tasks queued by those tasks (up to a limit against endless loops). */
        void runPending() {
            for (int n = 0; n < 100_000; n++) {
                Task t;
                synchronized (this) {
                    t = queue.poll();
                }
                if (t == null) return;
                if (t.cancelled || !t.owner.isEnabled()) continue;
                try {
                    t.runnable.run();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName()
                            + " generated an exception", e);
                }
            }
            logger.warning("Too many tasks in one tick; the rest wait for the next one");
        }
    }
}
