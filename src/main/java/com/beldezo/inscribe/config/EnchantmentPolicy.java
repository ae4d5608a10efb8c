/*
 * Per-enchantment transfer settings, with a check that rejects missing, out-of-range or mismatched
 * values and names the offending config path.
 */
package com.beldezo.inscribe.config;

import com.beldezo.inscribe.libs.volmlib.util.config.ConfigDoc;

public record EnchantmentPolicy(
        @ConfigDoc("Allow this enchantment to transfer.") boolean enabled,
        @ConfigDoc("Extraction fee.") double cost,
        @ConfigDoc("Multiply the fee by the level.") boolean perLevel,
        @ConfigDoc("EXPERIENCE or MONEY.") Currency currency) {
    public static final int MAX_COST = 1_000_000;

    /**
     * Returns this unchanged when valid. Cost must be finite and within 0 to MAX_COST inclusive,
     * and whole for EXPERIENCE: 2.5 fails with EXPERIENCE but passes with MONEY, and NaN fails the
     * finite test.
     */
    EnchantmentPolicy validated(String path) {
        if (currency == null) throw new IllegalArgumentException(path + ".currency must be EXPERIENCE or MONEY");
        if (!Double.isFinite(cost) || cost < 0 || cost > MAX_COST) {
            throw new IllegalArgumentException(path + ".cost must be between 0 and " + MAX_COST);
        }
        if (currency == Currency.EXPERIENCE && cost != Math.rint(cost)) {
            throw new IllegalArgumentException(path + ".cost must be a whole number of experience points");
        }
        return this;
    }
}
