// Stands in for org.bukkit.inventory.meta.Repairable (every item's meta is one, as on the server).
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    int getRepairCost();
    void setRepairCost(int cost);
}
