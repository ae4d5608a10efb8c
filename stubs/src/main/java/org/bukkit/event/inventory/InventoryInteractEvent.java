// Stands in for org.bukkit.event.inventory.InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancel;

    protected InventoryInteractEvent(InventoryView transaction, HumanEntity who) {
        super(transaction, who);
    }

    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancel; }
    /**
     * A plain flag, whereas Bukkit stores it as Result DENY or DEFAULT.
     */
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
