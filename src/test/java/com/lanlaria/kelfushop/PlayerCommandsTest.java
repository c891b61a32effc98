/*
 * Checks the player /ks commands through console lines, then exercises Shop and ShopRole directly
 * without a server. The commands covered are info, opening, members, products, bank money,
 * banknote cash, delivery chests, listing and tab completion. Most server tests start from
 * anaShop: sell shop #1 owned by Ana at 10 64 10, with Bob as a visitor. Several checks put the
 * shop id before and after the subcommand to show both word orders are accepted.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlaria.kelfushop.shop.PlayerShopMode;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopRole;
import com.lanlaria.kelfushop.shop.ShopType;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerCommandsTest extends ServerTestBase {

    /**
     * Bob joins with no role in the shop.
     */
    private void anaShop() {
        start();
        createShop("Ana", 10, 10, "sell");
        run("join Bob");
    }

    @Test
    void helpIsShownForKsAndAyuda() {
        start();
        run("join Ana");
        for (String line : new String[]{"cmd Ana /ks", "cmd Ana /ks ayuda"}) {
            assertHas(run(line), "[Ana] === KelfuShop ===", "/ks tiendas [página]", "/ks <id> <info|abrir|");
        }
    }

    @Test
    void shopListIsShownToConsoleAndPlayers() {
        anaShop();
        assertHas(run("cmd console /ks tiendas", "cmd Bob /ks lista"), "=== KelfuShop — Tiendas (1/1) ===",
                "#1 Tienda de Ana — 0/9 productos", "[Bob] #1 Tienda de Ana — 0/9 productos");
    }

    @Test
    void infoShowsTheShopDetailsInBothWordOrders() {
        anaShop();
        assertHas(run("cmd Ana /ks 1 info"), "[Ana] === Tienda de Ana ===", "ID: 1", "Tipo: PLAYER",
                "Modo: SELL / vende objetos", "Productos: 0/9", "Rol: OWNER", "Ubicación: 10, 64, 10");
        assertHas(run("cmd Bob /ks info 1"), "[Bob] === Tienda de Ana ===", "Rol: Visitante");
        // No shop has id 9.
        assertHas(run("cmd Bob /ks 9 info"), "[Bob] No se ha encontrado una tienda con ese ID o nombre.");
    }

    @Test
    void abrirOpensManagementOnlyForTheTeam() {
        anaShop();
        assertHas(run("cmd Ana /ks 1 abrir", "screen Ana"), "Gestión • VENTA | Ana", "3 GOLD_BLOCK x1 Finanzas");
        assertHas(run("cmd Bob /ks abrir 1"), "[Bob] No tienes permiso para administrar esta tienda.");
    }

    @Test
    void ownerAddsAndRemovesMembersOthersAreRefused() {
        anaShop();
        // Only admin and stock are accepted as role words, so jefe is refused.
        assertHas(run("join Cid", "cmd Ana /ks 1 añadir Bob admin", "cmd Ana /ks añadir 1 Cid stock",
                "cmd Ana /ks 1 añadir Dan jefe"), "Se ha añadido a Bob como ADMIN.",
                "Se ha añadido a Cid como STOCK_MANAGER.", "Rol inválido. Usa admin o stock.");
        // Bob, as ADMIN, may list members, but removal is reserved for the owner.
        assertHas(run("cmd Bob /ks miembros 1", "cmd Bob /ks 1 quitar Cid"), "[Bob] OWNER: Ana", "[Bob] ADMIN: Bob",
                "[Bob] STOCK_MANAGER: Cid", "[Bob] Solo el propietario puede quitar miembros.");
        String out = run("cmd Ana /ks 1 quitar Cid", "cmd Ana /ks 1 miembros");
        assertHas(out, "Miembro eliminado.", "[Ana] ADMIN: Bob");
        assertFalse(out.contains("Cid"), out);
    }

    @Test
    void productCommandsChangeTheMenuAndSurviveRestart() {
        anaShop();
        // The three held diamonds become the product, so the price is quoted per 3. edit sets
        // price 250 and stock 7, then stock lowers it to 2.
        assertHas(run("give Ana DIAMOND 3", "cmd Ana /ks addproduct 1 9 100 5", "cmd Ana /ks 1 edit 9 250 7",
                "cmd Ana /ks 1 stock 9 2"), "Producto añadido en el slot 9.", "Producto actualizado correctamente.",
                "Stock actualizado a 2.");
        // A single-chest shop has 9 product slots, and slot 8 below that range and slot 18 above
        // it are both refused.
        for (String slot : new String[]{"8", "18"}) {
            assertHas(run("cmd Ana /ks 1 addproduct " + slot + " 1 1"), "Ese slot supera el límite de productos");
        }
        // After the restart, the menu still shows the edited price and stock, so both were saved.
        restart();
        assertHas(run("join Ana", "use Ana 10 64 10", "screen Ana"), "9 DIAMOND x3 - | Precio: 250$ por 3 | Stock: 2");
        assertHas(run("cmd Ana /ks 1 removeproduct 9", "use Ana 10 64 10", "screen Ana"), "Producto eliminado.",
                "9 LIGHT_GRAY_STAINED_GLASS_PANE");
    }

    @Test
    void dineroMovesMoneyBetweenBankAndShopVault() throws Exception {
        anaShop();
        assertHas(run("cmd Ana /ks 1 dinero deposit 300", "cmd Ana /ks dinero 1 withdraw 100", "cmd Ana /ks 1 info"),
                "Has depositado 300$ en la tienda.", "Has retirado 100$ de la tienda.",
                "Dinero bancario de la tienda: 200$");
        // 1000 - 100 for the shop - 300 + 100
        assertHas(read("plugins/KelfuCash/balances.yml"), ": 700");
        // abc and 0 both fail the positive-integer check, hence the count of 2. 701 exceeds the
        // 700$ in the bank and 201 the 200$ in the shop, so the shop stays at 200$.
        String out = run("cmd Ana /ks 1 dinero deposit abc", "cmd Ana /ks 1 dinero withdraw 0",
                "cmd Ana /ks 1 dinero deposit 701", "cmd Ana /ks 1 dinero withdraw 201", "cmd Ana /ks 1 info");
        assertEquals(2, out.split("La cantidad debe ser un entero positivo.").length - 1, out);
        assertHas(out, "No tienes suficiente dinero en el banco.", "La tienda no tiene suficiente saldo.",
                "Dinero bancario de la tienda: 200$");
    }

    @Test
    void efectivoMovesBanknotesBetweenInventoryAndShop() {
        anaShop();
        // Three 100$ notes go in and one comes back, leaving 200$ stored and one note in the
        // inventory.
        assertHas(run("give Ana PAPER 3 kelfucash:value=100", "cmd Ana /ks 1 efectivo deposit 300",
                "cmd Ana /ks efectivo 1 withdraw 100", "cmd Ana /ks 1 info", "inv Ana"),
                "Has depositado 300$ en efectivo.", "Has retirado 100$ en efectivo.", "Efectivo almacenado: 200$",
                "PAPER x1 kelfucash:value=100");
        // 50 cannot be made from the single 100$ note held. 150 cannot be made from the two stored
        // 100$ notes. Storage therefore stays at 200$.
        assertHas(run("cmd Ana /ks 1 efectivo deposit 0", "cmd Ana /ks 1 efectivo deposit 50",
                "cmd Ana /ks 1 efectivo withdraw 150", "cmd Ana /ks 1 info"),
                "La cantidad debe ser un entero positivo.", "No tienes una combinación exacta de billetes",
                "La tienda no tiene suficiente efectivo en una combinación válida.", "Efectivo almacenado: 200$");
    }

    @Test
    void entregasMarksThePlayersOwnDeliveryChest() {
        anaShop();
        lookAtChest("Ana", 20, 20);
        assertHas(run("cmd Ana /ks entregas crear 1", "cmd Ana /ks entregas info 1"),
                "Cofre de entregas creado para la tienda #1.", "Cofre de entregas de la tienda #1.");
        // Bob stands beside Ana's delivery chest and looks at it, but can neither claim nor remove
        // it.
        String other = run("tp Bob 20 64 22", "look Bob 20 64 20", "cmd Bob /ks entregas crear 1", "cmd Bob /ks entregas quitar 1",
                "cmd Ana /ks entregas info 1");
        assertHas(other, "[Bob] Este cofre de entregas pertenece a otro jugador.", "[Ana] Cofre de entregas de la tienda #1.");
        assertFalse(other.contains("[Bob] Cofre de entregas"), other);
        // From 50 64 50 no chest is in view, so creation is refused.
        assertHas(run("cmd Ana /ks entregas quitar 1", "cmd Ana /ks entregas info 1", "tp Ana 50 64 50",
                "cmd Ana /ks entregas crear 1"), "Cofre de entregas eliminado.", "No es un cofre de entregas.",
                "[Ana] Mira a un cofre para gestionarlo.");
    }

    @Test
    void tabCompletesKsAndKsa() {
        anaShop();
        assertHas(run("tab Ana /ks ", "tab Ana /ks 1 d", "tab Ana /ks tienda s", "tab Ana /ks entregas crear ",
                "tab Ana /ksa "), "[Ana] tab: tienda, tiendas, entregas, reload, ayuda", "[Ana] tab: dinero",
                "[Ana] tab: sell", "[Ana] tab: 1", "[Ana] tab: info, list, create, tax, user, logs, rollback");
    }

    @Test
    void efectivoTakesLargestNotesFirstAndFindsExactCombinations() {
        anaShop();
        // Depositing 100 takes the single 100$ note and leaves both 50s.
        String out = run("give Ana PAPER 1 kelfucash:value=100", "give Ana PAPER 2 kelfucash:value=50",
                "cmd Ana /ks 1 efectivo deposit 100", "inv Ana");
        assertHas(out, "PAPER x2 kelfucash:value=50");
        assertFalse(out.contains("value=100"), out);
        // 6 from 5,2,2,2 is the three 2s, in the inventory and in the shop's storage.
        String six = run("give Ana PAPER 1 kelfucash:value=5", "give Ana PAPER 3 kelfucash:value=2",
                "cmd Ana /ks 1 efectivo deposit 6", "cmd Ana /ks 1 efectivo deposit 5",
                "cmd Ana /ks 1 efectivo withdraw 6", "cmd Ana /ks 1 info", "inv Ana");
        // Taking 5 first would leave 1, which no note covers, so the exact combination 2+2+2 is
        // needed both ways. Storage ends at 100 + 6 + 5 - 6 = 105$.
        assertHas(six, "Has depositado 6$ en efectivo.", "Has depositado 5$ en efectivo.", "Has retirado 6$ en efectivo.",
                "Efectivo almacenado: 105$", "PAPER x3 kelfucash:value=2");
    }

    @Test
    void tiendasClampsThePage() {
        start();
        run("join Ana", "op Ana");
        for (int i = 0; i < 17; i++) {
            lookAtChest("Ana", i * 2, 0);
            run("cmd Ana /ksa create");
        }
        // At 8 per page, 17 shops make 3 pages (8, 8, 1). Page 0 is raised to 1 and page 99
        // lowered to 3.
        String first = run("cmd console /ks tiendas 0");
        assertHas(first, "Tiendas (1/3)", "#1 ADMIN", "#8 ADMIN");
        assertFalse(first.contains("#9 "), first);
        String last = run("cmd console /ks tiendas 99");
        assertHas(last, "Tiendas (3/3)", "#17 ADMIN — 0/18 productos");
        assertFalse(last.contains("#16 "), last);
        assertHas(run("cmd console /ks tiendas x"), "Uso: /ksshops [página]");
    }

    private static ItemStack paper(int amount) {
        return new ItemStack(Material.PAPER, amount);
    }

    @Test
    void removeCashStorageDrawsFromSeveralStacksAndRefusesShortfall() {
        // Built directly with capacity 27; a null world is enough since only cash storage and
        // roles are used.
        Shop shop = new Shop(1, "shop_1", "T", new Location(null, 0, 0, 0), ShopType.PLAYER, UUID.randomUUID(),
                PlayerShopMode.SELL, 27);
        shop.setCashStorage(List.of(paper(6), paper(8), new ItemStack(Material.DIAMOND, 3)));
        // Removing 10 paper takes all 6 from the first stack and 4 of the 8 from the second. The
        // emptied stack leaves the list, and the diamonds stay.
        assertTrue(shop.removeCashStorage(List.of(paper(10))));
        assertEquals(List.of(paper(4), new ItemStack(Material.DIAMOND, 3)), shop.getCashStorage());
        // Only 4 paper remain, so removing 5 fails and the storage is left exactly as it was, not
        // partly drained.
        assertFalse(shop.removeCashStorage(List.of(paper(5))));
        assertEquals(List.of(paper(4), new ItemStack(Material.DIAMOND, 3)), shop.getCashStorage());
    }

    @Test
    void hasRoleRanksOwnerAboveAdminAboveStockManager() {
        UUID owner = UUID.randomUUID(), admin = UUID.randomUUID(), stock = UUID.randomUUID();
        Shop shop = new Shop(1, "shop_1", "T", new Location(null, 0, 0, 0), ShopType.PLAYER, owner,
                PlayerShopMode.SELL, 27);
        shop.setMember(admin, ShopRole.ADMIN);
        shop.setMember(stock, ShopRole.STOCK_MANAGER);
        // The owner holds every role, the ADMIN member every role except OWNER, the STOCK_MANAGER
        // member only that role, and a stranger none.
        for (ShopRole role : ShopRole.values()) {
            assertTrue(shop.hasRole(owner, role), role.name());
            assertEquals(role != ShopRole.OWNER, shop.hasRole(admin, role), role.name());
            assertEquals(role == ShopRole.STOCK_MANAGER, shop.hasRole(stock, role), role.name());
            assertFalse(shop.hasRole(UUID.randomUUID(), role), role.name());
        }
    }

    @Test
    void roleParseAcceptsAliases() {
        // Matching ignores case and accepts Spanish aliases, including an accented one. Unknown
        // words and null give null.
        assertEquals(ShopRole.OWNER, ShopRole.parse("Dueño"));
        assertEquals(ShopRole.ADMIN, ShopRole.parse("ADMINISTRADOR"));
        assertEquals(ShopRole.STOCK_MANAGER, ShopRole.parse("almacen"));
        assertEquals(ShopRole.STOCK_MANAGER, ShopRole.parse("stock_manager"));
        assertNull(ShopRole.parse("jefe"));
        assertNull(ShopRole.parse(null));
    }
}
