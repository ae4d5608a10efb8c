// Stands in for org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    int firstEmpty();
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    void clear();
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
}
