/*
 * Starts the server with the plugin, checks its data files and both root commands, then builds a
 * shop holding a product, a STOCK_MANAGER member, stored cash, Cid's stock request and his review,
 * and after a restart reads each of them back through commands and menus.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartAndDataTest extends ServerTestBase {

    @Test
    void startCreatesDataAnswersCommandsAndKeepsShopsAcrossRestart() throws Exception {
        start();
        assertHas(console.toString(), "KelfuShop se ha activado correctamente.");
        for (String file : new String[]{"config.yml", "shops.yml", "deleted-shops.yml", "player-settings.yml"}) {
            assertTrue(Files.exists(folder.resolve("plugins/KelfuShop/" + file)), file);
        }
        assertHas(run("cmd console /ks"), "=== KelfuShop ===");
        assertHas(run("cmd console /ksa"), "=== KelfuShop Admin ===");
        assertHas(createShop("Ana", 10, 10, "sell"), "[Ana] Tienda creada correctamente.", "Coste: 100$");

        // A product, a member, cash in storage, a stock request and a review.
        assertHas(run("give Ana DIAMOND 5", "cmd Ana /ks 1 addproduct 9 100 5",
                "give Ana PAPER 1 kelfucash:value=100", "hold Ana 1", "cmd Ana /ks 1 efectivo deposit 100",
                "join Bob", "cmd Ana /ks 1 añadir Bob stock",
                "join Cid", "use Cid 10 64 10", "click Cid 3", "click Cid 9", "click Cid 20", "say Cid 5", "click Cid 22",
                "use Cid 10 64 10", "click Cid 5", "click Cid 9", "click Cid 13"),
                "Producto añadido en el slot 9.", "Has depositado 100$ en efectivo.", "como STOCK_MANAGER",
                "Solicitud enviada", "Valoración registrada: 4/5");

        // Players join again after the restart before they run commands or open the chest.
        restart();
        assertHas(console.toString(), "Se han cargado 1 tiendas.");
        run("join Ana", "join Cid");
        assertHas(run("cmd console /ks tiendas"), "#1 Tienda de Ana — 1/9 productos");
        assertHas(run("cmd Ana /ks 1 info"), "Efectivo almacenado: 100$");
        assertHas(run("cmd Ana /ks 1 miembros"), "STOCK_MANAGER: Bob");
        // Cid's rating through button 13 was 4, so the single review averages 4.0.
        assertHas(run("use Cid 10 64 10", "screen Cid"), "9 DIAMOND x5", "Stock: 5", "Valoración: 4.0/5 (1 reseñas)");
        assertHas(run("use Ana 10 64 10", "click Ana 4", "screen Ana"), "Jugador: Cid", "Cantidad solicitada: 5");
    }
}
