// Stands in for org.bukkit.Material: the materials the plug-in and its tests use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER, STONE, GRASS_BLOCK, CHEST, ANVIL, CHIPPED_ANVIL, COMMAND_BLOCK, COMPARATOR, REPEATER, LEVER, BELL,
    PAINTING, BOOK, ENCHANTED_BOOK, WRITABLE_BOOK, PAPER, NAME_TAG, CLOCK, SPYGLASS, GOLD_INGOT, GOLD_NUGGET,
    EMERALD, EXPERIENCE_BOTTLE, ARROW, BARRIER,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE,
    WOODEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, GOLDEN_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL,
    WOODEN_HOE, STONE_HOE, IRON_HOE, GOLDEN_HOE, DIAMOND_HOE, NETHERITE_HOE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    // Accepts "diamond_sword", "minecraft:diamond_sword" and "DIAMOND SWORD", like Bukkit.
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, other non-word characters are not stripped, so "diamond-sword" gives
        // null.
        String filtered = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        for (Material material : values()) if (material.name().equals(filtered)) return material;
        return null;
    }

    public boolean isAir() { return this == AIR; }
    // Fluids are blocks only.
    public boolean isItem() { return this != WATER; }
}
