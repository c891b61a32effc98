// Stand-in for the Bukkit API (Minecraft server): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {
    protected final Block block;
    private final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public Location getLocation() { return block.getLocation(); }
    public World getWorld() { return block.getWorld(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; when the block changed type meanwhile, only a forced update restores it. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        return true;
    }
}
