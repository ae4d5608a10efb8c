package com.beldezo.inscribe.libs.volmlib.util.config;

import com.beldezo.inscribe.libs.tomlj.Toml;
import com.beldezo.inscribe.libs.volmlib.util.bukkit.BukkitInventoryViews;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorTextResolver;
import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.inventorygui.BukkitInventoryShutdown;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chest menus over a settings document: sections, then settings. Every change goes through the
 * edit function as a compare-and-set against the value the menu showed.
 */
public final class BukkitConfigEditor implements Listener {
    private static final int PAGE = 45;
    private static final String CANCEL = "cancel";
    private static final String SEPARATOR = ",";

    private final JavaPlugin plugin;
    private final Options options;
    // Players whose next chat line is a value; chat arrives off the main thread.
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    private volatile EditorLayout layout;
    private volatile Set<List<String>> dynamic = Set.of();

    private BukkitConfigEditor(JavaPlugin plugin, Options options) {
        this.plugin = plugin;
        this.options = options;
    }

    public static BukkitConfigEditor register(JavaPlugin plugin, Options options) {
        BukkitConfigEditor editor = new BukkitConfigEditor(plugin, options);
        plugin.getServer().getPluginManager().registerEvents(editor, plugin);
        return editor;
    }

    public void configureLayout(EditorLayout layout) {
        this.layout = layout;
    }

    public void configureDynamicSections(Set<List<String>> sections) {
        dynamic = Set.copyOf(sections);
    }

    public void open(Player player) {
        show(player, List.of(), 0);
    }

    public void close() {
        prompts.clear();
        List<BukkitInventoryShutdown.View> views = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Menu menu = menu(player.getOpenInventory());
            if (menu != null) views.add(new BukkitInventoryShutdown.View(player, menu.inventory));
        }
        BukkitInventoryShutdown.drain(plugin, views);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Menu menu = menu(event.getView());
        if (menu == null) return;
        // Also for the player's own inventory below.
        event.setCancelled(true);
        Consumer<Boolean> action = menu.actions.get(event.getRawSlot());
        boolean right = event.isRightClick();
        // After the event: inventories must not open or close inside it.
        if (action != null && event.getWhoClicked() instanceof Player player) {
            FoliaScheduler.runEntity(plugin, player, () -> action.accept(right));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (menu(event.getView()) != null) event.setCancelled(true);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String input = event.getMessage().strip();
        FoliaScheduler.runEntity(plugin, player, () -> answer(player, prompt, input));
    }

    private Menu menu(InventoryView view) {
        Inventory top = BukkitInventoryViews.top(view);
        return top != null && top.getHolder() instanceof Menu menu ? menu : null;
    }

    private void show(Player player, List<String> path, int page) {
        if (!allowed(player)) return;
        ConfigEditorDocument document;
        try {
            document = options.document().get();
        } catch (IOException | RuntimeException exception) {
            send(player, BukkitConfigMessages.UNAVAILABLE, args("reason", reason(exception)), true);
            return;
        }
        // Entries of a dynamic section are the file's own, not the defaults'.
        boolean fileOnly = dynamic.stream().anyMatch(section ->
                path.size() >= section.size() && path.subList(0, section.size()).equals(section));
        // sorted is stable, so equal orders keep file order.
        List<Entry> entries = new ArrayList<>(document.keys(Toml.joinKeyPath(path), fileOnly).stream()
                .map(key -> Stream.concat(path.stream(), Stream.of(key)).toList())
                .sorted(Comparator.comparingInt(child -> layout.presentation().apply(child) instanceof
                        EntryPresentation shown ? shown.order() : Integer.MAX_VALUE))
                .map(child -> entry(player, document, page, child)).toList());
        for (RootShortcut shortcut : path.isEmpty() ? layout.shortcuts() : List.<RootShortcut>of()) {
            entries.add(new Entry(shortcut.icon(), text(player, shortcut.name()),
                    List.of(text(player, shortcut.description())), right -> shortcut.action().accept(player)));
        }
        String title = path.isEmpty() ? text(player, layout.title()) : name(player, path);
        Menu menu = new Menu();
        menu.inventory = Bukkit.createInventory(menu, 54,
                ComponentText.markup(title).colorIfAbsent(options.presentation().theme().primaryLeft()).legacy());
        int from = page * PAGE;
        for (int index = from; index < Math.min(entries.size(), from + PAGE); index++) {
            put(menu, index - from, entries.get(index));
        }
        if (!path.isEmpty()) button(player, menu, 45, Material.ARROW, BukkitConfigMessages.BACK,
                () -> show(player, parent(path), 0));
        if (page > 0) button(player, menu, 48, Material.ARROW, BukkitConfigMessages.PREVIOUS, () -> show(player, path, page - 1));
        button(player, menu, 49, Material.BARRIER, BukkitConfigMessages.CLOSE, player::closeInventory);
        if (from + PAGE < entries.size()) {
            button(player, menu, 50, Material.ARROW, BukkitConfigMessages.NEXT, () -> show(player, path, page + 1));
        }
        player.openInventory(menu.inventory);
    }

    // Tables open, actions run; else booleans toggle, controlled numbers step, constants cycle, the rest is typed.
    private Entry entry(Player player, ConfigEditorDocument document, int page, List<String> path) {
        EntryPresentation shown = layout.presentation().apply(path);
        String dotted = Toml.joinKeyPath(path);
        Object value = document.value(dotted);
        List<String> lore = new ArrayList<>();
        if (shown != null) lore.add(text(player, shown.description()));
        boolean table = document.isTable(dotted);
        if (!table) {
            lore.add(text(player, BukkitConfigMessages.VALUE, args("value", display(value))));
            Object fallback = document.defaultValue(dotted);
            if (fallback != null) lore.add(text(player, BukkitConfigMessages.DEFAULT, args("value", display(fallback))));
        }
        NumericControl numeric = shown == null ? null : shown.numeric();
        List<String> constants = document.constants(dotted);
        Consumer<Boolean> action;
        if (shown != null && shown.action() != null) {
            action = right -> shown.action().accept(player);
        } else if (table) {
            action = right -> show(player, path, 0);
        } else if (value instanceof Boolean bool) {
            action = right -> edit(player, page, path, value, !bool);
        } else if (numeric != null && value instanceof Number number) {
            action = right -> edit(player, page, path, value, step(number, numeric, right));
        } else if (constants.contains(value)) {
            action = right -> edit(player, page, path, value,
                    constants.get((constants.indexOf(value) + 1) % constants.size()));
        } else {
            action = right -> prompt(player, page, path, value);
        }
        Material icon = shown != null ? shown.icon() : table ? Material.CHEST : Material.PAPER;
        return new Entry(icon, name(player, path), lore, action);
    }

    private static Object step(Number value, NumericControl control, boolean down) {
        double next = Math.clamp(value.doubleValue() + (down ? -control.step() : control.step()),
                (double) control.minimum(), (double) control.maximum());
        return value instanceof Double ? (Object) next : (Object) Math.round(next);
    }

    private void prompt(Player player, int page, List<String> path, Object value) {
        prompts.put(player.getUniqueId(), new Prompt(page, path, value));
        player.closeInventory();
        send(player, value instanceof List ? BukkitConfigMessages.PROMPT_LIST : BukkitConfigMessages.PROMPT,
                MessageArgs.builder().untrusted("key", plainName(player, path)).untrusted("cancel", CANCEL)
                        .untrusted("separator", SEPARATOR).build(), false);
    }

    private void answer(Player player, Prompt prompt, String input) {
        if (input.equalsIgnoreCase(CANCEL)) {
            send(player, BukkitConfigMessages.CANCELLED, MessageArgs.empty(), false);
            show(player, parent(prompt.path()), prompt.page());
        } else {
            edit(player, prompt.page(), prompt.path(), prompt.value(), parse(prompt.value(), input));
        }
    }

    // Typed text keeps the shown value's type; text that is no number goes as typed, for the settings to refuse.
    private static Object parse(Object shown, String input) {
        try {
            return switch (shown) {
                case Long ignored -> Long.parseLong(input);
                case Double ignored -> Double.parseDouble(input);
                case List<?> ignored -> Arrays.stream(input.split(Pattern.quote(SEPARATOR)))
                        .map(String::strip).filter(entry -> !entry.isEmpty()).toList();
                case null, default -> input;
            };
        } catch (NumberFormatException exception) {
            return input;
        }
    }

    private void edit(Player player, int page, List<String> path, Object before, Object after) {
        if (!allowed(player)) {
            player.closeInventory();
            return;
        }
        if (!after.equals(before)) {
            String dotted = Toml.joinKeyPath(path);
            try {
                ConfigEditorDocument updated = options.edit().apply(new ConfigEditorDocument.Edit(dotted, before, after));
                send(player, BukkitConfigMessages.UPDATED, MessageArgs.builder()
                        .untrusted("key", plainName(player, path)).untrusted("before", display(before))
                        .untrusted("after", display(updated.value(dotted))).build(), false);
            } catch (IOException | RuntimeException exception) {
                send(player, BukkitConfigMessages.REFUSED, args("reason", reason(exception)), true);
            }
        }
        show(player, parent(path), page);
    }

    private static List<String> parent(List<String> path) {
        return path.subList(0, path.size() - 1);
    }

    private boolean allowed(Player player) {
        if (player.hasPermission(options.presentation().permission())) return true;
        send(player, BukkitConfigMessages.DENIED, MessageArgs.empty(), true);
        return false;
    }

    // The deepest message names the rejected value.
    private static String reason(Throwable failure) {
        String reason = failure.getClass().getSimpleName();
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) reason = cause.getMessage();
        }
        return reason;
    }

    private static String display(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
        }
        return "".equals(value) ? "\"\"" : String.valueOf(value);
    }

    private String name(Player player, List<String> path) {
        EntryPresentation shown = layout.presentation().apply(path);
        return shown == null ? ComponentText.literal(path.getLast()).miniMessage() : text(player, shown.name());
    }

    private String plainName(Player player, List<String> path) {
        return ComponentText.markup(name(player, path)).plain();
    }

    private String text(Player player, TextKey key) {
        return text(player, key, MessageArgs.empty());
    }

    // Renders MiniMessage in the player's language.
    private String text(Player player, TextKey key, MessageArgs arguments) {
        return LanguageAudience.call(player.getUniqueId(), () -> options.presentation().resolver().resolve(key, arguments));
    }

    private void send(Player player, TextKey key, MessageArgs arguments, boolean error) {
        DirectorMiniMenu.Theme theme = options.presentation().theme();
        ComponentMessenger.send(player, ComponentText.markup(text(player, key, arguments))
                .colorIfAbsent(error ? theme.error() : theme.text()));
    }

    private static MessageArgs args(String name, String value) {
        return MessageArgs.builder().untrusted(name, value).build();
    }

    private void button(Player player, Menu menu, int slot, Material icon, TextKey name, Runnable action) {
        put(menu, slot, new Entry(icon, text(player, name), List.of(), right -> action.run()));
    }

    private void put(Menu menu, int slot, Entry entry) {
        DirectorMiniMenu.Theme theme = options.presentation().theme();
        ItemStack item = new ItemStack(entry.icon(), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ComponentText.markup(entry.name()).colorIfAbsent(theme.highlight()).legacy());
        meta.setLore(entry.lore().stream()
                .map(line -> ComponentText.markup(line).colorIfAbsent(theme.muted()).legacy()).toList());
        item.setItemMeta(meta);
        menu.inventory.setItem(slot, item);
        menu.actions.put(slot, entry.action());
    }

    public interface DocumentSource {
        ConfigEditorDocument get() throws IOException;
    }

    public interface EditFunction {
        ConfigEditorDocument apply(ConfigEditorDocument.Edit edit) throws IOException;
    }

    public record Options(DocumentSource document, EditFunction edit, Presentation presentation) {
    }

    public record Presentation(String permission, DirectorMiniMenu.Theme theme, DirectorTextResolver resolver) {
    }

    // Left click adds step, right click subtracts it, within minimum and maximum.
    public record NumericControl(long step, long minimum, long maximum) {
    }

    public record EditorLayout(TextKey title, Function<List<String>, EntryPresentation> presentation,
                               List<RootShortcut> shortcuts) {
    }

    public record RootShortcut(TextKey name, TextKey description, Material icon, Consumer<Player> action) {
    }

    // An action replaces editing; callers pass null for the sixth component, which nothing reads.
    public record EntryPresentation(TextKey name, TextKey description, Material icon, int order,
                                    NumericControl numeric, Object unused, Consumer<Player> action) {
    }

    private record Entry(Material icon, String name, List<String> lore, Consumer<Boolean> action) {
    }

    private record Prompt(int page, List<String> path, Object value) {
    }

    // Marks this editor's chests; slot actions take "right click".
    private static final class Menu implements InventoryHolder {
        private final Map<Integer, Consumer<Boolean>> actions = new HashMap<>();
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
