/*
 * Handles physical cash, which is banknote items in a player's inventory, through the money
 * plugin's banknote manager. Checks read the total value held. Removal asks the manager for an
 * exact combination of notes, then takes each entry's count of same-valued notes slot by slot.
 * Giving splits the amount greedily into notes from the largest value down, and adds them only
 * after a scratch inventory shows every note fits. The only shared state is the manager fetched
 * once at construction.
 */
package com.lanlaria.kelfushop.service;

import com.lanlaria.money.MoneyPlugin;
import com.lanlaria.money.item.BanknoteManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CashService {
    private final MoneyPlugin plugin;
    private final BanknoteManager banknoteManager;

    public CashService(MoneyPlugin plugin) {
        this.plugin = plugin;
        // The manager is read once here, so later calls use the one the money plugin held at
        // construction time.
        this.banknoteManager = plugin.getBanknoteManager();
    }

    public int getCashAmount(Player player) {
        if (player == null) {
            return 0;
        }

        return banknoteManager.getCashInInventory(player);
    }

    public boolean hasCash(Player player, int amount) {
        // Zero and negative amounts are rejected rather than counted as already covered.
        if (player == null || amount <= 0) {
            return false;
        }

        return getCashAmount(player) >= amount;
    }

    public boolean removeExactCash(Player player, int amount) {
        if (player == null || amount <= 0) {
            return false;
        }

        // A null combination makes the method return false before any note is taken.
        List<ItemStack> combination = banknoteManager.findExactCombination(player, amount);

        if (combination == null) {
            return false;
        }

        // Each entry gives a note value and, through its stack amount, how many notes of that
        // value removeBanknotes must take.
        for (ItemStack payment : combination) {
            removeBanknotes(player, payment);
        }

        return true;
    }

    /**
     * All the notes together must pass canFit before any is added, so a false return leaves the
     * inventory unchanged.
     */
    public boolean giveCash(Player player, int amount) {
        if (player == null || amount <= 0) {
            return false;
        }

        List<ItemStack> banknotes = createBanknotes(amount);

        if (!canFit(player, banknotes)) {
            return false;
        }

        for (ItemStack banknote : banknotes) {
            player.getInventory().addItem(banknote);
        }

        return true;
    }

    private void removeBanknotes(Player player, ItemStack target) {
        int value = banknoteManager.getValue(target);
        // The target's stack amount is the number of notes of this value still to take.
        int remaining = target.getAmount();

        for (int slot = 0; slot < player.getInventory().getStorageContents().length; slot++) {
            ItemStack current = player.getInventory().getItem(slot);

            // Only banknotes of exactly the target value count; notes of other values and other
            // items are skipped.
            if (current == null || !banknoteManager.isBanknote(current) || banknoteManager.getValue(current) != value) {
                continue;
            }

            int remove = Math.min(current.getAmount(), remaining);
            current.setAmount(current.getAmount() - remove);
            remaining -= remove;

            // An emptied stack is cleared from the slot rather than left with an amount of zero.
            if (current.getAmount() <= 0) {
                player.getInventory().setItem(slot, null);
            }

            if (remaining <= 0) {
                return;
            }
        }
    }

    private List<ItemStack> createBanknotes(int amount) {
        // Values are in descending order and each one is used while it still fits. For example,
        // 2737 becomes 2000, 500, 200, 20, 10, 5 and 2. Because 1 comes last, any positive amount
        // is covered exactly.
        int[] values = {
                25000,
                10000,
                2000,
                1000,
                500,
                200,
                100,
                50,
                20,
                10,
                5,
                2,
                1
        };

        List<ItemStack> result = new ArrayList<>();
        int remaining = amount;

        for (int value : values) {
            while (remaining >= value) {
                // One item is created per note, so 75000 gives three separate 25000 notes.
                result.add(banknoteManager.createBanknote(value));
                remaining -= value;
            }
        }

        return result;
    }

    /**
     * Adds copies of the items to a scratch copy of the storage contents, so notes that need
     * several slots, or share one, are counted together.
     */
    private boolean canFit(Player player, List<ItemStack> items) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        // The scratch inventory has no holder and is never shown, so filling it cannot change the
        // player's real inventory.
        Inventory simulated = Bukkit.createInventory(null, contents.length, "");

        for (int slot = 0; slot < contents.length; slot++) {
            simulated.setItem(slot, contents[slot]);
        }

        for (ItemStack item : items) {
            // addItem returns whatever did not fit. A non-empty result means this note has no
            // room, so the whole payment is rejected. Cloning keeps the simulated add away from
            // the notes that giveCash adds later.
            if (!simulated.addItem(item.clone()).isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
