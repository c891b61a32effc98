/*
 * Marks a shop as admin or player; unknown stored names load as ADMIN.
 */
package com.lanlaria.kelfushop.shop;

public enum ShopType {
    ADMIN,
    PLAYER
}
