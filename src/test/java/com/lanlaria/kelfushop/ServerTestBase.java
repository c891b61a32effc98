package com.lanlaria.kelfushop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlaria.money.MoneyPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder with KelfuCash, PlaceholderAPI and KelfuShop
 * loaded the way the start command loads them, and drives it with console lines.
 */
abstract class ServerTestBase {

    @TempDir
    Path folder;

    Server server;

    /** Everything the server printed since the last start, plug-in logs included. */
    ByteArrayOutputStream console;

    /** Every player starts with 1000$ in the bank. */
    Server start() {
        write("plugins/KelfuCash/config.yml", "starting-balance: 1000\n");
        console = new ByteArrayOutputStream();
        server = new Server(folder.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start(List.of(location(MoneyPlugin.class), location(PlaceholderAPIPlugin.class), location(KelfuShop.class)));
        return server;
    }

    void restart() {
        server.stop();
        start();
    }

    /** Runs the console lines in order and returns everything they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.run(line)).append('\n');
        }
        return out.toString();
    }

    /** A chest at x 64 z that the player stands beside and looks at. */
    String lookAtChest(String player, int x, int z) {
        return run("join " + player, "setblock " + x + " 64 " + z + " CHEST",
                "tp " + player + " " + x + " 64 " + (z + 2), "look " + player + " " + x + " 64 " + z);
    }

    /** Creates a player shop on a new chest at x 64 z by command. */
    String createShop(String player, int x, int z, String mode) {
        return lookAtChest(player, x, z) + run("cmd " + player + " /ks tienda " + mode);
    }

    void write(String path, String content) {
        try {
            Path file = folder.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    String read(String path) throws IOException {
        return Files.readString(folder.resolve(path));
    }

    static void assertHas(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "expected \"" + text + "\" in:\n" + output);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static File location(Class<?> type) {
        try {
            return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
