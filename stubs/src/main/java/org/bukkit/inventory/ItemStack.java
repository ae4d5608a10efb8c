// Stands in for org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }
    public int getEnchantmentLevel(Enchantment enchantment) { return getEnchantments().getOrDefault(enchantment, 0); }

    // A copy, as on the server; null for air.
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : StandInMeta.of(type); }

    /**
     * Always true; Bukkit returns false when the meta does not suit the type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((StandInMeta) itemMeta).clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.type == type && i.amount == amount && Objects.equals(getItemMeta(), i.getItemMeta()); }
    /**
     * Leaves out the meta, unlike Bukkit's; equal stacks still hash alike.
     */
    @Override public int hashCode() { return Objects.hash(type, amount); }
}
