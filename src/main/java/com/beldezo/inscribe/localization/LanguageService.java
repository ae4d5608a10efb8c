/*
 * Loads, installs, edits and renders the plugin's chat messages from TOML language files in the
 * plugin's languages folder, falling back to the built-in English catalog. The constructor tries
 * to build a GitHub-backed upstream sync. If that fails, the service keeps working with local
 * files only. start() must run before message lookups can use per-player selections. It prepares
 * the folder, makes sure an English file exists, publishes the installed-locale list and builds
 * the server-default snapshot. Later edits, upstream merges and config reloads swap in new
 * snapshots through volatile fields. render() turns a catalog key plus arguments into a
 * MiniMessage component for a sender's selected locale.
 */
package com.beldezo.inscribe.localization;

import com.beldezo.inscribe.config.ConfigService;
import com.beldezo.inscribe.config.RejectedFileException;
import com.beldezo.inscribe.libs.kyori.adventure.text.Component;
import com.beldezo.inscribe.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.beldezo.inscribe.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import com.beldezo.inscribe.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorTextResolver;
import com.beldezo.inscribe.libs.volmlib.util.io.AtomicFileIO;
import com.beldezo.inscribe.libs.volmlib.util.localization.BukkitLanguageSwitcher;
import com.beldezo.inscribe.libs.volmlib.util.localization.GitHubLanguageSource;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageCatalogMerge;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageDirectory;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageFileEditor;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageFileHeader;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageMeta;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageReferenceRenderer;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageSourceManifest;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageUpstreamStore;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageUpstreamSync;
import com.beldezo.inscribe.libs.volmlib.util.localization.LocaleOverlay;
import com.beldezo.inscribe.libs.volmlib.util.localization.LocalizationCandidate;
import com.beldezo.inscribe.libs.volmlib.util.localization.LocalizationSnapshot;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgument;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgumentKind;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageCatalog;
import com.beldezo.inscribe.libs.volmlib.util.localization.PluginLanguageEditor;
import com.beldezo.inscribe.libs.volmlib.util.localization.PluginLanguageService;
import com.beldezo.inscribe.libs.volmlib.util.localization.PluralSelector;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.libs.volmlib.util.localization.TomlLanguageEditor;
import com.beldezo.inscribe.libs.volmlib.util.localization.TomlLanguageParser;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.bukkit.command.CommandSender;

public final class LanguageService implements AutoCloseable {
    private static final MessageCatalog CATALOG = InscribeMessages.catalog();
    /**
     * Ignores the locale and returns "one" only when the number is exactly 1. For example, 1 gives
     * "one", while 0 and 1.5 both give "other".
     */
    private static final PluralSelector PLURALS = (locale, number) -> number.doubleValue() == 1D ? "one" : "other";
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Matches a brace placeholder such as {count} or {hot_reload}, capturing the name. Names may
     * use letters, digits, underscore, dot and hyphen.
     */
    private static final java.util.regex.Pattern PLACEHOLDER = java.util.regex.Pattern.compile("\\{([A-Za-z0-9_.-]+)}");
    /**
     * Placeholder descriptions that header() writes into every generated language file, so
     * translators can see what each {name} means.
     */
    private static final Map<String, String> VARIABLES = Map.ofEntries(
            Map.entry("added", "Messages added by a language update"),
            Map.entry("after", "Value after the change"),
            Map.entry("application", "Application fee"),
            Map.entry("argument", "Unexpected command argument"),
            Map.entry("before", "Value before the change"),
            Map.entry("command", "Command path"),
            Map.entry("cost", "Formatted transfer cost"),
            Map.entry("count", "Number of messages"),
            Map.entry("currency", "Payment currency"),
            Map.entry("enabled", "Transfer master switch state"),
            Map.entry("experience", "Experience cost"),
            Map.entry("extraction", "Extraction fee"),
            Map.entry("group", "Message category name"),
            Map.entry("hot_reload", "Hot-reload state"),
            Map.entry("kept", "Local edits kept by a language update"),
            Map.entry("key", "Setting, message, or parameter key"),
            Map.entry("language", "Server default language"),
            Map.entry("level", "Enchantment level"),
            Map.entry("line", "Message line number"),
            Map.entry("locale", "Locale identifier"),
            Map.entry("maximum", "Maximum accepted value"),
            Map.entry("menus", "Open transfer menus"),
            Map.entry("merge", "Equal-level merge state"),
            Map.entry("metrics", "bStats state"),
            Map.entry("money", "Money cost"),
            Map.entry("name", "Enchantment, setting, or language name"),
            Map.entry("number", "Page number"),
            Map.entry("page", "Current page"),
            Map.entry("pages", "Total pages"),
            Map.entry("parameter", "Parameter name"),
            Map.entry("path", "Setting path or local report path"),
            Map.entry("permission", "Required permission"),
            Map.entry("personal", "Personal locale when it differs from the server default"),
            Map.entry("plugin", "Plugin name"),
            Map.entry("range", "Supported Minecraft versions"),
            Map.entry("reason", "Failure reason"),
            Map.entry("remaining", "Time until the next language check is allowed"),
            Map.entry("repair", "Repair-cost increase state"),
            Map.entry("scheduler", "Scheduler implementation"),
            Map.entry("section", "Language editor section"),
            Map.entry("target", "Language selection target"),
            Map.entry("type", "Parameter or value type"),
            Map.entry("updated", "Messages changed by a language update"),
            Map.entry("updates", "Release notice state"),
            Map.entry("url", "Public report URL"),
            Map.entry("value", "Current, default, or raw value"),
            Map.entry("variables", "Placeholders valid for the selected message"),
            Map.entry("version", "Plugin version"));

    private final org.bukkit.plugin.java.JavaPlugin plugin;
    private final ConfigService config;
    private final LanguageDirectory languages;
    private final LanguageSourceManifest manifest;
    private final LanguageUpstreamSync sync;
    /**
     * Set when the manifest or sync could not be built in the constructor. sync is then null.
     * manifest may still be set if only the sync construction failed.
     */
    private final RuntimeException sourceFailure;
    /**
     * Snapshot for the server default locale. It starts as built-in English and stays that way if
     * start() cannot load the configured language. It is volatile because config preparation,
     * upstream merges and editor saves replace it.
     */
    private volatile LocalizationSnapshot snapshot = LocalizationSnapshot.create(LocalizationCandidate.english(CATALOG, PLURALS));
    /**
     * Null until start() creates it. render() and commitUpstream() fall back to other paths while
     * it is null.
     */
    private volatile PluginLanguageService selections;
    private volatile int installedCatalogs;
    private volatile List<String> availableLocaleSnapshot = List.of("en_US");
    private volatile Map<String, LanguageMeta> metas = Map.of();

    /**
     * Uses the public GitHub roots and the library's minimum check interval. The package-private
     * constructor lets these be swapped.
     */
    public LanguageService(org.bukkit.plugin.java.JavaPlugin plugin, ConfigService config) {
        this(plugin, config, GitHubLanguageSource.API_ROOT, GitHubLanguageSource.RAW_ROOT,
                LanguageUpstreamSync.MINIMUM_CHECK_INTERVAL);
    }

    /**
     * Any RuntimeException while loading the bundled manifest or building the sync is captured
     * rather than thrown. The plugin can then still start with local and built-in languages, and
     * diagnostics() can report the cause.
     */
    LanguageService(org.bukkit.plugin.java.JavaPlugin plugin, ConfigService config, URI apiRoot, URI rawRoot,
                    Duration minimumCheckInterval) {
        this.plugin = plugin;
        this.config = config;
        this.languages = new LanguageDirectory(plugin.getDataFolder().toPath().resolve("languages"));
        LanguageSourceManifest loadedManifest = null;
        LanguageUpstreamSync loadedSync = null;
        RuntimeException loadedFailure = null;
        try {
            loadedManifest = LanguageSourceManifest.load(LanguageService.class.getClassLoader(),
                    "inscribe-language-source.properties");
            // The sync calls back into this service. englishReference supplies the English file
            // text, and validateContent rejects unparseable downloads. commitUpstream runs writes
            // through the selection service, noteUpstreamWrite reports written files to the
            // config, and applyUpstream swaps in new snapshots.
            loadedSync = new LanguageUpstreamSync(new LanguageUpstreamSync.Options(
                    "Inscribe", CATALOG, languages, loadedManifest,
                    new GitHubLanguageSource(loadedManifest, "Inscribe", apiRoot, rawRoot),
                    new LanguageUpstreamStore(languages, loadedManifest),
                    LanguageService::englishReference,
                    this::validateContent,
                    this::commitUpstream,
                    this::noteUpstreamWrite,
                    this::applyUpstream,
                    plugin.getLogger()), minimumCheckInterval);
        } catch (RuntimeException exception) {
            loadedFailure = exception;
        }
        this.manifest = loadedManifest;
        this.sync = loadedSync;
        this.sourceFailure = loadedFailure;
    }

    /**
     * The order matters. The folder must exist before English is written. The installed list must
     * be known before the default is prepared. Selections are created only after a default
     * snapshot exists, because they read it through defaultSnapshot.
     */
    public void start() throws IOException {
        languages.prepare();
        ensureEnglish();
        refreshInstalled();
        try {
            // If this fails, the initial built-in English snapshot is kept and startup continues.
            // A rejected file is logged as severe with its relative name and reason.
            snapshot = prepareDefault(config.runtime().defaultLocale());
        } catch (RejectedFileException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Rejected " + exception.file() + " (" + exception.reason() + "); using built-in English.",
                    exception);
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Configured language failed; using built-in English", exception);
        }
        // Per-player choices persist in language-preferences.properties inside the languages
        // folder. Changing the server default through the selection service writes the new locale
        // into the runtime config.
        selections = new PluginLanguageService(new PluginLanguageService.Options(
                languages.root().resolve("language-preferences.properties"),
                this::availableLocales,
                () -> config.runtime().defaultLocale(),
                this::defaultSnapshot,
                this::loadSelection,
                (locale, ignored) -> config.update(runtime -> runtime.general.language = locale),
                plugin.getLogger()));
        // On config reload every installed file is parsed in advance, so any load failure escapes
        // the preparation before anything is swapped. IOExceptions are rethrown unchecked. The
        // returned action only assigns the already-built snapshot, so the commit step itself does
        // no I/O.
        config.setPreparation(runtime -> {
            try {
                Map<String, LocalizationSnapshot> loaded = new LinkedHashMap<>();
                for (String installed : languages.scan()) {
                    loaded.put(installed, load(installed));
                }
                // Reuses the already-loaded snapshot when the new default is installed. Otherwise
                // prepareDefault may write a starter file for a custom locale.
                LocalizationSnapshot replacement = loaded.containsKey(runtime.defaultLocale())
                        ? loaded.get(runtime.defaultLocale()) : prepareDefault(runtime.defaultLocale());
                return () -> snapshot = replacement;
            } catch (IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        });
    }

    /**
     * Rescans the folder and drops cached selections, so each locale is read from disk again on
     * next use.
     */
    public void reload() throws IOException {
        refreshInstalled();
        selections.invalidate();
    }

    public void refresh(String locale) throws IOException {
        // Loading happens first, so a rejected file throws before the installed list or the cache
        // changes.
        LocalizationSnapshot replacement = load(locale);
        refreshInstalled();
        selections.cache(canonical(locale), replacement);
    }

    public PluginLanguageService selections() {
        return selections;
    }

    public java.util.concurrent.CompletableFuture<LanguageUpstreamSync.SyncReport> startUpstreamCheck() {
        // Without a sync, this returns an already-completed failed report stamped with the current
        // time, and no network work starts.
        if (sync == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    LanguageUpstreamSync.SyncReport.failed(sourceDescription(), System.currentTimeMillis()));
        }
        return sync.checkAsync().thenApply(this::logUpstreamReport);
    }

    public BukkitLanguageSwitcher.LanguageUpdateAction updateAction() {
        return this::startUpstreamCheck;
    }

    public BukkitLanguageSwitcher.LocaleDisplayNames displayNames() {
        // Returns null for locales with no metadata or no name in their metadata. metas only holds
        // installed locales whose metadata was non-empty.
        return locale -> metas.getOrDefault(locale, LanguageMeta.empty()).name().orElse(null);
    }

    /**
     * True only for locales listed in the repository manifest that have no local file yet. Custom
     * locales never need an install.
     */
    public boolean needsInstall(String locale) {
        String canonical = canonical(locale);
        return isRepositoryLocale(canonical) && !languages.exists(canonical);
    }

    public java.util.concurrent.CompletableFuture<String> requestInstall(String locale) {
        String canonical = canonical(locale);
        // Only manifest locales can be downloaded, and only when the sync exists. Otherwise the
        // future fails with an IOException naming the source.
        if (sync == null || !isRepositoryLocale(canonical)) {
            return java.util.concurrent.CompletableFuture.failedFuture(new IOException(
                    "Language " + canonical + " is not available from " + sourceDescription()));
        }
        plugin.getLogger().info("Installing Inscribe language " + canonical + " from " + sourceDescription() + "...");
        return sync.installAsync(canonical).thenApply(result -> {
            plugin.getLogger().info("Installed Inscribe language " + canonical + " to "
                    + languages.languageFile(canonical) + ".");
            return result;
        });
    }

    public Optional<RuntimeException> sourceFailure() {
        return Optional.ofNullable(sourceFailure);
    }

    public String sourceDescription() {
        // Formats the source as repository@branch, or "unavailable" when the manifest failed to
        // load.
        return manifest == null ? "unavailable" : manifest.repository() + "@" + manifest.branch();
    }

    public Optional<String> locale(Path path) {
        // Paths that the language directory does not treat as language files give an empty result
        // rather than a locale parsed from an arbitrary file name.
        if (!languages.isLanguageFile(path)) {
            return Optional.empty();
        }
        return LanguageDirectory.localeFromName(path.getFileName().toString());
    }

    public String diagnostics() {
        StringBuilder description = new StringBuilder();
        description.append("Languages: ").append(installedCatalogs).append(" installed; source ")
                .append(sourceDescription());
        if (sync == null) {
            return description.append("; unavailable: ")
                    .append(sourceFailure == null ? "unknown" : sourceFailure.getMessage())
                    .toString();
        }
        LanguageUpstreamSync.Status status = sync.status();
        // The revision is shortened to at most seven characters, so "a1b2c3d4e5" shows as
        // "a1b2c3d". A checkedMillis of 0 or less prints "never" instead of an instant.
        description.append("; revision ")
                .append(status.revision().map(value -> value.substring(0, Math.min(7, value.length()))).orElse("none"))
                .append("; last check ")
                .append(status.checkedMillis() > 0L ? java.time.Instant.ofEpochMilli(status.checkedMillis()) : "never")
                .append("; last error ").append(status.lastError().orElse("none"));
        if (status.checking()) description.append("; checking");
        return description.toString();
    }

    public PluginLanguageEditor.Options editorOptions() {
        return new PluginLanguageEditor.Options(this::loadSelection, this::save);
    }

    public DirectorTextResolver directorResolver() {
        // Keys that the catalog does not know are shown as their literal English text. Known keys
        // go through render with a null sender, so they use the current audience's selection once
        // selections exist.
        return (key, arguments) -> CATALOG.key(key.id()) == null
                ? ComponentText.literal(key.english()).miniMessage()
                : render(null, key, arguments).miniMessage();
    }

    public void send(CommandSender sender, String key, MessageArgs arguments) {
        // Prepends the gradient Inscribe prefix to the rendered message. The language files never
        // contain this prefix, as their header explains.
        ComponentMessenger.send(sender,
                ComponentText.markup("<gradient:#E8B65B:#4AA89F><bold>Inscribe</bold></gradient> <dark_gray>›</dark_gray> ")
                        .append(render(sender, CATALOG.require(key), arguments)));
    }

    /**
     * Every replacement value passed here is wrapped as untrusted, so markup inside it is shown as
     * plain text.
     */
    public void send(CommandSender sender, String key, String... replacements) {
        send(sender, key, arguments(replacements));
    }

    public String text(CommandSender sender, String key, String... replacements) {
        // Renders like send but without the prefix, and returns the legacy-formatted string.
        return render(sender, CATALOG.require(key), arguments(replacements)).legacy();
    }

    public ComponentText render(CommandSender sender, TextKey key, MessageArgs arguments) {
        // Players use their own UUID and other senders use LanguageAudience.current(). Before
        // start() there is no selection service, so the server default snapshot is used.
        LocalizationSnapshot active = selections == null ? snapshot : selections.snapshot(sender instanceof org.bukkit.entity.Player player
                ? player.getUniqueId() : LanguageAudience.current());
        // The snapshot resolves the key for the given arguments, then the template's markup is
        // normalized before MiniMessage parsing.
        String template = ComponentText.normalizeMarkup(active.resolve(key, arguments).template());
        TagResolver.Builder resolver = TagResolver.builder();
        for (MessageArgument argument : arguments.arguments().values()) {
            // Trusted values are parsed as MiniMessage, so their formatting applies. Untrusted
            // values become plain text components, so tags in player input are not interpreted.
            Component value = argument.kind() == MessageArgumentKind.TRUSTED
                    ? MINI.deserialize(ComponentText.normalizeMarkup(String.valueOf(argument.value())))
                    : Component.text(String.valueOf(argument.value()));
            // Each argument is registered as a tag named arg_<name>, which the rewritten template
            // below refers to.
            resolver.resolver(Placeholder.component("arg_" + argument.name(), value));
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder escaped = new StringBuilder();
        // Rewrites only the placeholders that have arguments. For example, with only count given,
        // "Added {count} of {total}" becomes "Added <arg_count> of {total}", and {total} stays
        // literal. quoteReplacement keeps any $ or backslash in the replacement from being read as
        // a group reference.
        while (matcher.find()) {
            String name = matcher.group(1);
            matcher.appendReplacement(escaped, Matcher.quoteReplacement(
                    arguments.names().contains(name) ? "<arg_" + name + ">" : matcher.group()));
        }
        matcher.appendTail(escaped);
        return ComponentText.component(MINI.deserialize(escaped.toString(), resolver.build()));
    }

    @Override
    public void close() {
        // Either field may be null if start() never ran or the sync failed to build, so each is
        // closed only when present.
        if (selections != null) {
            selections.close();
        }
        if (sync != null) {
            sync.close();
        }
    }

    /**
     * Renders the complete English reference file from the catalog with the standard header. The
     * sync uses it as the English baseline, and it is written when no sync exists.
     */
    static String englishReference() {
        return LanguageReferenceRenderer.render(CATALOG, header(CATALOG.englishLocale()));
    }

    private static List<String> header(String locale) {
        // The header carries usage notes, formatting help and the VARIABLES descriptions for the
        // given locale, so a generated file documents itself.
        return LanguageFileHeader.render(new LanguageFileHeader.Options("Inscribe", locale, List.of(
                "Inscribe puts its Inscribe › tag before its own chat replies; "
                        + "the tag is not part of these messages.",
                "Shared language, editor, and command messages name the plugin through {plugin}."),
                List.of("Colors and styles: &0-&f, &k-&r.",
                        "RGB colors: &#RRGGBB, &xRRGGBB, &x&R&R&G&G&B&B, [RRGGBB].",
                        "MiniMessage supports custom formatting."),
                VARIABLES));
    }

    private LocalizationSnapshot defaultSnapshot() {
        return snapshot;
    }

    private List<String> availableLocales() {
        return availableLocaleSnapshot;
    }

    private boolean isRepositoryLocale(String locale) {
        // Always false when the manifest failed to load, which turns off every install path.
        return manifest != null && manifest.contains(locale);
    }

    private String canonical(String locale) {
        // An English match ignores case and returns the catalog's exact spelling, so if the
        // catalog's English locale is en_US, then en_us maps to en_US. Manifest locales map to the
        // manifest's spelling. Custom locales stay as requireLocale returned them.
        String normalized = LanguageDirectory.requireLocale(locale);
        if (CATALOG.englishLocale().equalsIgnoreCase(normalized)) {
            return CATALOG.englishLocale();
        }
        return isRepositoryLocale(normalized) ? manifest.canonical(normalized) : normalized;
    }

    private LocalizationSnapshot loadSelection(String locale) throws Exception {
        String canonical = canonical(locale);
        // A missing manifest locale is installed synchronously on first selection, and the
        // installed list is refreshed so it appears as available. A missing custom locale falls
        // through to load, which returns built-in English.
        if (!languages.exists(canonical) && isRepositoryLocale(canonical)) {
            if (sync == null) {
                throw new IOException("Language " + canonical + " is not installed and the language source is unavailable");
            }
            plugin.getLogger().info("Installing Inscribe language " + canonical + " from " + sourceDescription() + "...");
            sync.install(canonical);
            plugin.getLogger().info("Installed Inscribe language " + canonical + " to "
                    + languages.languageFile(canonical) + ".");
            refreshInstalled();
        }
        return load(canonical);
    }

    private LocalizationSnapshot prepareDefault(String locale) throws IOException {
        String localeValue = canonical(locale);
        // Only a custom locale with no file gets a starter file. That file is English text with
        // metadata built from the locale and the English locale. A missing manifest locale is not
        // written here, and load then serves built-in English for it.
        if (!localeValue.equals(CATALOG.englishLocale())
                && !isRepositoryLocale(localeValue)
                && !languages.exists(localeValue)) {
            Path file = languages.languageFile(localeValue);
            AtomicFileIO.writeString(file, LanguageReferenceRenderer.render(
                    CATALOG, header(localeValue), LanguageMeta.of(localeValue, CATALOG.englishLocale())));
            // Like every file this service writes, it is reported through config.markWritten.
            config.markWritten(file);
            refreshInstalled();
        }
        return load(localeValue);
    }

    private void ensureEnglish() throws IOException {
        // Without a sync, the English reference is written only if no file or link exists at that
        // path, so an existing English file is left as it is.
        if (sync == null) {
            Path file = languages.languageFile(CATALOG.englishLocale());
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                AtomicFileIO.writeString(file, englishReference());
                config.markWritten(file);
            }
            return;
        }
        try {
            // With a sync, the built-in catalog is merged into the English file, and a summary is
            // logged only when the merge reports a result. Non-IO failures are wrapped so start()
            // sees a single exception type.
            sync.mergeEnglish().ifPresent(result -> plugin.getLogger().info(
                    "Updated Inscribe language " + CATALOG.englishLocale()
                            + " from the built-in catalog: " + result.summary() + "."));
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Could not refresh the English language file", exception);
        }
    }

    private void validateContent(String locale, String content) throws IOException {
        // The parsed snapshot is discarded. Only the exception matters, so content that does not
        // parse is rejected.
        parse(locale, content);
    }

    private <T> T commitUpstream(LanguageUpstreamSync.CommitAction<T> action) throws IOException {
        PluginLanguageService active = selections;
        // Before start() there is no selection service, so the sync's action runs directly.
        // Afterwards it runs through commitUpdate.
        return active == null ? action.apply() : active.commitUpdate(action::apply);
    }

    private void noteUpstreamWrite(Path file, String ignoredContent) {
        config.markWritten(file);
    }

    private void applyUpstream(String locale, String content, LanguageCatalogMerge.MergeResult ignoredResult)
            throws IOException {
        // The content is parsed before anything changes. The installed list is refreshed so a
        // newly installed locale shows up, and the new snapshot is cached for the locale. The
        // default snapshot is swapped only when this locale is the configured default.
        LocalizationSnapshot replacement = parse(locale, content);
        refreshInstalled();
        PluginLanguageService active = selections;
        if (active != null) {
            active.cache(locale, replacement);
        }
        if (LanguageDirectory.sameLocale(locale, config.runtime().defaultLocale())) {
            snapshot = replacement;
        }
    }

    private LanguageUpstreamSync.SyncReport logUpstreamReport(LanguageUpstreamSync.SyncReport report) {
        // Uses the same seven-character revision shortening as diagnostics(), with "unknown" when
        // the report has no revision.
        String revision = report.revision()
                .map(value -> value.substring(0, Math.min(7, value.length())))
                .orElse("unknown");
        for (String locale : report.changedLocales()) {
            // English changes come from merging the built-in catalog. All other changes are
            // attributed to the repository at the report's revision.
            String source = locale.equals(CATALOG.englishLocale())
                    ? "the built-in catalog" : sourceDescription() + " (" + revision + ")";
            plugin.getLogger().info("Updated Inscribe language " + locale + " from " + source + ": "
                    + report.merged().get(locale).summary() + ".");
        }
        // The "languages match" line is logged only when nothing changed, nothing failed and a
        // revision is known. A cooldown is logged instead of a match. The report is returned
        // unchanged for callers.
        if (report.coolingDown()) {
            plugin.getLogger().info("Inscribe language source " + sourceDescription()
                    + " was checked recently; the next check is allowed in "
                    + report.cooldownRemaining() + ".");
        } else if (report.failure().isEmpty() && report.changedLocales().isEmpty()
                && report.failures().isEmpty() && report.revision().isPresent()) {
            plugin.getLogger().info("Inscribe languages match " + sourceDescription()
                    + " (" + revision + ").");
        }
        return report;
    }

    private void refreshInstalled() throws IOException {
        // Available locales are English, every manifest locale and every installed locale,
        // de-duplicated and sorted ignoring case. For example, installed [en_US, de_DE] with
        // manifest [fr_FR] gives [de_DE, en_US, fr_FR].
        List<String> installed = languages.scan();
        Set<String> locales = new LinkedHashSet<>();
        locales.add(CATALOG.englishLocale());
        if (manifest != null) {
            locales.addAll(manifest.locales());
        }
        locales.addAll(installed);
        Map<String, LanguageMeta> loaded = new LinkedHashMap<>();
        for (String locale : installed) {
            // A file whose metadata cannot be read is logged at FINE and skipped, so one bad
            // header does not block the list. Empty metadata is not stored.
            try {
                LanguageMeta meta = languages.meta(locale);
                if (!meta.isEmpty()) {
                    loaded.put(locale, meta);
                }
            } catch (IOException exception) {
                plugin.getLogger().log(Level.FINE, "Could not read language metadata for " + locale, exception);
            }
        }
        List<String> next = new ArrayList<>(locales);
        next.sort(String.CASE_INSENSITIVE_ORDER);
        // All three fields are computed first and then assigned together, so readers never see a
        // half-built list.
        metas = Map.copyOf(loaded);
        installedCatalogs = installed.size();
        availableLocaleSnapshot = List.copyOf(next);
    }

    private LocalizationSnapshot load(String locale) throws IOException {
        String canonical = canonical(locale);
        Path file = languages.languageFile(canonical);
        // A missing file is not an error. The locale then renders as built-in English.
        if (!Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return LocalizationSnapshot.create(LocalizationCandidate.english(CATALOG, PLURALS));
        }
        // Rejection messages name the file relative to the plugin folder rather than by its
        // absolute path.
        String safeName = "languages/" + canonical + ".toml";
        // Because links are not followed, a symbolic link or a directory at this path is rejected
        // as not a regular file.
        if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new RejectedFileException(safeName, "not a regular file", null);
        }
        // Oversized files are rejected before their contents are read.
        if (Files.size(file) > 3145728L) {
            throw new RejectedFileException(safeName, "file exceeds 2 MiB", null);
        }
        String content;
        try {
            content = Files.readString(file);
        } catch (java.nio.charset.CharacterCodingException exception) {
            throw new RejectedFileException(safeName, "file is not valid UTF-8", exception);
        }
        try {
            return parse(canonical, content);
        } catch (IOException | RuntimeException exception) {
            throw new RejectedFileException(safeName, exception);
        }
    }

    private LocalizationSnapshot parse(String locale, String content) throws IOException {
        // The locale's own texts come first, followed by its base locales in chain order. The
        // candidate is built with the catalog as well, and PLURALS supplies plural categories.
        List<LocaleOverlay> overlays = new ArrayList<>();
        overlays.add(overlay(locale, TomlLanguageParser.parseText(content, CATALOG.ids())));
        overlays.addAll(baseOverlays(locale, content));
        return LocalizationSnapshot.create(new LocalizationCandidate(CATALOG, overlays, PLURALS));
    }

    // Follows the base-locale chain up to four levels, stopping at cycles, English, or missing files.
    private List<LocaleOverlay> baseOverlays(String locale, String content) throws IOException {
        List<LocaleOverlay> overlays = new ArrayList<>();
        Set<String> visited = new java.util.HashSet<>();
        // Locale names are compared with hyphens turned into underscores and in lower case, so
        // pt-BR and pt_br count as one locale when detecting cycles.
        visited.add(locale.replace('-', '_').toLowerCase(Locale.ROOT));
        LanguageMeta meta = meta(locale, content);
        String current = locale;
        // At most four base overlays are added. For example, if de_AT has base de_DE and de_DE has
        // base de_AT, then de_DE is added and the chain stops when de_AT is revisited.
        for (int depth = 0; depth < 4 && meta.base().isPresent(); depth++) {
            String base = canonical(meta.base().orElseThrow());
            if (!visited.add(base.replace('-', '_').toLowerCase(Locale.ROOT))
                    || base.equals(CATALOG.englishLocale())
                    || !languages.exists(base)) {
                break;
            }
            String baseContent = languages.read(base);
            // Base files are parsed with parseValidText against the catalog, while the locale's
            // own file goes through parseText with the catalog ids.
            overlays.add(overlay(base, TomlLanguageParser.parseValidText(baseContent, CATALOG)));
            current = base;
            meta = meta(current, baseContent);
        }
        return overlays;
    }

    /**
     * Metadata that cannot be parsed counts as empty, which simply ends the base chain.
     * withoutSelfBase drops a base that names the locale itself.
     */
    private static LanguageMeta meta(String locale, String content) {
        try {
            return LanguageMeta.parse(content).withoutSelfBase(locale);
        } catch (IOException ignored) {
            return LanguageMeta.empty();
        }
    }

    private static LocaleOverlay overlay(String locale, Map<String, String> text) {
        // Copies each message id and its text into an overlay tagged with the locale.
        LocaleOverlay.Builder builder = LocaleOverlay.builder(locale);
        for (Map.Entry<String, String> entry : text.entrySet()) builder.text(entry.getKey(), entry.getValue());
        return builder.build();
    }

    private LocalizationSnapshot save(PluginLanguageEditor.Edit edit) throws IOException {
        String canonical = canonical(edit.locale());
        Path file = languages.languageFile(canonical);
        // The check and the write happen inside LanguageFileEditor.update. If the stored value no
        // longer equals what the editor showed, the save fails instead of overwriting another
        // change. The new content is parsed before it is returned for writing, so unparseable
        // edits throw and are not saved.
        LocalizationSnapshot replacement = LanguageFileEditor.update(file, current -> {
            String currentValue = parse(canonical, current).value(CATALOG.require(edit.key()));
            if (!currentValue.equals(edit.expected())) {
                throw new IOException("Message changed while the editor was open; reopen it");
            }
            var changed = TomlLanguageEditor.upsert(current, edit.key(), edit.value());
            return new LanguageFileEditor.Prepared<>(changed.content(), parse(canonical, changed.content()));
        });
        config.markWritten(file);
        // Only an edit to the server default language replaces the default snapshot. The new
        // snapshot is returned so the editor can use it for that locale.
        if (LanguageDirectory.sameLocale(canonical, config.runtime().defaultLocale())) {
            snapshot = replacement;
        }
        return replacement;
    }

    private MessageArgs arguments(String[] replacements) {
        // Replacements alternate name and value, so an odd count is rejected. For example,
        // ("count", "3", "name", "x") gives two untrusted arguments, count=3 and name=x.
        if (replacements.length % 2 != 0) {
            throw new IllegalArgumentException("Message replacements require name/value pairs");
        }
        MessageArgs.Builder builder = MessageArgs.builder();
        for (int index = 0; index < replacements.length; index += 2) {
            builder.untrusted(replacements[index], replacements[index + 1]);
        }
        return builder.build();
    }
}
