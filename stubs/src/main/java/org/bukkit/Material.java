// Stands in for org.bukkit.Material: the materials the plug-in and its tests use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_LOG, CHEST, ANVIL,
    CHIPPED_ANVIL, COMMAND_BLOCK, COMPARATOR, REPEATER, LEVER, BELL, PAINTING, BOOK, ENCHANTED_BOOK,
    WRITABLE_BOOK, KNOWLEDGE_BOOK, BOOKSHELF, ENCHANTING_TABLE, PAPER, NAME_TAG, CLOCK, COMPASS, SPYGLASS,
    GOLD_INGOT, GOLD_NUGGET, IRON_INGOT, DIAMOND, EMERALD, REDSTONE, EXPERIENCE_BOTTLE, ARROW, BARRIER,
    OAK_SIGN, PLAYER_HEAD, HOPPER, GLOBE_BANNER_PATTERN, LIME_DYE, GRAY_DYE, RED_DYE,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE,
    WOODEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, GOLDEN_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL,
    WOODEN_HOE, STONE_HOE, IRON_HOE, GOLDEN_HOE, DIAMOND_HOE, NETHERITE_HOE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    // Accepts "diamond_sword", "minecraft:diamond_sword" and "DIAMOND SWORD", like Bukkit.
    public static Material matchMaterial(String name) {
        String filtered = name.toLowerCase(Locale.ROOT);
        if (filtered.startsWith("minecraft:")) filtered = filtered.substring(10);
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) if (material.name().equals(filtered)) return material;
        return null;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    // Air is an item (the empty hand); fluids are blocks only.
    public boolean isItem() { return this != CAVE_AIR && this != VOID_AIR && this != WATER && this != LAVA; }

    // Tools, weapons, armour and enchanted books do not stack.
    public int getMaxStackSize() {
        String n = name();
        return this == ENCHANTED_BOOK || this == WRITABLE_BOOK || n.matches(".*_(SWORD|PICKAXE|AXE|SHOVEL|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS)") ? 1 : 64;
    }
}
