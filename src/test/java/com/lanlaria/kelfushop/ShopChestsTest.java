/*
 * Covers what happens when players break, explode or open shop chests, delivery chests and
 * returned-stock chests, plus the shop-count placeholders. Shops are built through console lines,
 * and results are read from chat, screens, block tags and the deleted-shops archive. A listener
 * that cancels breaks is registered partway through one test, to show a break cancelled by another
 * plug-in deletes nothing.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

class ShopChestsTest extends ServerTestBase {

    /** Another plug-in, such as a land guard, that refuses every break at x 40. */
    public static class Guard implements Listener {
        @EventHandler
        public void onBreak(BlockBreakEvent event) {
            if (event.getBlock().getX() == 40) event.setCancelled(true);
        }
    }

    @Test
    void breakingDeletesForOwnerOrAdminToolAndLeavesRecoveryChest() throws Exception {
        start();
        createShop("Ana", 10, 10, "sell");
        createShop("Ana", 20, 10, "buy");
        assertHas(run("join Cid", "op Cid", "cmd Cid /ksadmin", "setblock 30 64 10 CHEST", "use Cid 30 64 10"), "[Cid] Tienda de administrador #3 creada.");
        // Bob is not the owner. Cid is op but holds slot 1 instead of the admin tool in slot 0. So
        // all three breaks are refused and the three shops stay listed.
        String refused = run("join Bob", "break Bob 10 64 10", "hold Cid 1", "break Cid 20 64 10", "break Cid 30 64 10", "cmd console /ks tiendas");
        assertHas(refused, "[Bob] No puedes romper la tienda de otro jugador.", "[Cid] No puedes romper la tienda de otro jugador.",
                "[Cid] No puedes romper una tienda de administrador.", "#1 Tienda de Ana", "#2 Tienda de Ana", "#3 ADMIN");
        assertFalse(refused.contains("Solo el propietario") || refused.contains("irrompibles"), refused);
        server.getPluginManager().registerEvents(new Guard(), server.getPluginManager().getPlugin("KelfuShop"));
        // Holding the tool, Cid makes admin shop #4 at x 40, but the guard cancels the break, so
        // #4 survives and no deletion message is sent.
        String guarded = run("hold Cid 0", "setblock 40 64 10 CHEST", "use Cid 40 64 10", "break Cid 40 64 10", "cmd console /ks tiendas");
        assertHas(guarded, "#4 ADMIN");
        assertFalse(guarded.contains("eliminada"), guarded);
        // The owner and the tool-holding op now delete #1, #2 and #3. The chests at x 10 and x 30
        // remain as returned-stock chests tagged with their shop id, and #4 stays listed.
        assertHas(run("break Ana 10 64 10", "break Cid 20 64 10", "break Cid 30 64 10", "cmd console /ks tiendas", "block 10 64 10", "block 30 64 10"),
                "[Ana] Tu tienda ha sido eliminada.", "[Cid] La tienda del jugador ha sido eliminada.",
                "[Cid] La tienda de administrador #3 ha sido eliminada.", "#4 ADMIN",
                "10 64 10 CHEST kelfushop:returned_stock_chest=true kelfushop:returned_stock_shop_id=1",
                "30 64 10 CHEST kelfushop:returned_stock_chest=true kelfushop:returned_stock_shop_id=3");
        assertHas(read("plugins/KelfuShop/deleted-shops.yml"), "player:", "name: Tienda de Ana", "shop-type: BUY", "admin:", "type: ADMIN");
    }

    @Test
    void shopsDeletedOneAfterTheOtherKeepTheirOwnArchiveAndStock() {
        start();
        createShop("Ana", 10, 10, "sell");
        run("op Ana", "give Ana DIAMOND 3", "cmd Ana /ks 1 addproduct 9 10 3", "break Ana 10 64 10");
        createShop("Ana", 20, 10, "sell");
        run("cmd Ana /ks 2 addproduct 9 10 2", "break Ana 20 64 10");
        // Each deleted shop keeps its own archive entry, and the chest of #1 holds its own 3
        // diamonds.
        assertHas(run("cmd Ana /ksa rollback lista", "use Ana 10 64 10", "screen Ana"),
                "#1 | Tienda de Ana | PLAYER", "#2 | Tienda de Ana | PLAYER", "Stock devuelto • #1 (1/1)", "DIAMOND x3");
    }

    @Test
    void explosionsLeaveShopChestsStanding() {
        start();
        createShop("Ana", 10, 10, "sell");
        // The blast destroys the stone above the shop chest and the plain chest at x 12, two
        // blocks in all, yet the shop chest stands. The variant with the block argument spares it
        // too.
        assertHas(run("setblock 10 65 10 STONE", "setblock 12 64 10 CHEST", "explode 10 64 10 3", "block 10 64 10", "block 12 64 10"),
                "destroyed 2 block(s)", "10 64 10 CHEST", "12 64 10 AIR");
        assertHas(run("setblock 10 65 10 STONE", "explode 10 64 10 3 block", "block 10 64 10"),
                "destroyed 1 block(s)", "10 64 10 CHEST");
    }

    @Test
    void deliveryChestOpensForOwnerOrAdminAndBreaksForAdminOnly() {
        start();
        createShop("Ana", 10, 10, "sell");
        // Bob links his own chest to shop #1. Cid is refused, while Bob gets a plain chest screen.
        assertHas(lookAtChest("Bob", 20, 10) + run("cmd Bob /ks entregas crear 1", "join Cid", "use Cid 20 64 10", "use Bob 20 64 10", "screen Bob"),
                "[Bob] Cofre de entregas creado para la tienda #1.", "[Cid] Este cofre de entregas pertenece a otro jugador.", "\nChest\n");
        // Op Ana can open it too. Bob cannot break his own delivery chest, so the tag stays, and
        // only Ana's break as op succeeds.
        assertHas(run("op Ana", "use Ana 20 64 10", "screen Ana", "break Bob 20 64 10", "block 20 64 10"),
                "\nChest\n", "[Bob] Este cofre de entregas está protegido.", "20 64 10 CHEST kelfushop:delivery_shop_id=1");
        assertHas(run("break Ana 20 64 10"), "Ana broke CHEST at 20 64 10");
    }

    @Test
    void recoveryChestPagesStacksForOwnerOrAdminAndNeverBreaks() {
        start();
        createShop("Ana", 10, 10, "sell");
        // 46 stacks of 64: one more than a page holds
        run("give Ana DIAMOND 1", "cmd Ana /ks 1 addproduct 9 10 2944", "break Ana 10 64 10", "join Bob", "join Cid", "op Cid");
        // Bob is neither owner nor op, and neither the owner nor an op may break the chest.
        assertHas(run("use Bob 10 64 10", "break Ana 10 64 10", "break Cid 10 64 10", "block 10 64 10"),
                "[Bob] Este cofre contiene el stock devuelto de una tienda eliminada.",
                "[Ana] No puedes romper el cofre de stock devuelto.", "[Cid] No puedes romper el cofre de stock devuelto.",
                "10 64 10 CHEST kelfushop:returned_stock_chest=true");
        // 46 stacks overflow page 1, which shows 45 in slots 0-44, onto page 2. Slot 49 is
        // collect-all and slot 53 goes to the next page.
        assertHas(run("use Ana 10 64 10", "screen Ana"), "Stock devuelto • #1 (1/2)", "44 DIAMOND x64", "49 HOPPER x1 Recoger todo");
        assertHas(run("click Ana 53", "screen Ana"), "Stock devuelto • #1 (2/2)", "0 DIAMOND x64");
        // Taking the only stack on page 2 fills Ana's slot 0 beside her one diamond. With 45
        // stacks left, a single page remains.
        assertHas(run("click Ana 0", "inv Ana", "screen Ana"), "0 DIAMOND x64", "1 DIAMOND x1", "(1/1)");
        // Cid's view goes stale when Ana takes 34 stacks and 63; Dan has room for 54 of a stack of 64.
        run("use Cid 10 64 10", "join Dan", "op Dan", "give Dan STONE 2240", "give Dan DIAMOND 10");
        assertHas(run("click Ana 49"), "[Ana] Tu inventario se llenó. El resto sigue en el cofre.");
        // Cid's click on slot 20 in his outdated view gives him nothing. Dan's click on a full
        // stack is refused because only 54 would fit.
        assertHas(run("click Cid 20", "inv Cid", "use Dan 10 64 10", "click Dan 1", "inv Dan", "screen Dan"),
                "Inventory of Cid (held slot 0):\n(empty)", "[Dan] No tienes espacio suficiente.", "35 DIAMOND x64",
                "0 DIAMOND x1 ", "1 DIAMOND x10 ", "2 DIAMOND x64");
        assertHas(run("use Cid 10 64 10", "screen Cid"), "Stock devuelto • #1 (1/1)", "DIAMOND x64");
        // Cid's empty inventory has room for all that remains, so collect-all empties the chest.
        String all = run("click Cid 49", "screen Cid");
        assertHas(all, "[Cid] Has recogido todo el stock devuelto.");
        assertFalse(all.contains("DIAMOND"), all);
    }

    @Test
    void placeholdersGiveThePlayersShopCount() {
        start();
        createShop("Ana", 10, 10, "sell");
        createShop("Ana", 20, 10, "buy");
        // All four placeholder names give Ana's count of 2, and a player with no shops gets 0.
        assertHas(run("join Bob", "cmd Ana /papi parse me %kshop_shops% %kshop_tiendas% %kshop_shop_count% %kshop_tiendas_count%",
                "cmd Bob /papi parse me %kshop_shops%"), "[Ana] 2 2 2 2", "[Bob] 0");
    }
}
