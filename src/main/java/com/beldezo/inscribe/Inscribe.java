/*
 * Starts and stops the plugin and keeps its services in step with files on disk. The constructor
 * loads runtime libraries first. onEnable then builds the configuration, language, metrics,
 * update, transfer, diagnostics and command services in dependency order, and onDisable closes
 * them. A configuration watcher calls applyFileChanges, which does a full reload when the main
 * config or the default-locale file changed and otherwise refreshes only the changed locales.
 * Missing default languages install asynchronously and are activated on the global scheduler. The
 * volatile stopping flag, set first in onDisable, makes any late callback return without touching
 * closed services.
 */
package com.beldezo.inscribe;

import com.beldezo.inscribe.command.CommandService;
import com.beldezo.inscribe.config.ConfigService;
import com.beldezo.inscribe.config.RejectedFileException;
import com.beldezo.inscribe.enchant.TransferService;
import com.beldezo.inscribe.libs.slimjar.app.builder.SpigotApplicationBuilder;
import com.beldezo.inscribe.libs.volmlib.util.diagnostics.BukkitDebugDump;
import com.beldezo.inscribe.libs.volmlib.util.diagnostics.DebugDumpContributor;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;
import com.beldezo.inscribe.localization.InscribeMessages;
import com.beldezo.inscribe.localization.LanguageService;
import com.beldezo.inscribe.metrics.MetricsService;
import com.beldezo.inscribe.presentation.InscribePresentation;
import com.beldezo.inscribe.update.UpdateNotifier;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class Inscribe extends JavaPlugin {
    /**
     * Service fields stay null until onEnable reaches them, so onDisable null-checks each one,
     * because enabling can fail partway through.
     */
    private ConfigService config;
    private LanguageService language;
    private CommandService commands;
    private TransferService transfers;
    private BukkitDebugDump debug;
    private MetricsService metrics;
    private UpdateNotifier updates;
    /**
     * Locales with an install request outstanding; the add happens on the caller's thread and the
     * remove in a future completion callback, so the set must be concurrent.
     */
    private final Set<String> pendingLanguages = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that scheduler and future callbacks on other threads see shutdown as soon as
     * onDisable sets it.
     */
    private volatile boolean stopping;

    /**
     * Libraries are resolved in the constructor, before onEnable, so every service class that
     * needs them can load afterwards.
     */
    public Inscribe() {
        getLogger().info("Loading Inscribe libraries...");
        try {
            new SpigotApplicationBuilder(this).build();
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Inscribe could not load its runtime libraries. The first start downloads "
                    + "them from https://repo.maven.apache.org, so the server needs outbound HTTPS access to that host.",
                    exception);
            // Rethrown after logging so construction fails and the server never runs the plugin
            // without its libraries.
            throw exception;
        }
    }

    @Override
    public void onEnable() {
        // Captured before any service is built and handed to the splash screen.
        var started = System.nanoTime();
        try {
            config = new ConfigService(getDataFolder());
            // Configuration is loaded first because every later service reads config.runtime()
            // during setup.
            config.reload();
            language = new LanguageService(this, config);
            language.start();
            metrics = new MetricsService(this);
            metrics.reconfigure(config.runtime().metricsEnabled());
            updates = new UpdateNotifier(this, () -> config.runtime().updateNotifications());
            // Each installed configuration hops to the global scheduler before metrics and update
            // settings are re-applied.
            config.setInstalled(changed -> FoliaScheduler.runGlobal(this, this::configurationInstalled));
            // Passing config::runtime as a supplier lets transfers read the current snapshot after
            // every reload instead of the one present at enable time.
            transfers = new TransferService(this, config::runtime, language);
            getServer().getPluginManager().registerEvents(transfers, this);
            // The upload toggle is read live on each request, the report comes from
            // captureDiagnostics, and messages render with no player audience.
            debug = BukkitDebugDump.create(this, new BukkitDebugDump.Options(
                    () -> config.runtime().debugUpload(), this::captureDiagnostics,
                    new BukkitDebugDump.Presentation("/inscribe debug dump", "/inscribe debug",
                            InscribePresentation.theme(), (key, values) -> language.render(null, key, values)),
                    "inscribe.debug"));
            commands = new CommandService(this, config, language, debug::request, transfers);
            commands.register();
            // Watching starts only after every service exists, because applyFileChanges and
            // notifyOperators use language and transfers.
            config.startWatching(this::applyFileChanges, this::notifyOperators);
            language.sourceFailure().ifPresent(exception -> getLogger().log(Level.WARNING,
                    "Language source is unavailable; built-in English and installed language files remain active", exception));
            language.startUpstreamCheck();
            // Queues an install if the configured default locale has no language file yet.
            requestConfiguredLanguage();
            if (config.runtime().splashScreen()) {
                InscribePresentation.splash(this, started);
            }
            getLogger().info("Inscribe ready. Java " + Runtime.version().feature() + "; "
                    + (FoliaScheduler.isFolia(this) ? "entity" : "server") + " scheduling.");
        } catch (RejectedFileException exception) {
            getLogger().log(Level.SEVERE, "Inscribe could not enable: " + exception.file()
                    + " is invalid (" + exception.reason() + ").", exception);
            getServer().getPluginManager().disablePlugin(this);
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Inscribe could not enable safely", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public synchronized void onDisable() {
        // Set before anything is closed so callbacks already queued return early instead of using
        // half-closed services.
        stopping = true;
        if (config != null) {
            closeService(config, "configuration");
        }
        if (transfers != null) {
            closeService(transfers, "enchantment transfers");
        }
        if (commands != null) {
            closeService(commands, "commands and editors");
        }
        if (language != null) {
            closeService(language, "languages");
        }
        if (debug != null) {
            closeService(debug, "diagnostics");
        }
        if (metrics != null) {
            closeService(metrics, "bStats metrics");
        }
        if (updates != null) {
            closeService(updates, "release notifications");
        }
        HandlerList.unregisterAll(this);
        FoliaScheduler.cancelTasks(this);
    }

    /**
     * Shares the instance monitor with onDisable and activateInstalledLanguage, so a reload never
     * overlaps shutdown or another reload.
     */
    private synchronized void applyFileChanges(Set<Path> changed) throws IOException {
        if (stopping) {
            return;
        }
        var previous = config.runtime();
        // Made absolute and normalized so it can be matched by equality against the changed paths.
        var defaultLanguage = config.languageFile(previous.defaultLocale()).toAbsolutePath().normalize();
        // Example: with default locale en, a change set holding only the de file skips this block
        // and refreshes de alone, while any change to the config file or the en file reloads
        // everything.
        if (changed.contains(config.configFile().toPath()) || changed.contains(defaultLanguage)) {
            config.reload();
            language.reload();
            // Reference comparison: transfers are invalidated only when the reload produced a new
            // runtime object.
            if (config.runtime() != previous) {
                transfers.invalidate();
            }
            // A reload may have switched the default locale to one that still needs installing.
            requestConfiguredLanguage();
            return;
        }
        // Only other language files changed: refresh just those locales.
        for (var path : changed) {
            // Changed paths that do not map to a locale are ignored.
            var locale = language.locale(path);
            if (locale.isPresent()) {
                language.refresh(locale.get());
            }
        }
    }

    private void requestConfiguredLanguage() {
        var locale = config.runtime().defaultLocale();
        // Returns when stopping, when the locale is already installed, or when a request for it is
        // still pending, so at most one install per locale runs at a time.
        if (stopping || !language.needsInstall(locale) || !pendingLanguages.add(locale)) {
            return;
        }
        language.requestInstall(locale).whenComplete((result, exception) -> {
            // Removed before the outcome is checked so that a failed install can be requested
            // again later.
            pendingLanguages.remove(locale);
            if (exception != null) {
                getLogger().log(Level.WARNING, "Could not install language " + locale
                        + "; using English until it is available", exception);
                return;
            }
            // Activates only if the locale is still the default; if the configuration switched
            // locales meanwhile, the installed file is not activated here.
            if (!stopping && locale.equals(config.runtime().defaultLocale())) {
                FoliaScheduler.runGlobal(this, this::activateInstalledLanguage);
            }
        });
    }

    /**
     * Reloads configuration and language so the new file takes effect; failures are only logged
     * and English stays in use.
     */
    private synchronized void activateInstalledLanguage() {
        if (stopping) {
            return;
        }
        try {
            config.reload();
            language.reload();
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.WARNING, "Could not activate the installed server language", exception);
        }
    }

    /**
     * Runs on the global scheduler through the callback passed to setInstalled.
     */
    private void configurationInstalled() {
        if (stopping) {
            return;
        }
        metrics.reconfigure(config.runtime().metricsEnabled());
        updates.reconfigure();
    }

    private void notifyOperators(boolean success) {
        if (stopping || !config.runtime().notifyOperators()) {
            return;
        }
        // The message key is resolved before scheduling, so an unknown key fails here rather than
        // inside a task.
        var key = InscribeMessages.catalog().require(success
                ? "command.feedback.files_applied" : "command.feedback.files_rejected");
        FoliaScheduler.runGlobal(this, () -> {
            for (var player : getServer().getOnlinePlayers()) {
                // Each player's permission check and action bar run on that player's entity
                // scheduler, the thread that owns the player under Folia.
                FoliaScheduler.runEntity(this, player, () -> {
                    if (player.hasPermission("inscribe.config")) {
                        ComponentMessenger.sendActionBar(player, language.render(player, key, MessageArgs.empty()));
                    }
                });
            }
        });
    }

    private DebugDumpContributor.Report captureDiagnostics() {
        // One runtime snapshot keeps every report line consistent with a single configuration.
        var runtime = config.runtime();
        var report = "Enabled: " + runtime.enabled()
                + "\nCurrency: " + runtime.currency()
                + "\nCreative transfers: " + runtime.allowCreative()
                + "\nUnsafe levels: " + runtime.allowUnsafe()
                + "\nMerge equal levels: " + runtime.mergeEqualLevels()
                + "\nIncrease repair cost: " + runtime.increaseRepairCost()
                + "\nDefault locale: " + runtime.defaultLocale()
                + "\nbStats enabled: " + runtime.metricsEnabled()
                + "\nbStats initialized: " + (metrics != null && metrics.initialized())
                + "\nbStats plugin ID: 34581"
                + "\nUpdate notifications: " + runtime.updateNotifications()
                + "\nRelease source configured: " + updates.configured()
                + "\nRelease repository: " + updates.repository()
                + "\nScheduler: " + (FoliaScheduler.isFolia(this) ? "entity" : "server")
                + "\nHot reload: " + config.watching() + "; poll " + runtime.pollIntervalMillis()
                + " ms; cooldown " + runtime.cooldownMillis() + " ms; operator notices "
                + runtime.notifyOperators()
                + "\nExtraction price: " + runtime.extractionCost() + "; per level: "
                + runtime.extractionCostPerLevel()
                + "\nApplication price: " + runtime.applicationCost() + "; per level: "
                + runtime.applicationCostPerLevel()
                + "\nEnchantment rules: " + runtime.enchantments().size()
                + "\nActive transfer menus: " + transfers.activeSessions()
                + "\nQueued inventory actions: " + transfers.pendingActions()
                + "\n" + language.diagnostics() + "\n";
        // The text is built eagerly, so the returned report always yields the state at capture
        // time.
        return () -> report;
    }

    /**
     * Failures are logged per service so one failing close does not stop the rest from closing.
     */
    private void closeService(AutoCloseable service, String name) {
        try {
            service.close();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not close Inscribe " + name, exception);
        }
    }
}
