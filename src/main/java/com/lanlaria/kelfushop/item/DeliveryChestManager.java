/*
 * Marks tile-entity blocks as delivery chests for a shop by storing the shop id and an optional
 * owner UUID in the block's persistent data. Each mark is mirrored in delivery-chests.yml under
 * chests.<world>:<x>:<y>:<z>. The block data decides isDeliveryChest and getShopId, while the file
 * lets findOwnedChest locate a player's chest for a shop. mark and unmark change both the block
 * and the file, and they save the file on every call.
 */
package com.lanlaria.kelfushop.item;

import com.lanlaria.kelfushop.KelfuShop;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class DeliveryChestManager {
    private final KelfuShop plugin;
    private final NamespacedKey shopKey;
    private final NamespacedKey ownerKey;
    private final File file;
    private final FileConfiguration config;
    /**
     * Creates the data folder and an empty file when they are missing, then loads the
     * configuration once and keeps it in memory for all later edits.
     */
    public DeliveryChestManager(KelfuShop plugin){this.plugin=plugin;shopKey=new NamespacedKey(plugin,"delivery_shop_id");ownerKey=new NamespacedKey(plugin,"delivery_owner");file=new File(plugin.getDataFolder(),"delivery-chests.yml");if(!file.exists()){try{if(!plugin.getDataFolder().exists())plugin.getDataFolder().mkdirs();file.createNewFile();}catch(IOException ignored){}}config=YamlConfiguration.loadConfiguration(file);}    public boolean isDeliveryChest(Block block){return getShopId(block)!=null;}
    /**
     * Returns null for a block that is not a tile entity or has no shop id; any stored id,
     * including 0, counts as marked.
     */
    public Integer getShopId(Block block){if(block.getState() instanceof TileState s)return s.getPersistentDataContainer().get(shopKey,PersistentDataType.INTEGER);return null;}
    /**
     * A malformed owner string is treated like a missing owner and gives null.
     */
    public UUID getOwner(Block block){if(block.getState() instanceof TileState s){String raw=s.getPersistentDataContainer().get(ownerKey,PersistentDataType.STRING);if(raw==null)return null;try{return UUID.fromString(raw);}catch(IllegalArgumentException ignored){}}return null;}
    public boolean mark(Block block,int shopId){return mark(block,shopId,null);}
    /**
     * A null owner removes any earlier owner tag, and update(true,false) forces the state onto the
     * block without physics. A block that is not a tile entity returns false and leaves the file
     * unchanged.
     */
    public boolean mark(Block block,int shopId,UUID owner){if(block.getState() instanceof TileState s){s.getPersistentDataContainer().set(shopKey,PersistentDataType.INTEGER,shopId);if(owner==null)s.getPersistentDataContainer().remove(ownerKey);else s.getPersistentDataContainer().set(ownerKey,PersistentDataType.STRING,owner.toString());s.update(true,false);saveEntry(block,shopId,owner);return true;}return false;}
    public boolean unmark(Block block){if(block.getState() instanceof TileState s){s.getPersistentDataContainer().remove(shopKey);s.getPersistentDataContainer().remove(ownerKey);s.update(true,false);removeEntry(block);return true;}return false;}
    /**
     * Returns the first entry whose owner and shop both match. Entries in worlds that are not
     * loaded are skipped, and so are blocks that no longer carry the tag.
     */
    public Block findOwnedChest(Player player,int shopId){if(player==null)return null;ConfigurationSection section=config.getConfigurationSection("chests");if(section==null)return null;for(String key:section.getKeys(false)){String owner=section.getString(key+".owner");int shop=section.getInt(key+".shop",-1);if(!player.getUniqueId().toString().equals(owner)||shop!=shopId)continue;String worldName=section.getString(key+".world");World world=worldName==null?null:plugin.getServer().getWorld(worldName);if(world==null)continue;Block block=world.getBlockAt(section.getInt(key+".x"),section.getInt(key+".y"),section.getInt(key+".z"));if(isDeliveryChest(block))return block;}return null;}
    /**
     * A block at 10,64,-5 in world "world" gets the key world:10:64:-5.
     */
    private String key(Block block){return block.getWorld().getName()+":"+block.getX()+":"+block.getY()+":"+block.getZ();}
    private void saveEntry(Block block,int shopId,UUID owner){String path="chests."+key(block);config.set(path+".world",block.getWorld().getName());config.set(path+".x",block.getX());config.set(path+".y",block.getY());config.set(path+".z",block.getZ());config.set(path+".shop",shopId);config.set(path+".owner",owner==null?null:owner.toString());save();}
    private void removeEntry(Block block){config.set("chests."+key(block),null);save();}
    private void save(){try{config.save(file);}catch(IOException e){plugin.getLogger().warning("No se pudo guardar delivery-chests.yml: "+e.getMessage());}}
}
