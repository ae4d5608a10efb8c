// Stands in for org.bukkit.inventory.InventoryView: a menu (top) over the player's inventory (bottom).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();

    default void close() { getPlayer().closeInventory(); }

    default Inventory getInventory(int rawSlot) {
        return rawSlot < 0 ? null : rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    // Raw slots below the menu map to storage 9-35, then the hotbar 0-8, as on the real server.
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }
}
