// Stand-in for the Bukkit API (Minecraft server): a human with an inventory and an open screen.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder {
    String getName();

    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view, or null when no inventory is open. */
    InventoryView getOpenInventory();

    Location getLocation();

    World getWorld();
}
