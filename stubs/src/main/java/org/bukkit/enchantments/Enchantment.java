// Stands in for org.bukkit.enchantments.Enchantment: vanilla sword, tool and armour enchantments.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class Enchantment {
    private static final List<Enchantment> ALL = new ArrayList<>();
    private static final String ARMOUR = "HELMET CHESTPLATE LEGGINGS BOOTS", MINING = "PICKAXE AXE SHOVEL HOE",
            DURABLE = "SWORD " + MINING + " " + ARMOUR;
    // The last argument names an exclusive group: its members conflict with each other.
    public static final Enchantment PROTECTION = of("protection", 4, ARMOUR, "protection"),
            FIRE_PROTECTION = of("fire_protection", 4, ARMOUR, "protection"),
            BLAST_PROTECTION = of("blast_protection", 4, ARMOUR, "protection"),
            PROJECTILE_PROTECTION = of("projectile_protection", 4, ARMOUR, "protection"),
            THORNS = of("thorns", 3, ARMOUR, null),
            RESPIRATION = of("respiration", 3, "HELMET", null),
            AQUA_AFFINITY = of("aqua_affinity", 1, "HELMET", null),
            SWIFT_SNEAK = of("swift_sneak", 3, "LEGGINGS", null),
            FEATHER_FALLING = of("feather_falling", 4, "BOOTS", null),
            DEPTH_STRIDER = of("depth_strider", 3, "BOOTS", "boots"),
            FROST_WALKER = of("frost_walker", 2, "BOOTS", "boots"),
            SOUL_SPEED = of("soul_speed", 3, "BOOTS", null),
            SHARPNESS = of("sharpness", 5, "SWORD AXE", "damage"),
            SMITE = of("smite", 5, "SWORD AXE", "damage"),
            BANE_OF_ARTHROPODS = of("bane_of_arthropods", 5, "SWORD AXE", "damage"),
            KNOCKBACK = of("knockback", 2, "SWORD", null),
            FIRE_ASPECT = of("fire_aspect", 2, "SWORD", null),
            LOOTING = of("looting", 3, "SWORD", null),
            SWEEPING_EDGE = of("sweeping_edge", 3, "SWORD", null),
            EFFICIENCY = of("efficiency", 5, MINING, null),
            SILK_TOUCH = of("silk_touch", 1, MINING, "drops"),
            FORTUNE = of("fortune", 3, MINING, "drops"),
            UNBREAKING = of("unbreaking", 3, DURABLE, null),
            MENDING = of("mending", 1, DURABLE, null),
            BINDING_CURSE = of("binding_curse", 1, ARMOUR, null),
            VANISHING_CURSE = of("vanishing_curse", 1, DURABLE, null);

    private final NamespacedKey key;
    private final int maxLevel;
    private final List<String> targets;
    private final String group;

    private Enchantment(String key, int maxLevel, String targets, String group) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.targets = List.of(targets.split(" "));
        this.group = group;
        ALL.add(this);
    }

    private static Enchantment of(String key, int maxLevel, String targets, String group) {
        return new Enchantment(key, maxLevel, targets, group);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return ALL.stream().filter(e -> e.key.toString().equals(key.toString())).findFirst().orElse(null);
    }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * Unlike Bukkit, an enchantment does not conflict with itself here, whereas Bukkit reports
     * true.
     */
    public boolean conflictsWith(Enchantment other) { return other != this && group != null && group.equals(other.group); }

    // Books are no target, as in vanilla: only the item kinds listed above.
    public boolean canEnchantItem(ItemStack item) {
        return targets.stream().anyMatch(target -> item.getType().name().endsWith("_" + target));
    }
}
