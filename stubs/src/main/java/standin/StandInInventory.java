// Stands in for the server's inventories: chest menus, and (PlayerSlots) a player's inventory.
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.*;

public class StandInInventory implements Inventory {
    final ItemStack[] slots;
    final InventoryHolder holder;
    final String title;
    // Only the first `storage` slots take items from addItem and firstEmpty.
    final int storage;

    StandInInventory(InventoryHolder holder, int size, String title, int storage) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.storage = storage;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public void clear() { java.util.Arrays.fill(slots, null); }

    // The stored stack itself, so changing it changes the slot, like the server's mirror stacks.
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storage; i++) if (getItem(i) == null) return i;
        return -1;
    }

    // Each item takes the first empty slot (stacking is not modelled); returns what did not fit by argument index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < items.length; k++) {
            int slot = firstEmpty();
            if (slot < 0) left.put(k, items[k]);
            else setItem(slot, items[k]);
        }
        return left;
    }

    // 0-35 storage (0 is the held slot), 36-39 armour, 40 off hand.
    static final class PlayerSlots extends StandInInventory implements PlayerInventory {
        PlayerSlots(InventoryHolder owner) {
            super(owner, 41, "Inventory", 36);
        }

        private ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 1) : item; }

        @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
        @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    }
}
