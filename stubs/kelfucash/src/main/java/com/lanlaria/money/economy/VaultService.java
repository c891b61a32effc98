// Stand-in for the KelfuCash plug-in: each player's bank balance, kept in plugins/KelfuCash/balances.yml.
package com.lanlaria.money.economy;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultService {
    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration balances;

    public VaultService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "balances.yml");
        this.balances = YamlConfiguration.loadConfiguration(file);
    }

    /** A player seen for the first time gets starting-balance from config.yml (0 when unset). */
    public int getBalance(Player player) {
        String key = player.getUniqueId().toString();
        if (!balances.contains(key)) {
            balances.set(key, Math.max(0, plugin.getConfig().getInt("starting-balance", 0)));
            save();
        }
        return balances.getInt(key);
    }

    public boolean withdraw(Player player, int amount) {
        int balance = getBalance(player);
        if (amount < 0 || balance < amount) {
            return false;
        }
        balances.set(player.getUniqueId().toString(), balance - amount);
        save();
        return true;
    }

    public boolean deposit(Player player, int amount) {
        int balance = getBalance(player);
        if (amount < 0 || (long) balance + amount > Integer.MAX_VALUE) {
            return false;
        }
        balances.set(player.getUniqueId().toString(), balance + amount);
        save();
        return true;
    }

    private void save() {
        try {
            balances.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar balances.yml: " + exception.getMessage());
        }
    }
}
