/*
 * Builds and drives the chest-style menus of a shop. Every screen is a 27-slot inventory whose
 * ShopInventoryHolder records the shop, the screen kind, the selected product key, the page, the
 * quantity and a menu tag, and handleInventoryClick sends each click in such an inventory to the
 * handler for that screen. Numbers are typed in chat: openInput stores a PendingInput per player
 * and closes the menu, and handleChatInput checks the next message on the chat thread and
 * schedules applyChatInput on the server thread. Trades, cash and bank moves change the Shop, save
 * it through the plugin's shop manager and move money through the money plugin's services, some of
 * them reached by reflection.
 */
package com.lanlaria.kelfushop.gui;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopItem;
import com.lanlaria.kelfushop.shop.ShopRole;
import com.lanlaria.money.MoneyPlugin;
import com.lanlaria.money.economy.VaultService;
import com.lanlaria.money.item.BanknoteManager;
import com.lanlaria.money.service.MoneyService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Screen state lives in each inventory's holder. The only per-player state kept here is the
 * cooldown timestamps and the pending chat inputs, both keyed by UUID in concurrent maps because
 * chat events arrive off the server thread.
 */
public final class ShopGuiManager {

    private final KelfuShop plugin;
    /**
     * All three services are null when the money plugin is not found; depositBank, depositCash,
     * withdrawCash, getVaultBalance and depositToPlayer test for that before they use them.
     */
    private final MoneyService moneyService;
    private final BanknoteManager banknoteManager;
    private final VaultService vaultService;

    /**
     * Epoch-millisecond time of each player's last transaction attempt that got past the cooldown
     * check; processTransaction drops a click that comes sooner than the configured gap, which
     * defaults to 250 ms.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * Holds at most one awaited chat entry per player. A later openInput replaces an earlier one,
     * and handleChatInput removes it on the next message, putting it back when the text is
     * rejected.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();

    /**
     * Looks up the money plugin by name and casts it; when no such plugin is registered, the
     * service fields are set to null instead of failing, so shop menus still open.
     */
    public ShopGuiManager(KelfuShop plugin) {
        this.plugin = plugin;
        MoneyPlugin money = (MoneyPlugin) plugin.getServer().getPluginManager().getPlugin("KelfuCash");
        if (money == null) {
            this.moneyService = null;
            this.banknoteManager = null;
            this.vaultService = null;
        } else {
            this.moneyService = money.getMoneyService();
            this.banknoteManager = money.getBanknoteManager();
            this.vaultService = money.getVaultService();
        }
    }

    /**
     * Delegates to openForPlayer, which picks the view from the player's current rights.
     */
    public void openShopInventory(Player player, Shop shop, boolean ignoredManagement) {
        openForPlayer(player, shop);
    }

    /**
     * Players who pass canManage get the management view on page 0, and everyone else gets the
     * customer view.
     */
    public void openForPlayer(Player player, Shop shop) {
        openMain(player, shop, canManage(shop, player));
    }

    private void openMain(Player player, Shop shop, boolean management) {
        openMain(player, shop, management, 0);
    }

    /**
     * Slots 0-8 hold the menu buttons, 9-17 the nine products of the current page and 18-26 the
     * status tiles and Close. The holder has screen MAIN, no selected product (-1) and the page,
     * so handleMain can map a clicked slot back to a product key.
     */
    private void openMain(Player player, Shop shop, boolean management, int page) {
        ShopInventoryHolder holder = new ShopInventoryHolder(
                shop, management, ShopInventoryHolder.Screen.MAIN, -1, null);
        holder.setPage(page);

        // The holder has to exist before createInventory, so it gets the inventory afterwards;
        // handleInventoryClick recognises shop menus by this holder.
        Inventory inv = Bukkit.createInventory(holder, 27, title(shop, management));
        holder.setInventory(inv);

        // Every slot starts as a pane, so any slot not set below shows the background: black in
        // the management view, gray for customers.
        fill(inv, management ? Material.BLACK_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE);

        // An owner of null gives the server label, and so does an owner whose name the server does
        // not know.
        String ownerName = shop.getOwner() == null
                ? "Administrador"
                : Optional.ofNullable(Bukkit.getOfflinePlayer(shop.getOwner()).getName())
                .orElse("Administrador");

        // handleMain matches each button in the top row by its slot number, so moving a button
        // here means changing it there as well.
        if (management) {
            set(inv, 0, Material.NAME_TAG,
                    "§f" + ownerName,
                    "§7Propietario de la tienda",
                    "§7ID: §f#" + shop.getId());

            set(inv, 1,
                    shop.isAdminShop() ? Material.NETHER_STAR
                            : shop.isSellMode() ? Material.EMERALD : Material.IRON_INGOT,
                    shop.isAdminShop() ? "§6TIENDA DE ADMINISTRADOR"
                            : shop.isSellMode() ? "§aTIENDA DE VENTA" : "§cTIENDA DE COMPRA",
                    shop.isAdminShop() ? "§7Tienda controlada por el servidor."
                            : (shop.isSellMode() ? "§7La tienda vende productos al público." : "§7La tienda compra productos al público."));

            set(inv, 2, Material.CHEST,
                    "§eProductos",
                    "§7Añadir y gestionar productos.",
                    "§eClic para abrir el menú.");

            set(inv, 3, Material.GOLD_BLOCK,
                    "§6Finanzas",
                    "§7Vault: §f" + money(shop.getVaultBalance()) + "$",
                    "§7Efectivo: §f" + money(shop.getCashStorageValue(banknoteManager)) + "$");

            set(inv, 4, Material.PAPER,
                    "§eSolicitudes de stock",
                    "§7Ver las peticiones de los jugadores.");

            set(inv, 5, Material.BOOK,
                    "§bReseñas",
                    "§7Consultar las valoraciones de la tienda.");

            set(inv, 6, Material.COMPARATOR,
                    "§fConfiguración",
                    "§7Opciones de la tienda y permisos.");

            set(inv, 7, Material.CHEST,
                    "§eAmpliar tienda",
                    "§7Capacidad: §f" + shop.getMaxItemSlots() + " productos",
                    "§7Coste: 50% del precio de la siguiente tienda.");

            set(inv, 8, Material.EMERALD_BLOCK,
                    "§aVista de cliente",
                    "§7Abrir la tienda como un jugador normal.");
        } else {
            set(inv, 0, Material.NAME_TAG,
                    "§f" + ownerName,
                    "§7Propietario de la tienda.");

            set(inv, 1,
                    shop.isAdminShop() ? Material.NETHER_STAR
                            : shop.isSellMode() ? Material.EMERALD : Material.IRON_INGOT,
                    shop.isAdminShop() ? "§6TIENDA DE ADMINISTRADOR"
                            : shop.isSellMode() ? "§aTIENDA DE VENTA" : "§cTIENDA DE COMPRA",
                    shop.isAdminShop() ? "§7Compras productos del servidor."
                            : (shop.isSellMode() ? "§7Compras productos y pagas dinero." : "§7Vendes productos y recibes dinero."));

            set(inv, 2, Material.CHEST_MINECART,
                    "§ePedidos",
                    "§7Gestiona tus pedidos y entregas.");

            set(inv, 3, Material.PAPER,
                    "§eSolicitar stock",
                    "§7Pide al equipo que reponga un producto.");

            set(inv, 4, Material.GOLD_NUGGET,
                    "§6Mi dinero",
                    "§7Consulta tu saldo Vault y efectivo.");

            set(inv, 5, Material.BOOK,
                    "§bReseñas",
                    "§7Valora los productos de la tienda.");

            set(inv, 6, Material.CHEST,
                    "§eCofre de entrega",
                    "§7Gestiona tu punto de entrega.");

            set(inv, 7, Material.COMPASS,
                    "§fPágina " + (page + 1) + "/" + ((shop.getMaxItemSlots() > 9) ? 2 : 1),
                    "§7Cambiar de página.");

            set(inv, 8, Material.BARRIER,
                    "§cCerrar",
                    "§7Cerrar interfaz.");
        }

        // Product keys in getItems() start at 9, not 0, and each page covers nine of them. For
        // example, inventory slot 12 on page 1 shows key 9 + 9 + 3 = 21. A key with no product
        // shows a placeholder pane.
        for (int i = 0; i < 9; i++) {
            int slot = 9 + i;
            int productKey = 9 + (holder.getPage() * 9) + i;
            ShopItem item = shop.getItems().get(productKey);
            if (item == null) {
                set(inv, slot, Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "§8Espacio de producto vacío",
                        "§7Aquí puede configurarse un producto.");
            } else {
                inv.setItem(slot, display(item, shop));
            }
        }

        // In buy mode slot 18 is a claim button, and handleMain acts on it only in that mode; in
        // sell mode the same slot is an information tile.
        if (management) {
            if (shop.isBuyMode()) {
                set(inv, 18, Material.CHEST,
                        "§eReclamar productos",
                        "§7Objetos recibidos: §f" + shop.getItemStorageCount(),
                        "§7Clic para recogerlos.");
            } else {
                set(inv, 18, Material.CHEST,
                        "§eAlmacén",
                        "§7Objetos almacenados: §f" + shop.getItemStorageCount() + ".");
            }

            set(inv, 19, Material.HOPPER,
                    shop.isBuyMode() ? "§eDemanda" : "§eStock",
                    shop.isBuyMode()
                            ? "§7Esta tienda no requiere reposición."
                            : "§7Productos configurados: §f" + shop.getItems().size() + ".");

            set(inv, 20, Material.GOLD_BLOCK,
                    "§6Vault",
                    "§7Saldo de la tienda: §f" + money(shop.getVaultBalance()) + "$.");

            set(inv, 21, Material.PAPER,
                    "§eEfectivo",
                    "§7Efectivo almacenado: §f" + money(shop.getCashStorageValue(banknoteManager)) + "$.");

            set(inv, 22, Material.CHEST_MINECART,
                    "§eCapacidad",
                    "§f" + shop.getMaxItemSlots() + " espacios de producto",
                    "§7(9 por página).");

            // A capacity above 9 means a second page. The page buttons switch between pages 0 and
            // 1.
            if (shop.getMaxItemSlots() > 9) {
                set(inv, 23, Material.CLOCK,
                        "§fPágina " + (page + 1) + "/2",
                        "§7Cambiar de página.");
            } else {
                set(inv, 23, Material.GRAY_STAINED_GLASS_PANE,
                        "§8Una página",
                        "§7Esta tienda tiene 9 espacios de producto.");
            }

            set(inv, 24, Material.PAPER,
                    "§7ID de tienda",
                    "§f#" + shop.getId());

            set(inv, 25, Material.GRAY_STAINED_GLASS_PANE,
                    "§8",
                    "§7Las acciones se organizan en los menús superiores.");

            set(inv, 26, Material.BARRIER,
                    "§cCerrar",
                    "§7Cerrar interfaz.");
        } else {
            set(inv, 18, Material.CHEST_MINECART,
                    "§ePedidos",
                    "§7Ver pedidos realizados desde esta tienda.");

            set(inv, 19, Material.CHEST,
                    "§eEntrega",
                    "§7Gestionar tu cofre de entrega.");

            set(inv, 20, Material.BOOK,
                    "§bInformación",
                    "§7Productos disponibles: §f" + shop.getItems().size() + ".");

            set(inv, 21, Material.COMPASS,
                    "§fPágina " + (page + 1) + "/" + ((shop.getMaxItemSlots() > 9) ? 2 : 1),
                    "§7Cambiar de página.");

            set(inv, 22, Material.PAPER,
                    "§7ID de tienda",
                    "§f#" + shop.getId());

            set(inv, 23, Material.GRAY_STAINED_GLASS_PANE,
                    "§8",
                    "§7Selecciona un producto para operar.");

            set(inv, 24, Material.GRAY_STAINED_GLASS_PANE,
                    "§8",
                    "§7Selecciona un producto para operar.");

            set(inv, 25, Material.GRAY_STAINED_GLASS_PANE,
                    "§8",
                    "§7Selecciona un producto para operar.");

            set(inv, 26, Material.BARRIER,
                    "§cCerrar",
                    "§7Cerrar interfaz.");
        }

        // Opening this inventory replaces any shop menu the player had open, and the old menu's
        // state is dropped with its holder.
        player.openInventory(inv);
    }

    /**
     * The title shows the view label, the shop kind (admin first, then sell, else buy) and the
     * owner's name, which falls back to ADMIN for a shop with no owner or an unknown name.
     */
    private String title(Shop shop, boolean management) {
        String mode = shop.isAdminShop() ? "§6ADMIN" : shop.isSellMode() ? "§aVENTA" : "§cCOMPRA";
        String ownerName = shop.getOwner() == null
                ? "ADMIN"
                : Optional
                .ofNullable(Bukkit.getOfflinePlayer(shop.getOwner()).getName())
                .orElse("ADMIN");
        return (management ? "§8Gestión" : "§bTienda") + " §7• " + mode + " §8| §f" + ownerName;
    }

    /**
     * Works on a clone, so the shop's stored template keeps its own lore. The price is per
     * template stack: a price of 100 on a one-item template reads "100$ por 1". Sell and admin
     * shops show stock, buy shops say they accept the item, and the rating is the shop's average
     * for this product key. An item with no meta is returned without lore.
     */
    private ItemStack display(ShopItem item, Shop shop) {
        ItemStack display = item.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            lore.add("§6Precio: §f" + money(item.getPrice()) + "$ por " + item.getItem().getAmount());
            if (shop.isSellMode() || shop.isAdminShop()) {
                lore.add("§7Stock: §f" + item.getStock());
            } else {
                lore.add("§7La tienda acepta este producto.");
            }
            lore.add("§bValoración: §f" + String.format("%.1f", shop.getAverageReview(item.getSlot()))
                    + "/5 §7(" + shop.getReviewCount(item.getSlot()) + " reseñas)");
            lore.add("");
            lore.add((shop.isSellMode() || shop.isAdminShop()) ? "§aClic: comprar" : "§cClic: vender");
            lore.add("§8Clic derecho: abrir ficha");
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Cancels every click while a shop menu is open, including clicks in the player's own
     * inventory below it, so no item can be moved into or out of a menu. Only raw slots inside the
     * 27-slot top inventory are passed on to a handler.
     */
    public void handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof ShopInventoryHolder holder)) return;
        event.setCancelled(true);

        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getInventory().getSize()) return;

        Shop shop = holder.getShop();
        int slot = event.getRawSlot();

        // Clicks go to a handler by screen kind; the MANAGEMENT and REQUEST screens are split
        // further inside their handlers by the holder's action tag.
        if (holder.getScreen() == ShopInventoryHolder.Screen.MAIN) {
            handleMain(player, shop, holder.isManagement(), slot, holder.getPage());
        } else if (holder.getScreen() == ShopInventoryHolder.Screen.MANAGEMENT) {
            handleManagement(player, shop, holder, slot);
        } else if (holder.getScreen() == ShopInventoryHolder.Screen.FINANCE) {
            handleFinance(player, shop, holder, slot);
        } else if (holder.getScreen() == ShopInventoryHolder.Screen.PRODUCT
                || holder.getScreen() == ShopInventoryHolder.Screen.REQUEST
                || holder.getScreen() == ShopInventoryHolder.Screen.REVIEW) {
            handleProductScreen(player, shop, holder, slot, event.isShiftClick());
        }
    }

    /**
     * Slot meanings differ between the two views and follow openMain's layout. The order of the
     * tests matters: in the management view slot 8 opens the customer view, so it must be tested
     * before the shared Close test, which treats slot 8 as Close for customers.
     */
    private void handleMain(Player player, Shop shop, boolean management, int slot, int page) {
        if (management && slot == 8) {
            openMain(player, shop, false, page);
            return;
        }
        if (slot == 8 || slot == 26) {
            player.closeInventory();
            return;
        }

        if (management) {
            if (slot == 2) {
                openProductManagementMenu(player, shop, page);
                return;
            }

            // Claiming applies only to buy-mode shops; in sell mode a click on this information
            // tile does nothing.
            if (slot == 18 && shop.isBuyMode()) {
                claimItemStorage(player, shop);
                return;
            }
            if (slot == 3) {
                openFinance(player, shop, true);
                return;
            }
            if (slot == 4) {
                openRequests(player, shop);
                return;
            }
            if (slot == 5) {
                openReviewSelector(player, shop);
                return;
            }
            if (slot == 6) {
                openSettingsMenu(player, shop);
                return;
            }
            if (slot == 7) {
                openExpansionConfirm(player, shop);
                return;
            }

            // Switches between page 0 and page 1, and only for shops with a second page, whose
            // slot 23 holds the clock.
            if (slot == 23 && shop.getMaxItemSlots() > 9) {
                openMain(player, shop, true, (page == 0 ? 1 : 0));
                return;
            }

            // Maps the slot back to the key openMain drew there: slot 14 is key 14 on page 0 and
            // key 23 on page 1.
            if (slot >= 9 && slot <= 17) {
                ShopItem item = shop.getItems().get(9 + (page * 9) + (slot - 9));
                if (item != null) openManagement(player, shop, item.getSlot());
            }
        } else {
            // The Orders tile (2) and the status tile (18) both open the orders screen; so do the
            // delivery tiles (6 and 19) below, since that screen also shows the delivery chest.
            if (slot == 2 || slot == 18) {
                openOrders(player, shop);
                return;
            }
            if (slot == 3) {
                openProductSelector(player, shop, true);
                return;
            }
            if (slot == 4) {
                openPlayerMoney(player, shop);
                return;
            }
            if (slot == 5) {
                openReviewSelector(player, shop);
                return;
            }
            if (slot == 6 || slot == 19) {
                openOrders(player, shop);
                return;
            }

            // The compass slots 7 and 21 change the page only when a second page exists; the
            // return keeps a nine-slot shop's click from reaching any later test.
            if (slot == 7 || slot == 21) {
                if (shop.getMaxItemSlots() > 9) openMain(player, shop, false, (page == 0 ? 1 : 0));
                return;
            }

            // Customers get the trade screen for the clicked product; openProduct itself turns
            // away owners and members of player shops.
            if (slot >= 9 && slot <= 17) {
                ShopItem item = shop.getItems().get(9 + (page * 9) + (slot - 9));
                if (item != null) openProduct(player, shop, item.getSlot(), false);
            }
        }
    }

    /**
     * Draws the products submenu, tagged PRODUCTS_MENU so handleManagement knows it, with the same
     * page arithmetic as the main view. Rights are checked again here before it opens.
     */
    private void openProductManagementMenu(Player player, Shop shop, int page) {
        if (!canManage(shop, player)) return;
        ShopInventoryHolder holder = new ShopInventoryHolder(
                shop, true, ShopInventoryHolder.Screen.MANAGEMENT, -1, "PRODUCTS_MENU");
        holder.setPage(page);

        Inventory inv = Bukkit.createInventory(holder, 27, "§8Gestión • Productos");
        holder.setInventory(inv);
        fill(inv, Material.BLACK_STAINED_GLASS_PANE);

        set(inv, 0, Material.ARROW, "§7Volver", "§7Volver a la gestión.");
        set(inv, 4, Material.CHEST, "§eProductos",
                "§7Selecciona un producto para editarlo.");

        for (int i = 0; i < 9; i++) {
            ShopItem item = shop.getItems().get(9 + (page * 9) + i);
            if (item != null) {
                inv.setItem(9 + i, display(item, shop));
            } else {
                set(inv, 9 + i, Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "§8Espacio vacío",
                        "§7Puedes añadir un producto desde la gestión.");
            }
        }

        set(inv, 18, Material.CHEST, "§eAñadir producto",
                "§7Mantén el objeto en la mano y pulsa aquí.");
        set(inv, 22, Material.ARROW, "§7Volver", "§7Volver a la gestión.");

        // The page clock is drawn only for shops with a second page, and handleManagement tests
        // the same condition before it switches pages.
        if (shop.getMaxItemSlots() > 9) {
            set(inv, 24, Material.CLOCK, "§fPágina " + (page + 1) + "/2",
                    "§7Cambiar de página.");
        }
        set(inv, 26, Material.BARRIER, "§cCerrar", "§7Cerrar.");

        player.openInventory(inv);
    }

    /**
     * Builds a read-only summary tagged SETTINGS_MENU; handleManagement acts only on its Back (22)
     * and Close (26) slots.
     */
    private void openSettingsMenu(Player player, Shop shop) {
        if (!canManage(shop, player)) return;
        ShopInventoryHolder holder = new ShopInventoryHolder(
                shop, true, ShopInventoryHolder.Screen.MANAGEMENT, -1, "SETTINGS_MENU");
        Inventory inv = Bukkit.createInventory(holder, 27, "§8Gestión • Configuración");
        holder.setInventory(inv);
        fill(inv, Material.BLACK_STAINED_GLASS_PANE);

        set(inv, 4, Material.COMPARATOR, "§fConfiguración de la tienda",
                "§7Las opciones se organizan en submenús.");

        set(inv, 11, Material.NAME_TAG, "§fNombre del propietario",
                "§7" + (shop.getOwner() == null ? "ADMIN" : Optional.ofNullable(Bukkit.getOfflinePlayer(shop.getOwner()).getName()).orElse("ADMIN")));

        set(inv, 13, shop.isSellMode() ? Material.EMERALD : Material.IRON_INGOT,
                shop.isSellMode() ? "§aTienda de venta" : "§cTienda de compra",
                "§7El tipo de tienda se define al crearla.");

        set(inv, 15, Material.CHEST, "§eCapacidad",
                "§f" + shop.getMaxItemSlots() + " espacios de producto",
                "§79 por página.");

        set(inv, 22, Material.ARROW, "§7Volver", "§7Volver a la gestión.");
        set(inv, 26, Material.BARRIER, "§cCerrar", "§7Cerrar.");
        player.openInventory(inv);
    }

    /**
     * Takes one item from the main hand as the product template, stores it at the first free key
     * with price 0 and stock 0, saves the shop and opens the product's editor. The template amount
     * is 1, so the price is per single item and n items cost price × n.
     */
    private void addProduct(Player player, Shop shop) {
        if (!canManage(shop, player)) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage("§cMantén el producto en la mano.");
            return;
        }
        // firstFreeSlot returns -1 when every key from 9 to 8 + capacity is already in use.
        int free = firstFreeSlot(shop);
        if (free < 0) {
            player.sendMessage("§cNo hay slots de producto libres.");
            return;
        }
        ItemStack configured = hand.clone();
        configured.setAmount(1);
        // One item leaves the hand, so the template is taken from the player and not copied.
        hand.setAmount(hand.getAmount() - 1);
        shop.getItems().put(free, new ShopItem(free, configured, 0, 0));
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aProducto añadido. Configura el precio y el stock desde su ficha.");
        openManagement(player, shop, free);
    }

    /**
     * Builds the trade (PRODUCT) or stock request (REQUEST) screen for one product key. Owners and
     * members of player shops are refused in both modes; for a request the check runs before the
     * lookup, so they get the message even for a missing product.
     */
    private void openProduct(Player player, Shop shop, int slot, boolean request) {
        if (request && isRestrictedParticipant(player, shop)) {
            player.sendMessage("§cNo puedes solicitar stock a tu propia tienda.");
            return;
        }

        ShopItem item = shop.getItems().get(slot);
        if (item == null) return;

        if (!request && isRestrictedParticipant(player, shop)) {
            player.sendMessage("§cNo puedes comprar ni vender en tu propia tienda.");
            return;
        }

        // A new holder starts with its own default quantity. The total on slot 22 uses the same
        // formula as processTransaction: price × quantity ÷ template amount.
        ShopInventoryHolder.Screen screen = request ? ShopInventoryHolder.Screen.REQUEST : ShopInventoryHolder.Screen.PRODUCT;
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, false, screen, slot, null);
        Inventory inv = Bukkit.createInventory(holder, 27,
                request ? "§eSolicitar stock" : "§fProducto • " + item.getItem().getType());
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);

        inv.setItem(4, display(item, shop));

        set(inv, 9, Material.GRAY_STAINED_GLASS_PANE, "§8", "");
        set(inv, 10, Material.GRAY_STAINED_GLASS_PANE, "§8", "");
        set(inv, 11, Material.GRAY_STAINED_GLASS_PANE, "§8", "");
        set(inv, 15, Material.GRAY_STAINED_GLASS_PANE, "§8", "");
        set(inv, 16, Material.GRAY_STAINED_GLASS_PANE, "§8", "");
        set(inv, 17, Material.GRAY_STAINED_GLASS_PANE, "§8", "");

        set(inv, 18, Material.ARROW, "§7Volver", "§7Volver a la tienda.");
        set(inv, 20, Material.CHEST_MINECART, "§eCantidad", "§7Escribe la cantidad en el chat.");

        // The label follows the shop kind: in sell and admin shops the player pays, and in buy
        // shops the player sells.
        String actionLabel = request ? "§6Solicitar stock" : ((shop.isSellMode() || shop.isAdminShop()) ? "§6Pagar" : "§6Vender");
        set(inv, 22, Material.GOLD_INGOT, actionLabel,
                "§7Cantidad: §f" + holder.getQuantity(),
                "§7Total: §f"
                        + money((item.getPrice() * holder.getQuantity()) / Math.max(1, item.getItem().getAmount())) + "$",
                "",
                "§aClic: operación normal",
                "§bShift + clic: enviar al cofre de entregas");

        set(inv, 24, Material.BARRIER, "§cCancelar", "§7Cancelar.");

        set(inv, 26, Material.BOOK, "§bReseñar", "§7Valorar este producto.");
        player.openInventory(inv);
    }

    /**
     * Handles the PRODUCT, REQUEST and REVIEW screens. These screens are also used as product
     * selectors, as the team's request list and as the customer's orders list, and they are told
     * apart by whether a product is selected and by the holder's action tag.
     */
    private void handleProductScreen(Player player, Shop shop, ShopInventoryHolder holder, int slot, boolean shiftClick) {
        // With no product selected this screen is a selector, or the requests list. Its meanings
        // for slots 9-17, 24, 22 and the list's 26 (Close) must be handled before the
        // product-screen meanings below, where 24 is Cancel.
        if (holder.getSelectedSlot() < 0 && slot >= 9 && slot <= 17) {
            // Uses the same key arithmetic as the main view, and a click on an empty key does
            // nothing. From a REVIEW selector a product opens its rating screen; from any other it
            // opens the stock request screen.
            int productKey = 9 + (holder.getPage() * 9) + (slot - 9);
            if (shop.getItems().containsKey(productKey)) {
                if (holder.getScreen() == ShopInventoryHolder.Screen.REVIEW) openReview(player, shop, productKey);
                else openProduct(player, shop, productKey, true);
            }
            return;
        }
        if (holder.getSelectedSlot() < 0 && slot == 24 && shop.getMaxItemSlots() > 9) {
            // Switching pages keeps the selector's kind: a request selector stays a request
            // selector and a review selector stays a review selector.
            openProductSelector(player, shop, holder.getScreen() == ShopInventoryHolder.Screen.REQUEST, (holder.getPage() == 0 ? 1 : 0));
            return;
        }
        if (holder.getSelectedSlot() < 0 && slot == 22) {
            openMain(player, shop, canManage(shop, player));
            return;
        }
        // The team's request list uses 26 as Close, so this test must come before the later test
        // that reads 26 as the rating button.
        if (slot == 26 && "REQUESTS".equals(holder.getInputAction())) {
            player.closeInventory();
            return;
        }
        // On the product screens 18 is Back and 24 is Cancel. Both return to the main view, and
        // the view is chosen again from the player's current rights.
        if (slot == 18 || slot == 24) {
            openMain(player, shop, canManage(shop, player));
            return;
        }
        if (slot == 26 && holder.getSelectedSlot() >= 0) {
            openReview(player, shop, holder.getSelectedSlot());
            return;
        }
        // Quantity entry moves to chat, and the action tag tells applyChatInput whether to rebuild
        // a request screen or a trade screen.
        if (slot == 20 && holder.getSelectedSlot() >= 0
                && (holder.getScreen() == ShopInventoryHolder.Screen.PRODUCT
                || holder.getScreen() == ShopInventoryHolder.Screen.REQUEST)) {
            openInput(player, shop, holder.getSelectedSlot(),
                    holder.getScreen() == ShopInventoryHolder.Screen.REQUEST ? "REQUEST_QUANTITY" : "BUY_QUANTITY",
                    "Introducir cantidad");
            return;
        }

        // The stars sit in slots 10-14, so the slot minus 9 gives ratings 1 to 5: slot 12 saves 3.
        // A selector's clicks on 10-14 have already been caught above, so a product is always
        // selected here. The role check is repeated at click time.
        if (holder.getScreen() == ShopInventoryHolder.Screen.REVIEW && slot >= 10 && slot <= 14) {
            if (isRestrictedParticipant(player, shop)) {
                player.sendMessage("§cNo puedes reseñar tu propia tienda.");
                return;
            }
            int rating = slot - 9;
            shop.setReview(player.getUniqueId(), holder.getSelectedSlot(), rating);
            plugin.getShopManager().saveShop(shop);
            player.sendMessage("§aValoración registrada: §f" + rating + "/5§a.");
            openMain(player, shop, false);
            return;
        }

        // Everything below needs a selected product; clicks on a selector's panes stop here.
        if (holder.getSelectedSlot() < 0) return;

        // Records the requested amount, saves the shop and messages the online team. The role
        // check is made again at submission.
        if (slot == 22 && holder.getScreen() == ShopInventoryHolder.Screen.REQUEST) {
            ShopItem item = shop.getItems().get(holder.getSelectedSlot());
            if (item == null) return;
            if (isRestrictedParticipant(player, shop)) {
                player.sendMessage("§cNo puedes solicitar stock a tu propia tienda.");
                return;
            }
            shop.addStockRequest(player.getUniqueId(), holder.getSelectedSlot(), holder.getQuantity());
            plugin.getShopManager().saveShop(shop);
            notifyShopTeam(shop, "§e" + player.getName() + " solicita " + holder.getQuantity() + " unidades de " + item.getItem().getType() + ".");
            player.sendMessage("§aSolicitud enviada al equipo de la tienda.");
            openMain(player, shop, false);
            return;
        }

        // A shift-click sends the goods or the payout to the player's linked delivery chest
        // instead of the player.
        if (slot == 22 && holder.getScreen() == ShopInventoryHolder.Screen.PRODUCT) {
            processTransaction(player, shop, holder.getSelectedSlot(), holder.getQuantity(), shiftClick);
        }
    }

    private void openProductSelector(Player player, Shop shop, boolean request) {
        openProductSelector(player, shop, request, 0);
    }

    /**
     * Draws the request or review selector: the page's products in slots 9-17, Back at 22 and a
     * page clock at 24 when a second page exists. Empty keys keep the background pane, and
     * handleProductScreen ignores clicks on them.
     */
    private void openProductSelector(Player player, Shop shop, boolean request, int page) {
        // The team may open the review selector to read the ratings; openReview refuses them a
        // rating.
        if (request && isRestrictedParticipant(player, shop)) {
            player.sendMessage("§cNo puedes solicitar stock a tu propia tienda.");
            return;
        }
        ShopInventoryHolder.Screen screen = request ? ShopInventoryHolder.Screen.REQUEST : ShopInventoryHolder.Screen.REVIEW;
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, false, screen, -1, null);
        holder.setPage(page);
        Inventory inv = Bukkit.createInventory(holder, 27, request ? "§eSeleccionar producto" : "§bSeleccionar producto");
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) {
            ShopItem item = shop.getItems().get(9 + (page * 9) + i);
            if (item != null) inv.setItem(9 + i, display(item, shop));
        }
        set(inv, 22, Material.ARROW, "§7Volver", "§7Volver.");
        if (shop.getMaxItemSlots() > 9) {
            set(inv, 24, Material.CLOCK, "§ePágina " + (page + 1) + "/2",
                    "§7Cambiar de página.");
        }
        player.openInventory(inv);
    }

    /**
     * Reviews reuse the selector with request set to false, which gives a REVIEW screen.
     */
    private void openReviewSelector(Player player, Shop shop) {
        openProductSelector(player, shop, false);
    }

    /**
     * Builds the editor for one product key. The holder carries the key as its selected slot and
     * has no action tag, which is how handleManagement tells it from the tagged submenus.
     * handleManagement matches every button position here by number.
     */
    private void openManagement(Player player, Shop shop, int productSlot) {
        if (!canManage(shop, player)) {
            player.sendMessage("§cNo tienes permiso para administrar esta tienda.");
            return;
        }
        ShopItem item = shop.getItems().get(productSlot);
        if (item == null) return;
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, true, ShopInventoryHolder.Screen.MANAGEMENT, productSlot, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "§8Gestión • " + item.getItem().getType());
        holder.setInventory(inv);
        fill(inv, Material.BLACK_STAINED_GLASS_PANE);
        inv.setItem(4, display(item, shop));

        set(inv, 0, Material.ARROW, "§7Volver", "§7Volver a la gestión.");
        set(inv, 1, Material.GOLD_INGOT, "§6Cambiar precio", "§7Escribe el número en el chat.");
        // Buy shops hold no stock for sale, so the restock tile only gives information, and
        // handleManagement checks the mode again before acting.
        if (shop.isBuyMode()) {
            set(inv, 2, Material.HOPPER, "§8Sin reposición",
                    "§7Las tiendas de compra no almacenan stock de venta.",
                    "§7Los productos recibidos se reclaman desde la gestión.");
        } else {
            set(inv, 2, Material.HOPPER, "§eReponer stock", "§7Escribe la cantidad en el chat.", "§7Consume objetos idénticos.");
        }
        set(inv, 3, Material.TNT, "§cEliminar producto", "§7Devuelve todo el stock al jugador.");
        set(inv, 5, Material.CHEST, "§eCambiar producto", "§7Sustituye el objeto vendido.", "§7El stock actual se devuelve primero.");
        set(inv, 6, Material.BARREL, "§7Stock actual", "§f" + item.getStock());
        set(inv, 7, Material.GOLD_BLOCK, "§6Precio actual", "§f" + money(item.getPrice()) + "$");
        set(inv, 8, Material.EMERALD, "§aTienda normal", "§7Abrir vista de cliente.");
        set(inv, 18, Material.CHEST, "§eSolicitudes", "§7Ver solicitudes de stock.");
        set(inv, 19, Material.GOLD_BLOCK, "§6Finanzas", "§7Gestionar dinero.");
        set(inv, 20, Material.BOOK, "§bReseñas", "§7Ver valoraciones.");

        set(inv, 21, Material.PAPER, "§fTipo de tienda", "§7" + (shop.isSellMode() ? "§aVENDE" : "§cCOMPRA"));
        set(inv, 22, Material.CHEST, "§eAlmacenamiento", "§7Stock físico real.");
        set(inv, 23, Material.CLOCK, "§eCapacidad de productos",
                "§f" + shop.getMaxItemSlots() + " espacios de producto",
                "§79 por página.");
        set(inv, 24, Material.NAME_TAG, "§fProducto", "§7Posición: §f" + (productSlot - 8));
        set(inv, 25, Material.ARROW, "§7Volver a gestión", "§7Volver.");
        set(inv, 26, Material.BARRIER, "§cCerrar", "§7Cerrar.");
        player.openInventory(inv);
    }

    /**
     * Rights are checked again on every management click, because the holder only shows the rights
     * the player had when the menu opened. Tagged submenus are handled first and return, so only
     * untagged holders reach the product editor branch.
     */
    private void handleManagement(Player player, Shop shop, ShopInventoryHolder holder, int slot) {
        if (!canManage(shop, player)) return;

        String menu = holder.getInputAction();
        // Slot 15 is Confirm and the only click that charges; Cancel (22) goes back to the
        // management view without paying.
        if ("EXPANSION_CONFIRM".equals(menu)) {
            if (slot == 15) expandShop(player, shop);
            else if (slot == 22) openMain(player, shop, true);
            else if (slot == 26) player.closeInventory();
            return;
        }
        if ("PRODUCTS_MENU".equals(menu)) {
            if (slot == 0 || slot == 22) {
                openMain(player, shop, true);
                return;
            }
            if (slot == 18) {
                addProduct(player, shop);
                return;
            }
            if (slot == 24 && shop.getMaxItemSlots() > 9) {
                openProductManagementMenu(player, shop, (holder.getPage() == 0 ? 1 : 0));
                return;
            }
            if (slot >= 9 && slot <= 17) {
                ShopItem item = shop.getItems().get(9 + (holder.getPage() * 9) + (slot - 9));
                if (item != null) openManagement(player, shop, item.getSlot());
            }
            return;
        }
        if ("SETTINGS_MENU".equals(menu)) {
            if (slot == 22) openMain(player, shop, true);
            else if (slot == 26) player.closeInventory();
            return;
        }

        ShopItem item = shop.getItems().get(holder.getSelectedSlot());
        // Back opens the products submenu on the page that holds this product: keys 9-17 give page
        // 0 and keys 18-26 give page 1, for example (21 - 9) / 9 = 1.
        if (slot == 0 || slot == 25) {
            openProductManagementMenu(player, shop,
                    holder.getSelectedSlot() >= 9 ? ((holder.getSelectedSlot() - 9) / 9) : 0);
            return;
        }
        if (slot == 26) {
            player.closeInventory();
            return;
        }
        // Opens the customer view of the same shop.
        if (slot == 8) {
            openMain(player, shop, false);
            return;
        }
        if (slot == 1) {
            openInput(player, shop, holder.getSelectedSlot(), "PRICE", "Introducir precio");
            return;
        }
        if (slot == 2) {
            if (shop.isBuyMode()) {
                player.sendMessage("§7Las tiendas de compra no se reponen: los objetos vendidos se almacenan para reclamarlos.");
                return;
            }
            openInput(player, shop, holder.getSelectedSlot(), "STOCK", "Introducir cantidad de stock");
            return;
        }
        // Removing a product gives its stock back to the player as items before the shop is saved.
        if (slot == 3) {
            removeProductAndReturnStock(player, shop, holder.getSelectedSlot());
            return;
        }
        if (slot == 5) {
            replaceProduct(player, shop, holder.getSelectedSlot());
            return;
        }
        if (slot == 18) {
            openRequests(player, shop);
            return;
        }
        if (slot == 19) {
            openFinance(player, shop, true);
            return;
        }
        if (slot == 20) {
            openReviewSelector(player, shop);
        }
    }

    /**
     * Reached only from handleManagement, which has already checked rights. Gives the old
     * product's stock back, then puts one item from the hand at the same key as the new template
     * with price and stock 0. The old ShopItem is zeroed as well, and the map entry is replaced by
     * a new object.
     */
    private void replaceProduct(Player player, Shop shop, int slot) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage("§cMantén el nuevo producto en la mano.");
            return;
        }
        ShopItem old = shop.getItems().get(slot);
        if (old == null) return;
        returnStock(player, old);
        ItemStack configured = hand.clone();
        configured.setAmount(1);
        hand.setAmount(hand.getAmount() - 1);
        old.setPrice(0);
        old.setStock(0);
        shop.getItems().put(slot, new ShopItem(slot, configured, 0, 0));
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aProducto cambiado. El stock anterior fue devuelto.");
        openManagement(player, shop, slot);
    }

    /**
     * The key is taken out of the map before the stock is returned, so a repeated click finds
     * nothing and returns at once.
     */
    private void removeProductAndReturnStock(Player player, Shop shop, int slot) {
        ShopItem item = shop.getItems().remove(slot);
        if (item == null) return;
        returnStock(player, item);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aProducto eliminado y stock devuelto.");
        openMain(player, shop, true);
    }

    /**
     * Gives the stock back in stacks no larger than the item's max stack size and drops anything
     * that does not fit at the player's feet. For example, 150 stock of a 64-stack item gives 64,
     * 64 and 22. A stock of 0 gives nothing.
     */
    private void returnStock(Player player, ShopItem item) {
        int remaining = item.getStock();
        ItemStack base = item.getItem();
        while (remaining > 0) {
            ItemStack give = base.clone();
            int amount = Math.min(remaining, base.getMaxStackSize());
            give.setAmount(amount);
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(give);
            for (ItemStack dropped : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
            remaining -= amount;
        }
    }

    /**
     * The same FINANCE screen serves managers and customers. Only with management set are the four
     * deposit and withdraw buttons drawn, and handleFinance checks both the flag and current
     * rights.
     */
    private void openFinance(Player player, Shop shop, boolean management) {
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, management, ShopInventoryHolder.Screen.FINANCE, -1, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "§6Finanzas • " + shop.getName());
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        set(inv, 4, Material.GOLD_BLOCK, "§6Vault de la tienda", "§f" + money(shop.getVaultBalance()) + "$");
        set(inv, 13, Material.PAPER, "§eEfectivo de la tienda", "§f" + money(shop.getCashStorageValue(banknoteManager)) + "$");
        set(inv, 18, Material.ARROW, "§7Volver", "§7Volver.");
        if (management) {
            set(inv, 20, Material.GOLD_INGOT, "§aDepositar en Vault", "§7Escribe la cantidad en el chat.");
            set(inv, 21, Material.REDSTONE_BLOCK, "§cRetirar de Vault", "§7Escribe la cantidad en el chat.");
            set(inv, 23, Material.PAPER, "§eDepositar efectivo", "§7Introduce una cantidad exacta.", "§7Se retirarán billetes reales.");
            set(inv, 24, Material.MAP, "§eRetirar efectivo", "§7Introduce una cantidad exacta.", "§7Se entregarán billetes reales.");
        }
        player.openInventory(inv);
    }

    /**
     * Back (18) works for any viewer, while the money buttons need both a management holder and
     * current rights. Each money action goes through chat with no product key (-1).
     */
    private void handleFinance(Player player, Shop shop, ShopInventoryHolder holder, int slot) {
        if (slot == 18) {
            openMain(player, shop, holder.isManagement());
            return;
        }
        if (!holder.isManagement() || !canManage(shop, player)) return;
        if (slot == 20) openInput(player, shop, -1, "BANK_DEPOSIT", "Cantidad a depositar en Vault");
        else if (slot == 21) openInput(player, shop, -1, "BANK_WITHDRAW", "Cantidad a retirar de Vault");
        else if (slot == 23) openInput(player, shop, -1, "CASH_DEPOSIT", "Cantidad de efectivo a depositar");
        else if (slot == 24) openInput(player, shop, -1, "CASH_WITHDRAW", "Cantidad de efectivo a retirar");
    }

    /**
     * Uses a FINANCE holder without management, so handleFinance acts only on its Back slot. Cash
     * is the value of the banknotes in the player's inventory, or 0 when banknotes are not
     * available.
     */
    private void openPlayerMoney(Player player, Shop shop) {
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, false, ShopInventoryHolder.Screen.FINANCE, -1, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "§6Tu dinero");
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        set(inv, 12, Material.GOLD_BLOCK, "§6Vault", "§f" + money(getVaultBalance(player)) + "$");
        set(inv, 14, Material.PAPER, "§eEfectivo", "§f" + money(banknoteManager == null ? 0 : banknoteManager.getCashInInventory(player)) + "$");
        set(inv, 18, Material.ARROW, "§7Volver", "§7Volver.");
        player.openInventory(inv);
    }

    /**
     * Lists pending requests from all players in slots 9-17 and skips any request whose product
     * key no longer exists. The holder is a REQUEST screen with no selected product, so its clicks
     * go through the selector branches of handleProductScreen, and the REQUESTS tag makes slot 26
     * close it.
     */
    private void openRequests(Player player, Shop shop) {

        if (!canManage(shop, player)) return;
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, true, ShopInventoryHolder.Screen.REQUEST, -1, "REQUESTS");
        Inventory inv = Bukkit.createInventory(holder, 27, "§eSolicitudes de stock");
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        int index = 9;
        for (Map.Entry<UUID, Map<Integer, Integer>> playerEntry : shop.getStockRequests().entrySet()) {
            for (Map.Entry<Integer, Integer> request : playerEntry.getValue().entrySet()) {
                // Once slot 17 is used, the inner loop stops for the current player; the outer
                // loop goes on, and each later player's loop breaks at once.
                if (index > 17) break;
                ShopItem item = shop.getItems().get(request.getKey());
                if (item == null) continue;
                String name = Optional.ofNullable(Bukkit.getOfflinePlayer(playerEntry.getKey()).getName()).orElse("Jugador");
                set(inv, index++, Material.PAPER, "§e" + item.getItem().getType(),
                        "§7Jugador: §f" + name,
                        "§7Cantidad solicitada: §f" + request.getValue());
            }
        }
        set(inv, 22, Material.ARROW, "§7Volver", "§7Volver a gestión.");
        set(inv, 26, Material.BARRIER, "§cCerrar", "§7Cerrar.");
        player.openInventory(inv);
    }

    /**
     * Shows up to nine of the player's own stock requests for this shop and where the player's
     * delivery chest is.
     */
    private void openOrders(Player player, Shop shop) {
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, false, ShopInventoryHolder.Screen.REQUEST, -1, "ORDERS");
        Inventory inv = Bukkit.createInventory(holder, 27, "§ePedidos");
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        // Slots 9-17 of this screen type pick a product, so the player's own requests go in the
        // top row and the delivery chest in slot 20, where a click does nothing.
        int index = 0;
        for (Map.Entry<Integer, Integer> request : shop.getStockRequests().getOrDefault(player.getUniqueId(), Map.of()).entrySet()) {
            if (index > 8) break;
            ShopItem item = shop.getItems().get(request.getKey());
            if (item == null) continue;
            set(inv, index++, Material.PAPER, "§e" + item.getItem().getType(),
                    "§7Cantidad solicitada: §f" + request.getValue());
        }
        // findOwnedChest gives null when the player has no delivery chest for this shop, and the
        // tile then names the command that creates one.
        Block deliveryChest = plugin.getDeliveryChestManager().findOwnedChest(player, shop.getId());
        set(inv, 20, Material.CHEST, "§eCofre de entrega", deliveryChest == null
                ? "§7No tienes uno. Usa §f/ks entregas crear " + shop.getId()
                : "§7Posición: §f" + deliveryChest.getX() + ", " + deliveryChest.getY() + ", " + deliveryChest.getZ());
        set(inv, 22, Material.ARROW, "§7Volver", "§7Volver.");
        player.openInventory(inv);
    }

    /**
     * Builds the rating screen for one product key, with five stars in slots 10-14 whose slot
     * minus 9 is the score. Owners and members of player shops are refused here, and again when
     * they click a star.
     */
    private void openReview(Player player, Shop shop, int slot) {
        if (isRestrictedParticipant(player, shop)) {
            player.sendMessage("§cNo puedes reseñar tu propia tienda.");
            return;
        }
        ShopItem item = shop.getItems().get(slot);
        if (item == null) return;
        ShopInventoryHolder holder = new ShopInventoryHolder(shop, false, ShopInventoryHolder.Screen.REVIEW, slot, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "§bReseñar • " + item.getItem().getType());
        holder.setInventory(inv);
        fill(inv, Material.BLUE_STAINED_GLASS_PANE);
        inv.setItem(4, display(item, shop));
        for (int i = 1; i <= 5; i++) {
            set(inv, 9 + i, Material.NETHER_STAR, "§e" + i + " estrellas", "§7Guardar valoración.");
        }
        set(inv, 18, Material.ARROW, "§7Volver", "§7Volver.");
        player.openInventory(inv);
    }

    /**
     * A shop of size 54 counts as expanded. The cost is half the player's next shop price, rounded
     * up and at least 1: a base of 1001 gives ceil(500.5) = 501. expandShop works the cost out
     * again at confirmation, so the player is charged the price at that moment.
     */
    private void openExpansionConfirm(Player player, Shop shop) {
        if (!canManage(shop, player) || shop.getSize() >= 54) {
            player.sendMessage("§cEsta tienda ya está ampliada o no puedes gestionarla.");
            return;
        }
        int base = plugin.getPlayerShopService().getNextShopPrice(player.getUniqueId());
        int cost = Math.max(1, (int) Math.ceil(base * 0.50));
        ShopInventoryHolder holder = new ShopInventoryHolder(
                shop, true, ShopInventoryHolder.Screen.MANAGEMENT, -1, "EXPANSION_CONFIRM");
        Inventory inv = Bukkit.createInventory(holder, 27, "§8Gestión • Ampliar tienda");
        holder.setInventory(inv);
        fill(inv, Material.BLACK_STAINED_GLASS_PANE);

        set(inv, 4, Material.CHEST, "§eAmpliar tienda",
                "§7La tienda pasará de §f9§7 a §f18§7 espacios de producto.",
                "§7Se añadirán una segunda página y más capacidad.");
        set(inv, 11, Material.GOLD_INGOT, "§6Coste de ampliación",
                "§f" + money(cost) + "$",
                "§7(50% del precio de la siguiente tienda).");
        set(inv, 15, Material.EMERALD_BLOCK, "§aConfirmar ampliación",
                "§7Pagar §f" + money(cost) + "$§7 y ampliar.");
        set(inv, 22, Material.ARROW, "§7Cancelar", "§7Volver a la gestión.");
        set(inv, 26, Material.BARRIER, "§cCerrar", "§7Cerrar.");
        player.openInventory(inv);
    }

    private void openExpansionInput(Player player, Shop shop) {
        openExpansionConfirm(player, shop);
    }

    /**
     * Records what the next chat line means, then closes the menu so the player can type. The shop
     * is stored by id, so applyChatInput fetches it again and notices if it was deleted in the
     * meantime.
     */
    private void openInput(Player player, Shop shop, int slot, String action, String prompt) {
        pendingInputs.put(player.getUniqueId(), new PendingInput(shop.getId(), slot, action));
        player.closeInventory();
        player.sendMessage("§6[KelfuShop] §e" + prompt + ":");
        player.sendMessage("§7Escribe §fsolo un número§7 en el chat. Escribe §cCANCELAR§7 para cancelar.");
    }

    /**
     * Runs on the chat thread and returns whether the message was taken as shop input. The pending
     * entry is removed first, so only one message can claim it. Rejected text puts the entry back
     * so the player can retry, and the cancel words drop it.
     */
    public boolean handleChatInput(AsyncPlayerChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        PendingInput pending = pendingInputs.remove(uuid);
        if (pending == null) return false;
        event.setCancelled(true);
        String text = event.getMessage().trim();
        if (text.equalsIgnoreCase("CANCELAR") || text.equalsIgnoreCase("CANCEL")) {
            event.getPlayer().sendMessage("§e[KelfuShop] Entrada cancelada.");
            return true;
        }
        // Only plain digits pass, so signs, decimals and spaces are refused before parsing; "-5"
        // and "1.5" both stop here.
        if (!text.matches("\\d+")) {
            event.getPlayer().sendMessage("§c[KelfuShop] Introduce únicamente un número entero positivo.");
            pendingInputs.put(uuid, pending);
            return true;
        }
        // A string of digits can still be too large for a long, for example twenty nines, and then
        // parseLong throws.
        long parsed;
        try {
        parsed = Long.parseLong(text);
        } catch (NumberFormatException ex) {
            event.getPlayer().sendMessage("§c[KelfuShop] El número es demasiado grande.");
            pendingInputs.put(uuid, pending);
            return true;
        }
        // Parsing into a long keeps values above the int maximum from wrapping: "3000000000"
        // parses but is refused here. Zero passes the digit check and is refused here as well.
        if (parsed <= 0 || parsed > Integer.MAX_VALUE) {
            event.getPlayer().sendMessage("§c[KelfuShop] Introduce un número entre 1 y 2147483647.");
            pendingInputs.put(uuid, pending);
            return true;
        }
        int value = (int) parsed;
        // Shop and inventory changes have to run on the server thread, so the work is scheduled
        // there and not run from the chat thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> applyChatInput(event.getPlayer(), pending, value));
        return true;
    }

    /**
     * Runs on the server thread and fetches the shop again by id. Quantity actions only rebuild a
     * trade or request screen with the chosen quantity, and nothing is charged until the player
     * confirms there.
     */
    private void applyChatInput(Player player, PendingInput pending, int value) {
        Shop shop = plugin.getShopManager().getShop(pending.shopId());
        if (shop == null) {
            player.sendMessage("§c[KelfuShop] La tienda ya no existe.");
            return;
        }
        String action = pending.action();
        if ("BUY_QUANTITY".equals(action) || "REQUEST_QUANTITY".equals(action)) {
            ShopItem item = shop.getItems().get(pending.slot());
            if (item == null) return;
            // In sell and admin shops a purchase larger than the stock is refused here. Buy shops
            // skip this test, since in them the player gives items instead of taking them.
            if ("BUY_QUANTITY".equals(action) && (shop.isSellMode() || shop.isAdminShop()) && value > item.getStock()) {
                player.sendMessage("§cNo hay suficiente stock.");
                return;
            }
            ShopInventoryHolder.Screen screen = "REQUEST_QUANTITY".equals(action) ? ShopInventoryHolder.Screen.REQUEST : ShopInventoryHolder.Screen.PRODUCT;
            ShopInventoryHolder next = new ShopInventoryHolder(shop, false, screen, pending.slot(), null);
            next.setQuantity(value);
            openProductWithQuantity(player, shop, next, item, screen);
            return;
        }
        // Money actions were opened with slot -1 and get a null item; PRICE and STOCK do nothing
        // if their product was removed in the meantime.
        ShopItem item = pending.slot() >= 0 ? shop.getItems().get(pending.slot()) : null;
        switch (action) {
            case "PRICE" -> {
                if (item != null) {
                    // The price is per template stack, so 250 on a one-item template makes 4 items
                    // cost 1.000.
                    item.setPrice(value);
                    plugin.getShopManager().saveShop(shop);
                    player.sendMessage("§aPrecio actualizado a " + money(value) + "$.");
                    openManagement(player, shop, pending.slot());
                }
            }
            case "STOCK" -> {
                if (item != null) replenish(player, shop, item, value);
            }
            // After each money action the finance screen opens again, whether the action succeeded
            // or not.
            case "BANK_DEPOSIT" -> {
                depositBank(player, shop, value);
                openFinance(player, shop, true);
            }
            case "BANK_WITHDRAW" -> {
                withdrawBank(player, shop, value);
                openFinance(player, shop, true);
            }
            case "CASH_DEPOSIT" -> {
                depositCash(player, shop, value);
                openFinance(player, shop, true);
            }
            case "CASH_WITHDRAW" -> {
                withdrawCash(player, shop, value);
                openFinance(player, shop, true);
            }
            default -> player.sendMessage("§c[KelfuShop] Acción de entrada desconocida.");
        }
    }

    /**
     * Rebuilds the trade or request screen with the holder's quantity. It keeps the slots
     * handleProductScreen expects: 20 opens quantity entry again, 22 confirms, 18 and 24 go back
     * and 26 opens the rating screen.
     */
    private void openProductWithQuantity(Player player, Shop shop, ShopInventoryHolder holder, ShopItem item, ShopInventoryHolder.Screen screen) {
        Inventory inv = Bukkit.createInventory(holder, 27,
                screen == ShopInventoryHolder.Screen.REQUEST ? "§eSolicitar stock" : "§fProducto • " + item.getItem().getType());
        holder.setInventory(inv);
        fill(inv, Material.GRAY_STAINED_GLASS_PANE);
        inv.setItem(4, display(item, shop));
        set(inv, 18, Material.ARROW, "§7Volver", "§7Volver a la tienda.");
        set(inv, 20, Material.PAPER, "§eCantidad: " + holder.getQuantity(), "§7Pulsa para cambiarla.");
        set(inv, 22, Material.GOLD_INGOT,
                screen == ShopInventoryHolder.Screen.REQUEST ? "§6Solicitar stock" : "§6Pagar",
                "§7Total: §f" + money((item.getPrice() * holder.getQuantity()) / Math.max(1, item.getItem().getAmount())) + "$");
        set(inv, 24, Material.BARRIER, "§cCancelar", "§7Cancelar.");
        set(inv, 26, Material.BOOK, "§bReseñar", "§7Valorar este producto.");
        player.openInventory(inv);
    }

    /**
     * Needs the stock-manager role, or the admin permission in admin shops, which is narrower than
     * canManage. The player's matching items are counted first, and the removal result is checked
     * again before any stock is added.
     */
    private void replenish(Player player, Shop shop, ShopItem item, int amount) {

        if (!canManageStock(shop, player)) {
            player.sendMessage("§cNo tienes permiso para gestionar el stock.");
            return;
        }
        if (countMatching(player, item.getItem()) < amount) {
            player.sendMessage("§cNo tienes suficientes objetos idénticos.");
            return;
        }
        ItemStack target = item.getItem().clone();
        target.setAmount(amount);
        if (!removeMatching(player, target)) return;
        item.addStock(amount);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aStock repuesto: +" + amount + ".");
        openManagement(player, shop, item.getSlot());
    }

    /**
     * Money leaves the player's account before the shop balance grows, so a failed withdrawal or a
     * missing service changes nothing.
     */
    private void depositBank(Player player, Shop shop, int amount) {
        if (vaultService == null || !vaultService.withdraw(player, amount)) {
            player.sendMessage("§cNo tienes suficiente dinero en Vault.");
            return;
        }
        shop.addVaultBalance(amount);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aDepositados " + money(amount) + "$.");
    }

    /**
     * Takes the money from the shop first and gives it back to the shop if paying the player
     * fails; the shop is saved only on success.
     */
    private void withdrawBank(Player player, Shop shop, int amount) {
        if (!shop.withdrawVaultBalance(amount)) {
            player.sendMessage("§cLa tienda no tiene suficiente saldo.");
            return;
        }
        if (!depositToPlayer(player, amount)) {
            shop.addVaultBalance(amount);
            player.sendMessage("§cNo se pudo entregar el dinero.");
            return;
        }
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aRetirados " + money(amount) + "$.");
    }

    /**
     * The banknote manager picks notes from the player's inventory that add up exactly to the
     * amount. Notes of those values are removed from the inventory, and then the chosen stacks are
     * stored in the shop.
     */
    private void depositCash(Player player, Shop shop, int amount) {
        if (banknoteManager == null) return;
        List<ItemStack> combination = banknoteManager.findExactCombination(player, amount);
        if (combination == null) {
            player.sendMessage("§cNo tienes una combinación exacta de billetes.");
            return;
        }
        // Removal matches notes by face value, one chosen stack after another.
        for (ItemStack note : combination) removeBanknotes(player, note);
        for (ItemStack note : combination) shop.addCashStorage(note);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aDepositados " + money(amount) + "$ en efectivo.");
    }

    /**
     * Finds stored notes that add up exactly to the amount, checks the player's room, takes the
     * notes out of storage and then adds them to the player.
     */
    private void withdrawCash(Player player, Shop shop, int amount) {
        if (banknoteManager == null) return;
        List<ItemStack> combination = findExactStoredCash(shop, amount);
        if (combination == null) {
            player.sendMessage("§cLa tienda no tiene una combinación exacta de billetes.");
            return;
        }
        // Room for all the notes together is checked before storage is touched, so a full
        // inventory leaves the shop's cash as it was.
        if (!canFitAll(player.getInventory(), combination)) {
            player.sendMessage("§cNo tienes espacio suficiente para los billetes.");
            return;
        }
        if (!shop.removeCashStorage(combination)) {
            player.sendMessage("§cNo se pudo retirar el efectivo.");
            return;
        }
        for (ItemStack note : combination) player.getInventory().addItem(note);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aRetirados " + money(amount) + "$ en efectivo.");
    }

    /**
     * Searches the stored stacks, larger notes first, for counts that add up to exactly the
     * amount; a stack is never used for more notes than it holds. Returns null when no
     * combination exists.
     */
    public List<ItemStack> findExactStoredCash(Shop shop, int amount) {
        // Sorts a copy, so the shop's own list keeps its order. With the highest values first, the
        // search tries fewer, larger notes before many small ones.
        List<ItemStack> notes = new ArrayList<>(shop.getCashStorage());
        notes.sort(Comparator.comparingInt((ItemStack note) -> banknoteManager.getValue(note)).reversed());
        return findExactStoredCashRec(notes, 0, amount, new HashSet<>());
    }

    /**
     * Tries every count of the stack at index, most first, then the stacks after it. failed holds
     * the (index, amount) pairs already known to have no combination.
     */
    private List<ItemStack> findExactStoredCashRec(List<ItemStack> notes, int index, int amount, Set<Long> failed) {
        if (amount == 0) return new ArrayList<>();
        // The index is packed into the high 32 bits and the amount into the low 32: index 2 with
        // amount 50 gives (2 << 32) | 50. The amount here is never negative, so the low half
        // cannot spill into the high half. A pair seen before has already been searched without
        // success, because a successful search returns at once.
        if (index >= notes.size() || !failed.add(((long) index << 32) | amount)) return null;
        ItemStack note = notes.get(index);
        int value = banknoteManager.getValue(note);
        // Starts with the most notes that fit: three stored 20s against an amount of 70 try 3, 2,
        // 1 and then 0. A note whose value is not positive is tried only with a count of 0, which
        // skips it.
        for (int count = value <= 0 ? 0 : Math.min(note.getAmount(), amount / value); count >= 0; count--) {
            List<ItemStack> rest = findExactStoredCashRec(notes, index + 1, amount - (count * value), failed);
            if (rest == null) continue;
            // Stacks used zero times are left out. The result is built from the end, and each
            // level puts its own selection at the front.
            if (count > 0) {
                ItemStack selected = note.clone();
                selected.setAmount(count);
                rest.add(0, selected);
            }
            return rest;
        }
        return null;
    }

    /**
     * Charges the player's own account, not the shop's balance, and then sets the size to 54.
     * Rights and the expanded state are checked again, so a second confirmation returns false
     * without charging.
     */
    public boolean expandShop(Player player, Shop shop) {

        if (!canManage(shop, player) || shop.getSize() >= 54) return false;
        int base = plugin.getPlayerShopService().getNextShopPrice(player.getUniqueId());
        int cost = Math.max(1, (int) Math.ceil(base * 0.50));
        if (vaultService == null || !vaultService.withdraw(player, cost)) {
            player.sendMessage("§cNecesitas " + money(cost) + "$ en Vault.");
            return false;
        }
        shop.setSize(54);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aTienda ampliada. Coste: " + money(cost) + "$.");
        return true;
    }

    /**
     * Carries out one trade after the confirm click. In a buy shop (neither sell nor admin) the
     * player sells to the shop; in any other shop the player buys. A failure after money or items
     * have moved puts the earlier moves back before returning.
     */
    private void processTransaction(Player player, Shop shop, int slot, int quantity, boolean delivery) {

        if (isRestrictedParticipant(player, shop)) {
            player.sendMessage("§cNo puedes comprar ni vender en tu propia tienda.");
            return;
        }

        ShopItem item = shop.getItems().get(slot);
        if (item == null || quantity <= 0) return;

        // The timestamp is recorded before the price and stock checks, so an attempt that is
        // refused later still starts the cooldown again.
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(player.getUniqueId());
        if (last != null && now - last < plugin.getConfig().getLong("transactions.cooldown-milliseconds", 250L)) {
            return;
        }
        cooldowns.put(player.getUniqueId(), now);

        // The price is scaled to the quantity in long arithmetic and clamped to an int. A price of
        // 30 on a 4-item template for 10 items gives 300 / 4 = 75, rounded down. A result of 0
        // means no price is set, or the quantity is too small to reach one unit of money.
        int price = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, ((long) item.getPrice() * quantity) / Math.max(1, item.getItem().getAmount())));
        if (price <= 0) {
            player.sendMessage("§cEl precio de este producto todavía no está configurado.");
            return;
        }
        // Tax is the floor of the rate percentage of the price: 75 at 10% gives 7, which leaves a
        // net of 68. The side that receives money gets the net amount, and payTaxRecipient handles
        // the tax.
        double taxRate = getTaxRate(shop);
        int tax = (int) Math.floor(price * taxRate / 100.0);
        int net = Math.max(0, price - tax);

        // In this branch the player sells: the shop's vault pays, and the items go into the shop's
        // item storage for the team to claim.
        if (!shop.isSellMode() && !shop.isAdminShop()) {

            // The shop's balance and the player's items are both checked before anything moves,
            // and withdrawVaultBalance checks the balance again when it takes the money.
            if (shop.getVaultBalance() < price) {
                player.sendMessage("§cLa tienda no tiene saldo suficiente para pagar esta operación.");
                return;
            }
            ItemStack target = item.getItem().clone();
            target.setAmount(quantity);
            if (!hasMatching(player, target)) {
                player.sendMessage("§cNo tienes el producto exacto necesario.");
                return;
            }
            if (!shop.withdrawVaultBalance(price)) {
                player.sendMessage("§cLa tienda no tiene saldo suficiente.");
                return;
            }
            if (!removeMatching(player, target)) {
                shop.addVaultBalance(price);
                player.sendMessage("§cLa operación se canceló y no se retiró ningún objeto.");
                return;
            }
            // A delivery needs a linked chest. Without one, the shop's money and the player's
            // items that have already moved are put back.
            Block deliveryChest = delivery ? plugin.getDeliveryChestManager().findOwnedChest(player, shop.getId()) : null;
            if (delivery && deliveryChest == null) {
                shop.addVaultBalance(price);
                addMatchingBack(player, target);
                player.sendMessage("§cNo tienes un cofre de entregas vinculado a esta tienda.");
                return;
            }
            // Room for all the banknotes together is checked in the chest before any is inserted,
            // so the chest does not receive part of the payout and then a rollback.
            if (delivery && net > 0) {
                Chest chest = (Chest) deliveryChest.getState();
                List<ItemStack> cash = banknoteManager.createBanknotes(net);
                if (!canFitAll(chest.getBlockInventory(), cash)) {
                    addMatchingBack(player, target);
                    shop.addVaultBalance(price);
                    player.sendMessage("§cEl cofre de entregas no tiene espacio para el dinero.");
                    return;
                }
                for (ItemStack note : cash) chest.getBlockInventory().addItem(note);
            } else if (net > 0 && !depositToPlayer(player, net)) {
                addMatchingBack(player, target);
                shop.addVaultBalance(price);
                player.sendMessage("§cNo se pudo entregar el dinero. La operación se canceló.");
                return;
            }
            target.setAmount(quantity);
            // The sold stack goes into the shop's item storage, and claimItemStorage later hands
            // it to the team.
            shop.addItemStorage(target);
            payTaxRecipient(shop, tax);
            plugin.getTransactionLogger().logSale(player, shop, item, price, tax);
            plugin.getShopManager().saveShop(shop);
            player.sendMessage("§aVenta completada. Has recibido §f" + money(net) + "$§a.");
            openMain(player, shop, false);
            return;
        }

        // From here the player buys from the shop. Stock and room, in the player's inventory or
        // in the delivery chest the goods go to, are checked before any money moves.
        Block deliveryChest = delivery ? plugin.getDeliveryChestManager().findOwnedChest(player, shop.getId()) : null;
        if (delivery && deliveryChest == null) {
            player.sendMessage("§cNo tienes un cofre de entregas vinculado a esta tienda. Usa /ks entregas crear <id>.");
            return;
        }
        ItemStack product = item.getItem().clone();
        product.setAmount(quantity);
        // canFit estimates room slot by slot: an empty slot counts as a full stack, and a similar
        // stack counts as its free space.
        if (delivery && !canFit(((Chest) deliveryChest.getState()).getBlockInventory(), product)) {
            player.sendMessage("§cEl cofre de entregas no tiene espacio suficiente.");
            return;
        }
        // Without delivery the player's own inventory must have room; with delivery the chest was
        // checked above.
        if (item.getStock() < quantity || (!delivery && !canReceive(player, item.getItem(), quantity))) {
            player.sendMessage("§cNo hay stock suficiente o no tienes espacio en el inventario.");
            return;
        }
        // The player pays the full price, and the shop is credited with the price minus tax.
        if (vaultService == null || !vaultService.withdraw(player, price)) {
            player.sendMessage("§cNo tienes suficiente dinero en Vault.");
            return;
        }
        shop.addVaultBalance(net);

        // If the goods still do not fit, the player gets the full price back and the shop's net
        // amount is taken back out.
        if (delivery) {
            Chest chest = (Chest) deliveryChest.getState();
            Map<Integer, ItemStack> overflow = chest.getBlockInventory().addItem(product);
            if (!overflow.isEmpty()) {
                depositToPlayer(player, price);
                shop.withdrawVaultBalance(net);
                player.sendMessage("§cEl cofre de entregas no tiene espacio suficiente.");
                return;
            }
        } else {
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(product);
            if (!overflow.isEmpty()) {
                depositToPlayer(player, price);
                shop.withdrawVaultBalance(net);
                player.sendMessage("§cLa operación se canceló porque no se pudo entregar el producto.");
                return;
            }
        }

        // Stock goes down only after the goods have been delivered.
        item.removeStock(quantity);
        payTaxRecipient(shop, tax);

        plugin.getTransactionLogger().logPurchase(player, shop, item, price, tax);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage("§aCompra completada por §f" + money(price) + "$§a.");
        openMain(player, shop, false);
    }

    /**
     * The rate is a percentage from settings: 0 when taxes are off, the default rate for shops
     * with no owner, and the owner's rate otherwise.
     */
    private double getTaxRate(Shop shop) {
        if (!plugin.getPlayerShopSettingsService().areTaxesEnabled()) return 0.0;
        return shop.getOwner() == null
                ? plugin.getPlayerShopSettingsService().getDefaultTaxRate()
                : plugin.getPlayerShopSettingsService().getTaxRate(shop.getOwner());
    }

    /**
     * Tax is paid out only when the destination is PLAYER and the recipient is online. In every
     * other case this class credits the tax to no one, and it is simply kept out of the net.
     */
    private void payTaxRecipient(Shop shop, int tax) {
        if (tax <= 0) return;
        UUID owner = shop.getOwner();
        String destination = owner == null
                ? plugin.getPlayerShopSettingsService().getDefaultTaxDestination()
                : plugin.getPlayerShopSettingsService().getTaxDestination(owner);
        if (!"PLAYER".equalsIgnoreCase(destination)) return;

        UUID recipientId = owner == null
                ? plugin.getPlayerShopSettingsService().getTaxRecipient(null)
                : plugin.getPlayerShopSettingsService().getTaxRecipient(owner);
        if (recipientId == null) return;
        Player recipient = Bukkit.getPlayer(recipientId);
        if (recipient != null) {
            depositToPlayer(recipient, tax);
        }
    }

    /**
     * Takes the whole storage out and gives each stack to the manager; whatever does not fit goes
     * back into storage. For example, three stored stacks with room for two leave one in storage,
     * and the message says that items remain.
     */
    private void claimItemStorage(Player player, Shop shop) {
        if (!shop.isBuyMode() || !canManage(shop, player)) {
            player.sendMessage("§cSolo el equipo autorizado de una tienda de compra puede reclamar sus productos.");
            return;
        }
        List<ItemStack> stored = shop.takeItemStorage();
        if (stored.isEmpty()) {
            player.sendMessage("§7No hay productos almacenados para reclamar.");
            return;
        }
        int remainingStacks = 0;
        for (ItemStack storedItem : stored) {
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(storedItem);
            for (ItemStack item : overflow.values()) {
                shop.addItemStorage(item);
                remainingStacks++;
            }
        }
        plugin.getShopManager().saveShop(shop);
        if (remainingStacks == 0) {
            player.sendMessage("§aHas reclamado todos los productos almacenados.");
        } else {
            player.sendMessage("§eTu inventario estaba lleno. Los productos restantes siguen almacenados.");
        }
    }

    /**
     * True for anyone who has a role in a shop with an owner. Shops with no owner never restrict,
     * so even their team may trade in them.
     */
    private boolean isRestrictedParticipant(Player player, Shop shop) {
        return player != null
                && shop != null
                && shop.getOwner() != null
                && shop.getRole(player.getUniqueId()) != null;
    }

    /**
     * Messages the owner and each member who is online; players who are offline get nothing.
     */
    private void notifyShopTeam(Shop shop, String message) {
        if (shop.getOwner() != null) {
            Player owner = Bukkit.getPlayer(shop.getOwner());
            if (owner != null) owner.sendMessage(message);
        }
        for (UUID uuid : shop.getMembers().keySet()) {
            Player member = Bukkit.getPlayer(uuid);
            if (member != null) member.sendMessage(message);
        }
    }

    /**
     * Counts only storage slots, not armour or off-hand, and isSimilar compares the item type and
     * meta but not the amount.
     */
    private int countMatching(Player player, ItemStack target) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents())
            if (stack != null && stack.isSimilar(target)) count += stack.getAmount();
        return count;
    }

    private boolean hasMatching(Player player, ItemStack target) {
        return countMatching(player, target) >= target.getAmount();
    }

    /**
     * Goes through storage slots in order and takes from each similar stack until the target
     * amount is gone: taking 10 from stacks of 6 and 8 takes 6 and then 4. It returns false if
     * fewer were found, and what it found has still been removed.
     */
    private boolean removeMatching(Player player, ItemStack target) {
        int remaining = target.getAmount();
        for (int slot = 0; slot < player.getInventory().getStorageContents().length && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack != null && stack.isSimilar(target)) {
                int removed = Math.min(remaining, stack.getAmount());
                stack.setAmount(stack.getAmount() - removed);
                remaining -= removed;
                if (stack.getAmount() <= 0) player.getInventory().setItem(slot, null);
            }
        }
        return remaining == 0;
    }

    /**
     * Puts the items back into the player's inventory and drops at the player's feet whatever does
     * not fit.
     */
    private void addMatchingBack(Player player, ItemStack target) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(target);
        for (ItemStack item : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    /**
     * Estimates room without changing the inventory: an empty slot offers a full stack and a
     * similar stack its free space. For example, 100 items of a 64-stack need two empty slots, or
     * one empty slot plus 36 free spaces on similar stacks.
     */
    private boolean canReceive(Player player, ItemStack item, int amount) {
        int remaining = amount;
        for (ItemStack current : player.getInventory().getStorageContents()) {
            if (current == null || current.getType().isAir()) {
                remaining -= item.getMaxStackSize();
            } else if (current.isSimilar(item)) {
                remaining -= Math.max(0, current.getMaxStackSize() - current.getAmount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Admin shops need the admin permission; in player shops any role passes, including members
     * who have no stock rights.
     */
    private boolean canManage(Shop shop, Player player) {
        return shop.isAdminShop() ? player.hasPermission("kelfushop.admin") : shop.getRole(player.getUniqueId()) != null;
    }

    private boolean canManageStock(Shop shop, Player player) {
        return shop.isAdminShop()
                ? player.hasPermission("kelfushop.admin")
                : shop.hasRole(player.getUniqueId(), ShopRole.STOCK_MANAGER);
    }

    /**
     * Product keys run from 9 to 8 + capacity, so a capacity of 18 gives keys 9 to 26. Returns the
     * lowest unused key, or -1 if there is none.
     */
    private int firstFreeSlot(Shop shop) {
        int max = shop.getMaxItemSlots();
        for (int i = 9; i < 9 + max; i++) {
            if (!shop.getItems().containsKey(i)) return i;
        }
        return -1;
    }

    /**
     * Each slot gets its own clone, so changing one pane later does not change the others.
     */
    private void fill(Inventory inv, Material material) {
        ItemStack pane = new ItemStack(material);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane.clone());
    }

    /**
     * Builds a named item with the lore lines in the given order; an empty lore string shows as a
     * blank line.
     */
    private void set(Inventory inv, int slot, Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    /**
     * Formats with the default locale's grouping and turns commas into dots, so 1234567 reads
     * 1.234.567 where the locale groups with commas.
     */
    private String money(int amount) {
        return String.format("%,d", amount).replace(',', '.');
    }

    /**
     * Finds the balance by reflection: it tries each public one-argument method whose name
     * contains "balance" and returns the first numeric result, with any fraction truncated.
     * Reflective failures are ignored and the search moves on, and the result is 0 when nothing
     * matches.
     */
    private int getVaultBalance(Player player) {
        if (vaultService == null) return 0;
        for (Method method : vaultService.getClass().getMethods()) {
            if (!method.getName().toLowerCase().contains("balance") || method.getParameterCount() != 1) continue;
            try {
                Object result = method.invoke(vaultService, player);
                if (result instanceof Number number) return (int) number.doubleValue();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return 0;
    }

    /**
     * Looks for a public two-argument method named deposit or depositPlayer whose first parameter
     * takes a Player. The amount is passed as a double when the second parameter is a double and
     * as the int otherwise. A Boolean result is the outcome and any other result counts as
     * success. The first matching method decides, and a reflective failure returns false.
     */
    private boolean depositToPlayer(Player player, int amount) {
        if (vaultService == null) return false;
        for (String name : new String[]{"deposit", "depositPlayer"}) {
            for (Method method : vaultService.getClass().getMethods()) {
                if (!method.getName().equalsIgnoreCase(name) || method.getParameterCount() != 2) continue;
                try {
                    Class<?>[] types = method.getParameterTypes();
                    if (!Player.class.isAssignableFrom(types[0])) continue;
                    Object result = types[1] == double.class || types[1] == Double.class
                            ? method.invoke(vaultService, player, (double) amount)
                            : method.invoke(vaultService, player, amount);
                    return !(result instanceof Boolean) || (Boolean) result;
                } catch (ReflectiveOperationException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Removes notes by face value, not as exact items, going through storage slots in order until
     * the stack's amount has been taken.
     */
    private void removeBanknotes(Player player, ItemStack target) {
        int value = banknoteManager.getValue(target);
        int remaining = target.getAmount();
        for (int slot = 0; slot < player.getInventory().getStorageContents().length && remaining > 0; slot++) {
            ItemStack current = player.getInventory().getItem(slot);
            if (current == null || !banknoteManager.isBanknote(current) || banknoteManager.getValue(current) != value) continue;
            int remove = Math.min(current.getAmount(), remaining);
            current.setAmount(current.getAmount() - remove);
            remaining -= remove;
            if (current.getAmount() <= 0) player.getInventory().setItem(slot, null);
        }
    }

    /**
     * Adds copies of the items to a scratch copy of the inventory's storage, so stacks that need
     * several slots, or share one, are counted together.
     */
    private boolean canFitAll(Inventory inventory, List<ItemStack> items) {
        ItemStack[] contents = inventory.getStorageContents();
        // A scratch inventory with no holder and the same size gets the current contents and then
        // clones of the items, so the trial does not touch the real inventory.
        Inventory scratch = Bukkit.createInventory(null, contents.length, "");
        for (int i = 0; i < contents.length; i++) scratch.setItem(i, contents[i]);
        for (ItemStack item : items) {
            if (!scratch.addItem(item.clone()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Uses the same slot-by-slot estimate as canReceive, but for any inventory and for the stack's
     * own amount.
     */
    private boolean canFit(Inventory inventory, ItemStack item) {
        int remaining = item.getAmount();
        for (ItemStack current : inventory.getStorageContents()) {
            if (current == null || current.getType().isAir()) remaining -= item.getMaxStackSize();
            else if (current.isSimilar(item)) remaining -= Math.max(0, current.getMaxStackSize() - current.getAmount());
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Holds the shop id, the product key (-1 for money actions) and the action tag that
     * applyChatInput switches on.
     */
    private record PendingInput(int shopId, int slot, String action) {
    }
}
