/*
 * Covers how shops are created, by command or by sneak-clicking a chest and then typing a mode in
 * chat, and how they are priced, limited and enlarged to a double chest. Reload picking up a
 * changed config is covered too. The price of the next shop grows with the units a player already
 * uses, and a double chest counts as two. Results are checked through chat messages and the
 * KelfuCash balance file. Config is written before start, restart or reload, which is when the
 * plugin reads it.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ShopCreationTest extends ServerTestBase {

    private void config(String text) {
        write("plugins/KelfuShop/config.yml", text);
    }

    private String balances() throws Exception {
        return read("plugins/KelfuCash/balances.yml");
    }

    @Test
    void reloadRereadsConfigForAdminsOnly() {
        start();
        lookAtChest("Ana", 10, 10);
        // Without op, all three reload routes are refused.
        String refused = run("cmd Ana /ks reload", "cmd Ana /ks tienda reload", "cmd Ana /ksa reload");
        assertHas(refused, "[Ana] No tienes permiso para recargar KelfuShop.", "[Ana] No tienes permiso para usar este comando.");
        assertFalse(refused.contains("recargado"), refused);
        run("op Ana", "sneak Ana on");
        String[] reloads = {"cmd console /ks reload", "cmd Ana /ks tienda reload", "cmd Ana /ksa reload"};
        for (int i = 0; i < reloads.length; i++) {
            // Rounds write base price 200, 300 and 400. The first use shows the prompt at the new
            // price, and the second use cancels it so the next round starts clean.
            config("shops:\n  creation-cost:\n    base-price: " + (i + 2) * 100 + "\n");
            assertHas(run(reloads[i], "use Ana 10 64 10", "use Ana 10 64 10"),
                    "KelfuShop recargado correctamente.", "[Ana] Crear tienda por " + (i + 2) * 100 + "$.");
        }
    }

    @Test
    void createByCommandChargesNextPriceAndRefusesMistakes() throws Exception {
        start();
        // The first shop costs the base 100$. One used unit makes the next 100 x 2.5 = 250, shown
        // as 300$.
        assertHas(createShop("Ana", 10, 10, "sell"), "[Ana] Tienda creada correctamente.",
                "[Ana] Coste: 100$ desde tu banco.", "[Ana] Siguiente tienda: 300$.");
        // A double chest costs 1.5 x 300 and counts two units: the next price is 100 x 2.5^3 = 1562.5, rounded up.
        assertHas(run("setblock 21 64 10 CHEST") + createShop("Ana", 20, 10, "buy"),
                "[Ana] Coste: 450$ desde tu banco.", "[Ana] Siguiente tienda: 1.600$.");
        // 1000 - 100 - 450 = 450$ remain.
        assertHas(balances(), ": 450");
        assertHas(run("cmd console /ks tiendas"), "#1 Tienda de Ana — 0/9 productos", "#2 Tienda de Ana — 0/18 productos");
        assertHas(run("cmd Ana /ks tienda rent", "cmd Ana /ks tienda sell"),
                "[Ana] Modo inválido. Usa buy o sell.", "[Ana] Ya existe una tienda en ese cofre.");
        // The block above the chest is targeted, and it is not a chest.
        assertHas(run("look Ana 20 65 10", "cmd Ana /ks tienda sell"), "[Ana] Debes mirar un cofre para crear la tienda.");
        // 1600$ is needed but only 450$ is left, so no shop #3 is made and the balance is
        // untouched.
        assertHas(createShop("Ana", 30, 10, "sell"),
                "[Ana] No tienes suficiente dinero en el banco para crear esta tienda.", "[Ana] Necesitas 1.600$.");
        assertFalse(run("cmd console /ks tiendas").contains("#3"));
        assertHas(balances(), ": 450");
    }

    @Test
    void createBySneakClickThenChatWord() {
        start();
        lookAtChest("Ana", 10, 10);
        // hola is not a mode, so the prompt repeats until sell arrives.
        assertHas(run("sneak Ana on", "use Ana 10 64 10", "say Ana hola", "say Ana sell"),
                "[Ana] Crear tienda por 100$.", "[Ana] Capacidad usada: 0/10 unidades.",
                "[Ana] Escribe BUY, SELL o CANCELAR.", "[Ana] Tienda creada correctamente.");
        // A second use while the prompt is open cancels it, so the later buy is only a chat
        // message.
        String cancelled = run("setblock 20 64 10 CHEST", "use Ana 20 64 10", "use Ana 20 64 10", "say Ana buy");
        assertHas(cancelled, "[Ana] Creación de tienda cancelada.", "<Ana> buy");
        assertFalse(cancelled.contains("Tienda creada"), cancelled);
        assertHas(run("setblock 30 64 10 CHEST", "use Ana 30 64 10", "say Ana CANCELAR", "say Ana sell"),
                "[Ana] Creación de tienda cancelada.", "<Ana> sell");
        // The second shop costs 300$, and BUY in upper case is accepted.
        assertHas(run("use Ana 20 64 10", "say Ana BUY", "cmd Ana /ks 1 info", "cmd Ana /ks 2 info", "cmd console /ks tiendas"),
                "[Ana] Crear tienda por 300$.", "Modo: SELL", "Modo: BUY", "Ubicación: 20, 64, 10");
    }

    @Test
    void sneakClickAnnouncesThePriceAndLimitThatCreationApplies() {
        start();
        lookAtChest("Ana", 10, 10);
        // The limit is raised to 5, and the chest at 11 64 10 makes a double chest, so both the
        // announced and the charged price are 1.5 x 100 = 150$.
        assertHas(run("op Ana", "cmd Ana /ksa user Ana shops 5", "setblock 11 64 10 CHEST", "sneak Ana on", "use Ana 10 64 10", "say Ana sell"),
                "[Ana] Crear tienda por 150$.", "[Ana] Capacidad usada: 0/5 unidades.", "[Ana] Coste: 150$ desde tu banco.");
    }

    @Test
    void expandBySneakClickWithChestOrByManagementMenu() throws Exception {
        start();
        createShop("Ana", 10, 10, "sell");
        // With chests in hand, sneak-use places the second half at 10 64 9 and uses up one of the
        // two chests given.
        assertHas(run("give Ana CHEST 2", "sneak Ana on", "use Ana 10 64 10", "block 10 64 9", "inv Ana"),
                "[Ana] Tienda ampliada. Coste: 150$.", "[Ana] Tienda ampliada a 18 espacios de producto (2 páginas).",
                "10 64 9 CHEST", "0 CHEST x1");
        assertHas(run("use Ana 10 64 10"), "[Ana] Esta tienda ya está ampliada.");
        createShop("Bob", 20, 10, "buy");
        // Stone on all four sides leaves no air for the second chest.
        assertHas(run("setblock 19 64 10 STONE", "setblock 21 64 10 STONE", "setblock 20 64 9 STONE", "setblock 20 64 11 STONE",
                "give Bob CHEST", "sneak Bob on", "use Bob 20 64 10"), "[Bob] Necesitas un bloque de aire al lado del cofre para ampliarlo.");
        assertHas(run("sneak Bob off", "use Bob 20 64 10", "click Bob 7", "screen Bob"), "Ampliar tienda", "11 GOLD_INGOT x1 Coste de ampliación | 150$");
        assertHas(run("click Bob 15", "cmd console /ks tiendas"), "[Bob] Tienda ampliada. Coste: 150$.",
                "#1 Tienda de Ana — 0/18 productos", "#2 Tienda de Bob — 0/18 productos");
        // Each player pays 1000 - 100 - 150 = 750$. 900$ would mean one expansion went uncharged.
        assertHas(balances(), ": 750");
        assertFalse(balances().contains(": 900"));
    }

    @Test
    void nextShopPriceFollowsBaseMultiplierAndRounding() {
        // base 120 x 1.5 gives 120 then 180, rounded to units of 50 (or not at all)
        String[][] cases = {{"CEILING", "150", "200"}, {"FLOOR", "100", "150"}, {"NEAREST", "100", "200"}, {"OFF", "120", "180"}};
        for (int i = 0; i < cases.length; i++) {
            config("shops:\n  creation-cost:\n    base-price: 120\n    multiplier: 1.5\n    rounding:\n      enabled: "
                    + !cases[i][0].equals("OFF") + "\n      unit: 50\n      mode: " + cases[i][0] + "\n");
            // A restart makes each new config take effect. A fresh player at a new x keeps the
            // price at the base. NEAREST picks 100 for 120 and 200 for 180 as the closer
            // multiples.
            if (i == 0) start(); else restart();
            String player = "P" + i;
            lookAtChest(player, 10 + 5 * i, 10);
            assertHas(run("sneak " + player + " on", "use " + player + " " + (10 + 5 * i) + " 64 10", "say " + player + " sell"),
                    "Crear tienda por " + cases[i][1] + "$.", "Coste: " + cases[i][1] + "$ desde", "Siguiente tienda: " + cases[i][2] + "$.");
        }
    }

    @Test
    void limitCountsUnitsOfNineProductSlots() {
        config("shops:\n  max-per-player: 3\n");
        start();
        createShop("Ana", 10, 10, "sell");
        // A double chest counts 2 units, so with the first shop's 1 the limit of 3 is reached and
        // no next price is shown.
        String out = run("setblock 21 64 10 CHEST") + createShop("Ana", 20, 10, "sell");
        assertHas(out, "[Ana] Coste: 450$ desde tu banco.");
        assertFalse(out.contains("Siguiente tienda"), out);
        // Both command and sneak-click creation refuse another shop.
        assertHas(createShop("Ana", 30, 10, "sell") + run("sneak Ana on", "use Ana 30 64 10"),
                "[Ana] Has alcanzado tu límite de 3 tiendas.", "[Ana] No puedes crear otra tienda.");
    }
}
