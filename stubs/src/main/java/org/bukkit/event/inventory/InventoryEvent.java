// Stands in for org.bukkit.event.inventory.InventoryEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;
    // The view's player; the stand-in's views do not carry it.
    final HumanEntity who;

    protected InventoryEvent(InventoryView transaction, HumanEntity who) {
        this.transaction = transaction;
        this.who = who;
    }

    public Inventory getInventory() { return transaction.getTopInventory(); }
    public InventoryView getView() { return transaction; }
}
