/*
 * Supplies the in-game settings editor with a label, description, icon and sort order for each
 * configuration path, and registers the matching localizable texts. A static table keyed by dotted
 * paths is built once at class load. presentation maps an editor path onto that table, folding
 * every per-enchantment field onto one shared set of policy entries and naming enchantment rows
 * from their ids. create wires that lookup into the editor layout, together with a root shortcut
 * that opens language selection through the supplied callback.
 */
package com.beldezo.inscribe.command;

import com.beldezo.inscribe.libs.volmlib.util.config.BukkitConfigEditor;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageCatalog;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class ConfigEditorLayout {
    private static final TextKey TITLE = TextKey.of("setting.editor.title", "Inscribe / Settings");
    /**
     * Shared by both hot-reload millisecond settings; it must be declared before SETTINGS because
     * static fields initialize in order and settings() reads it.
     */
    private static final BukkitConfigEditor.NumericControl MILLIS = new BukkitConfigEditor.NumericControl(250, 250, 60_000);
    /**
     * Insertion-ordered map from a dotted config path, or a shared policy.<field> key, to its
     * display data.
     */
    private static final Map<String, Setting> SETTINGS = settings();

    private ConfigEditorLayout() {
    }

    /**
     * Registers the editor title plus the name and description key of every entry in SETTINGS, so
     * the catalog holds a default text for each key the presentation methods hand out.
     */
    public static void addMessages(MessageCatalog.Builder catalog) {
        catalog.add(TITLE);
        for (Setting setting : SETTINGS.values()) {
            catalog.add(setting.name());
            catalog.add(setting.description());
        }
    }

    /**
     * The general.language row and the root shortcut both run the same languages callback, and the
     * shortcut reuses that row's description and icon; the lookup cannot return null because
     * settings() always adds general.language.
     */
    public static BukkitConfigEditor.EditorLayout create(Consumer<Player> languages) {
        Setting language = SETTINGS.get("general.language");
        return new BukkitConfigEditor.EditorLayout(TITLE, path -> presentation(path, languages), List.of(
                new BukkitConfigEditor.RootShortcut(
                        TextKey.of("command.description.language", "Select or edit languages"),
                        language.description(),
                        language.icon(),
                        languages)));
    }

    /**
     * The only section listed is enchantments, whose child keys are enchantment ids rather than
     * fixed names, the same section that presentation treats specially.
     */
    public static Set<List<String>> dynamicSections() {
        return Set.of(List.of("enchantments"));
    }

    /**
     * Returns null when no setting matches. Two-part paths under enchantments are enchantment
     * rows; three-part ones map to a shared policy key, e.g. [enchantments, minecraft:sharpness,
     * cost] becomes policy.cost, while [hotReload, cooldownMillis] joins to
     * hotReload.cooldownMillis. Only general.language gets the languages callback.
     */
    private static BukkitConfigEditor.EntryPresentation presentation(List<String> path, Consumer<Player> languages) {
        if (path.size() == 2 && path.getFirst().equals("enchantments")) return policyPresentation(path.getLast());
        String key = path.size() == 3 && path.getFirst().equals("enchantments")
                ? "policy." + path.getLast()
                : String.join(".", path);
        Setting setting = SETTINGS.get(key);
        return setting == null ? null : new BukkitConfigEditor.EntryPresentation(
                setting.name(), setting.description(), setting.icon(), setting.order(), setting.numeric(), null,
                key.equals("general.language") ? languages : null);
    }

    /**
     * Uses the enchantments section's description and icon, with order 0 and no numeric control.
     * The key turns each character outside letters, digits, underscore, dot and hyphen into a dot,
     * so minecraft:fire_aspect gives setting.enchantments.entry.minecraft.fire_aspect, and
     * policyName supplies the default label.
     */
    private static BukkitConfigEditor.EntryPresentation policyPresentation(String id) {
        Setting setting = SETTINGS.get("enchantments");
        TextKey name = TextKey.of(
                "setting.enchantments.entry." + id.replaceAll("[^A-Za-z0-9_.-]", "."),
                policyName(id));
        return new BukkitConfigEditor.EntryPresentation(name, setting.description(), setting.icon(), 0, null, null, null);
    }

    /**
     * The part after the first colon is split on runs of underscore, slash, dot or hyphen, and
     * each word gets a capital first letter. Without a colon, indexOf gives -1, so the namespace
     * is empty and the whole id is split.
     */
    private static String policyName(String id) {
        int colon = id.indexOf(':');
        String namespace = id.substring(0, Math.max(colon, 0));
        StringBuilder name = new StringBuilder();
        for (String word : id.substring(colon + 1).split("[_/.-]+")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // An id that yields no words, such as one made only of separators, is returned as it is.
        if (name.isEmpty()) return id;
        // Namespaces other than minecraft are appended: minecraft:fire_aspect gives Fire Aspect,
        // while mypack:soul-bound gives Soul Bound (mypack).
        return namespace.isEmpty() || namespace.equals("minecraft") ? name.toString() : name + " (" + namespace + ")";
    }

    private static Map<String, Setting> settings() {
        // Section entries come first with orders 0 to 7; child entries number from 0 within their
        // own section.
        Map<String, Setting> values = new LinkedHashMap<>();
        add(values, "general", "General", "Master switch, server language, and release notices.", Material.COMMAND_BLOCK, 0);
        add(values, "metrics", "Metrics", "Anonymous bStats usage statistics.", Material.CHEST, 1);
        add(values, "presentation", "Presentation", "Startup output.", Material.PAINTING, 2);
        add(values, "hotReload", "Hot reload", "Apply edited files without a restart.", Material.COMPARATOR, 3);
        add(values, "debug", "Diagnostics", "Diagnostic reports.", Material.SPYGLASS, 4);
        add(values, "transfers", "Transfers", "Who can transfer, eligible items, and how books combine.", Material.ANVIL, 5);
        add(values, "pricing", "Pricing", "Default prices and the payment currency.", Material.GOLD_INGOT, 6);
        add(values, "enchantments", "Enchantment policies", "Per-enchantment extraction cost, currency and enabled state.", Material.ENCHANTED_BOOK, 7);

        add(values, "general.enabled", "Enabled", "Enable extraction and application.", Material.ENCHANTED_BOOK, 0);
        add(values, "general.language", "Server language", "Default language; personal choices take priority.", Material.WRITABLE_BOOK, 1);
        add(values, "general.updateNotifications", "Release notifications", "Check for releases and notify permitted players. No automatic installation.", Material.BELL, 2);
        add(values, "metrics.enabled", "Usage metrics", "Enable anonymous bStats usage reporting.", Material.COMPARATOR, 0);
        add(values, "presentation.splashScreen", "Startup banner", "Show the plugin banner in the server log.", Material.PAPER, 0);
        add(values, "hotReload.enabled", "Automatic reload", "Apply edited configuration and language files automatically.", Material.CLOCK, 0);
        // Built directly rather than through add, since add always leaves the numeric control
        // null.
        values.put("hotReload.pollIntervalMillis", new Setting(
                TextKey.of("setting.hotReload.pollIntervalMillis.name", "Check interval"),
                TextKey.of("setting.hotReload.pollIntervalMillis.description", "Milliseconds between file checks, 250 to 60000."),
                Material.REPEATER, 1, MILLIS));
        values.put("hotReload.cooldownMillis", new Setting(
                TextKey.of("setting.hotReload.cooldownMillis.name", "Quiet period"),
                TextKey.of("setting.hotReload.cooldownMillis.description", "Milliseconds a file must stay unchanged before it applies."),
                Material.REPEATER, 2, MILLIS));
        add(values, "hotReload.notifyOperators", "Operator notices", "Show applied or rejected file changes in the action bar.", Material.BELL, 3);
        add(values, "debug.uploadEnabled", "Diagnostic uploads", "Allow uploads only when explicitly requested.", Material.PAPER, 0);
        add(values, "transfers.allowCreative", "Creative mode", "Allow transfers in creative mode.", Material.GRASS_BLOCK, 0);
        add(values, "transfers.allowUnsafe", "Above-maximum levels", "Keep higher levels; compatibility and conflicts still apply.", Material.ANVIL, 1);
        add(values, "transfers.mergeEqualLevels", "Merge equal levels", "Combine equal book and item levels into the next level, like an anvil.", Material.EXPERIENCE_BOTTLE, 2);
        add(values, "transfers.increaseRepairCost", "Raise repair cost", "Increase the item's repair cost when a book is applied, like an anvil.", Material.CHIPPED_ANVIL, 3);
        add(values, "transfers.extractionMaterials", "Extraction materials", "Allowed item materials; an empty list allows eligible items.", Material.DIAMOND_PICKAXE, 4);
        add(values, "transfers.applicationMaterials", "Application materials", "Allowed item materials; an empty list allows compatible items.", Material.DIAMOND_SWORD, 5);
        add(values, "transfers.bookName", "Extracted book name", "Empty uses the vanilla name. Color formatting is supported.", Material.NAME_TAG, 6);
        add(values, "transfers.bookLore", "Extracted book lore", "Up to 20 lines, 512 characters each. Empty adds no lore.", Material.BOOK, 7);
        add(values, "pricing.currency", "Currency", "EXPERIENCE uses raw points. MONEY requires Vault.", Material.GOLD_INGOT, 0);
        add(values, "pricing.extractionCost", "Extraction fee", "Default cost per selected enchantment, in points or money.", Material.EXPERIENCE_BOTTLE, 1);
        add(values, "pricing.extractionCostPerLevel", "Extraction by level", "Multiply each extraction fee by the enchantment level.", Material.EXPERIENCE_BOTTLE, 2);
        add(values, "pricing.applicationCost", "Application fee", "Cost per application; zero is free.", Material.ANVIL, 3);
        add(values, "pricing.applicationCostPerLevel", "Application by level", "Multiply the application fee by the sum of applied levels.", Material.ANVIL, 4);
        add(values, "pricing.allowEconomyOnFolia", "Folia money payments", "Enable only when your economy provider supports Folia.", Material.GOLD_INGOT, 5);
        add(values, "policy.enabled", "Enabled", "Allow this enchantment to transfer.", Material.LEVER, 0);
        add(values, "policy.cost", "Cost", "Extraction price for this enchantment.", Material.GOLD_NUGGET, 1);
        add(values, "policy.perLevel", "Per level", "Multiply the price by the enchantment level.", Material.EXPERIENCE_BOTTLE, 2);
        add(values, "policy.currency", "Currency", "EXPERIENCE uses points; MONEY uses Vault.", Material.GOLD_INGOT, 3);
        return values;
    }

    /**
     * Keys are setting.<path>.name and setting.<path>.description, with the given English text as
     * each key's default; adding an existing path replaces it.
     */
    private static void add(Map<String, Setting> values, String path, String name, String description, Material icon, int order) {
        values.put(path, new Setting(TextKey.of("setting." + path + ".name", name),
                TextKey.of("setting." + path + ".description", description), icon, order, null));
    }

    /**
     * Display data for one entry; numeric is null except for the two hot-reload millisecond
     * settings.
     */
    private record Setting(TextKey name, TextKey description, Material icon, int order,
                           BukkitConfigEditor.NumericControl numeric) {
    }
}
