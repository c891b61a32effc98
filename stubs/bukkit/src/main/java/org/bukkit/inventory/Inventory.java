// Stand-in for the Bukkit API (Minecraft server): a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    static boolean isEmpty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }

    /** The live stack in the slot (changing it changes the inventory), or null when the slot is empty. */
    public ItemStack getItem(int slot) { return isEmpty(slots[slot]) ? null : slots[slot]; }

    /** Stores a copy of the stack; null or an empty stack clears the slot. */
    public void setItem(int slot, ItemStack item) { slots[slot] = isEmpty(item) ? null : item.clone(); }

    /** Fills similar stacks first, then empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (isEmpty(items[i])) continue;
            int remaining = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(items[i]) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack copy = items[i].clone();
                copy.setAmount(Math.min(remaining, max));
                setItem(slot, copy);
                remaining -= copy.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The live stacks of every slot (null for empty slots). */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) contents[slot] = getItem(slot);
        return contents;
    }

    public ItemStack[] getStorageContents() { return getContents(); }
}
