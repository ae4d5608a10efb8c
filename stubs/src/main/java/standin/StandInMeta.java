// Stands in for the server's item meta: name, lore, enchantments, repair cost; Book adds stored ones.
package standin;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.Repairable;

public class StandInMeta implements Repairable, Cloneable {
    String name;
    List<String> lore;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    int repairCost;

    public static StandInMeta of(Material type) {
        return type == Material.ENCHANTED_BOOK ? new Book() : new StandInMeta();
    }

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public String getDisplayName() { return name == null ? "" : name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public List<String> getLore() { return lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }
    @Override public boolean addEnchant(Enchantment e, int level, boolean unsafe) { return put(enchants, e, level, unsafe); }
    @Override public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }

    // Without ignoreLevelRestriction the level must be within 1..max, as in Bukkit.
    static boolean put(Map<Enchantment, Integer> map, Enchantment e, int level, boolean unsafe) {
        if (!unsafe && (level < 1 || level > e.getMaxLevel())) return false;
        Integer old = map.put(e, level);
        return old == null || old != level;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.setLore(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInMeta m && m.getClass() == getClass() && Objects.equals(name, m.name)
                && Objects.equals(getLore(), m.getLore()) && enchants.equals(m.enchants) && repairCost == m.repairCost;
    }

    @Override public int hashCode() { return Objects.hash(name, enchants); }

    public static final class Book extends StandInMeta implements EnchantmentStorageMeta {
        Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override public boolean hasStoredEnchants() { return !stored.isEmpty(); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(stored)); }
        @Override public boolean addStoredEnchant(Enchantment e, int level, boolean unsafe) { return put(stored, e, level, unsafe); }
        @Override public boolean removeStoredEnchant(Enchantment e) { return stored.remove(e) != null; }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && stored.equals(((Book) o).stored); }
    }
}
