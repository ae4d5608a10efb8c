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

    // Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index.
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < items.length; k++) {
            ItemStack item = items[k];
            int remaining = item.getAmount(), max = item.getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < storage && remaining > 0; i++) {
                    ItemStack slot = getItem(i);
                    if (pass == 0 ? slot == null || !slot.isSimilar(item) : slot != null) continue;
                    int had = slot == null ? 0 : slot.getAmount(), move = Math.min(remaining, max - had);
                    if (move <= 0) continue;
                    if (slot == null) slots[i] = slot = item.clone();
                    slot.setAmount(had + move);
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(k, rest);
            }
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
