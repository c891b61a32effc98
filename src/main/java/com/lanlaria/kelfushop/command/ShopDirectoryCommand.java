/*
 * Handles the shop administration command and the shop listing command. onCommand finds a shop
 * from the first argument, by numeric ID or by name, then dispatches on the second argument to a
 * handler. Each handler checks a role or permission, validates its numeric arguments, changes the
 * Shop and calls saveShop only after the change succeeds. Money goes through the KelfuCash plugin,
 * looked up by name on each call: bank operations move an integer amount between the player's
 * VaultService account and the shop's vault balance, and cash operations move banknote items
 * between the player's inventory and the shop's cash storage. Listing also works from the console,
 * while every other subcommand needs a Player sender.
 */
package com.lanlaria.kelfushop.command;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopItem;
import com.lanlaria.kelfushop.shop.ShopRole;
import com.lanlaria.money.MoneyPlugin;
import com.lanlaria.money.economy.VaultService;
import com.lanlaria.money.item.BanknoteManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Stateless apart from the plugin reference, so one instance can serve every sender; each call
 * reads shops and KelfuCash services fresh.
 */
public final class ShopDirectoryCommand implements CommandExecutor {
    /**
     * Gives access to the shop manager, the GUI manager, the server and data reload; it is never
     * reassigned.
     */
    private final KelfuShop plugin;

    public ShopDirectoryCommand(KelfuShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the Player test so the listing also works from the console or a command
        // block.
        if (command.getName().equalsIgnoreCase("ksshops")) {
            listShops(sender, args);
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Este comando solo puede utilizarse desde el juego.");
            return true;
        }
        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // The shop must resolve before any subcommand is read, so even reload only runs when
        // args[0] names an existing shop.
        Shop shop = findShop(args[0]);
        if (shop == null) {
            player.sendMessage(ChatColor.RED + "No se ha encontrado una tienda con ese ID o nombre.");
            return true;
        }

        // A bare shop argument and the explicit info keyword both show the read-only summary, with
        // no permission check.
        if (args.length == 1 || args[1].equalsIgnoreCase("info")) {
            showInfo(player, shop);
            return true;
        }
        // Subcommands are lowercased and accept English and Spanish aliases; anything unrecognised
        // falls back to the usage list.
        switch (args[1].toLowerCase()) {
            case "open", "abrir" -> openManagement(player, shop);
            case "members", "miembros" -> showMembers(player, shop);
            case "add", "añadir", "anadir" -> addMember(player, shop, args);
            case "remove", "quitar" -> removeMember(player, shop, args);
            case "product", "producto", "edit", "editar" -> editProduct(player, shop, args);
            case "addproduct", "addproducto" -> addProduct(player, shop, args);
            case "removeproduct", "removeproducto" -> removeProduct(player, shop, args);
            case "stock" -> setStock(player, shop, args);
            case "money", "dinero" -> manageMoney(player, shop, args);
            case "cash", "efectivo" -> manageCash(player, shop, args);
            case "reload" -> reload(player);
            default -> sendUsage(player);
        }
        return true;
    }

    private void openManagement(Player player, Shop shop) {
        if (!canManage(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para administrar esta tienda.");
            return;
        }
        // The true flag asks the GUI manager for the management view of the inventory rather than
        // the customer view.
        plugin.getShopGuiManager().openShopInventory(player, shop, true);
    }

    private void editProduct(Player player, Shop shop, String[] args) {
        if (!canEditProducts(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para editar productos.");
            return;
        }
        // Five arguments are needed: shop, subcommand, slot, price and stock.
        if (args.length < 5) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> edit <slot> <precio> <stock>");
            return;
        }
        // All three values go through parseNonNegative, so zero is accepted for price and stock,
        // and negative or out-of-int-range text is rejected together in the next check.
        Integer slot = parseNonNegative(args[2]);
        Integer price = parseNonNegative(args[3]);
        Integer stock = parseNonNegative(args[4]);
        if (slot == null || price == null || stock == null) {
            player.sendMessage(ChatColor.RED + "Slot, precio y stock deben ser números enteros válidos.");
            return;
        }

        // Only an existing product can be edited; the item keeps its configured ItemStack, and
        // just its price and stock are replaced.
        ShopItem item = shop.getItems().get(slot);
        if (item == null) {
            player.sendMessage(ChatColor.RED + "No existe ningún producto en ese slot.");
            return;
        }

        item.setPrice(price);
        item.setStock(stock);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage(ChatColor.GREEN + "Producto actualizado correctamente.");
    }

    private void addProduct(Player player, Shop shop, String[] args) {
        if (!canEditProducts(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para añadir productos.");
            return;
        }
        if (args.length < 5) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> addproduct <slot> <precio> <stock>");
            return;
        }
        Integer slot = parseNonNegative(args[2]);
        Integer price = parseNonNegative(args[3]);
        Integer stock = parseNonNegative(args[4]);
        if (slot == null || price == null || stock == null) {
            player.sendMessage(ChatColor.RED + "Slot, precio y stock deben ser números enteros válidos.");
            return;
        }
        // Player shops take the menus' keys, 9 to 8 + getMaxItemSlots. Admin shops accept any
        // non-negative slot.
        if (shop.isPlayerShop() && (slot < 9 || slot >= 9 + shop.getMaxItemSlots())) {
            player.sendMessage(ChatColor.RED + "Ese slot supera el límite de productos de esta tienda.");
            return;
        }
        // Occupied slots are refused rather than overwritten, so the existing product and its
        // stock are never lost here.
        if (shop.getItems().containsKey(slot)) {
            player.sendMessage(ChatColor.RED + "Ese slot ya está ocupado. Usa edit.");
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The product template is taken from the main hand, so an empty hand or air gives nothing
        // to sell or buy.
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage(ChatColor.RED + "Debes tener en la mano el objeto que quieres vender/comprar.");
            return;
        }
        // A clone is stored so later changes to the held stack do not change the product. The
        // amount is bounded to 1 to 64, so a held stack of 70 would be saved as 64.
        ItemStack configured = hand.clone();
        configured.setAmount(Math.max(1, Math.min(64, configured.getAmount())));
        shop.getItems().put(slot, new ShopItem(slot, configured, price, stock));
        plugin.getShopManager().saveShop(shop);
        player.sendMessage(ChatColor.GREEN + "Producto añadido en el slot " + slot + ".");
    }

    private void removeProduct(Player player, Shop shop, String[] args) {
        if (!canEditProducts(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para eliminar productos.");
            return;
        }
        if (args.length < 3) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> removeproduct <slot>");
            return;
        }
        Integer slot = parseNonNegative(args[2]);
        if (slot == null) {
            player.sendMessage(ChatColor.RED + "El slot debe ser un número entero válido.");
            return;
        }
        // Map.remove returns null when the slot had no entry, which serves as both the lookup and
        // the removal in one step.
        if (shop.getItems().remove(slot) == null) {
            player.sendMessage(ChatColor.RED + "No existe ningún producto en ese slot.");
            return;
        }
        plugin.getShopManager().saveShop(shop);
        player.sendMessage(ChatColor.GREEN + "Producto eliminado.");
    }

    private void setStock(Player player, Shop shop, String[] args) {
        // Stock uses its own permission check, so the stock-manager role can change quantities
        // without being allowed to edit prices or products.
        if (!canManageStock(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para gestionar el stock.");
            return;
        }
        if (args.length < 4) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> stock <slot> <cantidad>");
            return;
        }
        Integer slot = parseNonNegative(args[2]);
        Integer stock = parseNonNegative(args[3]);
        if (slot == null || stock == null) {
            player.sendMessage(ChatColor.RED + "Slot y cantidad deben ser números enteros válidos.");
            return;
        }
        ShopItem item = shop.getItems().get(slot);
        if (item == null) {
            player.sendMessage(ChatColor.RED + "No existe ningún producto en ese slot.");
            return;
        }
        item.setStock(stock);
        plugin.getShopManager().saveShop(shop);
        player.sendMessage(ChatColor.GREEN + "Stock actualizado a " + stock + ".");
    }

    private void manageMoney(Player player, Shop shop, String[] args) {
        if (!canManageMoney(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para gestionar el dinero de esta tienda.");
            return;
        }
        if (args.length < 4) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> money <deposit|withdraw> <cantidad>");
            return;
        }
        // Parsed with parsePositive before anything else, so zero, negative or non-numeric amounts
        // are rejected before KelfuCash is contacted.
        Integer amount = parsePositive(args[3]);
        if (amount == null) {
            player.sendMessage(ChatColor.RED + "La cantidad debe ser un entero positivo.");
            return;
        }
        String operation = args[2].toLowerCase();
        VaultService vault = getVaultService();
        if (vault == null) {
            player.sendMessage(ChatColor.RED + "El servicio bancario de KelfuCash no está disponible.");
            return;
        }

        // For a deposit, the player's bank is debited first, and the shop is credited only if
        // vault.withdraw returned true, so a refused debit changes nothing.
        if (operation.equals("deposit") || operation.equals("depositar")) {
            if (!vault.withdraw(player, amount)) {
                player.sendMessage(ChatColor.RED + "No tienes suficiente dinero en el banco.");
                return;
            }
            shop.addVaultBalance(amount);
            plugin.getShopManager().saveShop(shop);
            player.sendMessage(ChatColor.GREEN + "Has depositado " + formatMoney(amount) + "$ en la tienda.");
            return;
        }
        if (operation.equals("withdraw") || operation.equals("retirar")) {
            // For a withdrawal, the shop balance is debited first; withdrawVaultBalance returning
            // false means the shop had too little and nothing was taken.
            if (!shop.withdrawVaultBalance(amount)) {
                player.sendMessage(ChatColor.RED + "La tienda no tiene suficiente saldo.");
                return;
            }
            // If paying the player fails, the amount goes back into the shop balance and saveShop
            // is skipped, so the stored balance is unchanged.
            if (!depositToPlayer(vault, player, amount)) {
                shop.addVaultBalance(amount);
                player.sendMessage(ChatColor.RED + "KelfuCash no permite depositar dinero al jugador mediante su API actual. No se ha perdido saldo.");
                return;
            }
            plugin.getShopManager().saveShop(shop);
            player.sendMessage(ChatColor.GREEN + "Has retirado " + formatMoney(amount) + "$ de la tienda.");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Usa deposit o withdraw.");
    }

    private void manageCash(Player player, Shop shop, String[] args) {
        if (!canManageMoney(shop, player)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para gestionar el efectivo de esta tienda.");
            return;
        }
        if (args.length < 4) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <id> cash <deposit|withdraw> <cantidad>");
            return;
        }
        Integer amount = parsePositive(args[3]);
        if (amount == null) {
            player.sendMessage(ChatColor.RED + "La cantidad debe ser un entero positivo.");
            return;
        }
        // Both the plugin and its banknote manager must exist, because every cash step below uses
        // banknote values.
        MoneyPlugin money = getMoneyPlugin();
        if (money == null || money.getBanknoteManager() == null) {
            player.sendMessage(ChatColor.RED + "El sistema de efectivo no está disponible.");
            return;
        }
        BanknoteManager banknotes = money.getBanknoteManager();
        String operation = args[2].toLowerCase();

        if (operation.equals("deposit") || operation.equals("depositar")) {
            // The deposit needs notes adding up to exactly the amount. If no combination is found,
            // nothing is removed, and the notes are added to shop storage only after they leave
            // the inventory.
            List<ItemStack> deposited = findPlayerCashCombination(player, amount, banknotes);
            if (deposited == null || !removeCashCombination(player, deposited, banknotes)) {
                player.sendMessage(ChatColor.RED + "No tienes una combinación exacta de billetes para esa cantidad.");
                return;
            }
            for (ItemStack note : deposited) shop.addCashStorage(note);
            plugin.getShopManager().saveShop(shop);
            player.sendMessage(ChatColor.GREEN + "Has depositado " + formatMoney(amount) + "$ en efectivo.");
            return;
        }
        if (operation.equals("withdraw") || operation.equals("retirar")) {
            // The stored combination is only read here; storage changes only after the space check
            // passes.
            List<ItemStack> combination = findCashCombination(shop, amount, banknotes);
            if (combination == null) {
                player.sendMessage(ChatColor.RED + "La tienda no tiene suficiente efectivo en una combinación válida.");
                return;
            }
            // Inventory space is checked before shop storage is touched, so a full inventory
            // leaves both the shop and the player unchanged.
            if (!canFitCash(player, combination)) {
                player.sendMessage(ChatColor.RED + "No tienes espacio suficiente para recibir el efectivo.");
                return;
            }
            // A failed removal from storage stops the withdrawal before any notes are given to the
            // player.
            if (!shop.removeCashStorage(combination)) {
                player.sendMessage(ChatColor.RED + "No se pudo retirar el efectivo.");
                return;
            }
            for (ItemStack note : combination) player.getInventory().addItem(note);
            plugin.getShopManager().saveShop(shop);
            player.sendMessage(ChatColor.GREEN + "Has retirado " + formatMoney(amount) + "$ en efectivo.");
            return;
        }
        player.sendMessage(ChatColor.YELLOW + "Usa deposit o withdraw.");
    }

    private boolean canManage(Shop shop, Player player) {
        // Admin shops are governed by the kelfushop.admin server permission; player shops by the
        // ADMIN role in the shop itself.
        if (shop.isAdminShop()) return player.hasPermission("kelfushop.admin");
        return shop.hasRole(player.getUniqueId(), ShopRole.ADMIN);
    }

    /**
     * Editing products uses the same rule as general management.
     */
    private boolean canEditProducts(Shop shop, Player player) {
        return canManage(shop, player);
    }

    private boolean canManageStock(Shop shop, Player player) {
        // Same split as canManage, but player shops check the STOCK_MANAGER role instead of ADMIN.
        if (shop.isAdminShop()) return player.hasPermission("kelfushop.admin");
        return shop.hasRole(player.getUniqueId(), ShopRole.STOCK_MANAGER);
    }

    /**
     * Money and cash operations share the management rule.
     */
    private boolean canManageMoney(Shop shop, Player player) {
        return canManage(shop, player);
    }

    /**
     * Returns null when KelfuCash is not loaded, and callers report the service as unavailable.
     */
    private VaultService getVaultService() {
        MoneyPlugin money = getMoneyPlugin();
        return money == null ? null : money.getVaultService();
    }

    private MoneyPlugin getMoneyPlugin() {
        // The lookup is by plugin name, and the result is cast to MoneyPlugin; getPlugin returns
        // null when nothing is registered under that name.
        return (MoneyPlugin) plugin.getServer().getPluginManager().getPlugin("KelfuCash");
    }

    // Finds a deposit method by reflection that takes a player and an int or double amount.
    private boolean depositToPlayer(VaultService vault, Player player, int amount) {
        // Names are tried in this order, each matched case-insensitively against the public
        // methods of the service's runtime class, so the first matching signature wins.
        String[] names = {"deposit", "depositPlayer"};
        for (String name : names) {
            for (Method method : vault.getClass().getMethods()) {
                if (!method.getName().equalsIgnoreCase(name)) continue;
                Class<?>[] types = method.getParameterTypes();
                try {
                    // An int or Integer second parameter receives the amount as is.
                    if (types.length == 2 && Player.class.isAssignableFrom(types[0]) && (types[1] == int.class || types[1] == Integer.class)) {
                        Object result = method.invoke(vault, player, amount);
                        // A non-Boolean result, such as null from a void method, counts as
                        // success; a Boolean result is returned as given.
                        return !(result instanceof Boolean) || (Boolean) result;
                    }
                    if (types.length == 2 && Player.class.isAssignableFrom(types[0]) && (types[1] == double.class || types[1] == Double.class)) {
                        // A double or Double second parameter receives the amount widened, so 500
                        // is passed as 500.0.
                        Object result = method.invoke(vault, player, (double) amount);
                        return !(result instanceof Boolean) || (Boolean) result;
                    }
                } catch (ReflectiveOperationException ignored) {
                    // A reflection failure, including an exception thrown inside the invoked
                    // method, is reported as a failed deposit, and manageMoney then restores the
                    // shop balance.
                    return false;
                }
            }
        }
        // Reached when neither name has a method with a matching (Player, number) signature.
        return false;
    }

    private boolean removeCashCombination(Player player, List<ItemStack> combination, BanknoteManager banknotes) {
        // A null or empty combination returns false. Otherwise each entry is passed to
        // removeOneCashType and the method returns true.
        if (combination == null || combination.isEmpty()) return false;
        for (ItemStack note : combination) removeOneCashType(player, note, banknotes);
        return true;
    }

    private List<ItemStack> findPlayerCashCombination(Player player, int amount, BanknoteManager banknotes) {
        // KelfuCash searches the inventory for notes that add up to exactly the amount, as the
        // menu's cash deposit does. Items are removed later by removeOneCashType.
        return banknotes.findExactCombination(player, amount);
    }

    private List<ItemStack> findCashCombination(Shop shop, int amount, BanknoteManager banknotes) {
        // The menu's search over the stored stacks, so any exact combination is found.
        return plugin.getShopGuiManager().findExactStoredCash(shop, amount);
    }

    // Takes the largest banknote values first; returns null if the exact amount can't be reached.
    private List<ItemStack> greedyCombination(List<ItemStack> available, int amount, BanknoteManager banknotes) {
        if (amount <= 0) return null;
        int remaining = amount;
        List<ItemStack> result = new ArrayList<>();
        int[] values = {25000, 10000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
        for (int value : values) {
            for (ItemStack item : available) {
                if (!banknotes.isBanknote(item) || banknotes.getValue(item) != value) continue;
                int take = Math.min(item.getAmount(), remaining / value);
                if (take > 0) {
                    ItemStack selected = item.clone();
                    selected.setAmount(take);
                    result.add(selected);
                    remaining -= take * value;
                }
            }
        }
        return remaining == 0 ? result : null;
    }

    private void removeOneCashType(Player player, ItemStack target, BanknoteManager banknotes) {
        // The target's amount is how many notes of that value to take from the inventory.
        int remaining = target.getAmount();
        // Only storage slots are scanned, and the loop stops as soon as the target count has been
        // taken.
        for (int slot = 0; slot < player.getInventory().getStorageContents().length && remaining > 0; slot++) {
            ItemStack current = player.getInventory().getItem(slot);
            // Stacks match by banknote value rather than by item equality, so any note of the same
            // value can be used.
            if (current == null || !banknotes.isBanknote(current) || banknotes.getValue(current) != banknotes.getValue(target)) continue;
            // Takes what each stack can give. For example, with a target of 3 notes of one value
            // and matching stacks of 2 and 5, the first stack is emptied and the second drops to
            // 4.
            int remove = Math.min(current.getAmount(), remaining);
            current.setAmount(current.getAmount() - remove);
            remaining -= remove;
            // Emptied slots are cleared explicitly so no zero-amount stack stays in the inventory.
            if (current.getAmount() <= 0) player.getInventory().setItem(slot, null);
        }
    }

    private boolean canFitCash(Player player, List<ItemStack> items) {
        // Works on a copy of the storage array so the fit check never changes the player's real
        // inventory.
        ItemStack[] simulated = player.getInventory().getStorageContents().clone();
        for (ItemStack item : items) {
            int remaining = item.getAmount();
            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                ItemStack current = simulated[i];
                // An empty slot takes the whole remaining item in one go.
                if (current == null || current.getType().isAir()) {
                    simulated[i] = item.clone();
                    remaining = 0;
                    break;
                }
                if (current.isSimilar(item)) {
                    // Work on a copy so the simulation never touches the real inventory stacks.
                    current = current.clone();
                    simulated[i] = current;
                    // Fills a similar stack up to its max size. For example, 10 notes added to a
                    // stack of 60 with a max of 64 put 4 there and leave 6 for later slots.
                    int space = current.getMaxStackSize() - current.getAmount();
                    int add = Math.min(space, remaining);
                    current.setAmount(current.getAmount() + add);
                    remaining -= add;
                }
            }
            // Each item must be fully placed; one that does not fit makes the whole combination
            // fail.
            if (remaining > 0) return false;
        }
        return true;
    }

    private void listShops(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length > 0) {
            // Page numbers below 1 are raised to 1, and text that is not a number only shows the
            // usage line.
            try { page = Math.max(1, Integer.parseInt(args[0])); }
            catch (NumberFormatException ignored) {
                sender.sendMessage(ChatColor.YELLOW + "Uso: /ksshops [página]");
                return;
            }
        }
        List<Shop> shops = plugin.getShopManager().getShops().values().stream()
                .sorted(Comparator.comparingInt(Shop::getId)).toList();
        int perPage = 8;
        // Ceiling division with a floor of 1 page. For example, 17 shops give (17 + 7) / 8 = 3
        // pages, and 0 shops still give 1 page.
        int pages = Math.max(1, (shops.size() + perPage - 1) / perPage);
        // A page past the end is clamped. With 3 pages, page 5 shows page 3, which covers indexes
        // 16 to 23, bounded by size, so only index 16.
        page = Math.min(page, pages);
        sender.sendMessage(ChatColor.AQUA + "=== KelfuShop — Tiendas (" + page + "/" + pages + ") ===");
        int from = (page - 1) * perPage;
        for (int i = from; i < Math.min(from + perPage, shops.size()); i++) {
            Shop shop = shops.get(i);
            sender.sendMessage(ChatColor.GRAY + "#" + shop.getId() + " " + ChatColor.WHITE + shop.getName()
                    + ChatColor.GRAY + " — " + shop.getItems().size() + "/" + shop.getMaxItemSlots() + " productos");
        }
        // With no shops, the header for page 1/1 is still sent before this message.
        if (shops.isEmpty()) sender.sendMessage(ChatColor.GRAY + "No hay tiendas creadas.");
    }

    private void showInfo(Player player, Shop shop) {
        // A null role means the player holds no role in this shop and is shown as a visitor.
        ShopRole role = shop.getRole(player.getUniqueId());
        player.sendMessage(ChatColor.AQUA + "=== " + shop.getName() + " ===");
        player.sendMessage(ChatColor.GRAY + "ID: " + shop.getId());
        player.sendMessage(ChatColor.GRAY + "Estado: ACTIVA");
        player.sendMessage(ChatColor.GRAY + "Tipo: " + shop.getType().name());
        player.sendMessage(ChatColor.GRAY + "Modo: " + (shop.isSellMode() ? "SELL / vende objetos" : "BUY / compra objetos"));
        player.sendMessage(ChatColor.GRAY + "Productos: " + shop.getItems().size() + "/" + shop.getMaxItemSlots());
        player.sendMessage(ChatColor.GRAY + "Rol: " + (role == null ? "Visitante" : role.name()));
        // The banknote manager is null when KelfuCash is not loaded, and that null is passed on to
        // the shop's cash valuation.
        player.sendMessage(ChatColor.GRAY + "Efectivo almacenado: " + shop.getCashStorageValue(getBanknoteManager()) + "$");
        player.sendMessage(ChatColor.GRAY + "Dinero bancario de la tienda: " + formatMoney(shop.getVaultBalance()) + "$");
        player.sendMessage(ChatColor.GRAY + "Ubicación: " + shop.getLocation().getBlockX() + ", " + shop.getLocation().getBlockY() + ", " + shop.getLocation().getBlockZ());
    }

    private BanknoteManager getBanknoteManager() {
        MoneyPlugin money = getMoneyPlugin();
        return money == null ? null : money.getBanknoteManager();
    }

    private void showMembers(Player player, Shop shop) {
        // Viewing members checks the ADMIN role directly rather than going through canManage.
        if (!shop.hasRole(player.getUniqueId(), ShopRole.ADMIN)) {
            player.sendMessage(ChatColor.RED + "No tienes permiso para ver los miembros de esta tienda.");
            return;
        }
        player.sendMessage(ChatColor.AQUA + "=== Miembros de " + shop.getName() + " ===");
        // The owner is listed first; name shows "Servidor" when the owner UUID is null.
        player.sendMessage(ChatColor.GRAY + "OWNER: " + name(shop.getOwner()));
        for (Map.Entry<UUID, ShopRole> entry : shop.getMembers().entrySet()) {
            player.sendMessage(ChatColor.GRAY + entry.getValue().name() + ": " + name(entry.getKey()));
        }
    }

    private void addMember(Player player, Shop shop, String[] args) {
        // Adding and removing members need the OWNER role, a stricter rule than product or money
        // management.
        if (!shop.hasRole(player.getUniqueId(), ShopRole.OWNER)) {
            player.sendMessage(ChatColor.RED + "Solo el propietario puede añadir miembros.");
            return;
        }
        if (args.length < 4) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <nombre> add <jugador> <admin|stock>");
            return;
        }
        // Resolves by name through the server, so the player need not be online.
        OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[2]);
        ShopRole role = ShopRole.parse(args[3]);
        // OWNER cannot be granted by command, so only the other roles reach setMember.
        if (role == null || role == ShopRole.OWNER) {
            player.sendMessage(ChatColor.RED + "Rol inválido. Usa admin o stock.");
            return;
        }
        // Stops the sender from giving themselves a member role.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Ya eres el propietario de la tienda.");
            return;
        }
        shop.setMember(target.getUniqueId(), role);
        plugin.getShopManager().saveShop(shop);
        // Falls back to the UUID when the server does not know the target's name.
        player.sendMessage(ChatColor.GREEN + "Se ha añadido a " + (target.getName() == null ? target.getUniqueId() : target.getName()) + " como " + role.name() + ".");
    }

    private void removeMember(Player player, Shop shop, String[] args) {
        if (!shop.hasRole(player.getUniqueId(), ShopRole.OWNER)) {
            player.sendMessage(ChatColor.RED + "Solo el propietario puede quitar miembros.");
            return;
        }
        if (args.length < 3) {
            player.sendMessage(ChatColor.YELLOW + "Uso: /kshop <nombre> remove <jugador>");
            return;
        }
        OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[2]);
        // Only UUIDs already in the members map can be removed, so unknown names are refused
        // before anything changes.
        if (!shop.getMembers().containsKey(target.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Ese jugador no es miembro de la tienda.");
            return;
        }
        shop.removeMember(target.getUniqueId());
        plugin.getShopManager().saveShop(shop);
        player.sendMessage(ChatColor.GREEN + "Miembro eliminado.");
    }

    private void reload(Player player) {
        if (!player.hasPermission("kelfushop.admin")) {
            player.sendMessage(ChatColor.RED + "No tienes permiso.");
            return;
        }
        // Gated only by the server permission, with no check on the shop named in the command.
        plugin.reloadPluginData();
        player.sendMessage(ChatColor.GREEN + "KelfuShop recargado correctamente.");
    }

    private Shop findShop(String name) {
        try {
            // A numeric argument is first looked up as an ID in the shop map.
            int id = Integer.parseInt(name);
            Shop byId = plugin.getShopManager().getShops().get(id);
            // If no shop has that ID, the search falls through to names, so a shop named "12" is
            // found by name only when no shop has ID 12.
            if (byId != null) return byId;
        } catch (NumberFormatException ignored) { }
        // Names match case-insensitively, and the first match in the map's iteration order is
        // returned.
        return plugin.getShopManager().getShops().values().stream()
                .filter(shop -> shop.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    private Integer parseNonNegative(String value) {
        try {
            // Parsing as long lets values above Integer.MAX_VALUE be rejected instead of wrapping.
            // For example, "2147483648" and "-1" return null, and so does text too large even for
            // long, through the exception.
            long parsed = Long.parseLong(value);
            if (parsed < 0L || parsed > Integer.MAX_VALUE) return null;
            return (int) parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Integer parsePositive(String value) {
        Integer result = parseNonNegative(value);
        // Builds on parseNonNegative and also rejects zero, so "0" returns null.
        return result == null || result <= 0 ? null : result;
    }

    private String formatMoney(int amount) {
        // Uses the default locale's grouping. Where that groups with commas, 1234567 becomes
        // "1,234,567" and then "1.234.567".
        return String.format("%,d", amount).replace(',', '.');
    }

    private String name(UUID uuid) {
        // A null UUID is shown as "Servidor", for example for the owner of a shop with no owner
        // UUID.
        if (uuid == null) return "Servidor";
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(uuid);
        // Players the server has no name for are shown by their UUID string.
        return player.getName() == null ? uuid.toString() : player.getName();
    }

    private void sendUsage(Player player) {
        // Lists only the player-facing subcommands; info, members and reload are accepted by
        // onCommand too.
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> open");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> addproduct <slot> <precio> <stock>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> edit <slot> <precio> <stock>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> removeproduct <slot>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> stock <slot> <cantidad>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> money <deposit|withdraw> <cantidad>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> cash <deposit|withdraw> <cantidad>");
        player.sendMessage(ChatColor.YELLOW + "/kshop <id> members|add|remove");
        player.sendMessage(ChatColor.YELLOW + "/ksshops [página]");
    }
}
