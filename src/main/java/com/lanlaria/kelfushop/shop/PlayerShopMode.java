/*
 * Marks whether a player shop is currently in buy or sell mode.
 */
package com.lanlaria.kelfushop.shop;

public enum PlayerShopMode {
    BUY,
    SELL
}
