// Stands in for org.bukkit.event.player.PlayerInteractEvent (no blocks or items in the stand-in's).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final EquipmentSlot hand;
    /**
     * Plain flag; Bukkit derives it from block use, so air clicks start cancelled.
     */
    private boolean cancel;

    public PlayerInteractEvent(Player who, Action action, EquipmentSlot hand) {
        super(who, false);
        this.action = action;
        this.hand = hand;
    }

    public Action getAction() { return action; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
