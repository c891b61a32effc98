/*
 * Drives the admin side of the plugin end to end by feeding console lines to a server started
 * under a temporary folder. It covers the admin tool and /ksa commands, per-player tax and
 * shop-limit settings, the trade log, delivery chests, and the archive of deleted shops with
 * rollback. Each test calls start() first, then checks printed text or the files the plugins write
 * under that folder. The sellAndBuy helper makes one real 100$ trade, so the log, tax and balance
 * checks have something to inspect.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerTestBase {

    /**
     * Makes a sell shop at 10 64 10 with a diamond in slot 9 priced 100 with stock 5, then has the
     * buyer walk the buy menu and answer 1 in chat, so one diamond is bought for 100$. Returns all
     * printed output.
     */
    private String sellAndBuy(String owner, String buyer) {
        return createShop(owner, 10, 10, "sell") + run("give " + owner + " DIAMOND", "cmd " + owner + " /ks 1 addproduct 9 100 5",
                "join " + buyer, "use " + buyer + " 10 64 10", "click " + buyer + " 9", "click " + buyer + " 20",
                "say " + buyer + " 1", "click " + buyer + " 22");
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so there is always one more piece than
     * separators: "entry-1\nentry-2\n" splits into "", "1\n" and "2\n", which counts as 2.
     */
    private static int entries(String output) {
        return output.split("entry-", -1).length - 1;
    }

    @Test
    void adminToolCreatesAndOpensAdminShops() {
        start();
        assertHas(run("join Ana", "cmd Ana /ksadmin"), "[Ana] No tienes permiso para usar este comando.");
        assertHas(run("op Ana", "cmd Ana /ksadmin", "inv Ana"), "Has recibido la herramienta de administración", "0 EMERALD x1 \"KelfuShop Admin\"");
        assertHas(run("setblock 5 64 5 CHEST", "use Ana 5 64 5", "screen Ana"), "Tienda de administrador #1 creada.",
                "Gestión • ADMIN | ADMIN", "TIENDA DE ADMINISTRADOR", "18 espacios de producto");
        // Using the tool again on the same chest must open the existing admin shop, so neither a
        // creation message nor an id #2 may appear.
        String again = run("click Ana 26", "use Ana 5 64 5", "screen Ana", "cmd Ana /ksa list");
        assertHas(again, "Gestión • ADMIN | ADMIN", "#1 ADMIN | ADMIN");
        assertFalse(again.contains("creada") || again.contains("#2"));
    }

    @Test
    void adminCommandsCreateListAndDescribeShops() {
        start();
        lookAtChest("Ana", 5, 5);
        // The second create targets the same chest and is refused because shop #1 already owns it.
        assertHas(run("op Ana", "cmd Ana /ksa create", "cmd Ana /ksa create"), "Tienda ADMIN #1 creada.", "Ese cofre ya pertenece a una tienda.");
        createShop("Bob", 10, 10, "sell");
        assertHas(run("cmd Ana /ksa list"), "#1 ADMIN | ADMIN | productos 0/18 | Vault 0$", "#2 Tienda de Bob | SELL | productos 0/9 | Vault 0$");
        // From the console the argument "admin" resolves to shop #1, and its owner shows as the
        // server.
        assertHas(run("cmd console /ksa info admin"), "=== KelfuShop #1 ===", "Tipo: ADMIN", "Propietario: SERVIDOR", "Ubicación: world 5,64,5");
        assertHas(run("cmd Ana /ksa info 2"), "=== KelfuShop #2 ===", "Tipo: SELL / VENTA", "Propietario: Bob", "Ubicación: world 10,64,10");
    }

    @Test
    void userSettingsApplyToLimitsAndTaxesAfterReload() throws Exception {
        start();
        // 150 falls outside 0-100 and is refused. Cid gets settings before ever joining. Bob's
        // settings are read back after the reload and are also found in player-settings.yml.
        assertHas(run("join Ana", "join Bob", "op Ana", "cmd Ana /ksa tax Bob 150", "cmd Ana /ksa tax Bob 10",
                "cmd Ana /ksa user Bob shops 1", "cmd Ana /ksa user Bob tax-target Ana", "cmd Ana /ksa user Ana tax 20",
                "cmd Ana /ksa user Cid tax-target sink",
                "cmd Ana /ksa reload", "cmd Ana /ksa user Bob info"),
                "El impuesto debe estar entre 0 y 100.", "Impuesto de Bob actualizado a 10.0%.", "Límite de tiendas actualizado a 1.",
                "Los impuestos se enviarán a Ana.", "Impuesto actualizado a 20.0%.", "se retirarán de la economía.",
                "Tiendas: 0/1", "Impuesto: 10.0%", "Destino de impuestos: PLAYER", "Receptor: Ana");
        assertHas(read("plugins/KelfuShop/player-settings.yml"), "shop-limit: 1", "tax-rate: 10.0", "tax-rate: 20.0", "tax-destination: PLAYER", "tax-destination: SINK");
        // A 10% tax on the 100$ sale leaves 90$ in the shop. The 10$ tax goes to Ana as tax
        // target, so 1000 + 10 = 1010 appears in the balance file.
        assertHas(sellAndBuy("Bob", "Cid") + run("cmd Bob /ks 1 info"), "Compra completada por 100$.", "Dinero bancario de la tienda: 90$");
        assertHas(read("plugins/KelfuCash/balances.yml"), ": 1010");
        // Bob's single shop already fills his limit of 1.
        assertHas(createShop("Bob", 20, 20, "sell"), "Has alcanzado tu límite de 1 tiendas.");
    }

    @Test
    void logsShowTheLastTradeLines() {
        start();
        assertHas(run("join Ana", "op Ana", "cmd Ana /ksa logs"), "Todavía no hay logs de tiendas.");
        sellAndBuy("Bob", "Cid");
        assertHas(run("cmd Ana /ksa logs 5"), "últimos 5 logs", "| PURCHASE | buyer=Cid |",
                "| owner=Bob | shop-id=1 | item=DIAMOND | amount=1 | unit-price=100 | total=100 | tax=0");
    }

    @Test
    void logsCountIsClampedToOneToFifty() {
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            log.append("entry-").append(i).append('\n');
        }
        // Written before start, so the plugin finds 60 lines, with entry-1 the oldest and entry-60
        // the newest.
        write("plugins/KelfuShop/transactions.log", log.toString());
        start();
        // 0 is raised to 1, so only the newest line appears.
        String one = run("cmd console /ksa logs 0");
        assertEquals(1, entries(one));
        assertHas(one, "entry-60");
        // 200 is lowered to 50, so the oldest line shown is 60 - 50 + 1 = 11. The trailing newline
        // pins the match to that whole entry.
        String fifty = run("cmd console /ksa logs 200");
        assertEquals(50, entries(fifty));
        assertHas(fifty, "entry-11\n");
        // A non-numeric count falls back to 10.
        assertEquals(10, entries(run("cmd console /ksa logs diez")));
    }

    @Test
    void rollbackListsAndRestoresDeletedShops() {
        start();
        createShop("Ana", 10, 10, "sell");
        // Builds state that must survive deletion: a product with stock 5, 100$ in banknotes as
        // shop cash, Bob's clicks leaving a review and a stock request for 7, and Bob as stock
        // manager.
        run("op Ana", "give Ana DIAMOND 5", "cmd Ana /ks 1 addproduct 9 100 5", "give Ana PAPER 1 kelfucash:value=100",
                "hold Ana 1", "cmd Ana /ks 1 efectivo deposit 100", "join Bob", "use Bob 10 64 10",
                "click Bob 5", "click Bob 9", "click Bob 13", "use Bob 10 64 10", "click Bob 3", "click Bob 9", "click Bob 20",
                "say Bob 7", "click Bob 22", "cmd Ana /ks 1 añadir Bob stock");
        // Breaking leaves a returned-stock chest and an archive entry. A non-numeric id is refused
        // before #1 is restored.
        assertHas(run("break Ana 10 64 10", "block 10 64 10", "cmd Ana /ksa rollback lista", "cmd Ana /ksa rollback uno",
                "cmd Ana /ksa rollback 1"), "Tu tienda ha sido eliminada.", "returned_stock_chest", "#1 | Tienda de Ana | PLAYER",
                "El ID debe ser un número.", "La tienda #1 ha sido restaurada.");
        String after = run("block 10 64 10", "cmd Ana /ksa rollback lista", "cmd Ana /ksa info 1");
        assertHas(after, "10 64 10 CHEST", "Slot 9 | DIAMOND | precio 100 | stock 5", "Efectivo: 100$");
        // Once restored, the chest loses its returned-stock marker and the archive no longer lists
        // #1.
        assertFalse(after.contains("returned_stock") || after.contains("#1 |"));
        // The members, stock requests and reviews come back with the shop.
        assertHas(run("cmd Ana /ks 1 miembros", "use Ana 10 64 10", "click Ana 4", "screen Ana", "click Ana 22", "click Ana 8", "screen Ana"),
                "[Ana] STOCK_MANAGER: Bob", "Jugador: Bob | Cantidad solicitada: 7", "Valoración: 4.0/5 (1 reseñas)");
    }

    @Test
    void deliveryChestsAreLinkedAndUnlinked() {
        start();
        lookAtChest("Ana", 5, 5);
        run("op Ana", "cmd Ana /ksa create");
        lookAtChest("Ana", 8, 5);
        // Shop 9 does not exist, so only the link to shop 1 succeeds, and the chest gains a
        // delivery_shop_id tag.
        assertHas(run("cmd Ana /ksa entrega crear 9", "cmd Ana /ksa entrega crear 1", "cmd Ana /ksa entrega info", "block 8 64 5"),
                "No existe esa tienda.", "Cofre de entregas vinculado a la tienda #1.", "Cofre de entregas de la tienda #1.", "delivery_shop_id");
        String removed = run("cmd Ana /ksa entrega quitar", "cmd Ana /ksa entrega info", "block 8 64 5");
        assertHas(removed, "El cofre ya no es un cofre de entregas.", "No es un cofre de entregas.");
        assertFalse(removed.contains("delivery_shop_id"));
    }

    @Test
    void adminHelpIsShownToAdminsOnly() {
        start();
        String bob = run("join Bob", "cmd Bob /ksa ayuda");
        assertHas(bob, "[Bob] No tienes permiso para usar este comando.");
        assertFalse(bob.contains("KelfuShop Admin"));
        assertHas(run("join Ana", "op Ana", "cmd Ana /ksa"), "[Ana] === KelfuShop Admin ===", "[Ana] /ksa rollback <id>");
        assertHas(run("cmd Ana /ksa ayuda"), "[Ana] === KelfuShop Admin ===", "[Ana] /ksa entrega <crear|quitar|info> <id>");
    }

    @Test
    void deletedShopArchiveDropsOnlyTheOldestPastItsCap() {
        // 15 admin and 127 player entries, so the second shop deleted in each category passes the cap.
        StringBuilder yml = new StringBuilder("deleted-shops:\n  admin:\n");
        // Admin ids run 101-115, then the loop jumps to player ids 201-327, writing the "player:"
        // header before 201. Ids 110 and 250 get deleted-at 1 and the rest their own id, so those
        // two are the oldest in their category despite 101 and 201 being lower.
        for (int id = 101; id <= 327; id = id == 115 ? 201 : id + 1) {
            yml.append(id == 201 ? "  player:\n" : "").append("    ").append(id).append(": {deleted-at: ")
                    .append(id == 110 || id == 250 ? 1 : id).append("}\n");
        }
        write("plugins/KelfuShop/deleted-shops.yml", yml.toString());
        start();
        // New shops take ids after the highest archived id: the two admin shops become #328 and
        // #329, and the player shops #330 and #331.
        run("join Ana", "op Ana", "cmd Ana /ksadmin", "setblock 0 64 0 CHEST", "use Ana 0 64 0", "setblock 3 64 0 CHEST", "use Ana 3 64 0");
        createShop("Ana", 6, 0, "sell");
        createShop("Bob", 9, 0, "sell");
        String list = run("break Ana 0 64 0", "break Ana 3 64 0", "break Ana 6 64 0", "break Bob 9 64 0", "cmd Ana /ksa rollback lista");
        assertHas(list, "#328 | ADMIN | ADMIN", "#329 | ADMIN | ADMIN", "#330 | Tienda de Ana | PLAYER", "#331 | Tienda de Bob | PLAYER",
                "#101 | SIN NOMBRE | ADMIN", "#201 | SIN NOMBRE | PLAYER");
        assertFalse(list.contains("#110 |") || list.contains("#250 |"));
    }

    @Test
    void restoreRefusesLiveIdsMissingWorldsAndTakenPlaces() {
        // shop #1 is live before the archive names its id
        start();
        createShop("Ana", 10, 10, "sell");
        // Stopped so that the archive written next is the one loaded at the following start.
        server.stop();
        // #1 clashes with the live shop's id, #7 names a world the server lacks, and #8 sits on
        // the chest that shop #1 occupies.
        write("plugins/KelfuShop/deleted-shops.yml", "deleted-shops:\n  player:\n"
                + "    1: {location: {world: world, x: 20, y: 64, z: 20}}\n"
                + "    7: {location: {world: nether, x: 20, y: 64, z: 20}}\n"
                + "    8: {location: {world: world, x: 10, y: 64, z: 10}}\n");
        start();
        assertHas(run("join Ana", "op Ana", "cmd Ana /ksa rollback 1", "cmd Ana /ksa rollback 7", "cmd Ana /ksa rollback 8", "cmd Ana /ksa rollback lista"),
                "No se pudo restaurar la tienda #1.", "No se pudo restaurar la tienda #7.", "No se pudo restaurar la tienda #8.",
                "#1 | SIN NOMBRE | PLAYER", "#7 | SIN NOMBRE | PLAYER", "#8 | SIN NOMBRE | PLAYER");
        String list = run("cmd Ana /ksa list");
        assertHas(list, "#1 Tienda de Ana | SELL");
        // None of the failed restores created a shop, and all three stay in the archive.
        assertFalse(list.contains("#7") || list.contains("#8") || list.contains("Restored"));
    }
}
