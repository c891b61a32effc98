// Stand-in for the Bukkit API (Minecraft server): a player clicks a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean shiftClick;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    /** The top inventory of the view. */
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public int getRawSlot() { return rawSlot; }
    /** The slot index inside the clicked inventory. */
    public int getSlot() { return view.convertSlot(rawSlot); }
    public boolean isShiftClick() { return shiftClick; }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
