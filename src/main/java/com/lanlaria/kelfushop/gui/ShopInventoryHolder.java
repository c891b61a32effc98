/*
 * Inventory holder carrying the state of one open shop screen: the shop, the management flag, the
 * screen, the selected slot and a pending input action. Only quantity, page and the attached
 * inventory can change after construction.
 */
package com.lanlaria.kelfushop.gui;

import com.lanlaria.kelfushop.shop.Shop;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ShopInventoryHolder implements InventoryHolder {
    public enum Screen { MAIN, PRODUCT, MANAGEMENT, FINANCE, REVIEW, REQUEST, INPUT }
    private final Shop shop;
    private final boolean management;
    private final Screen screen;
    private final int selectedSlot;
    private final String inputAction;
    private int quantity;
    private int page;
    private Inventory inventory;
    /**
     * The two-argument form opens the MAIN screen with no selected slot (-1) and no input action,
     * and every holder starts at quantity 1 and page 0.
     */
    public ShopInventoryHolder(Shop shop, boolean management){this(shop,management,Screen.MAIN,-1,null);}    public ShopInventoryHolder(Shop shop, boolean management, Screen screen, int selectedSlot, String inputAction){this.shop=shop;this.management=management;this.screen=screen;this.selectedSlot=selectedSlot;this.inputAction=inputAction;this.quantity=1;this.page=0;}    public Shop getShop(){return shop;}
    /**
     * isAdminView and isManagement both return the same flag.
     */
    public boolean isAdminView(){return management;}
    public boolean isManagement(){return management;}
    public Screen getScreen(){return screen;}
    public int getSelectedSlot(){return selectedSlot;}
    public String getInputAction(){return inputAction;}
    public int getQuantity(){return quantity;}
    public void setQuantity(int quantity){this.quantity=Math.max(1,quantity);}
    public int getPage(){return page;}
    /**
     * The page is clamped to 0 or 1, so setPage(5) stores 1 and setPage(-2) stores 0.
     */
    public void setPage(int page){this.page=Math.max(0,Math.min(1,page));}
    public void setInventory(Inventory inventory){this.inventory=inventory;}
    @Override public Inventory getInventory(){return inventory;}
}
