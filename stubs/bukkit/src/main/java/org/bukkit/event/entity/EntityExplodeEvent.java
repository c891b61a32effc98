// Stand-in for the Bukkit API (Minecraft server): an explosion (no entity object here); the blocks left in the list are destroyed.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    public EntityExplodeEvent(Location location, List<Block> blocks, float yield) {
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    public Location getLocation() { return location; }
    /** Mutable: remove a block to spare it. */
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
