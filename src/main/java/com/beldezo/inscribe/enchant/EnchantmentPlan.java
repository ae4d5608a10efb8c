/*
 * Decides which enchantments can move between items and prices the move. Selection walks
 * enchantments in namespaced-key string order into LinkedHashMaps, so results are stable between
 * calls, and drops any whose policy is disabled. Book entries are also checked against the
 * target's current level, the enchantment's maximum, the item type and conflicts. Pricing turns a
 * selected map into a Cost record, which refuses negative or non-finite amounts.
 */
package com.beldezo.inscribe.enchant;

import com.beldezo.inscribe.config.Currency;
import com.beldezo.inscribe.config.EnchantmentPolicy;
import com.beldezo.inscribe.config.RuntimeConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public final class EnchantmentPlan {
    private EnchantmentPlan() {
    }

    public static Map<Enchantment, Integer> extractable(ItemStack source, RuntimeConfig config) {
        Map<Enchantment, Integer> extracted = new LinkedHashMap<>();
        source.getEnchantments().entrySet().stream()
                .sorted(Map.Entry.comparingByKey((a, b) -> a.getKey().toString().compareTo(b.getKey().toString())))
                .filter(entry -> config.policy(entry.getKey().getKey().toString()).enabled())
                .forEach(entry -> extracted.put(entry.getKey(), entry.getValue()));
        return extracted;
    }

    public static Map<Enchantment, Integer> applicable(ItemStack target, ItemStack book, RuntimeConfig config) {
        // Anything but an enchanted book with storage meta yields an empty, immutable map.
        if (book.getType() != Material.ENCHANTED_BOOK || !(book.getItemMeta() instanceof EnchantmentStorageMeta meta)) {
            return Map.of();
        }
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        // Accepted levels are written back to this copy, so later book entries are checked against
        // them for level and conflicts.
        Map<Enchantment, Integer> current = new LinkedHashMap<>(target.getEnchantments());
        for (Map.Entry<Enchantment, Integer> entry : meta.getStoredEnchants().entrySet().stream()
                .sorted(Map.Entry.comparingByKey((a, b) -> a.getKey().toString().compareTo(b.getKey().toString())))
                .toList()) {
            Enchantment enchantment = entry.getKey();
            int existing = current.getOrDefault(enchantment, 0);
            int requested = entry.getValue();
            // Equal levels combine into the next level, as an anvil would do
            int level = requested == existing && config.mergeEqualLevels() && existing < enchantment.getMaxLevel()
                    ? existing + 1 : requested;
            // An entry must raise the level. Target Sharpness 3 plus book Sharpness 3 with merging
            // gives 4, but at 5 of max 5 the level stays 5, which is not above existing, so it is
            // dropped. Levels past the maximum pass only when unsafe levels are allowed.
            if ((level > enchantment.getMaxLevel() && !config.allowUnsafe()) || level <= existing
                    || !config.policy(enchantment.getKey().toString()).enabled()
                    || !enchantment.canEnchantItem(target)
                    || conflicts(enchantment, current)) {
                continue;
            }
            result.put(enchantment, level);
            current.put(enchantment, level);
        }
        return result;
    }

    public static int increasedRepairCost(int target, int book) {
        // Takes the larger of the two, counts negatives as 0, then doubles and adds one in long,
        // capped at Integer.MAX_VALUE: 3 and 1 give 7, and two negatives give 1.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, Math.max(target, book)) * 2L + 1L);
    }

    public static Cost extractionCost(Map<Enchantment, Integer> selected, RuntimeConfig config) {
        BigDecimal experience = BigDecimal.ZERO;
        BigDecimal money = BigDecimal.ZERO;
        for (Map.Entry<Enchantment, Integer> entry : selected.entrySet()) {
            EnchantmentPolicy policy = config.policy(entry.getKey().getKey().toString());
            // Negative policy costs count as 0; per-level policies multiply by the level.
            BigDecimal value = BigDecimal.valueOf(Math.max(0D, policy.cost()))
                    .multiply(BigDecimal.valueOf(policy.perLevel() ? entry.getValue() : 1L));
            if (policy.currency() == Currency.EXPERIENCE) {
                experience = experience.add(value);
            } else {
                money = money.add(value);
            }
        }
        // Experience rounds up, so 1.5 per level at level 3 gives 4.5 and then 5; longValueExact
        // throws ArithmeticException if the total exceeds a long.
        return new Cost(experience.setScale(0, RoundingMode.CEILING).longValueExact(), money.doubleValue());
    }

    public static Cost applicationCost(Map<Enchantment, Integer> selected, RuntimeConfig config) {
        // Per-level pricing multiplies by the sum of the selected levels, so an empty selection
        // costs 0; multiplyExact throws ArithmeticException on overflow.
        long multiplier = config.applicationCostPerLevel()
                ? selected.values().stream().mapToLong(Integer::longValue).sum() : 1L;
        long amount = Math.multiplyExact(config.applicationCost(), multiplier);
        return config.currency() == Currency.EXPERIENCE
                ? new Cost(amount, 0D) : new Cost(0L, amount);
    }

    private static boolean conflicts(Enchantment candidate, Map<Enchantment, Integer> current) {
        for (Enchantment selected : current.keySet()) {
            // Skipping the candidate itself lets an existing enchantment be upgraded without
            // counting as a conflict.
            if (selected.equals(candidate)) {
                continue;
            }
            if (candidate.conflictsWith(selected) || selected.conflictsWith(candidate)) {
                return true;
            }
        }
        return false;
    }

    public record Cost(long experience, double money) {
        public Cost {
            if (experience < 0 || !Double.isFinite(money) || money < 0D) {
                throw new IllegalArgumentException("Invalid enchantment transfer price");
            }
        }
    }
}
