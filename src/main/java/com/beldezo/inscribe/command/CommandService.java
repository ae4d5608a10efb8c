/*
 * Runs the /inscribe command and its tab completion. onCommand calls execute with the sender's
 * UUID as language audience. execute checks permission, hands "language" to the switcher, serves
 * director help pages, and otherwise dispatches through an engine built from the annotated
 * Commands handlers, which call back into the service. register must run before any command,
 * because editor and switcher are created there and used by handlers and completion. permitted is
 * the one permission map shared by execution, help filtering and completion.
 */
package com.beldezo.inscribe.command;

import com.beldezo.inscribe.config.ConfigService;
import com.beldezo.inscribe.enchant.TransferService;
import com.beldezo.inscribe.libs.volmlib.util.config.BukkitConfigEditor;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorEngineOptions;
import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Director;
import com.beldezo.inscribe.libs.volmlib.util.director.annotations.Param;
import com.beldezo.inscribe.libs.volmlib.util.director.compat.DirectorEngineFactory;
import com.beldezo.inscribe.libs.volmlib.util.director.context.DirectorContextRegistry;
import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorInvocation;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeEngine;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeNode;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorSender;
import com.beldezo.inscribe.libs.volmlib.util.localization.BukkitLanguageSwitcher;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;
import com.beldezo.inscribe.localization.InscribeMessages;
import com.beldezo.inscribe.localization.LanguageService;
import com.beldezo.inscribe.presentation.InscribePresentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandService implements AutoCloseable, CommandExecutor, TabCompleter {
    /**
     * One theme shared by the config editor, language switcher, help menus and status output.
     */
    private static final DirectorMiniMenu.Theme THEME =
            InscribePresentation.theme();

    private final JavaPlugin plugin;
    private final ConfigService config;
    private final LanguageService language;
    /**
     * Receives the sender and the upload flag for a diagnostic dump.
     */
    private final BiConsumer<CommandSender, Boolean> debug;
    private final TransferService transfers;
    private final DirectorRuntimeEngine director;
    /**
     * Editor and switcher are null until register runs; close checks for that.
     */
    private BukkitConfigEditor editor;
    private BukkitLanguageSwitcher switcher;

    public CommandService(JavaPlugin plugin, ConfigService config, LanguageService language,
                          BiConsumer<CommandSender, Boolean> debug, TransferService transfers) {
        this.plugin = plugin;
        this.config = config;
        this.language = language;
        this.debug = debug;
        this.transfers = transfers;
        var contexts = new DirectorContextRegistry();
        // Resolves contextual CommandSender parameters by unwrapping the Sender adapter; any other
        // DirectorSender yields null.
        contexts.register(CommandSender.class, (invocation, required) ->
                invocation.getSender() instanceof Sender sender ? sender.sender() : null);
        // The engine is built from the annotated Commands instance; the text resolver localizes
        // descriptions through their descriptionKey values.
        director = DirectorEngineFactory.create(new Commands(this), DirectorEngineOptions.builder()
                .contexts(contexts)
                .textResolver(language.directorResolver())
                .build());
    }

    public void register() {
        editor = BukkitConfigEditor.register(plugin, new BukkitConfigEditor.Options(
                config::document, config::edit, new BukkitConfigEditor.Presentation(
                        "inscribe.config", THEME, language.directorResolver())));
        // The lambda reads the switcher field when pressed, so it works even though the switcher
        // is assigned just below.
        editor.configureLayout(ConfigEditorLayout.create(player -> switcher.open(player)));
        editor.configureDynamicSections(ConfigEditorLayout.dynamicSections());
        switcher = BukkitLanguageSwitcher.register(plugin, language.selections(),
                new BukkitLanguageSwitcher.Options("inscribe", "inscribe.config", THEME,
                        language.directorResolver(), language.editorOptions(), null,
                        language.updateAction(), language.displayNames()));
        var command = plugin.getCommand("inscribe");
        // Without the command in the plugin descriptor, registration fails; onEnable catches the
        // exception and disables the plugin.
        if (command == null) {
            throw new IllegalStateException("Missing inscribe command descriptor");
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players pass a null UUID as audience.
        return LanguageAudience.call(sender instanceof Player player ? player.getUniqueId() : null,
                () -> execute(sender, label, args));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length > 1 && args[0].equalsIgnoreCase("language") && permitted(sender, "language")) {
            // Everything after "language" goes to the switcher's own completion.
            return switcher.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if (args.length > 1 && args[0].equalsIgnoreCase("debug")) {
            // The second word offers dump and version; the third word offers upload flags only
            // after dump and only with inscribe.debug.
            var values = args.length == 2 ? List.of("dump", "version") : args.length == 3
                    && args[1].equalsIgnoreCase("dump") && sender.hasPermission("inscribe.debug")
                    ? List.of("upload=false", "upload=true") : List.<String>of();
            var prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
            // Example: args debug and "d" give prefix "d", which yields dump only for holders of
            // inscribe.debug.
            return values.stream()
                    .filter(value -> value.startsWith(prefix))
                    .filter(value -> !value.equals("dump") || sender.hasPermission("inscribe.debug"))
                    .filter(value -> !value.equals("version") || sender.hasPermission("inscribe.command"))
                    .toList();
        }
        // Top-level names complete only on the first word; other depths return nothing.
        if (args.length != 1) {
            return List.of();
        }
        var prefix = args[0].toLowerCase(Locale.ROOT);
        var completions = new ArrayList<String>();
        // Example: prefix "s" yields status for a holder of inscribe.command; the settings alias
        // is never offered.
        for (var completion : List.of("help", "config", "language", "status", "debug")) {
            if (completion.startsWith(prefix) && permitted(sender, completion)) {
                completions.add(completion);
            }
        }
        return completions;
    }

    @Override
    public void close() {
        if (editor != null) {
            editor.close();
        }
        if (switcher != null) {
            switcher.close();
        }
    }

    private boolean execute(CommandSender sender, String label, String[] args) {
        // No arguments means help; names are lowercased so permission and dispatch ignore case.
        var action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Debug with a second word also checks that word, so "debug dump" needs inscribe.debug
        // while "debug version" falls through to inscribe.command.
        if (!permitted(sender, action) || action.equals("debug") && args.length > 1
                && !permitted(sender, args[1].toLowerCase(Locale.ROOT))) {
            // Returning true even when denied keeps Bukkit from printing the usage text; every
            // path here returns true.
            language.send(sender, "transfer.denied"); return true;
        }
        try {
            // Language commands bypass the director entirely.
            if (action.equals("language")) return switcher.command(sender, Arrays.copyOfRange(args, 1, args.length));
            var page = DirectorMiniMenu.resolveHelp(director, Arrays.asList(args));
            if (page.isPresent()) {
                help(sender, page.get()); return true;
            }
            var result = director.execute(new DirectorInvocation(new Sender(sender), label, Arrays.asList(args)));
            // Input the director could not handle shows the root help page.
            if (!result.isHandled()) {
                DirectorMiniMenu.resolveHelp(director, List.of())
                        .ifPresent(help -> help(sender, help));
            }
        } catch (RuntimeException exception) {
            // Runtime failures are logged with the action and answered with a generic message
            // instead of propagating to the server.
            plugin.getLogger().log(Level.WARNING, "Command failed: " + action, exception);
            language.send(sender, "command.failed");
        }
        return true;
    }

    private void help(CommandSender sender, DirectorMiniMenu.DirectorHelpPage page) {
        // Entries the sender lacks permission for are left out, so help lists only usable
        // subcommands.
        var entries = new ArrayList<DirectorRuntimeNode>();
        for (var entry : page.entries()) {
            if (permitted(sender, entry.getDescriptor().getName())) entries.add(entry);
        }
        DirectorMiniMenu.deliver(sender, page.withEntries(entries), THEME, language.directorResolver());
    }

    /**
     * Maps a subcommand name to its permission. Unknown names, including "help", "status" and
     * "version", need inscribe.command. "language" also accepts the shared beldezo.language
     * permissions.
     */
    private boolean permitted(CommandSender sender, String subcommand) {
        return switch (subcommand) {
            case "config", "settings" -> sender.hasPermission("inscribe.config");
            case "language" -> sender.hasPermission("inscribe.language.self")
                    || sender.hasPermission("inscribe.config")
                    || sender.hasPermission("beldezo.language.self")
                    || sender.hasPermission("beldezo.language.admin");
            // Either permission makes the debug group reachable; the dump case below then narrows
            // dump to inscribe.debug.
            case "debug" -> sender.hasPermission("inscribe.debug") || sender.hasPermission("inscribe.command");
            case "dump" -> sender.hasPermission("inscribe.debug");
            default -> sender.hasPermission("inscribe.command");
        };
    }

    private void status(CommandSender sender) {
        var runtime = config.runtime();
        // Rendered state strings go in as trusted markup, while configuration values and counts go
        // in as untrusted arguments.
        var entries = List.of(
                entry(sender, "status.configuration", MessageArgs.builder()
                        .trusted("enabled", state(sender, runtime.enabled()))
                        .untrusted("language", runtime.defaultLocale())
                        .trusted("hot_reload", state(sender, config.watching()))
                        .build()),
                entry(sender, "status.pricing", MessageArgs.builder()
                        .untrusted("currency", runtime.currency().name())
                        .untrusted("extraction", Integer.toString(runtime.extractionCost()))
                        .untrusted("application", Integer.toString(runtime.applicationCost()))
                        .build()),
                entry(sender, "status.transfers", MessageArgs.builder()
                        .untrusted("menus", Integer.toString(transfers.activeSessions()))
                        .trusted("merge", state(sender, runtime.mergeEqualLevels()))
                        .trusted("repair", state(sender, runtime.increaseRepairCost()))
                        .build()),
                entry(sender, "status.services", MessageArgs.builder()
                        .trusted("metrics", state(sender, runtime.metricsEnabled()))
                        .trusted("updates", state(sender, runtime.updateNotifications()))
                        .build()),
                entry(sender, "status.compatibility", MessageArgs.builder()
                        .untrusted("range", "26.1-26.3")
                        .untrusted("scheduler", FoliaScheduler.isFolia(plugin) ? "Folia region" : "Bukkit main-thread")
                        .build()));
        // The header is rendered in the sender's language and reduced to plain text for the menu
        // title.
        var title = language.render(sender, key("status.header"), MessageArgs.empty()).plain();
        DirectorMiniMenu.deliverContent(sender, new DirectorMiniMenu.ContentMenu(title,
                "/inscribe status", "/inscribe", entries, "", 1, entries.size()), THEME,
                language.directorResolver());
    }

    private String entry(CommandSender sender, String messageKey, MessageArgs values) {
        // Each line starts with an arrow in the theme's muted color, then the rendered message,
        // serialized back to MiniMessage.
        return ComponentText.markup("<" + THEME.muted() + ">⇀</" + THEME.muted() + "> ")
                .append(language.render(sender, key(messageKey), values)).miniMessage();
    }

    private String state(CommandSender sender, boolean enabled) {
        return language.render(sender, key(enabled ? "status.state.enabled" : "status.state.disabled"),
                MessageArgs.empty()).miniMessage();
    }

    private static TextKey key(String id) {
        return InscribeMessages.catalog().require(id);
    }

    private void version(CommandSender sender) {
        ComponentMessenger.send(sender, language.render(sender,
                InscribeMessages.catalog().require("command.version"), MessageArgs.builder()
                        .untrusted("version", plugin.getDescription().getVersion()).build()));
    }

    /**
     * Adapter through which Bukkit senders reach the director; the context registry unwraps it.
     */
    private record Sender(CommandSender sender) implements DirectorSender {
        @Override public String getName() { return sender.getName(); }
        @Override public boolean isPlayer() { return sender instanceof Player; }
        @Override public void sendMessage(String message) { sender.sendMessage(message); }
    }

    @Director(name = "inscribe", aliases = "ins", description = "Inscribe help and administration",
            descriptionKey = "command.description.root")
    public static final class Commands {
        private final CommandService service;
        private DebugCommands debug;

        public Commands(CommandService service) {
            this.service = service;
            this.debug = new DebugCommands(service);
        }

        @Director(name = "config", aliases = "settings", sync = true,
                description = "Edit Inscribe settings", descriptionKey = "command.description.config")
        public void config(@Param(name = "sender", contextual = true) CommandSender sender) {
            // Rechecks permission at the handler; console and other non-players get the
            // player-only message.
            if (!service.permitted(sender, "config")) {
                service.language.send(sender, "transfer.denied");
            } else if (sender instanceof Player player) {
                service.editor.open(player);
            } else {
                service.language.send(sender, "command.player");
            }
        }

        @Director(name = "language", sync = true, description = "Select or edit languages",
                descriptionKey = "command.description.language")
        public void language(@Param(name = "sender", contextual = true) CommandSender sender) {
            service.switcher.open(sender);
        }

        @Director(name = "status", sync = true, description = "Show settings, open menus, and compatibility",
                descriptionKey = "command.description.status")
        public void status(@Param(name = "sender", contextual = true) CommandSender sender) {
            service.status(sender);
        }

        /**
         * Hidden from the root help; the same output is also reachable as debug version.
         */
        @Director(name = "version", sync = true, description = "Show the installed version",
                descriptionKey = "command.description.version", hidden = true)
        public void version(@Param(name = "sender", contextual = true) CommandSender sender) {
            service.version(sender);
        }
    }

    @Director(name = "debug", description = "Diagnostic tools", descriptionKey = "command.description.debug")
    public static final class DebugCommands {
        private final CommandService service;

        public DebugCommands(CommandService service) {
            this.service = service;
        }

        /**
         * Upload defaults to false, so a report is uploaded only when the sender passes
         * upload=true.
         */
        @Director(name = "dump", sync = true, description = "Save a diagnostic report",
                descriptionKey = "command.description.debug_dump")
        public void dump(
                @Param(name = "upload", defaultValue = "false", description = "Upload only when explicitly enabled.",
                        descriptionKey = "command.parameter.upload")
                boolean upload,
                @Param(name = "sender", contextual = true) CommandSender sender
        ) {
            // Forwards to the consumer given to the constructor, which onEnable wires to the
            // diagnostics request.
            service.debug.accept(sender, upload);
        }

        @Director(name = "version", sync = true, description = "Show the installed version",
                descriptionKey = "command.description.version")
        public void version(@Param(name = "sender", contextual = true) CommandSender sender) {
            service.version(sender);
        }
    }
}
