/*
 * Appends one pipe-separated line per shop purchase or sale to transactions.log in the plugin's
 * data folder. Each line starts with the current instant in ISO-8601 UTC form. It then gives names
 * resolved through the server's offline-player lookup, with the UUID when no name is known, the
 * shop id, item type and stack amount, the item's unit price, and the caller's total and tax. Both
 * methods synchronize on the logger, so concurrent calls write whole lines one after another, and
 * a failed write only logs a warning.
 */
package com.lanlaria.kelfushop.service;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public final class TransactionLogger {
    private final KelfuShop plugin;
    private final File file;

    public TransactionLogger(KelfuShop plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "transactions.log");

        File parent = file.getParentFile();

        // The folder is made up front because the CREATE option below makes only the file, not its
        // parent directories.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public File getFile() {
        return file;
    }

    public synchronized void logPurchase(
            OfflinePlayer buyer,
            Shop shop,
            ShopItem item,
            int totalPrice,
            int taxAmount
    ) {
        // Calls with a missing buyer, shop or item are dropped without logging anything.
        if (buyer == null || shop == null || item == null) {
            return;
        }

        String buyerName = buyer.getName() == null
                ? buyer.getUniqueId().toString()
                : buyer.getName();

        // A shop with no owner is labelled SERVER.
        String ownerName = "SERVER";
        UUID ownerUuid = shop.getOwner();

        if (ownerUuid != null) {
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(ownerUuid);
            ownerName = owner.getName() == null ? ownerUuid.toString() : owner.getName();
        }

        // Total and tax are written as passed by the caller and are not recomputed here. Amount is
        // the listed item stack's amount.
        String line = Instant.now()
                + " | PURCHASE"
                + " | buyer=" + buyerName
                + " | buyer-uuid=" + buyer.getUniqueId()
                + " | owner=" + ownerName
                + " | shop-id=" + shop.getId()
                + " | item=" + item.getItem().getType()
                + " | amount=" + item.getItem().getAmount()
                + " | unit-price=" + item.getPrice()
                + " | total=" + totalPrice
                + " | tax=" + taxAmount
                + System.lineSeparator();

        try {
            // With CREATE and APPEND, the first write makes the file and later writes keep earlier
            // lines. Each call opens and closes the file.
            Files.writeString(
                    file.toPath(),
                    line,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            // The failure is reported as a warning and not thrown, so the caller's trade goes on
            // unaffected.
            plugin.getLogger().warning(
                    "No se pudo escribir una transacción en transactions.log: "
                            + exception.getMessage()
            );
        }
    }

    /**
     * The line format matches logPurchase, except for the SALE tag and the seller fields.
     */
    public synchronized void logSale(
            OfflinePlayer seller,
            Shop shop,
            ShopItem item,
            int totalPrice,
            int taxAmount
    ) {
        if (seller == null || shop == null || item == null) {
            return;
        }

        String sellerName = seller.getName() == null
                ? seller.getUniqueId().toString()
                : seller.getName();

        String ownerName = "SERVER";

        if (shop.getOwner() != null) {
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwner());
            ownerName = owner.getName() == null ? shop.getOwner().toString() : owner.getName();
        }

        String line = Instant.now()
                + " | SALE"
                + " | seller=" + sellerName
                + " | seller-uuid=" + seller.getUniqueId()
                + " | owner=" + ownerName
                + " | shop-id=" + shop.getId()
                + " | item=" + item.getItem().getType()
                + " | amount=" + item.getItem().getAmount()
                + " | unit-price=" + item.getPrice()
                + " | total=" + totalPrice
                + " | tax=" + taxAmount
                + System.lineSeparator();

        try {
            Files.writeString(
                    file.toPath(),
                    line,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            // As with purchases, a failed write produces only a warning.
            plugin.getLogger().warning(
                    "No se pudo escribir una venta en transactions.log: "
                            + exception.getMessage()
            );
        }
    }
}
