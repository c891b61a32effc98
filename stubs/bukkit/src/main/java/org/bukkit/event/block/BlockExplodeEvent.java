// Stand-in for the Bukkit API (Minecraft server): a block explodes; the blocks left in the list are destroyed.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockExplodeEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) {
        this.block = block;
        this.blocks = blocks;
        this.yield = yield;
    }

    public Block getBlock() { return block; }
    /** Mutable: remove a block to spare it. */
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
