// Stand-in for the Bukkit API (Minecraft server): a block snapshot with persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data = new PersistentDataContainer();

    TileState(Block block) {
        super(block);
        if (block.data != null) block.data.copyTo(data, true);
    }

    /** A copy: changes reach the block only through update(). */
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        block.data = new PersistentDataContainer();
        data.copyTo(block.data, true);
        return true;
    }
}
