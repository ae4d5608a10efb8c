// Stands in for org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView transaction, HumanEntity who) {
        super(transaction, who);
    }

    public final HumanEntity getPlayer() { return who; }
}
