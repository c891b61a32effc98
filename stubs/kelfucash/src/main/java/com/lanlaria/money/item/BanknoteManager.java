// Stand-in for the KelfuCash plug-in: a banknote is PAPER holding its value as an INTEGER under kelfucash:value.
package com.lanlaria.money.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BanknoteManager {
    private static final int[] VALUES = {25000, 10000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
    private final NamespacedKey valueKey = new NamespacedKey("kelfucash", "value");

    public boolean isBanknote(ItemStack item) {
        return getValue(item) > 0;
    }

    /** The value of one note of the stack, 0 when it is not a banknote. */
    public int getValue(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) {
            return 0;
        }
        Integer value = item.getItemMeta().getPersistentDataContainer().get(valueKey, PersistentDataType.INTEGER);
        return value == null ? 0 : Math.max(0, value);
    }

    public ItemStack createBanknote(int value) {
        ItemStack note = new ItemStack(Material.PAPER);
        ItemMeta meta = note.getItemMeta();
        meta.getPersistentDataContainer().set(valueKey, PersistentDataType.INTEGER, value);
        note.setItemMeta(meta);
        return note;
    }

    /** Largest denominations first; notes of one value are grouped into stacks. */
    public List<ItemStack> createBanknotes(int amount) {
        List<ItemStack> notes = new ArrayList<>();
        int remaining = amount;
        for (int value : VALUES) {
            int count = remaining / value;
            remaining -= count * value;
            while (count > 0) {
                ItemStack stack = createBanknote(value);
                stack.setAmount(Math.min(count, stack.getMaxStackSize()));
                count -= stack.getAmount();
                notes.add(stack);
            }
        }
        return notes;
    }

    public int getCashInInventory(Player player) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            total += getValue(item) * (item == null ? 0 : item.getAmount());
        }
        return total;
    }

    /**
     * Copies of the player's note stacks, with the counts to take, whose values add up to exactly
     * the amount; null when no such combination exists. Found by search, larger notes first.
     */
    public List<ItemStack> findExactCombination(Player player, int amount) {
        if (amount <= 0) {
            return null;
        }
        List<ItemStack> notes = new ArrayList<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isBanknote(item) && item.getAmount() > 0) {
                notes.add(item.clone());
            }
        }
        notes.sort((a, b) -> getValue(b) - getValue(a));
        return search(notes, 0, amount, new HashSet<>());
    }

    private List<ItemStack> search(List<ItemStack> notes, int index, int amount, Set<Long> failed) {
        if (amount == 0) {
            return new ArrayList<>();
        }
        if (index >= notes.size() || !failed.add(((long) index << 32) | amount)) {
            return null;
        }
        ItemStack note = notes.get(index);
        int value = getValue(note);
        for (int count = Math.min(note.getAmount(), amount / value); count >= 0; count--) {
            List<ItemStack> rest = search(notes, index + 1, amount - count * value, failed);
            if (rest != null) {
                if (count > 0) {
                    ItemStack taken = note.clone();
                    taken.setAmount(count);
                    rest.add(0, taken);
                }
                return rest;
            }
        }
        return null;
    }
}
