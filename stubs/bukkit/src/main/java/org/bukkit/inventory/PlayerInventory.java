// Stand-in for the Bukkit API (Minecraft server): a player's 36 storage slots (0-8 are the hotbar).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(HumanEntity owner) { super(owner, 36, "Inventory"); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    /** The live stack in the held hotbar slot, or an AIR stack when that slot is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }
}
