/*
 * Turns a deleted shop's block into a recovery chest and keeps the shop's goods in the
 * deleted-shops configuration under recovery-storage. createForDeletedShop needs the shop already
 * recorded under deleted-shops.admin or deleted-shops.player. getContents and setContents read and
 * replace that stored list. The block markers only tell which shop a recovery chest belongs to.
 */
package com.lanlaria.kelfushop.item;

import com.lanlaria.kelfushop.KelfuShop;
import com.lanlaria.kelfushop.shop.Shop;
import com.lanlaria.kelfushop.shop.ShopItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class RecoveryChestManager {
    private final KelfuShop plugin;
    private final NamespacedKey recoveryKey;
    private final NamespacedKey shopKey;
    public RecoveryChestManager(KelfuShop plugin){this.plugin=plugin;recoveryKey=new NamespacedKey(plugin,"returned_stock_chest");shopKey=new NamespacedKey(plugin,"returned_stock_shop_id");}    public boolean isRecoveryChest(Block block){return getShopId(block)!=null;}
    /**
     * Both markers are required: without the true boolean the shop id is ignored and null is
     * returned.
     */
    public Integer getShopId(Block block){if(block.getState() instanceof TileState s){Boolean marker=s.getPersistentDataContainer().get(recoveryKey,PersistentDataType.BOOLEAN);if(!Boolean.TRUE.equals(marker))return null;return s.getPersistentDataContainer().get(shopKey,PersistentDataType.INTEGER);}return null;}
    /**
     * Does nothing if there is no deleted-shop record. The old list is cleared before the indexed
     * entries 0..n-1 are written, so no stale index is left behind. The block work runs on the
     * main thread, and any block that is not a chest becomes a chest before it is tagged.
     */
    public void createForDeletedShop(Shop shop){if(shop==null)return;String path=findDeletedPath(shop.getId());if(path==null)return;List<ItemStack> contents=collect(shop);plugin.getDeletedShopsConfig().set(path+".recovery-storage",null);for(int i=0;i<contents.size();i++)plugin.getDeletedShopsConfig().set(path+".recovery-storage."+i,contents.get(i));plugin.saveDeletedShopsConfig();plugin.getServer().getScheduler().runTask(plugin,()->{Block block=shop.getLocation().getBlock();if(block.getType()!=Material.CHEST&&block.getType()!=Material.TRAPPED_CHEST)block.setType(Material.CHEST);BlockState state=block.getState();if(state instanceof TileState ts){ts.getPersistentDataContainer().set(recoveryKey,PersistentDataType.BOOLEAN,true);ts.getPersistentDataContainer().set(shopKey,PersistentDataType.INTEGER,shop.getId());ts.update(true,false);}});}
    public void remove(Block block){if(block.getState() instanceof TileState s){s.getPersistentDataContainer().remove(recoveryKey);s.getPersistentDataContainer().remove(shopKey);s.update(true,false);}}
    /**
     * Air and unreadable entries are dropped, so the list can be shorter than what was stored; an
     * unknown id gives an empty list.
     */
    public List<ItemStack> getContents(int id){String path=findDeletedPath(id);List<ItemStack> result=new ArrayList<>();if(path==null)return result;ConfigurationSection section=plugin.getDeletedShopsConfig().getConfigurationSection(path+".recovery-storage");if(section==null)return result;for(String key:section.getKeys(false)){ItemStack item=plugin.getDeletedShopsConfig().getItemStack(path+".recovery-storage."+key);if(item!=null&&!item.getType().isAir())result.add(item);}return result;}
    /**
     * A null list only clears the stored contents.
     */
    public void setContents(int id,List<ItemStack> items){String path=findDeletedPath(id);if(path==null)return;plugin.getDeletedShopsConfig().set(path+".recovery-storage",null);if(items!=null)for(int i=0;i<items.size();i++)plugin.getDeletedShopsConfig().set(path+".recovery-storage."+i,items.get(i));plugin.saveDeletedShopsConfig();}
    /**
     * Admin records are checked first, so an id present in both categories resolves to the admin
     * path.
     */
    private String findDeletedPath(int id){for(String category:List.of("admin","player")){String path="deleted-shops."+category+"."+id;if(plugin.getDeletedShopsConfig().contains(path))return path;}return null;}
    /**
     * Stock is split by max stack size: 150 of an item that stacks to 64 gives 64, 64 and 22. Zero
     * or negative stock adds nothing.
     */
    private List<ItemStack> collect(Shop shop){List<ItemStack> result=new ArrayList<>();for(ShopItem shopItem:shop.getItems().values()){int remaining=shopItem.getStock();ItemStack prototype=shopItem.getItem().clone();while(remaining>0){int amount=Math.min(remaining,prototype.getMaxStackSize());ItemStack item=prototype.clone();item.setAmount(amount);result.add(item);remaining-=amount;}}result.addAll(shop.getItemStorage());result.addAll(shop.getCashStorage());return result;}
}
