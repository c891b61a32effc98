/*
 * Bukkit entry point that loads three YAML data files beside config.yml, builds the shop managers
 * and services, and wires commands, listeners and an optional PlaceholderAPI expansion. Other
 * classes reach every manager and the three shared FileConfiguration objects through the getters,
 * so those objects are live, in-memory state that reaches disk only through the matching save
 * method. On disable each shop held by ShopManager is handed to saveShop before the three data
 * files are written. The reload methods replace the in-memory configurations from disk and have
 * ShopManager reload its shops.
 */
package com.lanlaria.kelfushop;

import com.lanlaria.kelfushop.command.KsAdminCommand;
import com.lanlaria.kelfushop.command.KsCommand;
import com.lanlaria.kelfushop.command.KsTabCompleter;
import com.lanlaria.kelfushop.command.KsaCommand;
import com.lanlaria.kelfushop.gui.ShopGuiListener;
import com.lanlaria.kelfushop.gui.ShopGuiManager;
import com.lanlaria.kelfushop.item.AdminToolManager;
import com.lanlaria.kelfushop.item.DeliveryChestManager;
import com.lanlaria.kelfushop.item.RecoveryChestManager;
import com.lanlaria.kelfushop.listener.DeliveryChestListener;
import com.lanlaria.kelfushop.listener.RecoveryChestListener;
import com.lanlaria.kelfushop.listener.ShopBreakListener;
import com.lanlaria.kelfushop.listener.ShopListener;
import com.lanlaria.kelfushop.placeholder.ShopExpansion;
import com.lanlaria.kelfushop.service.PlayerShopService;
import com.lanlaria.kelfushop.service.PlayerShopSettingsService;
import com.lanlaria.kelfushop.service.TransactionLogger;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopManager;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class KelfuShop extends JavaPlugin {

    private AdminToolManager adminToolManager;
    private DeliveryChestManager deliveryChestManager;
    private RecoveryChestManager recoveryChestManager;
    private ShopManager shopManager;
    private ShopGuiManager shopGuiManager;
    private PlayerShopService playerShopService;
    private PlayerShopSettingsService playerShopSettingsService;
    private TransactionLogger transactionLogger;

    private File shopsFile;
    private FileConfiguration shopsConfig;

    private File deletedShopsFile;

    private File playerSettingsFile;
    private FileConfiguration playerSettingsConfig;
    private FileConfiguration deletedShopsConfig;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so an edited config is
        // never overwritten.
        saveDefaultConfig();
        // The data files are loaded before any manager is built, so getShopsConfig and the other
        // configuration getters already return loaded objects inside every constructor below.
        createShopsFile();
        createDeletedShopsFile();
        createPlayerSettingsFile();

        // Fields are assigned in this order, so while a constructor runs, getters for managers
        // built after it still return null; PlayerShopService is built last, after the settings
        // service and logger.
        adminToolManager = new AdminToolManager(this);
        deliveryChestManager = new DeliveryChestManager(this);
        recoveryChestManager = new RecoveryChestManager(this);
        shopManager = new ShopManager(this);
        shopGuiManager = new ShopGuiManager(this);
        playerShopSettingsService = new PlayerShopSettingsService(this);
        transactionLogger = new TransactionLogger(this);
        playerShopService = new PlayerShopService(this);

        // Comando principal en español
        KsCommand ksCommand = new KsCommand(this);
        KsaCommand ksaCommand = new KsaCommand(this);
        // One tab completer instance serves both /ks and /ksa.
        KsTabCompleter tabCompleter = new KsTabCompleter(this);

        // getCommand returns null when plugin.yml does not declare the command; the guard then
        // skips wiring instead of throwing.
        if (getCommand("ks") != null) {
            getCommand("ks").setExecutor(ksCommand);
            getCommand("ks").setTabCompleter(tabCompleter);
        }

        if (getCommand("ksa") != null) {
            getCommand("ksa").setExecutor(ksaCommand);
            getCommand("ksa").setTabCompleter(tabCompleter);
        }

        if (getCommand("ksadmin") != null) {
            getCommand("ksadmin").setExecutor(new KsAdminCommand(this));
        }

        // The expansion is only constructed and registered when PlaceholderAPI is loaded, so the
        // plugin runs without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ShopExpansion(this).register();
            getLogger().info("PlaceholderAPI conectado correctamente.");
        }

        // Listeners are registered after every manager exists, so no event can reach a null
        // getter. ShopBreakListener comes before ShopListener, so it handles a shop break first.
        getServer().getPluginManager().registerEvents(new ShopBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new ShopListener(this), this);

        getServer().getPluginManager().registerEvents(new ShopGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new DeliveryChestListener(this), this);
        getServer().getPluginManager().registerEvents(new RecoveryChestListener(this), this);

        getLogger().info("KelfuShop se ha activado correctamente.");
        getLogger().info("Se han cargado " + shopManager.getShops().size() + " tiendas.");
    }

    @Override
    public void onDisable() {
        // onDisable can run after a failed onEnable left shopManager unassigned; the guard skips
        // the per-shop save in that case.
        if (shopManager != null) {
            for (Shop shop : shopManager.getShops().values()) {
                shopManager.saveShop(shop);
            }
        }

        // These writes come after the loop, so the file is written only after every shop has gone
        // through saveShop.
        saveShopsConfig();
        saveDeletedShopsConfig();
        savePlayerSettingsConfig();

        getLogger().info("KelfuShop se ha desactivado.");
    }

    /**
     * Copies the bundled shops.yml only when no file exists (replace is false), then loads
     * whatever is on disk.
     */
    private void createShopsFile() {
        shopsFile = new File(getDataFolder(), "shops.yml");

        if (!shopsFile.exists()) {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            saveResource("shops.yml", false);
        }

        shopsConfig = YamlConfiguration.loadConfiguration(shopsFile);
    }

    private void createDeletedShopsFile() {
        deletedShopsFile = new File(getDataFolder(), "deleted-shops.yml");

        if (!deletedShopsFile.exists()) {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            saveResource("deleted-shops.yml", false);
        }

        deletedShopsConfig = YamlConfiguration.loadConfiguration(deletedShopsFile);
    }

    private void createPlayerSettingsFile() {
        playerSettingsFile = new File(getDataFolder(), "player-settings.yml");

        if (!playerSettingsFile.exists()) {
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            saveResource("player-settings.yml", false);
        }

        playerSettingsConfig = YamlConfiguration.loadConfiguration(playerSettingsFile);
    }

    /**
     * Returns quietly if the file was never set up; an IOException is logged and swallowed, so
     * callers go on as if the save succeeded.
     */
    public void savePlayerSettingsConfig() {
        if (playerSettingsConfig == null || playerSettingsFile == null) {
            return;
        }

        try {
            playerSettingsConfig.save(playerSettingsFile);
        } catch (IOException exception) {
            getLogger().severe("No se pudo guardar player-settings.yml.");
            exception.printStackTrace();
        }
    }

    public void saveShopsConfig() {
        if (shopsConfig == null || shopsFile == null) {
            return;
        }

        try {
            shopsConfig.save(shopsFile);
        } catch (IOException exception) {
            getLogger().severe("No se pudo guardar shops.yml.");
            exception.printStackTrace();
        }
    }

    public void saveDeletedShopsConfig() {
        if (deletedShopsConfig == null || deletedShopsFile == null) {
            return;
        }

        try {
            deletedShopsConfig.save(deletedShopsFile);
        } catch (IOException exception) {
            getLogger().severe("No se pudo guardar deleted-shops.yml.");
            exception.printStackTrace();
        }
    }

    /**
     * Reloading from disk drops any change made to shopsConfig since the last saveShopsConfig,
     * then ShopManager rebuilds its shops.
     */
    public void reloadShopsConfig() {
        shopsConfig = YamlConfiguration.loadConfiguration(shopsFile);

        if (shopManager != null) {
            shopManager.loadShops();
        }
    }

    /**
     * All three data files and config.yml are re-read, discarding unsaved in-memory edits; only
     * shops are rebuilt, while code holding an earlier FileConfiguration object keeps the old one,
     * so callers should fetch through the getters each time.
     */
    public void reloadPluginData() {
        reloadConfig();

        shopsConfig = YamlConfiguration.loadConfiguration(shopsFile);
        playerSettingsConfig = YamlConfiguration.loadConfiguration(playerSettingsFile);
        deletedShopsConfig = YamlConfiguration.loadConfiguration(deletedShopsFile);

        if (shopManager != null) {
            shopManager.loadShops();
        }
    }

    public DeliveryChestManager getDeliveryChestManager() {
        return deliveryChestManager;
    }

    public RecoveryChestManager getRecoveryChestManager() {
        return recoveryChestManager;
    }

    public AdminToolManager getAdminToolManager() {
        return adminToolManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public ShopGuiManager getShopGuiManager() {
        return shopGuiManager;
    }

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    public PlayerShopSettingsService getPlayerShopSettingsService() {
        return playerShopSettingsService;
    }

    public PlayerShopService getPlayerShopService() {
        return playerShopService;
    }

    /**
     * Returns the shared live object: edits made by callers are seen by every other user and
     * persist only after saveShopsConfig.
     */
    public FileConfiguration getShopsConfig() {
        return shopsConfig;
    }

    public FileConfiguration getPlayerSettingsConfig() {
        return playerSettingsConfig;
    }

    public FileConfiguration getDeletedShopsConfig() {
        return deletedShopsConfig;
    }
}
