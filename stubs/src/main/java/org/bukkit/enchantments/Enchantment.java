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
    public static final Enchantment PROTECTION = new Enchantment("protection", 4, ARMOUR, "protection");
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4, ARMOUR, "protection");
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4, ARMOUR, "protection");
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("projectile_protection", 4, ARMOUR, "protection");
    public static final Enchantment THORNS = new Enchantment("thorns", 3, ARMOUR, null);
    public static final Enchantment RESPIRATION = new Enchantment("respiration", 3, "HELMET", null);
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity", 1, "HELMET", null);
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak", 3, "LEGGINGS", null);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4, "BOOTS", null);
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider", 3, "BOOTS", "boots");
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker", 2, "BOOTS", "boots");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed", 3, "BOOTS", null);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, "SWORD AXE", "damage");
    public static final Enchantment SMITE = new Enchantment("smite", 5, "SWORD AXE", "damage");
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("bane_of_arthropods", 5, "SWORD AXE", "damage");
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2, "SWORD", null);
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2, "SWORD", null);
    public static final Enchantment LOOTING = new Enchantment("looting", 3, "SWORD", null);
    public static final Enchantment SWEEPING_EDGE = new Enchantment("sweeping_edge", 3, "SWORD", null);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5, MINING, null);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1, MINING, "drops");
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3, MINING, "drops");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3, DURABLE, null);
    public static final Enchantment MENDING = new Enchantment("mending", 1, DURABLE, null);
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", 1, ARMOUR, null);
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", 1, DURABLE, null);

    private final NamespacedKey key;
    private final int maxLevel;
    private final List<String> targets;
    // Members of one exclusive group conflict with each other, like vanilla's exclusive sets.
    private final String group;

    private Enchantment(String key, int maxLevel, String targets, String group) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.targets = List.of(targets.split(" "));
        this.group = group;
        ALL.add(this);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment enchantment : ALL) if (enchantment.key.equals(key)) return enchantment;
        return null;
    }

    public static Enchantment[] values() { return ALL.toArray(new Enchantment[0]); }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }
    public boolean isCursed() { return key.getKey().endsWith("_curse"); }

    // Books are not targets here, as in vanilla: only the item kinds listed above.
    public boolean canEnchantItem(ItemStack item) {
        String type = item.getType().name();
        return targets.stream().anyMatch(target -> type.endsWith("_" + target));
    }

    public boolean conflictsWith(Enchantment other) {
        return other != this && group != null && group.equals(other.group);
    }

    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
