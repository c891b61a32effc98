/*
 * Keeps every live shop in an in-memory map keyed by numeric id and mirrors it into the shops
 * config under shops.<id>. Deleted shops are archived in a separate config under
 * deleted-shops.<admin|player>.<id>. The constructor loads everything through loadShops, which
 * skips malformed entries. saveShop writes one shop, registers it in the map and saves the file;
 * creation and restore both end in it. deleteShop archives the shop, hands it to the recovery
 * chest manager and drops it from map and config. restoreDeletedShop rebuilds a Shop from the
 * archive, and getShopAt resolves a block to a shop, including the second half of a large shop.
 */
package com.lanlaria.kelfushop.shop;

import com.lanlaria.kelfushop.KelfuShop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Not synchronized, and getShops hands out the live map, so any caller that edits it changes what
 * getShopAt and getNextId see.
 */
public class ShopManager {

    private final KelfuShop plugin;
    /**
     * saveShop writes an entry both here and under shops.<id>, and deleteShop removes it from
     * both, so the two stay paired.
     */
    private final Map<Integer, Shop> shops = new HashMap<>();

    public ShopManager(KelfuShop plugin) {
        this.plugin = plugin;
        // getShopsConfig is read right away, so the plugin must have loaded the shops file before
        // building this manager.
        loadShops();
    }

    public void loadShops() {
        // Clearing first makes this a full reload: shops gone from the file vanish from memory,
        // and unsaved in-memory edits are lost.
        shops.clear();

        ConfigurationSection shopsSection = plugin.getShopsConfig().getConfigurationSection("shops");

        if (shopsSection == null) {
            return;
        }

        // getKeys(false) returns only the direct children, which are the id keys such as "7", not
        // nested paths like "7.name".
        for (String idText : shopsSection.getKeys(false)) {
            int id;

            try {
                // A non-numeric key such as "abc" is logged and skipped, and the remaining shops
                // still load.
                id = Integer.parseInt(idText);
            } catch (NumberFormatException exception) {
                plugin.getLogger().warning("ID de tienda inválido: " + idText);
                continue;
            }

            String uniqueId = shopsSection.getString(idText + ".unique-id");
            String name = shopsSection.getString(idText + ".name");
            String worldName = shopsSection.getString(idText + ".location.world");

            // Only these three are required; type, owner, shop-type, size and coordinates fall
            // back to defaults below.
            if (uniqueId == null || name == null || worldName == null) {
                plugin.getLogger().warning("La tienda " + id + " tiene datos incompletos.");
                continue;
            }

            // A world that is not loaded at this point causes the shop to be skipped for this
            // load, but its config entry is left untouched because nothing is written here.
            World world = plugin.getServer().getWorld(worldName);

            if (world == null) {
                plugin.getLogger().warning("El mundo de la tienda " + id + " no existe: " + worldName);
                continue;
            }

            // Missing coordinates read as 0.0.
            double x = shopsSection.getDouble(idText + ".location.x");
            double y = shopsSection.getDouble(idText + ".location.y");
            double z = shopsSection.getDouble(idText + ".location.z");

            Location location = new Location(world, x, y, z);
            ShopType type = parseShopType(shopsSection.getString(idText + ".type"));
            UUID owner = parseOwner(shopsSection.getString(idText + ".owner"));
            // Missing or unknown text leaves the mode null, which saveShop then omits when
            // writing.
            PlayerShopMode playerShopMode = parseShopMode(shopsSection.getString(idText + ".shop-type"));
            // Default size is 54 for admin shops and 27 otherwise; a size of 54 or more also makes
            // getShopAt claim the adjacent block.
            int size = shopsSection.getInt(idText + ".size", type == ShopType.ADMIN ? 54 : 27);

            Shop shop = new Shop(id, uniqueId, name, location, type, owner, playerShopMode, size);
            ConfigurationSection membersSection = shopsSection.getConfigurationSection(idText + ".members");
            if (membersSection != null) {
                for (String memberIdText : membersSection.getKeys(false)) {
                    try {
                        UUID memberId = UUID.fromString(memberIdText);
                        ShopRole role = ShopRole.parse(membersSection.getString(memberIdText + ".role"));
                        // OWNER entries are dropped, so ownership comes only from the owner field.
                        // Unknown role text parses to null and is dropped too.
                        if (role != null && role != ShopRole.OWNER) {
                            shop.setMember(memberId, role);
                        }
                    } catch (IllegalArgumentException exception) {
                        plugin.getLogger().warning("UUID de miembro inválido en la tienda " + id + ": " + memberIdText);
                    }
                }
            }
            // Each helper reads its own subsection under the id and returns quietly when that
            // subsection is absent.
            loadShopItems(shop, shopsSection, idText);
            loadCashStorage(shop, shopsSection, idText);
            loadItemStorage(shop, shopsSection, idText);
            loadSocialData(shop, shopsSection, idText);
            shop.setVaultBalance(shopsSection.getInt(idText + ".vault-balance", 0));
            // Keys such as "7" and "07" both parse to 7, so the one read later replaces the
            // earlier.
            shops.put(id, shop);
        }

        plugin.getLogger().info("Se han cargado " + shops.size() + " tiendas.");
    }

    /**
     * Returns null for a null location or when getShopAt already finds a shop there, including a
     * large shop's neighbouring block.
     */
    public Shop createAdminShop(Location location) {
        if (location == null || getShopAt(location) != null) {
            return null;
        }

        // The unique id is derived from the numeric id, so id 12 gives "shop_12".
        int id = getNextId();

        Shop shop = new Shop(
                id,
                "shop_" + id,
                "ADMIN",
                location,
                ShopType.ADMIN,
                null,
                PlayerShopMode.SELL,
                54
        );

        // saveShop also puts the shop into the map, so no separate registration is needed.
        saveShop(shop);
        return shop;
    }

    /**
     * An unknown id does nothing: there is no archive, no recovery chest and no file write.
     */
    public void deleteShop(int id) {
        Shop shop = shops.get(id);

        if (shop == null) {
            return;
        }

        // Archiving and the recovery chest both read the live Shop, so they must run before it is
        // removed from the map.
        saveDeletedShop(shop);
        plugin.getRecoveryChestManager().createForDeletedShop(shop);

        shops.remove(id);

        // Setting the path to null removes the whole subtree of the shop from the shops config.
        plugin.getShopsConfig().set("shops." + id, null);
        plugin.saveShopsConfig();
    }

    /**
     * deleted-at is in epoch milliseconds. enforceDeletedShopLimit uses it to pick the oldest
     * entry. An earlier archive under the same id is cleared first, so nothing of it is restored.
     */
    private void saveDeletedShop(Shop shop) {
        // Admin and player archives live in separate sections, so each category has its own limit
        // in enforceDeletedShopLimit.
        String category = shop.isAdminShop() ? "admin" : "player";
        String path = "deleted-shops." + category + "." + shop.getId();

        plugin.getDeletedShopsConfig().set(path, null);
        plugin.getDeletedShopsConfig().set(path + ".deleted-at", System.currentTimeMillis());
        plugin.getDeletedShopsConfig().set(path + ".unique-id", shop.getUniqueId());
        plugin.getDeletedShopsConfig().set(path + ".name", shop.getName());
        plugin.getDeletedShopsConfig().set(path + ".type", shop.getType().name());

        // Owner and mode are written only when set. restoreDeletedShop reads a missing owner as
        // null and a missing mode as SELL.
        if (shop.getOwner() != null) {
            plugin.getDeletedShopsConfig().set(path + ".owner", shop.getOwner().toString());
        }
        if (shop.getMode() != null) {
            plugin.getDeletedShopsConfig().set(path + ".shop-type", shop.getMode().name());
        }

        plugin.getDeletedShopsConfig().set(path + ".size", shop.getSize());
        plugin.getDeletedShopsConfig().set(path + ".vault-balance", shop.getVaultBalance());

        Location location = shop.getLocation();
        // Without a world name the archive can never be restored, because restoreDeletedShop
        // returns false when it finds no world.
        if (location.getWorld() != null) {
            plugin.getDeletedShopsConfig().set(path + ".location.world", location.getWorld().getName());
        }
        plugin.getDeletedShopsConfig().set(path + ".location.x", location.getX());
        plugin.getDeletedShopsConfig().set(path + ".location.y", location.getY());
        plugin.getDeletedShopsConfig().set(path + ".location.z", location.getZ());

        saveDeletedShopItems(shop, path);
        saveDeletedShopStorage(shop, path);
        saveDeletedShopSocialData(shop, path);
        // The limit is checked after the new entry is written, so it counts toward the total. Its
        // deleted-at is the current time, so an older entry is the one evicted. Both changes go to
        // disk in the single save that follows.
        enforceDeletedShopLimit(category);
        plugin.saveDeletedShopsConfig();
    }

    private void saveDeletedShopItems(Shop shop, String path) {
        for (Map.Entry<Integer, ShopItem> entry : shop.getItems().entrySet()) {
            ShopItem item = entry.getValue();
            // The map key is used as the YAML key. No clearing is needed here because
            // saveDeletedShop already wiped the archive path.
            String itemPath = path + ".items." + entry.getKey();

            plugin.getDeletedShopsConfig().set(itemPath + ".slot", item.getSlot());
            plugin.getDeletedShopsConfig().set(itemPath + ".price", item.getPrice());
            plugin.getDeletedShopsConfig().set(itemPath + ".stock", item.getStock());
            plugin.getDeletedShopsConfig().set(itemPath + ".item", item.getItem());
        }
    }

    private void saveDeletedShopStorage(Shop shop, String path) {
        // Positions are renumbered 0, 1, 2 … in iteration order. The original inventory slot of
        // each stack is not recorded.
        int cashIndex = 0;
        for (ItemStack item : shop.getCashStorage()) {
            plugin.getDeletedShopsConfig().set(path + ".cash-storage." + cashIndex, item);
            cashIndex++;
        }

        int itemIndex = 0;
        for (ItemStack item : shop.getItemStorage()) {
            plugin.getDeletedShopsConfig().set(path + ".item-storage." + itemIndex, item);
            itemIndex++;
        }
    }

    /**
     * Members, stock requests and reviews keep the layouts of shops.yml, so restoreDeletedShop
     * reads them back the way loading does.
     */
    private void saveDeletedShopSocialData(Shop shop, String path) {
        for (Map.Entry<UUID, ShopRole> member : shop.getMembers().entrySet()) {
            plugin.getDeletedShopsConfig().set(path + ".members." + member.getKey() + ".role", member.getValue().name());
        }
        // saveSocialData clears the stock-requests and reviews paths itself before writing them.
        saveSocialData(plugin.getDeletedShopsConfig(), shop, path);
    }

    /**
     * At most one entry is removed per call, which keeps the count at the limit as long as each
     * archive adds a single entry. The limits are 16 for admin and 128 for player archives.
     */
    private void enforceDeletedShopLimit(String category) {
        int limit = category.equals("admin") ? 16 : 128;
        String path = "deleted-shops." + category;
        ConfigurationSection section = plugin.getDeletedShopsConfig().getConfigurationSection(path);
        if (section == null) {
            return;
        }

        // Exactly 16 admin archives are kept as they are; a 17th triggers one eviction.
        if (section.getKeys(false).size() <= limit) {
            return;
        }

        String oldestKey = null;
        long oldestDate = Long.MAX_VALUE;

        for (String key : section.getKeys(false)) {
            // Entries without deleted-at count as Long.MAX_VALUE and are never picked over dated
            // ones. If no entry has a date, the strict comparison never matches, oldestKey stays
            // null and nothing is removed.
            long deletedAt = section.getLong(key + ".deleted-at", Long.MAX_VALUE);

            if (deletedAt < oldestDate) {
                oldestDate = deletedAt;
                oldestKey = key;
            }
        }

        if (oldestKey != null) {
            // This only changes the config in memory; saveDeletedShop saves the file afterwards.
            plugin.getDeletedShopsConfig().set(path + "." + oldestKey, null);
        }
    }

    /**
     * The map key is the stored "slot" value, not the YAML key. An entry is skipped if its item is
     * missing or its slot falls outside 0 to 8 + getMaxItemSlots(), the menus keeping products
     * under keys 9 and up. If a slot repeats, the last one read wins.
     */
    private void loadShopItems(Shop shop, ConfigurationSection shopsSection, String id) {
        ConfigurationSection itemsSection = shopsSection.getConfigurationSection(id + ".items");

        if (itemsSection == null) {
            return;
        }

        for (String slotText : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(slotText);

            if (itemSection == null) {
                continue;
            }

            // A slot defaulting to -1 makes entries without a slot fail the range check below.
            // Price and stock default to 0.
            int slot = itemSection.getInt("slot", -1);
            int price = itemSection.getInt("price", 0);
            int stock = itemSection.getInt("stock", 0);
            ItemStack item = itemSection.getItemStack("item");

            if (slot < 0 || item == null || slot >= 9 + shop.getMaxItemSlots()) {
                continue;
            }

            ShopItem shopItem = new ShopItem(slot, item, price, stock);

            shop.getItems().put(slot, shopItem);
        }
    }

    /**
     * Reads back the numbered keys written by saveCashStorage. Values that are not item stacks
     * come back null and are skipped.
     */
    private void loadCashStorage(Shop shop, ConfigurationSection shopsSection, String id) {
        ConfigurationSection cashSection = shopsSection.getConfigurationSection(id + ".cash-storage");
        if (cashSection == null) {
            return;
        }

        for (String key : cashSection.getKeys(false)) {
            ItemStack item = cashSection.getItemStack(key);
            if (item != null) {
                shop.addCashStorage(item);
            }
        }
    }

    /**
     * This mirrors loadCashStorage for the item-storage section written by saveItemStorage.
     */
    private void loadItemStorage(Shop shop, ConfigurationSection shopsSection, String id) {
        ConfigurationSection itemSection = shopsSection.getConfigurationSection(id + ".item-storage");
        if (itemSection == null) {
            return;
        }

        for (String key : itemSection.getKeys(false)) {
            ItemStack item = itemSection.getItemStack(key);
            if (item != null) {
                shop.addItemStorage(item);
            }
        }
    }

    /**
     * The expected layout is stock-requests.<player uuid>.<slot> = amount and
     * reviews.<slot>.<player uuid> = value, so the two nestings run in opposite order.
     * restoreDeletedShop also calls this, passing the archive category section as the parent.
     */
    private void loadSocialData(Shop shop, ConfigurationSection shopsSection, String id) {
        ConfigurationSection requestsSection = shopsSection.getConfigurationSection(id + ".stock-requests");
        if (requestsSection != null) {
            for (String playerText : requestsSection.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(playerText);
                    ConfigurationSection playerSection = requestsSection.getConfigurationSection(playerText);
                    if (playerSection == null) {
                        continue;
                    }
                    for (String slotText : playerSection.getKeys(false)) {
                        // NumberFormatException extends IllegalArgumentException, so without this
                        // inner catch one bad slot key would fall to the outer catch and drop
                        // every remaining request of that player.
                        try {
                            shop.addStockRequest(playerId, Integer.parseInt(slotText), playerSection.getInt(slotText));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        ConfigurationSection reviewsSection = shopsSection.getConfigurationSection(id + ".reviews");
        if (reviewsSection == null) {
            return;
        }
        for (String slotText : reviewsSection.getKeys(false)) {
            try {
                int slot = Integer.parseInt(slotText);
                ConfigurationSection slotSection = reviewsSection.getConfigurationSection(slotText);
                if (slotSection == null) {
                    continue;
                }
                for (String playerText : slotSection.getKeys(false)) {
                    try {
                        // The inner catch skips a single bad player UUID; the outer catch below
                        // skips a whole non-numeric slot key.
                        shop.setReview(UUID.fromString(playerText), slot, slotSection.getInt(playerText));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Each call rewrites one shop's entry and saves the whole shops file. It serves creation,
     * restore and any later change.
     */
    public void saveShop(Shop shop) {
        String path = "shops." + shop.getId();

        plugin.getShopsConfig().set(path + ".unique-id", shop.getUniqueId());
        plugin.getShopsConfig().set(path + ".name", shop.getName());
        plugin.getShopsConfig().set(path + ".type", shop.getType().name());

        if (shop.getOwner() != null) {
            plugin.getShopsConfig().set(path + ".owner", shop.getOwner().toString());
        }
        if (shop.getMode() != null) {
            plugin.getShopsConfig().set(path + ".shop-type", shop.getMode().name());
        }
        // Scalar fields are overwritten in place, while members, items, storage and social data
        // are cleared before rewriting so that removed entries do not persist.
        plugin.getShopsConfig().set(path + ".size", shop.getSize());

        // Clearing first means members removed from the Shop disappear from the file.
        plugin.getShopsConfig().set(path + ".members", null);
        for (Map.Entry<UUID, ShopRole> member : shop.getMembers().entrySet()) {
            plugin.getShopsConfig().set(path + ".members." + member.getKey() + ".role", member.getValue().name());
        }

        Location location = shop.getLocation();

        // location.getWorld() is dereferenced here without a check, so the shop must have a loaded
        // world when it is saved.
        plugin.getShopsConfig().set(path + ".location.world", location.getWorld().getName());
        plugin.getShopsConfig().set(path + ".location.x", location.getX());
        plugin.getShopsConfig().set(path + ".location.y", location.getY());
        plugin.getShopsConfig().set(path + ".location.z", location.getZ());

        plugin.getShopsConfig().set(path + ".vault-balance", shop.getVaultBalance());

        saveShopItems(shop, path);
        saveCashStorage(shop, path);
        saveItemStorage(shop, path);
        saveSocialData(plugin.getShopsConfig(), shop, path);

        // The map entry is updated before the disk write, so lookups see the shop even if saving
        // the file fails.
        shops.put(shop.getId(), shop);
        plugin.saveShopsConfig();
    }

    /**
     * Takes the target config as a parameter so the same layout goes to both shops.yml and the
     * deleted-shops archive.
     */
    private void saveSocialData(FileConfiguration config, Shop shop, String path) {
        config.set(path + ".stock-requests", null);
        for (Map.Entry<UUID, Map<Integer, Integer>> entry : shop.getStockRequests().entrySet()) {
            for (Map.Entry<Integer, Integer> requestEntry : entry.getValue().entrySet()) {
                // For example, a request for 10 items in slot 5 of shop 3 becomes
                // shops.3.stock-requests.<uuid>.5 = 10.
                config.set(path + ".stock-requests." + entry.getKey() + "." + requestEntry.getKey(), requestEntry.getValue());
            }
        }

        config.set(path + ".reviews", null);
        for (Map.Entry<Integer, Map<UUID, Integer>> entry : shop.getReviews().entrySet()) {
            for (Map.Entry<UUID, Integer> reviewEntry : entry.getValue().entrySet()) {
                config.set(path + ".reviews." + entry.getKey() + "." + reviewEntry.getKey(), reviewEntry.getValue());
            }
        }
    }

    private void saveShopItems(Shop shop, String path) {
        // Items are keyed by their map key, which loadShopItems sets equal to the stored slot, so
        // both forms agree after a reload.
        plugin.getShopsConfig().set(path + ".items", null);

        for (Map.Entry<Integer, ShopItem> entry : shop.getItems().entrySet()) {
            ShopItem item = entry.getValue();
            String itemPath = path + ".items." + entry.getKey();

            plugin.getShopsConfig().set(itemPath + ".slot", item.getSlot());
            plugin.getShopsConfig().set(itemPath + ".price", item.getPrice());
            plugin.getShopsConfig().set(itemPath + ".stock", item.getStock());
            plugin.getShopsConfig().set(itemPath + ".item", item.getItem());
        }
    }

    private void saveCashStorage(Shop shop, String path) {
        // The section is cleared and then renumbered from 0, so a storage list that shrinks from 5
        // stacks to 3 leaves no stale entries at keys 3 and 4.
        plugin.getShopsConfig().set(path + ".cash-storage", null);
        int index = 0;
        for (ItemStack item : shop.getCashStorage()) {
            plugin.getShopsConfig().set(path + ".cash-storage." + index, item);
            index++;
        }
    }

    private void saveItemStorage(Shop shop, String path) {
        // This clears and renumbers from 0 in the same way as saveCashStorage, for the
        // item-storage section.
        plugin.getShopsConfig().set(path + ".item-storage", null);
        int index = 0;
        for (ItemStack item : shop.getItemStorage()) {
            plugin.getShopsConfig().set(path + ".item-storage." + index, item);
            index++;
        }
    }

    /**
     * Returns null for an id that is not loaded, including archived ones.
     */
    public Shop getShop(int id) {
        return shops.get(id);
    }

    /**
     * A linear scan over all shops. Block coordinates are compared, so x = 10.2 and x = 10.9 both
     * hit block 10, and worlds are matched by UID.
     */
    public Shop getShopAt(Location location) {
        if (location == null) {
            return null;
        }

        for (Shop shop : shops.values()) {
            Location shopLocation = shop.getLocation();

            // A shop or query location without a world never matches.
            if (shopLocation.getWorld() == null || location.getWorld() == null) {
                continue;
            }

            if (!shopLocation.getWorld().getUID().equals(location.getWorld().getUID())) {
                continue;
            }

            if (shopLocation.getBlockX() == location.getBlockX()
                    && shopLocation.getBlockY() == location.getBlockY()
                    && shopLocation.getBlockZ() == location.getBlockZ()) {
                return shop;
            }

            // Large shops span a double chest, so the neighbouring block on the same level also belongs to them
            if (shop.getSize() >= 54
                    && shopLocation.getBlockY() == location.getBlockY()
                    && Math.abs(shopLocation.getBlockX() - location.getBlockX())
                    + Math.abs(shopLocation.getBlockZ() - location.getBlockZ()) == 1) {
                return shop;
            }
        }

        return null;
    }

    /**
     * Returns the highest loaded or archived id plus one, or 1 when there are none. Gaps are never
     * refilled, so a new shop never takes the id of a deleted shop that is still archived.
     */
    public int getNextId() {
        // Starting at 0 makes an empty plugin hand out 1 as its first id.
        int id = 0;

        for (int shopId : shops.keySet()) {
            if (shopId > id) {
                id = shopId;
            }
        }

        for (String deletedId : listDeletedIds()) {
            // For example, loaded ids 3 and 5 plus archived id 9 give 10.
            id = Math.max(id, Integer.parseInt(deletedId));
        }

        return id + 1;
    }

    /**
     * This returns the live map, not a copy, so edits by callers change this manager's state
     * directly.
     */
    public Map<Integer, Shop> getShops() {
        return shops;
    }

    /**
     * Matching is case-insensitive through toUpperCase. Null or unknown text becomes ADMIN.
     */
    private ShopType parseShopType(String type) {
        if (type == null) {
            return ShopType.ADMIN;
        }

        try {
            return ShopType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException exception) {
            return ShopType.ADMIN;
        }
    }


    /**
     * Null or unknown text yields null, which saveShop then leaves out of the file.
     */
    private PlayerShopMode parseShopMode(String mode) {
        if (mode == null) {
            return null;
        }

        try {
            return PlayerShopMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
    /**
     * Null, blank or malformed text yields null, which means the shop has no owner.
     */
    private UUID parseOwner(String owner) {
        if (owner == null || owner.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Collects ids from every category; an id present under both admin and player appears twice.
     */
    public List<String> listDeletedIds() {
        List<String> ids = new ArrayList<>();
        ConfigurationSection root = plugin.getDeletedShopsConfig().getConfigurationSection("deleted-shops");
        if (root == null) {
            return ids;
        }

        for (String category : root.getKeys(false)) {
            ConfigurationSection categorySection = root.getConfigurationSection(category);
            if (categorySection == null) {
                continue;
            }

            for (String id : categorySection.getKeys(false)) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Each row looks like "#12 | Name | PLAYER". A missing name shows "SIN NOMBRE", and a missing
     * type shows the category in upper case.
     */
    public List<String> listDeletedShops() {
        List<String> rows = new ArrayList<>();
        ConfigurationSection root = plugin.getDeletedShopsConfig().getConfigurationSection("deleted-shops");
        if (root == null) {
            return rows;
        }

        for (String category : root.getKeys(false)) {
            ConfigurationSection categorySection = root.getConfigurationSection(category);
            if (categorySection == null) {
                continue;
            }
            for (String id : categorySection.getKeys(false)) {
                String path = "deleted-shops." + category + "." + id;
                String name = plugin.getDeletedShopsConfig().getString(path + ".name", "SIN NOMBRE");
                String type = plugin.getDeletedShopsConfig().getString(path + ".type", category.toUpperCase());
                rows.add("#" + id + " | " + name + " | " + type);
            }
        }

        return rows;
    }

    /**
     * Returns false if the id is live, not archived, its world is not loaded, the spot is taken or
     * its type name is unknown. Returns true only once the shop is live and saved and its archive
     * is removed.
     */
    public boolean restoreDeletedShop(int id) {
        if (shops.containsKey(id)) {
            return false;
        }

        String category = null;
        String path = null;
        // Admin is checked first, so if both categories hold the id, the admin archive is
        // restored.
        for (String option : List.of("admin", "player")) {
            String candidate = "deleted-shops." + option + "." + id;
            if (plugin.getDeletedShopsConfig().contains(candidate)) {
                category = option;
                path = candidate;
                break;
            }
        }
        if (path == null) {
            return false;
        }

        String worldName = plugin.getDeletedShopsConfig().getString(path + ".location.world");
        World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        if (world == null) {
            return false;
        }

        Location location = new Location(
                world,
                plugin.getDeletedShopsConfig().getDouble(path + ".location.x"),
                plugin.getDeletedShopsConfig().getDouble(path + ".location.y"),
                plugin.getDeletedShopsConfig().getDouble(path + ".location.z")
        );
        // Only live shops are checked, so another shop now placed on this block, or on its
        // large-shop neighbour, blocks the restore.
        if (getShopAt(location) != null) {
            return false;
        }

        // Unlike parseShopType, valueOf here is case-sensitive, and a failure aborts the restore
        // rather than defaulting. A missing type is derived from the category.
        String typeName = plugin.getDeletedShopsConfig().getString(path + ".type", category.equals("admin") ? "ADMIN" : "PLAYER");
        ShopType type;
        try {
            type = ShopType.valueOf(typeName);
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        // A malformed owner is ignored, and the shop is restored without an owner.
        UUID owner = null;
        String rawOwner = plugin.getDeletedShopsConfig().getString(path + ".owner");
        if (rawOwner != null) {
            try {
                owner = UUID.fromString(rawOwner);
            } catch (IllegalArgumentException ignored) {
            }
        }

        PlayerShopMode mode;
        try {
            // A missing or unknown mode becomes SELL here, whereas loadShops leaves it null.
            mode = PlayerShopMode.valueOf(plugin.getDeletedShopsConfig().getString(path + ".shop-type", "SELL"));
        } catch (IllegalArgumentException ignored) {
            mode = PlayerShopMode.SELL;
        }

        Shop shop = new Shop(
                id,
                plugin.getDeletedShopsConfig().getString(path + ".unique-id", "shop_" + id),
                plugin.getDeletedShopsConfig().getString(path + ".name", "Restored Shop"),
                location,
                type,
                owner,
                mode,
                plugin.getDeletedShopsConfig().getInt(path + ".size", type == ShopType.ADMIN ? 54 : 27)
        );
        shop.setVaultBalance(plugin.getDeletedShopsConfig().getInt(path + ".vault-balance", 0));

        ConfigurationSection itemsSection = plugin.getDeletedShopsConfig().getConfigurationSection(path + ".items");
        if (itemsSection != null) {
            for (String slotText : itemsSection.getKeys(false)) {
                ItemStack item = plugin.getDeletedShopsConfig().getItemStack(path + ".items." + slotText + ".item");
                // Air stacks are skipped as well. The slot falls back to the YAML key, and no
                // range check against getMaxItemSlots is made.
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                int slot = plugin.getDeletedShopsConfig().getInt(path + ".items." + slotText + ".slot", Integer.parseInt(slotText));
                int price = plugin.getDeletedShopsConfig().getInt(path + ".items." + slotText + ".price", 0);
                int stock = plugin.getDeletedShopsConfig().getInt(path + ".items." + slotText + ".stock", 0);
                shop.getItems().put(slot, new ShopItem(slot, item, price, stock));
            }
        }

        // Building fresh lists and setting them replaces any storage the constructor created,
        // keeping the archive's order of keys.
        List<ItemStack> cash = new ArrayList<>();
        ConfigurationSection cashSection = plugin.getDeletedShopsConfig().getConfigurationSection(path + ".cash-storage");
        if (cashSection != null) {
            for (String key : cashSection.getKeys(false)) {
                ItemStack item = plugin.getDeletedShopsConfig().getItemStack(path + ".cash-storage." + key);
                if (item != null) {
                    cash.add(item);
                }
            }
        }
        shop.setCashStorage(cash);

        List<ItemStack> storage = new ArrayList<>();
        ConfigurationSection storageSection = plugin.getDeletedShopsConfig().getConfigurationSection(path + ".item-storage");
        if (storageSection != null) {
            for (String key : storageSection.getKeys(false)) {
                ItemStack item = plugin.getDeletedShopsConfig().getItemStack(path + ".item-storage." + key);
                if (item != null) {
                    storage.add(item);
                }
            }
        }
        shop.setItemStorage(storage);

        ConfigurationSection membersSection = plugin.getDeletedShopsConfig().getConfigurationSection(path + ".members");
        if (membersSection != null) {
            for (String memberIdText : membersSection.getKeys(false)) {
                try {
                    shop.setMember(UUID.fromString(memberIdText), ShopRole.parse(membersSection.getString(memberIdText + ".role")));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // loadSocialData appends ".stock-requests" and ".reviews" to the id under the given
        // parent, so passing the category section reads deleted-shops.<category>.<id>. The section
        // exists because contains(candidate) succeeded above.
        loadSocialData(shop, plugin.getDeletedShopsConfig().getConfigurationSection("deleted-shops." + category), String.valueOf(id));

        shops.put(id, shop);
        // saveShop writes the shop to the shops config and saves it before the archive is touched,
        // so a restored shop is on disk before its backup disappears.
        saveShop(shop);

        // If the recovery chest left by deleteShop sits on the shop block, it is unregistered and
        // replaced with a plain chest.
        Block recoveryBlock = location.getBlock();
        if (plugin.getRecoveryChestManager().isRecoveryChest(recoveryBlock)) {
            plugin.getRecoveryChestManager().remove(recoveryBlock);
            recoveryBlock.setType(Material.CHEST);
        }

        // The archive is removed only on the success path; every earlier return false leaves it
        // intact.
        plugin.getDeletedShopsConfig().set(path, null);
        plugin.saveDeletedShopsConfig();
        return true;
    }

    /**
     * Checks admin first and returns the first owner that parses. It returns null when neither
     * archive has a valid owner.
     */
    public UUID findDeletedOwner(int id) {
        for (String category : List.of("admin", "player")) {
            String path = "deleted-shops." + category + "." + id;
            String rawOwner = plugin.getDeletedShopsConfig().getString(path + ".owner");
            if (rawOwner == null) {
                continue;
            }
            try {
                return UUID.fromString(rawOwner);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

}
