// Stand-in for the Minecraft server: the online player object behind the Player interface.
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps a player's name, position, op flag and open view in fields and prints messages on the
 * server console; op grants every permission here, unlike Bukkit, where ops lack permissions whose
 * default is false.
 */
class ServerPlayer implements Player {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Location location;
    private boolean op;
    private boolean sneaking;
    private InventoryView view;
    Block target;

    ServerPlayer(Server server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return server.getPlayer(uuid) == this; }

    /** Printed as "[Name] text", one line per line of the message. */
    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) server.print("[" + name + "] " + line);
    }

    @Override public boolean hasPermission(String permission) { return op || server.grantedByDefault(permission); }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, this);
        return view;
    }

    @Override public void closeInventory() { view = null; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }

    @Override
    public Block getTargetBlockExact(int range) {
        // Returns the preset target when it is within range, whatever way the player faces or what
        // lies between, unlike Bukkit, which ray-traces.
        if (target == null || target.getType().isAir() || target.getWorld() != location.getWorld()) return null;
        double dx = gap(location.getX(), target.getX());
        double dy = gap(location.getY(), target.getY());
        double dz = gap(location.getZ(), target.getZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= range ? target : null;
    }

    /** Distance along one axis from a coordinate to the block spanning [start, start + 1]. */
    private static double gap(double from, int start) {
        return from < start ? start - from : from > start + 1 ? from - start - 1 : 0;
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
