/*
 * Drives the shop plugin's chest menus end to end by sending console scripts to a test server and
 * passing the printed output, with expected Spanish fragments, to assertHas. shop() sets up the
 * state each test builds on: a config with a zero transaction cooldown, Ana's shop at 10 64 10 in
 * sell or buy mode with a diamond product, and Bob online. at() and as() turn a short list of
 * steps into one script that opens a shop chest and then clicks or acts as one player, so one call
 * returns everything that visit printed. Tests often join several such results before one
 * assertHas, and log() supplies the transaction log for the money checks.
 */
package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShopMenusTest extends ServerTestBase {

    private void shop(String mode, String config) {
        // The extra YAML is appended after the transactions block, so config must hold further
        // top-level keys, as the taxes block in the truncation test does; an empty string leaves
        // only the zero cooldown.
        write("plugins/KelfuShop/config.yml", "transactions:\n  cooldown-milliseconds: 0\n" + config);
        start();
        createShop("Ana", 10, 10, mode);
        // The addproduct arguments come back on the customer screen as product slot 9, "Precio:
        // 100$ por 1" and "Stock: 5".
        run("give Ana DIAMOND 1", "cmd Ana /ks 1 addproduct 9 100 5", "join Bob");
    }

    // Opens the chest at x 64 x, then each step: a slot number is clicked, "say 5" / "screen" / "inv" act as the player.
    private String at(String player, int x, String... steps) {
        List<String> lines = new ArrayList<>(List.of("use " + player + " " + x + " 64 " + x));
        for (String step : steps) {
            // A step of digits, optionally followed by " shift", becomes a click by this player;
            // any other step gets the player's name after its first word, so "say 5" becomes "say
            // Bob 5" and "give STONE 2176" becomes "give Ana STONE 2176".
            lines.add(step.matches("\\d+( shift)?") ? "click " + player + " " + step
                    : step.replaceFirst("^(\\w+)", "$1 " + player));
        }
        // All lines go to a single run call, so the returned text holds the output of the whole
        // visit, the chest opening included.
        return run(lines.toArray(String[]::new));
    }

    private String as(String player, String... steps) {
        // Visits the shop that shop() creates at 10 64 10; calls to at() with another x reach the
        // second shop at 30 or the admin shop at 20.
        return at(player, 10, steps);
    }

    private String log() throws Exception {
        // The money tests look here for PURCHASE and SALE lines with their total and tax.
        return read("plugins/KelfuShop/transactions.log");
    }

    @Test
    void customerViewShowsShopProductsOnTwoPagesAndCloses() {
        shop("sell", "");
        assertHas(as("Bob", "screen"), "Tienda • VENTA | Ana", "0 NAME_TAG x1 Ana", "1 EMERALD x1 TIENDA DE VENTA",
                "9 DIAMOND x1 - | Precio: 100$ por 1 | Stock: 5", "Página 1/1");
        // Ana's clicks 7 then 15 pay 150$ to enlarge the shop to two pages; product slot 18 then
        // shows on page two at menu slot 9, and after Bob's click on 8 the screen step fails with
        // the server's no-inventory message, which shows that 8 closed the menu.
        assertHas(as("Ana", "7", "15") + run("cmd Ana /ks 1 addproduct 18 7 2") + as("Bob", "7", "screen", "8", "screen"),
                "Tienda ampliada. Coste: 150$.", "Página 2/2", "9 DIAMOND x1 - | Precio: 7$ por 1 | Stock: 2",
                "Bob has no inventory open");
    }

    @Test
    void buyingFromSellShopPaysShopDeliversItemsAndLogs() throws Exception {
        shop("sell", "");
        // Product 10 costs 5000$, more than Bob can pay, and Cid's 2304 stones are 36 stacks of
        // 64, which leave him no room for a diamond.
        run("cmd Ana /ks 1 addproduct 10 5000 1", "join Cid", "give Cid STONE 2304");
        assertHas(as("Bob", "9", "20", "say 9"), "[Bob] No hay suficiente stock.");
        // Asking for 9 is refused against a stock of 5; buying 2 at 100$ costs 200$, leaving Bob
        // 1000 − 200 = 800$, the stock at 3 and the 200$ in the shop's bank.
        assertHas(as("Bob", "9", "20", "say 2", "22", "inv", "4", "screen"), "Compra completada por 200$.", "0 DIAMOND x2",
                "Vault | 800$");
        assertHas(as("Bob", "10", "22"), "[Bob] No tienes suficiente dinero en Vault.");
        assertHas(as("Cid", "9", "22"), "[Cid] No hay stock suficiente o no tienes espacio en el inventario.");
        assertHas(as("Ana", "8", "9"), "[Ana] No puedes comprar ni vender en tu propia tienda.");
        assertHas(as("Bob", "screen") + run("cmd Bob /ks 1 info"), "Stock: 3", "Dinero bancario de la tienda: 200$");
        // No tax is configured in this test, so the logged purchase carries tax=0.
        assertHas(log(), "PURCHASE | buyer=Bob", "total=200 | tax=0");
    }

    private String sold() {
        shop("buy", "");
        // Ana's shops get a 10% rate, the buy shop's bank gets 250$, and Bob sells one of his
        // three diamonds at the 100$ price; callers read the returned output.
        return run("cmd console /ksa tax Ana 10", "cmd Ana /ks 1 dinero deposit 250", "give Bob DIAMOND 3", "join Cid")
                + as("Bob", "9", "22");
    }

    @Test
    void sellingToBuyShopPaysBankLessTaxAndStoresItems() throws Exception {
        // The 100$ sale is taxed 10$, so Bob receives 90$ (1000 + 90 = 1.090$ in Vault), the
        // shop's bank drops to 250 − 100 = 150$ and the diamond is stored for the team.
        assertHas(sold() + run("inv Bob", "cmd console /ksa info 1") + as("Bob", "4", "screen"),
                "Venta completada. Has recibido 90$.", "0 DIAMOND x2", "Vault: 150$", "Objetos almacenados: 1",
                "Vault | 1.090$");
        assertHas(log(), "SALE | seller=Bob", "total=100 | tax=10");
        // Selling 2 more would cost the shop 200$, above its remaining 150$; Cid was never given a
        // diamond, so he holds no matching item.
        assertHas(as("Bob", "9", "20", "say 2", "22"), "La tienda no tiene saldo suficiente para pagar esta operación.");
        assertHas(as("Cid", "9", "22"), "[Cid] No tienes el producto exacto necesario.");
    }

    @Test
    void shiftPaySendsGoodsAndBanknotesToDeliveryChest() {
        shop("sell", "");
        createShop("Ana", 30, 30, "buy");
        run("cmd Ana /ks 2 addproduct 9 100 0", "cmd Ana /ks 2 dinero deposit 100", "give Bob DIAMOND 1");
        // A shift payment routes goods and money through a delivery chest, so with none linked to
        // shop 1 the purchase is refused.
        assertHas(as("Bob", "9", "22 shift"),
                "No tienes un cofre de entregas vinculado a esta tienda. Usa /ks entregas crear <id>.");
        lookAtChest("Bob", 20, 20);
        // The chest Bob looks at is linked first to shop 1 for the shift purchase and then to shop
        // 2 for the shift sale, so it ends up with the bought diamond and the 100$ as one
        // banknote, while Bob, having sold his only diamond, has an empty inventory.
        assertHas(run("cmd Bob /ks entregas crear 1") + as("Bob", "9", "22 shift") + run("cmd Bob /ks entregas crear 2")
                        + at("Bob", 30, "9", "22 shift", "inv") + run("block 20 64 20"),
                "Compra completada por 100$.", "Venta completada. Has recibido 100$.", "(empty)", "DIAMOND x1",
                "PAPER x1 kelfucash:value=100");
    }

    @Test
    void stockRequestReachesTeamAndManagementList() {
        shop("sell", "");
        // Steps 3, 9, 20 and 22 open the request menu, pick product 9, ask for an amount typed in
        // chat and confirm it; the owner is told and the request appears in her list behind menu
        // slot 4.
        assertHas(as("Bob", "3", "9", "20", "say 7", "22"), "[Ana] Bob solicita 7 unidades de DIAMOND.",
                "[Bob] Solicitud enviada al equipo de la tienda.");
        assertHas(as("Ana", "4", "screen"), "9 PAPER x1 DIAMOND | Jugador: Bob | Cantidad solicitada: 7");
        assertHas(as("Ana", "8", "3"), "[Ana] No puedes solicitar stock a tu propia tienda.");
    }

    @Test
    void reviewsKeepOneRatingPerPlayerAndTeamOnlyReadsThem() {
        shop("sell", "");
        run("join Cid");
        // Review buttons 11, 13 and 14 give 2, 4 and 5 stars; Bob's second rating replaces his
        // first, so the average is (2 + 5) / 2 = 3.5 over 2 reviews.
        assertHas(as("Bob", "5", "9", "13") + as("Bob", "5", "9", "11") + as("Cid", "5", "9", "14"),
                "[Bob] Valoración registrada: 4/5.", "[Bob] Valoración registrada: 2/5.", "[Cid] Valoración registrada: 5/5.");
        assertHas(as("Ana", "5", "screen", "9"), "Valoración: 3.5/5 (2 reseñas)", "[Ana] No puedes reseñar tu propia tienda.");
    }

    @Test
    void customerSeesOwnMoneyRequestsAndDeliveryChest() {
        shop("sell", "");
        run("give Bob PAPER 3 kelfucash:value=100");
        // Bob's three 100$ notes count as 300$ of cash beside his 1.000$ in Vault, and the
        // delivery entry tells him how to create a chest while he has none.
        assertHas(as("Bob", "4", "screen", "18", "2", "screen"), "Vault | 1.000$", "Efectivo | 300$",
                "Cofre de entrega | No tienes uno. Usa /ks entregas crear 1");
        lookAtChest("Bob", 20, 20);
        // Once the chest at 20 64 20 is linked, Bob's request for 4 diamonds shows in his own list
        // and the delivery entry gives the chest's position.
        assertHas(run("cmd Bob /ks entregas crear 1") + as("Bob", "3", "9", "20", "say 4", "22", "6", "screen"),
                "0 PAPER x1 DIAMOND | Cantidad solicitada: 4", "Cofre de entrega | Posición: 20, 64, 20");
    }

    @Test
    void managementAddsPricesStocksRemovesAndReplacesProducts() {
        shop("sell", "");
        run("give Ana STONE 10", "hold Ana 1");
        // Ana adds the stone she holds as a product and prices it at 30$; asking to stock 50 fails
        // because she has only 10 stones.
        assertHas(as("Ana", "2", "18", "1", "say 30", "2", "say 50"), "Producto añadido. Configura el precio",
                "Precio actualizado a 30$.", "No tienes suficientes objetos idénticos.");
        // Restocking 5 leaves 4 stones in her slot 1; removing the product next gives the 5 back,
        // 4 + 5 = 9.
        assertHas(as("Ana", "2", "10", "2", "say 5", "screen", "inv"), "Stock repuesto: +5.", "6 BARREL x1 Stock actual | 5",
                "7 GOLD_BLOCK x1 Precio actual | 30$", "1 STONE x4");
        assertHas(run("click Ana 3", "inv Ana"), "Producto eliminado y stock devuelto.", "1 STONE x9");
        // Replacing product 9 with the held stone returns its diamond stock, and her stone stack
        // goes from 9 to 8 while menu slot 4 shows one STONE.
        assertHas(run("click Ana 2", "click Ana 9", "click Ana 5", "inv Ana", "screen Ana"),
                "Producto cambiado. El stock anterior fue devuelto.", "0 DIAMOND x6", "1 STONE x8", "4 STONE x1");
    }

    @Test
    void financeMenuMovesBankAndCashByChatAmounts() {
        shop("sell", "");
        run("give Ana PAPER 1 kelfucash:value=100");
        // The 5000$ deposit is refused, 300$ goes in, 500$ is more than the shop's 300$, and 100$
        // comes out, leaving 200$ in the shop's Vault.
        assertHas(as("Ana", "3", "20", "say 5000", "20", "say 300", "21", "say 500", "21", "say 100", "screen"),
                "No tienes suficiente dinero en Vault.", "Depositados 300$.", "La tienda no tiene suficiente saldo.",
                "Retirados 100$.", "4 GOLD_BLOCK x1 Vault de la tienda | 200$");
        // Ana's single 100$ note goes into the shop's cash and comes back out as the same kind of
        // note.
        assertHas(run("click Ana 23", "say Ana 100", "screen Ana", "click Ana 24", "say Ana 100", "inv Ana"),
                "Depositados 100$ en efectivo.", "Efectivo de la tienda | 100$", "Retirados 100$ en efectivo.",
                "PAPER x1 kelfucash:value=100");
        // 700$ matches a 1.000$ start like Bob's, less the 100$ a shop costs at creation, less the
        // 300$ deposit, plus the 100$ withdrawal.
        assertHas(run("click Ana 18", "click Ana 8", "click Ana 4", "screen Ana"), "Vault | 700$");
    }

    @Test
    void buyShopTeamClaimsStoredItems() {
        sold();
        // The claim button reports one received item; claiming adds it to Ana's own diamond
        // (DIAMOND x2), and a second click finds nothing left.
        assertHas(as("Ana", "screen", "18", "inv", "18"), "Reclamar productos | Objetos recibidos: 1",
                "Has reclamado todos los productos almacenados.", "0 DIAMOND x2", "No hay productos almacenados para reclamar.");
    }

    @Test
    void chatAmountsCancelAndRefuseNonNumbersAndZero() {
        shop("sell", "");
        // "abc" fails the digits check and "0" the range check, but the prompt stays open, so "7"
        // still sets the price.
        assertHas(as("Ana", "9", "1", "say abc", "say 0", "say 7"), "Introduce únicamente un número entero positivo.",
                "Introduce un número entre 1 y 2147483647.", "Precio actualizado a 7$.");
        // After CANCELAR no prompt is pending, so "8" prints as ordinary chat and the price stays
        // 7.
        assertHas(as("Ana", "9", "1", "say CANCELAR", "say 8") + run("cmd console /ksa info 1"), "Entrada cancelada.",
                "<Ana> 8", "precio 7");
    }

    @Test
    void priceOfQuantityIsTruncatedAndTaxComesOffTheShopCredit() throws Exception {
        shop("sell", "taxes:\n  default-rate: 20\n");
        lookAtChest("Ana", 20, 20);
        // Products 10, 11 and the admin shop's 9 are templates of a stack of 16 diamonds.
        run("op Ana", "give Ana DIAMOND 15", "cmd Ana /ks 1 addproduct 10 100 64", "cmd Ana /ks 1 addproduct 11 10 64",
                "cmd console /ksa tax Ana 10", "cmd Ana /ksa create", "cmd Ana /ks 2 addproduct 9 50 64");
        // Prices are per 16-diamond template and truncated: 5 of product 10 cost 5 × 100 / 16 =
        // 31.25, so 31$, and 7 from the admin shop cost 7 × 50 / 16 = 21.875, so 21$, while
        // product 11 at 10$ per 16 is refused as unpriced.
        assertHas(as("Bob", "10", "20", "say 5", "22") + as("Bob", "11", "22") + at("Bob", 20, "9", "20", "say 7", "22"),
                "Compra completada por 31$.", "El precio de este producto todavía no está configurado.",
                "Compra completada por 21$.");
        // Ana's 10% rate takes 3$ of 31 and leaves 28$; the admin shop uses the 20% default,
        // taking 4$ of 21 and leaving 17$; Bob pays 1000 − 31 − 21 = 948$.
        assertHas(run("cmd console /ksa info 1", "cmd console /ksa info 2") + as("Bob", "4", "screen"), "Vault: 28$",
                "Vault: 17$", "Vault | 948$");
        assertHas(log(), "total=31 | tax=3", "owner=SERVER", "total=21 | tax=4");
    }

    @Test
    void menuCashFindsExactCombinationsOfNotes() {
        shop("sell", "");
        // Ana holds notes of 5, 2, 2, 2, 100, 100, 100 and 50.
        run("give Ana PAPER 1 kelfucash:value=5", "give Ana PAPER 3 kelfucash:value=2", "give Ana PAPER 3 kelfucash:value=100",
                "give Ana PAPER 1 kelfucash:value=50");
        // 6 is paid with the three 2s, 1 has no combination, and the deposits add up to 6 + 5 +
        // 300 + 50 = 361$; withdrawing 353 would leave 8 behind, which no set of the 5 and the 2s
        // makes, so the shop refuses.
        assertHas(as("Ana", "3", "23", "say 6", "23", "say 1", "23", "say 5", "23", "say 100", "23", "say 100", "23",
                        "say 100", "23", "say 50", "24", "say 353", "screen"),
                "Depositados 6$ en efectivo.", "No tienes una combinación exacta de billetes.",
                "La tienda no tiene una combinación exacta de billetes.", "Efectivo de la tienda | 361$");
        // 356 needs every 100, the 50 and the three 2s, not the 5.
        assertHas(run("click Ana 24", "say Ana 356", "screen Ana", "inv Ana"), "Retirados 356$ en efectivo.",
                "Efectivo de la tienda | 5$", "PAPER x3 kelfucash:value=100", "PAPER x1 kelfucash:value=50",
                "PAPER x3 kelfucash:value=2");
    }

    @Test
    void chatAmountsBeyondIntRangeAreRefusedAndThePromptStaysPending() {
        shop("sell", "");
        // The upper limit is 2147483647, Integer.MAX_VALUE: -5 gets the digits message, one more
        // than the limit gets the range message and a 20-digit number the too-large one; each
        // refusal keeps the prompt, so the last, valid amount reaches the stock check against 5.
        assertHas(as("Bob", "9", "20", "say -5", "say 2147483648", "say 99999999999999999999", "say 2147483647"),
                "Introduce únicamente un número entero positivo.", "Introduce un número entre 1 y 2147483647.",
                "El número es demasiado grande.", "[Bob] No hay suficiente stock.");
    }

    @Test
    void roomIsCheckedForAllNotesAndGoodsBeforeAnythingMoves() {
        shop("sell", "");
        createShop("Ana", 30, 30, "buy");
        lookAtChest("Bob", 20, 20);
        // Editing shop 1's product 9 with 1 and 65 makes a purchase of 65 diamonds, one more than
        // a stack, possible; Bob's 1664 stones are 26 stacks of 64.
        run("cmd Ana /ks 2 addproduct 9 90 0", "cmd Ana /ks 2 dinero deposit 90", "cmd Ana /ks 1 edit 9 1 65",
                "give Ana PAPER 1 kelfucash:value=100", "give Ana PAPER 1 kelfucash:value=50",
                "cmd Bob /ks entregas crear 2", "give Bob STONE 1664", "use Bob 20 64 20");
        // Ana's inventory and Bob's delivery chest end up with one free slot each; 90$ is paid as 50 + 20 + 20.
        for (int raw = 27; raw < 63; raw++) {
            // Raw slots 27 to 62 are Bob's side of the chest view, so each shift-click moves one
            // of his stone stacks into the delivery chest.
            run("click Bob " + raw + " shift");
        }
        // Ana's 150$ goes in as her two notes; once 2176 more stones (34 stacks) fill all but one
        // of her slots, the 100 and 50 notes cannot both come back, so the shop's cash stays 150$.
        assertHas(as("Ana", "3", "23", "say 150", "give STONE 2176", "24", "say 150", "screen"),
                "No tienes espacio suficiente para los billetes.", "Efectivo de la tienda | 150$");
        // The 90$ sale would arrive as three notes, but the chest has one free slot, so the sale
        // is refused and shop 2 keeps its 90$.
        assertHas(run("give Bob DIAMOND 1") + at("Bob", 30, "9", "22 shift") + run("cmd console /ksa info 2"),
                "El cofre de entregas no tiene espacio para el dinero.", "Vault: 90$");
        // 65 diamonds need two slots at a stack size of 64, one more than the chest has free, and
        // the check that follows shows that none arrived.
        assertHas(run("cmd Bob /ks entregas crear 1") + as("Bob", "9", "20", "say 65", "22 shift"),
                "El cofre de entregas no tiene espacio suficiente.");
        assertFalse(run("block 20 64 20").contains("DIAMOND"));
    }
}
