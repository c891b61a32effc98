/*
 * Roles a shop member can hold. parse accepts lowercase English or Spanish words and returns null
 * for null or unknown text.
 */
package com.lanlaria.kelfushop.shop;

public enum ShopRole {
    OWNER,
    ADMIN,
    STOCK_MANAGER;

    public static ShopRole parse(String input) {
        if (input == null) return null;
        return switch (input.toLowerCase()) {
            case "owner", "dueño", "dueno" -> OWNER;
            case "admin", "administrador" -> ADMIN;
            case "stock", "stock_manager", "stockmanager", "almacen" -> STOCK_MANAGER;
            default -> null;
        };
    }
}
