/*
 * Owns the TOML configuration: keeps the last accepted text and its parsed RuntimeConfig, and
 * installs new text from disk, from a single-value edit or from an edited copy. Installing parses,
 * lets the preparation callback build an apply step, writes the file when asked, swaps state, then
 * runs the apply step and the installed callback. An optional daemon watcher polls the config and
 * language files, waits until changes stay put for the quiet period, and hands the changed paths
 * to a Changes callback. The object monitor guards config state and watchLock guards watch state.
 */
package com.beldezo.inscribe.config;

import com.beldezo.inscribe.libs.volmlib.util.config.ConfigEditorDocument;
import com.beldezo.inscribe.libs.volmlib.util.config.TomlCodec;
import com.beldezo.inscribe.libs.volmlib.util.config.TomlDocumentEditor;
import com.beldezo.inscribe.libs.volmlib.util.io.AtomicFileIO;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageDirectory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class ConfigService implements AutoCloseable {
    private static final String FILE_NAME = "inscribe.toml";
    /**
     * 2 MiB is 2,097,152 bytes; larger files are refused for parsing and, when watched, compared
     * only by size and timestamp.
     */
    private static final long MAX_BYTES = 2L * 1024L * 1024L;
    private static final long TICK_MILLIS = 250;
    /**
     * Prefix for snapshot values of files that are absent, not regular, oversized or unreadable,
     * so those states still compare like file content.
     */
    private static final String MISSING = "\0missing";
    private static final Logger LOGGER = Logger.getLogger("Inscribe");

    private final Path file;
    private final Path languages;
    private final Object watchLock = new Object();
    /**
     * Last accepted content of each watched path; snapshot keeps every key seen, so a deleted file
     * shows up as a change to the missing marker.
     */
    private final Map<Path, String> observed = new LinkedHashMap<>();
    /**
     * Volatile so runtime() and the watcher thread read the latest installed config without taking
     * the monitor.
     */
    private volatile RuntimeConfig current;
    /**
     * TOML text of the installed config; editableCopy decodes this rather than the file.
     */
    private String source;
    private Function<RuntimeConfig, Runnable> preparation = ignored -> () -> {};
    private Consumer<RuntimeConfig> installed = ignored -> {};

    private ScheduledExecutorService watcher;
    private LongSupplier clock = System::currentTimeMillis;
    /**
     * Snapshot that differs from observed and is waiting out the quiet period; pendingSince
     * records when it was first seen.
     */
    private Map<Path, String> pending;
    private long pendingSince;
    /**
     * MIN_VALUE means no poll yet; detect tests it explicitly because now minus MIN_VALUE would
     * overflow.
     */
    private long lastPoll = Long.MIN_VALUE;
    /**
     * False after a poll saw hot reload disabled, so the first enabled poll re-baselines instead
     * of reporting edits made meanwhile.
     */
    private boolean wasEnabled = true;

    /**
     * Starts from defaults, so source and current are valid before the first reload; paths are
     * absolute and normalized to match snapshot keys.
     */
    public ConfigService(File folder) {
        this.current = RuntimeConfig.from(new InscribeConfig());
        this.source = TomlCodec.toToml(new InscribeConfig(), "inscribe");
        this.file = folder.toPath().resolve(FILE_NAME).toAbsolutePath().normalize();
        this.languages = file.getParent().resolve("languages");
    }

    public synchronized void setPreparation(Function<RuntimeConfig, Runnable> preparation) {
        this.preparation = preparation;
    }

    public synchronized void setInstalled(Consumer<RuntimeConfig> installed) {
        this.installed = installed;
    }

    /**
     * Writes the default text first when the file does not exist, since read() needs an existing
     * file, then installs without rewriting it.
     */
    public synchronized void reload() throws IOException {
        if (!Files.exists(file)) write(source);
        install(read(), false);
    }

    public RuntimeConfig runtime() {
        return current;
    }

    public synchronized InscribeConfig editableCopy() throws IOException {
        return TomlCodec.fromToml(source, InscribeConfig.class);
    }

    /**
     * Edits a copy decoded from source, then re-encodes, installs and writes it. The returned
     * config is the previous instance when the result equals it.
     */
    public synchronized RuntimeConfig update(Consumer<InscribeConfig> editor) throws IOException {
        InscribeConfig config = editableCopy();
        editor.accept(config);
        install(TomlCodec.toToml(config, "inscribe"), true);
        return current;
    }

    /**
     * Reads the file from disk, not source, and pairs it with freshly encoded defaults.
     */
    public synchronized ConfigEditorDocument document() throws IOException {
        return ConfigEditorDocument.fromTomlWithDefaults(
                read(),
                TomlCodec.toToml(new InscribeConfig(), "inscribe"));
    }

    public synchronized ConfigEditorDocument edit(ConfigEditorDocument.Edit edit) throws IOException {
        ConfigEditorDocument document = document();
        // Refuses the edit when the on-disk value no longer matches what the editor showed.
        if (!document.value(edit.path()).equals(edit.expected())) {
            throw new IOException("Setting changed while the editor was open; reopen it");
        }
        // Changes only the addressed value in the file's text before installing and writing it;
        // the returned document is read back from disk.
        install(TomlDocumentEditor.set(document.source(), edit.path(), edit.value()), true);
        return document();
    }

    /**
     * Does nothing when already watching. The baseline comes first so files present at start are
     * not reported as changes.
     */
    public synchronized void startWatching(Changes changes, Consumer<Boolean> outcome) {
        if (watcher != null) return;
        baseline();
        watcher = Executors.newSingleThreadScheduledExecutor(task ->
                Thread.ofPlatform().daemon(true).name("Inscribe-HotReload").unstarted(task));
        watcher.scheduleWithFixedDelay(() -> poll(changes, outcome), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Records the file's current contents as seen and drops any pending snapshot, so the service's
     * own write is not applied back as an outside change. It takes only watchLock, not the
     * monitor.
     */
    public void markWritten(Path written) {
        Path path = written.toAbsolutePath().normalize();
        synchronized (watchLock) {
            observed.put(path, read(path, true));
            pending = null;
        }
    }

    public File configFile() {
        return file.toFile();
    }

    public Path languageFile(String locale) {
        return languages.resolve(locale + ".toml");
    }

    public synchronized boolean watching() {
        // True only while hot reload is enabled in the installed config and the executor is
        // running.
        return current.hotReloadEnabled() && watcher != null && !watcher.isShutdown();
    }

    @Override
    public void close() {
        ScheduledExecutorService service;
        // The executor is taken under the monitor but awaited outside it, so other synchronized
        // methods are not blocked for up to five seconds; shutdownNow interrupts a running poll.
        synchronized (this) {
            service = watcher;
            watcher = null;
        }
        if (service == null) return;
        service.shutdownNow();
        try {
            if (!service.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warning("The Inscribe file watcher did not stop within five seconds.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    void clock(LongSupplier clock) {
        this.clock = clock;
    }

    void baseline() {
        synchronized (watchLock) {
            observed.clear();
            observed.putAll(snapshot());
            pending = null;
        }
    }

    /**
     * One tick: a detect failure is logged and the tick skipped; otherwise changed paths go to the
     * callback, and outcome gets true on success or false on any rejection or failure.
     */
    void poll(Changes changes, Consumer<Boolean> outcome) {
        Set<Path> changed;
        try {
            changed = detect();
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "The Inscribe file watcher failed while checking files", exception);
            return;
        }
        if (changed.isEmpty()) return;
        try {
            changes.apply(changed);
            LOGGER.info("Applied Inscribe configuration and language file changes.");
            outcome.accept(true);
        } catch (RejectedFileException exception) {
            LOGGER.log(Level.SEVERE,
                    "Rejected " + exception.file() + " (" + exception.reason()
                            + "); the last known good settings remain active.", exception);
            outcome.accept(false);
        } catch (IOException | RuntimeException exception) {
            LOGGER.log(Level.SEVERE,
                    "Could not apply Inscribe file changes; the last known good settings remain active.", exception);
            outcome.accept(false);
        }
    }

    /**
     * Example with a 1000 ms quiet period: a new snapshot at t=1000 becomes pending; the same
     * snapshot at t=1500 waits since 500 < 1000; at t=2000 the gap reaches 1000 and the differing
     * paths are returned. Another edit during the wait replaces pending and restarts the timer.
     */
    private Set<Path> detect() {
        RuntimeConfig config = current;
        long now = clock.getAsLong();
        synchronized (watchLock) {
            // With a 500 ms interval, lastPoll 800 and now 1000, the gap of 200 is too short and
            // no file is read.
            if (lastPoll != Long.MIN_VALUE && now - lastPoll < config.pollIntervalMillis()) return Set.of();
            lastPoll = now;
            Map<Path, String> snapshot = snapshot();
            // While disabled, and on the first enabled poll after that, the baseline follows the
            // files so nothing changed in that time is applied.
            if (!config.hotReloadEnabled() || !wasEnabled) {
                wasEnabled = config.hotReloadEnabled();
                observed.clear();
                observed.putAll(snapshot);
                pending = null;
                return Set.of();
            }
            if (snapshot.equals(observed)) {
                pending = null;
                return Set.of();
            }
            if (!snapshot.equals(pending)) {
                pending = snapshot;
                pendingSince = now;
                return Set.of();
            }
            if (now - pendingSince < config.cooldownMillis()) return Set.of();
            // Every snapshot key is compared, so new, edited and deleted files are all reported.
            Set<Path> changed = new LinkedHashSet<>();
            for (Map.Entry<Path, String> entry : snapshot.entrySet()) {
                if (!Objects.equals(entry.getValue(), observed.get(entry.getKey()))) changed.add(entry.getKey());
            }
            observed.clear();
            observed.putAll(snapshot);
            pending = null;
            return changed;
        }
    }

    /**
     * Config file first, then every previously observed path and every recognized language file.
     */
    private Map<Path, String> snapshot() {
        Set<Path> paths = new LinkedHashSet<>();
        paths.add(file);
        paths.addAll(observed.keySet());
        paths.addAll(languageFiles());
        Map<Path, String> values = new LinkedHashMap<>();
        for (Path path : paths) values.put(path, read(path, false));
        return values;
    }

    private List<Path> languageFiles() {
        // A missing directory, or a symbolic link to one, yields no language files; only names
        // that LanguageDirectory maps to a locale are watched.
        if (!Files.isDirectory(languages, LinkOption.NOFOLLOW_LINKS)) return List.of();
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> files = Files.list(languages)) {
            for (Path path : files.toList()) {
                if (LanguageDirectory.localeFromName(path.getFileName().toString()).isPresent()) {
                    paths.add(path.toAbsolutePath().normalize());
                }
            }
        } catch (IOException exception) {
            // Unchecked so poll's RuntimeException handler logs it and skips the tick.
            throw new UncheckedIOException("Could not list " + languages, exception);
        }
        return paths;
    }

    /**
     * Returns the text, or a marker: plain for absent or non-regular files including symbolic
     * links, with size and modification time for oversized files, and with the exception class for
     * read errors unless writingFailure is set.
     */
    private static String read(Path watched, boolean writingFailure) {
        try {
            if (!Files.isRegularFile(watched, LinkOption.NOFOLLOW_LINKS)) return MISSING;
            if (Files.size(watched) > MAX_BYTES) {
                return MISSING + ":oversized:" + Files.size(watched) + ":" + Files.getLastModifiedTime(watched);
            }
            return Files.readString(watched, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return writingFailure ? MISSING : MISSING + ":" + exception.getClass().getSimpleName();
        }
    }

    /**
     * Preparation runs before anything is written or swapped, so its failure leaves file, source
     * and current untouched, and an UncheckedIOException is unwrapped to its cause. Failures in
     * the apply step or installed callback surface after source and current already hold the new
     * config.
     */
    private void install(String content, boolean replaceFile) throws IOException {
        RuntimeConfig parsed;
        try {
            parsed = RuntimeConfig.from(TomlCodec.fromToml(content, InscribeConfig.class));
        } catch (IOException | RuntimeException exception) {
            throw new RejectedFileException(FILE_NAME, exception);
        }
        // An equal config keeps the existing instance, so callbacks receive the identical object.
        RuntimeConfig next = parsed.equals(current) ? current : parsed;
        Runnable apply;
        try {
            apply = preparation.apply(next);
        } catch (UncheckedIOException exception) {
            throw exception.getCause();
        } catch (RuntimeException exception) {
            throw new IOException("Could not prepare Inscribe settings; previous settings remain active", exception);
        }
        // Writing before the swap means a failed write leaves the previous state in place.
        if (replaceFile) write(content);
        source = content;
        current = next;
        try {
            apply.run();
            installed.accept(next);
        } catch (RuntimeException exception) {
            throw new IOException("Could not apply Inscribe settings", exception);
        }
    }

    private String read() throws IOException {
        // Files.size throws when the file does not exist; readString decodes UTF-8.
        if (Files.size(file) > MAX_BYTES) throw new RejectedFileException(FILE_NAME, "file exceeds 2 MiB", null);
        return Files.readString(file);
    }

    private void write(String content) throws IOException {
        AtomicFileIO.writeString(file, content);
        markWritten(file);
    }

    @FunctionalInterface
    public interface Changes {
        void apply(Set<Path> changed) throws IOException;
    }
}
