// Stand-in for the Bukkit API (Minecraft server): a block of the world, holding its type and tile data.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    /** Tile data of a chest: its persistent data and its 27-slot inventory (null for other blocks). */
    PersistentDataContainer data;
    Inventory inventory;

    /** Blocks come from World.getBlockAt, which keeps one object per position. */
    protected Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static boolean isChest(Material type) { return type == Material.CHEST || type == Material.TRAPPED_CHEST; }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        if (isChest(type)) {
            if (data == null) data = new PersistentDataContainer();
            if (inventory == null) {
                inventory = new Inventory(null, 27, "Chest") {
                    @Override
                    public InventoryHolder getHolder() {
                        return getState() instanceof Chest chest ? chest : null;
                    }
                };
            }
        } else {
            data = null;
            inventory = null;
        }
    }

    /** A snapshot of the block: a Chest for chests and trapped chests, a plain BlockState otherwise. */
    public BlockState getState() { return isChest(type) ? new Chest(this) : new BlockState(this); }

    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public String toString() { return "Block{" + type + " at " + x + "," + y + "," + z + "}"; }
}
