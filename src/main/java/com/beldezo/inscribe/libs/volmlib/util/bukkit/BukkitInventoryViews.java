package com.beldezo.inscribe.libs.volmlib.util.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * InventoryView changed from a class to an interface in 1.21, so a direct call compiled against
 * one breaks on the other; reflection bridges the mismatch.
 */
public final class BukkitInventoryViews {
    private BukkitInventoryViews() {
    }

    public static Inventory top(InventoryView view) {
        try {
            return view.getTopInventory();
        } catch (IncompatibleClassChangeError error) {
            try {
                return (Inventory) InventoryView.class.getMethod("getTopInventory").invoke(view);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot read the top inventory", exception);
            }
        }
    }
}
