/*
 * Holds the in-memory state of one shop: its identity and location, the owner plus ranked members,
 * buy or sell mode, inventory size, listed items, per-player stock requests, per-slot ratings, two
 * lists of stored item stacks and an integer vault balance. Setters that reject null, blank,
 * non-positive or out-of-range input return without changing anything rather than throwing.
 * Storage lists hold private clones and are handed out as fresh copies, while the member, item,
 * request and review maps are returned live. Cash value comes from asking a BanknoteManager for
 * each stack's unit value.
 */
package com.lanlaria.kelfushop.shop;

import com.lanlaria.money.item.BanknoteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Shop {

    private final int id;
    private final String uniqueId;
    private String name;

    private final Location location;
    private final ShopType type;

    private final UUID owner;
    /**
     * Holds only non-owner players; the owner is recognised through the owner field in getRole, so
     * the owner needs no entry here.
     */
    private final Map<UUID, ShopRole> members;

    private PlayerShopMode mode;
    private int size;

    private final Map<Integer, ShopItem> items;
    private final List<ItemStack> cashStorage;
    private final List<ItemStack> itemStorage;
    /**
     * Nested as player, then slot, then requested quantity.
     */
    private final Map<UUID, Map<Integer, Integer>> stockRequests;
    /**
     * Nested as slot, then player, then a rating from 1 to 5.
     */
    private final Map<Integer, Map<UUID, Integer>> reviews;
    private int vaultBalance;

    public Shop(
            int id,
            String uniqueId,
            String name,
            Location location,
            ShopType type,
            UUID owner,
            PlayerShopMode mode,
            int size
    ) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.name = name;
        // The Location is cloned here and in getLocation, so later changes to the caller's object
        // or to a returned copy do not move the shop.
        this.location = location.clone();
        this.type = type;
        this.owner = owner;
        this.members = new HashMap<>();
        this.mode = mode;
        // Stored as given; only setSize clamps to the 27 to 54 range.
        this.size = size;
        this.items = new HashMap<>();
        this.cashStorage = new ArrayList<>();
        this.itemStorage = new ArrayList<>();
        this.stockRequests = new HashMap<>();
        this.reviews = new HashMap<>();
        this.vaultBalance = 0;
    }

    // ======================
    // Basic Info
    // ======================

    public int getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null or blank name is ignored and the previous name is kept.
        if (name == null || name.isBlank()) {
            return;
        }

        this.name = name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public ShopType getType() {
        return type;
    }

    public boolean isAdminShop() {
        return type == ShopType.ADMIN;
    }

    public boolean isPlayerShop() {
        return type == ShopType.PLAYER;
    }

    // ======================
    // Members
    // ======================

    public UUID getOwner() {
        return owner;
    }

    /**
     * Returns the live map, so changes made through it alter the shop directly without the checks
     * in setMember.
     */
    public Map<UUID, ShopRole> getMembers() {
        return members;
    }

    public void setMember(UUID player, ShopRole role) {
        if (player == null || role == null) {
            return;
        }

        // OWNER can never be granted as a member role; ownership comes only from the owner field.
        if (role == ShopRole.OWNER) {
            return;
        }

        members.put(player, role);
    }

    public void removeMember(UUID player) {
        if (player == null) {
            return;
        }

        members.remove(player);
    }

    public ShopRole getRole(UUID player) {
        if (player == null) {
            return null;
        }

        // The owner check comes before the map lookup, so the owner always gets OWNER even if it
        // also has a member entry.
        if (player.equals(owner)) {
            return ShopRole.OWNER;
        }

        return members.get(player);
    }

    public boolean hasRole(UUID player, ShopRole minimum) {
        ShopRole role = getRole(player);

        if (role == null || minimum == null) {
            return false;
        }

        // Roles rank OWNER above ADMIN above STOCK_MANAGER, and a player passes when their role is
        // at or above the minimum, e.g. an ADMIN passes a STOCK_MANAGER check but fails an OWNER
        // check. With no default branch, this switch expression compiles only while it names every
        // ShopRole constant, so a new role needs a case here.
        return switch (minimum) {
            case OWNER -> role == ShopRole.OWNER;
            case ADMIN -> role == ShopRole.OWNER || role == ShopRole.ADMIN;
            case STOCK_MANAGER -> role == ShopRole.OWNER
                    || role == ShopRole.ADMIN
                    || role == ShopRole.STOCK_MANAGER;
        };
    }

    // ======================
    // Mode
    // ======================

    public PlayerShopMode getMode() {
        return mode;
    }

    public void setMode(PlayerShopMode mode) {
        this.mode = mode;
    }

    public boolean isBuyMode() {
        return mode == PlayerShopMode.BUY;
    }

    public boolean isSellMode() {
        return mode == PlayerShopMode.SELL;
    }

    // ======================
    // Size
    // ======================

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        // Clamps into 27 to 54, e.g. 9 becomes 27 and 72 becomes 54.
        this.size = Math.max(27, Math.min(54, size));
    }

    public int getMaxItemSlots() {
        // Only a size of 54 gives 18 item slots; 27, 36 or 45 all give 9.
        return size >= 54 ? 18 : 9;
    }

    // ======================
    // Items
    // ======================

    public Map<Integer, ShopItem> getItems() {
        return items;
    }

    /**
     * Repeated requests by the same player for the same slot add up, e.g. 5 then 3 leaves 8.
     */
    public void addStockRequest(UUID player, int slot, int quantity) {
        if (player == null || slot < 0 || quantity <= 0) {
            return;
        }

        // Accumulated quantity saturates at Integer.MAX_VALUE instead of overflowing
        stockRequests
                .computeIfAbsent(player, ignored -> new HashMap<>())
                .merge(slot, quantity, (a, b) ->
                        (int) Math.min(Integer.MAX_VALUE, (long) a + b));
    }

    public Map<UUID, Map<Integer, Integer>> getStockRequests() {
        return stockRequests;
    }

    public void setReview(UUID player, int slot, int rating) {
        if (player == null || slot < 0 || rating < 1 || rating > 5) {
            return;
        }
        // A player's new rating for a slot replaces their earlier one rather than adding a second
        // entry.
        reviews.computeIfAbsent(slot, ignored -> new HashMap<>()).put(player, rating);
    }

    public Map<Integer, Map<UUID, Integer>> getReviews() {
        return reviews;
    }

    public int getReview(UUID player, int slot) {
        // Returns 0 when the player has not rated the slot, a value outside the valid 1 to 5
        // range.
        return reviews.getOrDefault(slot, Map.of()).getOrDefault(player, 0);
    }

    public double getAverageReview(int slot) {
        Map<UUID, Integer> values = reviews.get(slot);
        if (values == null || values.isEmpty()) {
            return 0D;
        }
        // For example, ratings of 4 and 5 average to 4.5.
        return values.values().stream().mapToInt(Integer::intValue).average().orElse(0D);
    }

    public int getReviewCount(int slot) {
        return reviews.getOrDefault(slot, Map.of()).size();
    }

    // ======================
    // Cash Storage
    // ======================

    public List<ItemStack> getCashStorage() {
        List<ItemStack> copy = new ArrayList<>();

        // Null entries are skipped and each stack is cloned, so editing the returned list or its
        // stacks leaves the shop unchanged.
        for (ItemStack item : cashStorage) {
            if (item != null) {
                copy.add(item.clone());
            }
        }

        return copy;
    }

    public void addCashStorage(ItemStack item) {
        // Null and air stacks are dropped, and a clone is stored so the caller's stack stays
        // independent.
        if (item == null || item.getType().isAir()) {
            return;
        }

        cashStorage.add(item.clone());
    }

    public boolean removeCashStorage(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }

        // The stacks are taken from a copy that replaces the storage only once every request is
        // covered, so a refused request leaves the storage as it was.
        List<ItemStack> storage = getCashStorage();

        for (ItemStack item : items) {
            // Null or air requests are skipped, so a list holding only those still succeeds and
            // rewrites storage unchanged.
            if (item == null || item.getType().isAir()) {
                continue;
            }

            int remaining = item.getAmount();

            for (int slot = 0; slot < storage.size(); slot++) {
                ItemStack current = storage.get(slot);

                if (current == null) {
                    continue;
                }

                // isSimilar compares type and metadata but not amount, so one request can draw
                // from several matching stacks.
                if (!current.isSimilar(item)) {
                    continue;
                }

                // For example, asking for 10 against stacks of 6 and 8 empties and removes the
                // first, then takes 4 from the second, leaving it at 4.
                int removed = Math.min(current.getAmount(), remaining);
                current.setAmount(current.getAmount() - removed);
                remaining -= removed;

                if (current.getAmount() <= 0) {
                    storage.remove(slot);
                    // Stepping back after removal keeps the next stack, which shifted into this
                    // index, from being skipped.
                    slot--;
                }

                if (remaining <= 0) {
                    break;
                }
            }

            if (remaining > 0) {
                return false;
            }
        }

        setCashStorage(storage);
        return true;
    }

    public void setCashStorage(List<ItemStack> items) {
        // Every entry goes through addCashStorage, so nulls and air are filtered out and clones
        // are stored.
        cashStorage.clear();

        if (items == null) {
            return;
        }

        for (ItemStack item : items) {
            addCashStorage(item);
        }
    }

    // ======================
    // Item Storage
    // ======================

    public List<ItemStack> getItemStorage() {
        List<ItemStack> copy = new ArrayList<>();

        for (ItemStack item : itemStorage) {
            if (item != null) {
                copy.add(item.clone());
            }
        }

        return copy;
    }

    public void addItemStorage(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }

        itemStorage.add(item.clone());
    }

    public void setItemStorage(List<ItemStack> items) {
        itemStorage.clear();

        if (items == null) {
            return;
        }

        for (ItemStack item : items) {
            addItemStorage(item);
        }
    }

    public List<ItemStack> takeItemStorage() {
        // Copies are taken before clearing, so the caller receives every stored stack and the shop
        // is left empty.
        List<ItemStack> result = getItemStorage();
        itemStorage.clear();
        return result;
    }

    // ======================
    // Vault
    // ======================

    public int getVaultBalance() {
        return vaultBalance;
    }

    public void setVaultBalance(int amount) {
        // Negative amounts are clamped to 0.
        this.vaultBalance = Math.max(0, amount);
    }

    public void addVaultBalance(int amount) {
        if (amount <= 0) {
            return;
        }

        vaultBalance += amount;
    }

    public boolean withdrawVaultBalance(int amount) {
        // Fails without any change when the balance cannot cover the full amount; no partial
        // withdrawal is made.
        if (amount <= 0 || vaultBalance < amount) {
            return false;
        }

        vaultBalance -= amount;
        return true;
    }

    public int getCashStorageValue(BanknoteManager banknoteManager) {
        if (banknoteManager == null) {
            return 0;
        }

        int total = 0;
        for (ItemStack item : cashStorage) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            // Each stack counts as its unit value times its amount, e.g. 3 notes worth 100 each
            // add 300.
            total += banknoteManager.getValue(item) * item.getAmount();
        }

        return total;
    }

    public int getItemStorageCount() {
        int count = 0;
        for (ItemStack item : itemStorage) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            // Counts individual items rather than stacks, e.g. stacks of 64 and 10 give 74.
            count += item.getAmount();
        }

        return count;
    }

    public boolean removeVaultBalance(int amount) {
        // Refuses without change when the amount is not positive or exceeds the balance.
        if (amount <= 0 || vaultBalance < amount) {
            return false;
        }

        vaultBalance -= amount;
        return true;
    }
}
