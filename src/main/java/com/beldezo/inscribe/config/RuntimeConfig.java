/*
 * Turns the mutable InscribeConfig tree into one immutable, validated snapshot of every setting.
 * from checks each section and value in turn and throws IllegalArgumentException at the first
 * problem, naming the setting path, so a bad file yields one clear message. The two reload timings
 * are clamped instead of rejected. The record's constructor then copies the collections, and
 * policy answers per-enchantment lookups against the copied table.
 */
package com.beldezo.inscribe.config;

import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageDirectory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public record RuntimeConfig(boolean enabled, String defaultLocale, boolean updateNotifications, boolean metricsEnabled,
                            boolean splashScreen, boolean hotReloadEnabled, long pollIntervalMillis, long cooldownMillis,
                            boolean notifyOperators, boolean debugUpload, boolean allowCreative, boolean allowUnsafe,
                            boolean mergeEqualLevels, boolean increaseRepairCost,
                            Set<Material> extractionMaterials, Set<Material> applicationMaterials,
                            String bookName, List<String> bookLore, Currency currency, int extractionCost,
                            boolean extractionCostPerLevel, int applicationCost, boolean applicationCostPerLevel,
                            boolean allowEconomyOnFolia, Map<String, EnchantmentPolicy> enchantments) {
    private static final int MAX_TEXT = 512;
    private static final int MAX_LORE_LINES = 20;
    private static final long MIN_HOT_RELOAD_MILLIS = 250;
    private static final long MAX_HOT_RELOAD_MILLIS = 60_000;

    /**
     * The copies make the record immutable even if the caller later edits its lists or map. The
     * copy methods refuse null elements, keys and values, which is why from rejects null lore
     * lines and null policies first with a readable message. The enchantment map copy also no
     * longer keeps the TreeMap's sorted order.
     */
    public RuntimeConfig {
        extractionMaterials = Set.copyOf(extractionMaterials);
        applicationMaterials = Set.copyOf(applicationMaterials);
        bookLore = List.copyOf(bookLore);
        enchantments = Map.copyOf(enchantments);
    }

    public static RuntimeConfig from(InscribeConfig config) {
        InscribeConfig.General general = section("general", config.general);
        InscribeConfig.Metrics metrics = section("metrics", config.metrics);
        InscribeConfig.Presentation presentation = section("presentation", config.presentation);
        InscribeConfig.HotReload hotReload = section("hotReload", config.hotReload);
        InscribeConfig.Debug debug = section("debug", config.debug);
        InscribeConfig.Transfers transfers = section("transfers", config.transfers);
        InscribeConfig.Pricing pricing = section("pricing", config.pricing);
        // A null language is rejected before matching so the pattern never sees null.
        if (general.language == null || !LanguageDirectory.LOCALE_PATTERN.matcher(general.language).matches())
            throw new IllegalArgumentException("general.language must be a locale ID of 2 to 32 letters, digits, underscores, or hyphens");
        if (pricing.currency == null) throw new IllegalArgumentException("pricing.currency must be EXPERIENCE or MONEY");
        cost("pricing.extractionCost", pricing.extractionCost);
        cost("pricing.applicationCost", pricing.applicationCost);
        // Length counts the raw text, so & color codes count toward the 512-character limit.
        if (transfers.bookName == null || transfers.bookName.length() > MAX_TEXT)
            throw new IllegalArgumentException("transfers.bookName must be text of at most 512 characters");
        if (transfers.bookLore == null || transfers.bookLore.size() > MAX_LORE_LINES)
            throw new IllegalArgumentException("transfers.bookLore must be a list of at most 20 lines");
        for (int index = 0; index < transfers.bookLore.size(); index++) {
            String line = transfers.bookLore.get(index);
            if (line == null || line.length() > MAX_TEXT)
                throw new IllegalArgumentException("transfers.bookLore line " + (index + 1) + " must be text of at most 512 characters");
        }
        if (config.enchantments == null)
            throw new IllegalArgumentException("enchantments must be a table of policies");
        for (Map.Entry<String, EnchantmentPolicy> entry : config.enchantments.entrySet()) {
            // Keys must be lowercase namespace:path IDs: minecraft:sharpness passes, while
            // Sharpness, with uppercase and no colon, fails.
            if (!entry.getKey().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new IllegalArgumentException("enchantments key " + entry.getKey() + " must be a namespaced ID such as minecraft:sharpness");
            if (entry.getValue() == null)
                throw new IllegalArgumentException("enchantments." + entry.getKey() + " must define enabled, cost, perLevel and currency");
            // Each policy checks its own fields, using the key path as the prefix for its
            // messages.
            entry.getValue().validated("enchantments." + entry.getKey());
        }
        return new RuntimeConfig(
                general.enabled,
                general.language,
                general.updateNotifications,
                metrics.enabled,
                presentation.splashScreen,
                hotReload.enabled,
                clamp(hotReload.pollIntervalMillis),
                clamp(hotReload.cooldownMillis),
                hotReload.notifyOperators,
                debug.uploadEnabled,
                transfers.allowCreative,
                transfers.allowUnsafe,
                transfers.mergeEqualLevels,
                transfers.increaseRepairCost,
                materials("transfers.extractionMaterials", transfers.extractionMaterials),
                materials("transfers.applicationMaterials", transfers.applicationMaterials),
                transfers.bookName,
                transfers.bookLore,
                pricing.currency,
                pricing.extractionCost,
                pricing.extractionCostPerLevel,
                pricing.applicationCost,
                pricing.applicationCostPerLevel,
                pricing.allowEconomyOnFolia,
                config.enchantments
        );
    }

    /**
     * Listed IDs return their configured policy as is. Any other ID gets a fresh enabled policy
     * built from the extraction fee, its per-level flag and the default currency, and the
     * application fee settings are not part of it. A new object is made on each miss.
     */
    public EnchantmentPolicy policy(String enchantmentKey) {
        EnchantmentPolicy override = enchantments.get(enchantmentKey);
        return override == null ? new EnchantmentPolicy(
                true,
                extractionCost,
                extractionCostPerLevel,
                currency
        ) : override;
    }

    /**
     * Generic so each section keeps its type while failing with the section name when the table is
     * null.
     */
    private static <T> T section(String name, T value) {
        if (value == null) throw new IllegalArgumentException(name + " must be a table");
        return value;
    }

    /**
     * Both bounds are inclusive: 0 and 1000000 pass, while -1 and 1000001 fail.
     */
    private static void cost(String field, int value) {
        if (value < 0 || value > 1_000_000) throw new IllegalArgumentException(field + " must be between 0 and 1000000");
    }

    /**
     * Bounds a timing to 250 to 60000 ms, so 100 becomes 250, 90000 becomes 60000, and 1000 stays.
     */
    private static long clamp(long value) {
        return Math.max(MIN_HOT_RELOAD_MILLIS, Math.min(MAX_HOT_RELOAD_MILLIS, value));
    }

    /**
     * Resolves each name with Bukkit's matchMaterial, which also accepts a minecraft: prefix and
     * ignores case, then keeps only items that are not air. One bad entry rejects the whole list.
     * The HashSet drops duplicates, and an empty list gives an empty set.
     */
    private static Set<Material> materials(String field, List<String> keys) {
        if (keys == null) throw new IllegalArgumentException(field + " must be a list of item materials");
        Set<Material> result = new HashSet<>();
        for (String key : keys) {
            Material material = key == null ? null : Material.matchMaterial(key);
            if (material == null || !material.isItem() || material.isAir())
                throw new IllegalArgumentException(field + " contains unknown item material " + key);
            result.add(material);
        }
        return result;
    }
}
