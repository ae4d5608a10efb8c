// Stands in for the server's inventories: chest menus, and (PlayerSlots) a player's inventory.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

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
    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storage); }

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
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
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
            for (int i = 0; i < storage && remaining > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int move = Math.min(remaining, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < storage && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack copy = item.clone();
                    copy.setAmount(Math.min(remaining, max));
                    slots[i] = copy;
                    remaining -= copy.getAmount();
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

    @Override
    public List<HumanEntity> getViewers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getOpenInventory().getTopInventory() == this)
                .map(HumanEntity.class::cast).toList();
    }

    // 0-35 storage (0 is the held slot), 36-39 boots to helmet, 40 off hand.
    static final class PlayerSlots extends StandInInventory implements PlayerInventory {
        PlayerSlots(HumanEntity owner) {
            super(owner, 41, "Inventory", 36);
        }

        private static int index(EquipmentSlot slot) {
            return switch (slot) {
                case HAND -> 0;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
            };
        }

        @Override public ItemStack getItem(EquipmentSlot slot) {
            ItemStack item = getItem(index(slot));
            return item == null ? new ItemStack(Material.AIR) : item;
        }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
        @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
        @Override public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
        @Override public int getHeldItemSlot() { return 0; }
        @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
    }
}
