// Stand-in for the Bukkit API (Minecraft server): a chest or trapped chest snapshot.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Chest extends TileState implements InventoryHolder {
    Chest(Block block) { super(block); }

    /** The live 27-slot inventory of this block. */
    public Inventory getBlockInventory() { return block.inventory; }

    /**
     * The live inventory: 54 slots when a horizontal neighbour is the same kind of chest (the half at -x/-z
     * first), otherwise this block's 27 slots.
     */
    @Override
    public Inventory getInventory() {
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block other = block.getRelative(face);
            if (other.getType() != block.getType() || other.inventory == null) continue;
            boolean otherFirst = face.getModX() < 0 || face.getModZ() < 0;
            Inventory first = otherFirst ? other.inventory : block.inventory;
            Inventory second = otherFirst ? block.inventory : other.inventory;
            return new Inventory(this, 54, "Large Chest") {
                @Override
                public ItemStack getItem(int slot) {
                    return slot < 27 ? first.getItem(slot) : second.getItem(slot - 27);
                }

                @Override
                public void setItem(int slot, ItemStack item) {
                    if (slot < 27) first.setItem(slot, item);
                    else second.setItem(slot - 27, item);
                }
            };
        }
        return block.inventory;
    }
}
