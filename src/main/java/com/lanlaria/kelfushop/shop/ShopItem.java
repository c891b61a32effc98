package com.lanlaria.kelfushop.shop;

import org.bukkit.inventory.ItemStack;

/**
 * One product of a Shop, stored under its slot key. The item is the template stack whose amount
 * the price covers; callers clone it before handing it out.
 */
public class ShopItem {

    private final int slot;
    private final ItemStack item;
    private int price;
    private int stock;

    public ShopItem(int slot, ItemStack item, int price, int stock) {
        this.slot = slot;
        this.item = item.clone();
        setPrice(price);
        setStock(stock);
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        // Negative prices store as 0, which the menus treat as not configured yet.
        this.price = Math.max(0, price);
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = Math.max(0, stock);
    }

    public void addStock(int amount) {
        if (amount <= 0) {
            return;
        }

        // Saturates at Integer.MAX_VALUE instead of overflowing.
        stock = (int) Math.min(Integer.MAX_VALUE, (long) stock + amount);
    }

    public boolean removeStock(int amount) {
        // When stock is short it is left unchanged, so this never drives it below zero.
        if (amount <= 0 || stock < amount) {
            return false;
        }

        stock -= amount;
        return true;
    }
}
