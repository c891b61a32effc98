// Stand-in for the KelfuCash plug-in: KelfuShop only holds this service, it calls none of its members.
package com.lanlaria.money.service;

import com.lanlaria.money.economy.VaultService;
import com.lanlaria.money.item.BanknoteManager;

public class MoneyService {
    private final VaultService vaultService;
    private final BanknoteManager banknoteManager;

    public MoneyService(VaultService vaultService, BanknoteManager banknoteManager) {
        this.vaultService = vaultService;
        this.banknoteManager = banknoteManager;
    }
}
