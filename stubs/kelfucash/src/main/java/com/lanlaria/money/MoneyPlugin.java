// Stand-in for the KelfuCash plug-in: only what KelfuShop calls, written from those calls.
package com.lanlaria.money;

import com.lanlaria.money.economy.VaultService;
import com.lanlaria.money.item.BanknoteManager;
import com.lanlaria.money.service.MoneyService;

import org.bukkit.plugin.java.JavaPlugin;

public class MoneyPlugin extends JavaPlugin {
    private VaultService vaultService;
    private BanknoteManager banknoteManager;
    private MoneyService moneyService;

    @Override
    public void onEnable() {
        vaultService = new VaultService(this);
        banknoteManager = new BanknoteManager();
        moneyService = new MoneyService(vaultService, banknoteManager);
    }

    public VaultService getVaultService() {
        return vaultService;
    }

    public BanknoteManager getBanknoteManager() {
        return banknoteManager;
    }

    public MoneyService getMoneyService() {
        return moneyService;
    }
}
