/*
 * Inventory holder that tags an open recovery view with its shop id and page, so click handling
 * can recognise the view and know what it shows.
 */
package com.lanlaria.kelfushop.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class RecoveryInventoryHolder implements InventoryHolder {
    private final int shopId;
    private int page;
    private Inventory inventory;
    /**
     * A negative page is clamped to 0, and the inventory is attached later through setInventory.
     */
    public RecoveryInventoryHolder(int shopId, int page){this.shopId=shopId;this.page=Math.max(0,page);}    public int getShopId() {
        return shopId;
    }
    public int getPage() {
        return page;
    }
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    @Override public Inventory getInventory() {
        return inventory;
    }
}
