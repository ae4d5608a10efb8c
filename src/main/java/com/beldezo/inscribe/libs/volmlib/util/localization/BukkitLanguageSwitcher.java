/*
 * Handles the language command, a chest menu for picking a locale and a chat-driven message
 * editor. `command` dispatches to `choose`, `reset`, `serverDefault`, `update` or `editor`, and
 * menus are built by `show`, whose `Menu` holder maps slots to actions that `onClick` runs. Locale
 * selection and editor loading run on one daemon worker through `background`, and their replies
 * are scheduled back on the player's thread. A message button stores a `Pending` entry under the
 * player's UUID; `onChat` takes that player's next line, and `finish` saves it through the editor
 * saver and caches the returned snapshot in the service. `close` sets `closed`, stops the worker,
 * drops pending edits and hands open menus to `BukkitInventoryShutdown`.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import static com.beldezo.inscribe.libs.volmlib.util.localization.BukkitLanguageMessages.*;

import com.beldezo.inscribe.libs.volmlib.util.bukkit.BukkitInventoryViews;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorTextResolver;
import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.inventorygui.BukkitInventoryShutdown;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** The language subcommands, the language menu and the in-game message editor. */
public final class BukkitLanguageSwitcher implements Listener, AutoCloseable {
    /**
     * Entry slots per page, five rows of nine; `show` adds one more row as the control bar, so a
     * full page is a 54-slot inventory.
     */
    private static final int PAGE_SIZE = 45;

    private final JavaPlugin plugin;
    private final PluginLanguageService service;
    private final Options options;
    // Players whose next chat line is a message's new text.
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * A single thread runs loads and selections one at a time in submission order, and as a daemon
     * it never holds the JVM open; `close` interrupts it with `shutdownNow`.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Language-Switcher");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because `onChat` reads it on the async chat thread; once it is true, clicks and
     * pending chat lines are ignored.
     */
    private volatile boolean closed;

    private BukkitLanguageSwitcher(JavaPlugin plugin, PluginLanguageService service, Options options) {
        this.plugin = plugin;
        this.service = service;
        this.options = options;
    }

    /**
     * Registering the listener is what makes the click, drag, chat and quit handlers fire; the
     * caller keeps the instance and closes it.
     */
    public static BukkitLanguageSwitcher register(JavaPlugin plugin, PluginLanguageService service, Options options) {
        BukkitLanguageSwitcher switcher = new BukkitLanguageSwitcher(plugin, service, options);
        plugin.getServer().getPluginManager().registerEvents(switcher, plugin);
        return switcher;
    }

    /** The menu for a player; the console gets the list of locales. */
    public void open(CommandSender sender) {
        if (sender instanceof Player player) {
            menu(player, 0);
            return;
        }
        // Console output: a header with the default locale, then one line per available locale,
        // whose name is blank when it has no display name.
        send(sender, LIST, "language", service.defaultLocale());
        for (String locale : service.availableLocales()) send(sender, LIST_ENTRY, "locale", locale, "name", display(locale));
    }

    /** Arguments after "language". */
    public boolean command(CommandSender sender, String[] args) {
        try {
            // Lowercased with the root locale so subcommand matching ignores case on any server
            // locale; the locale argument itself is passed on as typed.
            String first = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            // Each subcommand matches only at its exact argument count: "server" alone falls
            // through to USAGE, while any other single word, such as "de_de", is taken as a locale
            // to choose.
            if (args.length == 0) open(sender);
            else if (first.equals("reset") && args.length == 1) reset(sender);
            else if (first.equals("server") && args.length == 2) serverDefault(sender, args[1]);
            else if (first.equals("update") && args.length == 1) update(sender);
            else if (first.equals("edit") && args.length == 2) {
                // Each check sends its own message when it fails; `player` returns null for the
                // console, so the pattern does not match.
                if (allowed(sender) && player(sender) instanceof Player player) {
                    var locale = service.available(args[1]);
                    if (locale.isPresent()) editor(player, locale.get());
                    else send(sender, UNKNOWN, "locale", args[1]);
                }
            } else if (args.length == 1 && !Set.of("server", "edit").contains(first)) choose(sender, args[0], () -> { });
            else send(sender, USAGE);
        } catch (RuntimeException exception) {
            // Only synchronous failures land here; work on the worker reports through
            // `background`.
            plugin.getLogger().log(Level.WARNING, "Language command failed", exception);
            send(sender, FAILED, "reason", reason(exception));
        }
        // Always true, so the platform never prints its own usage text.
        return true;
    }

    /**
     * The first argument offers reset, the locales and, for admins, the admin subcommands; the
     * second offers locales only after server or edit for admins.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        List<String> values = new ArrayList<>();
        boolean admin = admin(sender);
        if (args.length == 1) {
            values.add("reset");
            if (admin) values.addAll(List.of("server", "update", "edit"));
            values.addAll(service.availableLocales());
        } else if (args.length == 2 && admin && Set.of("server", "edit").contains(args[0].toLowerCase(Locale.ROOT))) {
            values.addAll(service.availableLocales());
        }
        // Filters on the last argument, ignoring case; for example "de" against reset, de_de and
        // en_us leaves only de_de.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    @Override
    public void close() {
        // The flag is set before the worker stops so handlers running during shutdown already stop
        // acting.
        closed = true;
        worker.shutdownNow();
        pending.clear();
        // Only views whose top inventory is held by a `Menu`, the ones this switcher opened, are
        // collected and passed to `drain`.
        List<BukkitInventoryShutdown.View> views = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Inventory top = BukkitInventoryViews.top(player.getOpenInventory());
            if (top != null && top.getHolder() instanceof Menu) views.add(new BukkitInventoryShutdown.View(player, top));
        }
        BukkitInventoryShutdown.drain(plugin, views);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = BukkitInventoryViews.top(event.getView());
        if (top == null || !(top.getHolder() instanceof Menu menu)) return;
        // Every click in the view is cancelled, even in the player's own inventory, so no item can
        // be moved.
        event.setCancelled(true);
        // Raw slots below the top inventory's size belong to the menu; higher ones are the bottom
        // inventory and get no action.
        BiConsumer<Player, ClickType> action = event.getRawSlot() < top.getSize() ? menu.actions.get(event.getRawSlot()) : null;
        if (action != null && !closed && event.getWhoClicked() instanceof Player player) action.accept(player, event.getClick());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = BukkitInventoryViews.top(event.getView());
        // Drags can span several slots, so they are cancelled whole.
        if (top != null && top.getHolder() instanceof Menu) event.setCancelled(true);
    }

    /** Runs off the main thread: the line is taken here and handled on the player's thread. */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removed before any check, so a line is consumed at most once; a player without a pending
        // edit chats normally.
        Pending edit = pending.remove(player.getUniqueId());
        if (edit == null || closed) return;
        // Cancelling keeps the new text out of public chat.
        event.setCancelled(true);
        String line = event.getMessage();
        FoliaScheduler.runEntity(plugin, player, () -> finish(player, edit, line));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Checks the locale against the available list at once, then selects on the worker; `then`
     * runs after the success message on the player's thread, for example to reopen the menu page.
     */
    private void choose(CommandSender sender, String locale, Runnable then) {
        if (!(player(sender) instanceof Player player)) return;
        if (service.available(locale).isEmpty()) {
            send(sender, UNKNOWN, "locale", locale);
            return;
        }
        background(player, () -> service.select(player.getUniqueId(), locale), chosen -> {
            send(player, SELECTED, "name", name(chosen), "locale", chosen);
            then.run();
        });
    }

    /** Loading may download a missing locale, so it runs on the worker and answers on the player's thread. */
    private <T> void background(Player player, Callable<T> work, Consumer<T> done) {
        // Checked exceptions are wrapped so the future can carry them; `reason` unwraps one level
        // of CompletionException.
        CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, worker).whenComplete((result, failure) -> FoliaScheduler.runEntity(plugin, player, () -> {
            if (failure == null) {
                done.accept(result);
                return;
            }
            plugin.getLogger().log(Level.WARNING, "Language change failed", failure);
            send(player, FAILED, "reason", reason(failure));
        }));
    }

    private void reset(CommandSender sender) {
        if (!(player(sender) instanceof Player player)) return;
        // Runs on the calling thread; the service writes the preferences file only when the player
        // had a choice, but RESET is sent either way.
        try {
            service.reset(player.getUniqueId());
            send(player, RESET, "language", service.defaultLocale());
        } catch (IOException exception) {
            send(player, FAILED, "reason", reason(exception));
        }
    }

    /**
     * True only when the default was stored, so the menu reopens only after success.
     */
    private boolean serverDefault(CommandSender sender, String locale) {
        if (!allowed(sender)) return false;
        if (!LanguageDirectory.LOCALE_PATTERN.matcher(locale).matches()) {
            send(sender, UNKNOWN, "locale", locale);
            return false;
        }
        // A locale that passes the pattern but is not available is still stored as typed; when
        // `sameLocale` finds an available one, its spelling is used.
        String value = service.available(locale).orElse(locale);
        try {
            // The actor is the asking player's UUID, or null for the console.
            service.setServerDefault(value, sender instanceof Player player ? player.getUniqueId() : null);
            send(sender, SERVER, "language", value);
            return true;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not set the server language " + value, exception);
            send(sender, FAILED, "reason", reason(exception));
            return false;
        }
    }

    private void update(CommandSender sender) {
        if (!allowed(sender)) return;
        // CHECKING is sent at once; the report follows whenever the future completes.
        send(sender, CHECKING);
        options.update().update().whenComplete((report, failure) -> {
            Runnable deliver = () -> report(sender, report, failure);
            // Players get the reply on their entity scheduler, the console on the global one.
            if (sender instanceof Player player) FoliaScheduler.runEntity(plugin, player, deliver);
            else FoliaScheduler.runGlobal(plugin, deliver);
        });
    }

    /**
     * Sends per-locale changes first, then per-locale failures, then at most one status line.
     */
    private void report(CommandSender sender, LanguageUpstreamSync.SyncReport report, Throwable failure) {
        if (failure != null) {
            send(sender, UPDATE_FAILED, "reason", reason(failure));
            return;
        }
        for (String locale : report.changedLocales()) {
            var merge = report.merged().get(locale);
            // For each changed locale, reports how many entries its merge added, updated and kept.
            send(sender, CHANGED, "locale", locale, "added", merge.added().size(),
                    "updated", merge.updated().size(), "kept", merge.kept().size());
        }
        report.failures().forEach((locale, reason) -> send(sender, UPDATE_FAILED, "reason", locale + ": " + reason));
        // While cooling down, failure repeats the last check's error, so only the wait is shown.
        if (report.coolingDown()) send(sender, COOLDOWN, "remaining", report.cooldownRemaining());
        else if (report.failure().isPresent()) send(sender, UPDATE_FAILED, "reason", report.failure().get());
        else if (report.changedLocales().isEmpty() && report.failures().isEmpty()) send(sender, CURRENT);
    }

    /**
     * Locale buttons: a left click, or any click by a non-admin, chooses the locale, and an
     * admin's right click sets the server default; both reopen the same page on success.
     */
    private void menu(Player player, int page) {
        boolean admin = admin(player);
        String mine = service.selected(player.getUniqueId()).orElse(null);
        String fallback = service.defaultLocale();
        List<Button> entries = new ArrayList<>();
        for (String locale : service.availableLocales()) {
            boolean chosen = LanguageDirectory.sameLocale(locale, mine);
            List<String> lore = new ArrayList<>();
            if (chosen) lore.add(line(player, YOURS));
            if (LanguageDirectory.sameLocale(locale, fallback)) lore.add(line(player, DEFAULT));
            lore.add(line(player, CHOOSE));
            if (admin) lore.add(line(player, MAKE_DEFAULT));
            // The player's chosen locale shows as an enchanted book.
            entries.add(new Button(item(chosen ? Material.ENCHANTED_BOOK : Material.BOOK,
                    line(player, ENTRY, "name", display(locale), "locale", locale), lore), (who, click) -> {
                if (!admin || !click.isRightClick()) choose(who, locale, () -> menu(who, page));
                else if (serverDefault(who, locale)) menu(who, page);
            }));
        }
        Map<Integer, Button> controls = new HashMap<>();
        // Admin controls go in the bar at slots 2 and 6; `show` keeps 0 and 8 for paging.
        if (admin) {
            controls.put(2, button(Material.CLOCK, line(player, UPDATE), (who, click) -> {
                who.closeInventory();
                update(who);
            }));
            // The editor opens the player's own locale, or the server default when they have none.
            String editable = mine == null ? fallback : mine;
            controls.put(6, button(Material.WRITABLE_BOOK, line(player, EDIT, "locale", editable),
                    (who, click) -> editor(who, editable)));
        }
        show(player, line(player, TITLE), entries, page, controls, next -> menu(player, next));
    }

    private void editor(Player player, String locale) {
        // The snapshot loads on the worker because loading may download; the group list is built
        // on the player's thread.
        background(player, () -> options.editor().loader().load(locale), snapshot -> groups(player, locale, snapshot));
    }

    /**
     * Groups ids by the text before the first dot, sorted; for example menu.title, menu.back and
     * error give "error" with one id and "menu" with menu.back and menu.title.
     */
    private void groups(Player player, String locale, LocalizationSnapshot snapshot) {
        Map<String, List<String>> groups = new TreeMap<>();
        for (String id : new TreeSet<>(snapshot.catalog().ids())) {
            groups.computeIfAbsent(id.split("\\.", 2)[0], ignored -> new ArrayList<>()).add(id);
        }
        List<Button> entries = new ArrayList<>();
        groups.forEach((group, ids) -> entries.add(new Button(item(Material.CHEST, line(player, GROUP, "group", group),
                List.of(line(player, COUNT, "count", ids.size()))), (who, click) -> messages(who, locale, group, ids, 0))));
        // The back button returns to the locale menu at page 0.
        show(player, line(player, EDITOR, "locale", locale), entries, 0,
                Map.of(4, button(Material.ARROW, line(player, BACK), (who, click) -> menu(who, 0))), next -> groups(player, locale, snapshot));
    }

    /**
     * Unlike `editor`, this load runs on the calling thread.
     */
    private void messages(Player player, String locale, String group, List<String> ids, int page) {
        // Read afresh, so the text shown is what the saver compares against.
        LocalizationSnapshot snapshot;
        try {
            snapshot = options.editor().loader().load(locale);
        } catch (Exception exception) {
            send(player, FAILED, "reason", reason(exception));
            return;
        }
        List<Button> entries = new ArrayList<>();
        for (String id : ids) {
            TextKey key = snapshot.catalog().require(id);
            String shown = snapshot.value(key);
            List<String> lore = List.of(line(player, TEXT, "value", shown),
                    line(player, VARIABLES, "variables", placeholders(key)), line(player, CLICK));
            entries.add(new Button(item(Material.PAPER, line(player, MESSAGE, "key", id), lore), (who, click) -> {
                // The shown text is stored as the expected value that the saver checks on save.
                pending.put(who.getUniqueId(), new Pending(locale, key, shown));
                // The inventory closes so the player can type the new text in chat.
                who.closeInventory();
                send(who, PROMPT, "key", id);
                send(who, TEXT, "value", shown);
                send(who, VARIABLES, "variables", placeholders(key));
            }));
        }
        // Back reuses this load's snapshot; paging calls `messages` again, which reloads the file.
        show(player, line(player, SECTION, "locale", locale, "section", group), entries, page,
                Map.of(4, button(Material.ARROW, line(player, BACK), (who, click) -> groups(who, locale, snapshot))), next -> messages(player, locale, group, ids, next));
    }

    /**
     * Runs on the player's thread; "cancel", in any case and with surrounding spaces, aborts, and
     * the pending entry is already gone.
     */
    private void finish(Player player, Pending edit, String line) {
        if (line.trim().equalsIgnoreCase("cancel")) {
            send(player, CANCELLED);
            return;
        }
        try {
            // Passes the text the player was shown as the expected value, so the saver can refuse
            // an edit when the file changed since the menu read it.
            LocalizationSnapshot saved = options.editor().saver().save(
                    new PluginLanguageEditor.Edit(edit.locale(), edit.key().id(), edit.shown(), line));
            // Caching the saved snapshot bumps the service generation, so a load already in flight
            // cannot overwrite it, and the player sees the new text without a reload.
            service.cache(edit.locale(), saved);
            send(player, SAVED, "key", edit.key().id(), "locale", edit.locale());
        } catch (IOException | RuntimeException exception) {
            send(player, NOT_SAVED, "key", edit.key().id(), "reason", reason(exception));
        }
    }

    private void show(Player player, String title, List<Button> entries, int page, Map<Integer, Button> controls,
                      IntConsumer reopen) {
        // Ceiling division with at least one page; 100 entries give (100 + 44) / 45 = 3 pages.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // An out-of-range page, such as one from a list that shrank, lands on the nearest valid
        // page.
        int current = Math.clamp(page, 0, pages - 1);
        // Rows follow the total entry count up to one full page: 10 entries give (10 + 8) / 9 = 2
        // rows and a 27-slot inventory, and 0 entries clamp to one row.
        int rows = Math.clamp((Math.min(PAGE_SIZE, entries.size()) + 8) / 9, 1, 5);
        // The holder must exist before `createInventory` and is then linked to the inventory so
        // `put` can place items.
        Menu menu = new Menu();
        Inventory inventory = Bukkit.createInventory(menu, rows * 9 + 9, title);
        menu.inventory = inventory;
        // Copies this page's slice starting at slot 0; page 1 of 100 entries puts indices 45 to 89
        // in slots 0 to 44.
        for (int index = current * PAGE_SIZE; index < Math.min(entries.size(), (current + 1) * PAGE_SIZE); index++) {
            menu.put(index - current * PAGE_SIZE, entries.get(index));
        }
        // Copied because callers may pass an immutable Map.of, and paging buttons are added here.
        Map<Integer, Button> bar = new HashMap<>(controls);
        if (current > 0) bar.put(0, button(Material.ARROW, line(player, PREVIOUS), (who, click) -> reopen.accept(current - 1)));
        if (current < pages - 1) bar.put(8, button(Material.ARROW, line(player, NEXT), (who, click) -> reopen.accept(current + 1)));
        // Bar slots are offset into the last row; with two rows, control slot 4 becomes slot 22.
        bar.forEach((slot, button) -> menu.put(rows * 9 + slot, button));
        player.openInventory(inventory);
    }

    /** The placeholders a message may use: those of its English text. */
    private static String placeholders(TextKey key) {
        // Matches only braces around letters, digits, underscore, dot or dash, kept in first-seen
        // order without duplicates; "Hi {player}, {player} has {count}" gives "{player}, {count}".
        String names = Pattern.compile("\\{[A-Za-z0-9_.-]+}").matcher(key.english()).results()
                .map(MatchResult::group).distinct().collect(Collectors.joining(", "));
        return names.isEmpty() ? "-" : names;
    }

    private static Button button(Material material, String name, BiConsumer<Player, ClickType> action) {
        return new Button(item(material, name, List.of()), action);
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        var meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        // The meta is set back on the stack, since Bukkit's getItemMeta hands out a copy.
        item.setItemMeta(meta);
        return item;
    }

    private boolean admin(CommandSender sender) {
        // Either the configured permission or the fixed one grants admin rights.
        return sender.hasPermission(options.adminPermission()) || sender.hasPermission("beldezo.language.admin");
    }

    /** Like admin, but tells a sender without the permission. */
    private boolean allowed(CommandSender sender) {
        if (admin(sender)) return true;
        send(sender, DENIED, "permission", options.adminPermission());
        return false;
    }

    /**
     * Returns null after telling a non-player sender; callers test it with instanceof, so null
     * stops them.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        send(sender, PLAYERS);
        return null;
    }

    /**
     * Falls back to the locale code for messages; `display` stays blank so the console list can
     * show an empty name.
     */
    private String name(String locale) {
        String name = display(locale);
        return name.isEmpty() ? locale : name;
    }

    private String display(String locale) {
        String name = options.names() == null ? null : options.names().displayName(locale);
        return name == null ? "" : name;
    }

    private static String reason(Throwable failure) {
        // Unwraps one level of CompletionException, then uses the message, or the class's simple
        // name when there is none.
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private ComponentText text(CommandSender sender, TextKey key, Object... pairs) {
        MessageArgs.Builder arguments = MessageArgs.builder()
                .untrusted("plugin", plugin.getName())
                .untrusted("command", options.commandRoot());
        // Pairs alternate name and value after the plugin and command entries; an odd trailing
        // item is skipped, and a non-String name throws ClassCastException.
        for (int index = 0; index + 1 < pairs.length; index += 2) arguments.untrusted((String) pairs[index], pairs[index + 1]);
        MessageArgs built = arguments.build();
        // Resolved as the sender's audience, so the text comes out in their language.
        return ComponentText.markup(LanguageAudience.call(sender instanceof Player player ? player.getUniqueId() : null,
                () -> options.text().resolve(key, built))).colorIfAbsent(options.theme().text());
    }

    private String line(Player player, TextKey key, Object... pairs) {
        // Item names and lore take plain strings, so the text is converted to legacy form.
        return text(player, key, pairs).legacy();
    }

    private void send(CommandSender sender, TextKey key, Object... pairs) {
        ComponentMessenger.send(sender, text(sender, key, pairs));
    }

    private record Pending(String locale, TextKey key, String shown) {
    }

    private record Button(ItemStack item, BiConsumer<Player, ClickType> action) {
    }

    /** Marks this switcher's inventories; a click only runs the action bound to its slot. */
    private static final class Menu implements InventoryHolder {
        /**
         * Maps slots to actions; a slot without an entry, such as an empty cell, does nothing.
         */
        private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();
        private Inventory inventory;

        /**
         * Needs `inventory` already set, which `show` does before any `put`.
         */
        private void put(int slot, Button button) {
            inventory.setItem(slot, button.item());
            actions.put(slot, button.action());
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Inscribe passes null for back. */
    public record Options(
            String commandRoot,
            String adminPermission,
            DirectorMiniMenu.Theme theme,
            DirectorTextResolver text,
            PluginLanguageEditor.Options editor,
            Consumer<Player> back,
            LanguageUpdateAction update,
            LocaleDisplayNames names) {
    }

    /**
     * Starts an upstream sync and returns its report; `update` handles success and failure alike
     * when the future completes.
     */
    @FunctionalInterface
    public interface LanguageUpdateAction {
        CompletableFuture<LanguageUpstreamSync.SyncReport> update();
    }

    /**
     * Display names for locales; a null answer shows as a blank name, or as the locale code in
     * selection messages.
     */
    @FunctionalInterface
    public interface LocaleDisplayNames {
        /** Null when the locale has no display name. */
        String displayName(String locale);
    }
}
