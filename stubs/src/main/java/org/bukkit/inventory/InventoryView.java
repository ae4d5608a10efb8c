// Stands in for org.bukkit.inventory.InventoryView: an open menu (top) over the player's inventory.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    String getTitle();
}
