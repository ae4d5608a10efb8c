package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.volmlib.util.io.AtomicFileIO;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Each player's chosen locale, kept in a properties file (UUID = locale), and the snapshots they render with. */
public final class PluginLanguageService implements AutoCloseable {
    private final Options options;
    private final Object lock = new Object();
    private final Map<UUID, String> choices = new ConcurrentHashMap<>();
    private final Map<String, LocalizationSnapshot> cache = new ConcurrentHashMap<>();
    // Failed locales render the server default until the cache is dropped.
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    // Bumped by every cache change, so a load that raced one is not cached over it.
    private long generation;

    public PluginLanguageService(Options options) {
        this.options = options;
        Path file = options.preferencesFile();
        if (!Files.exists(file)) return;
        try {
            Properties stored = new Properties();
            stored.load(new StringReader(Files.readString(file)));
            for (String name : stored.stringPropertyNames()) {
                String locale = stored.getProperty(name).trim();
                try {
                    choices.put(UUID.fromString(name.trim()), LanguageDirectory.requireLocale(locale));
                } catch (IllegalArgumentException invalid) {
                    options.logger().warning("Ignoring language preference " + name + "=" + locale);
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            options.logger().log(Level.WARNING, "Could not read language preferences " + file, exception);
        }
    }

    /** The player's chosen locale, or the server default for null, no choice or a failed load. */
    public LocalizationSnapshot snapshot(UUID player) {
        String locale = player == null ? null : choices.get(player);
        if (locale == null || LanguageDirectory.sameLocale(locale, options.defaultLocale().get())
                || failed.contains(locale)) {
            return options.defaultSnapshot().get();
        }
        LocalizationSnapshot cached = cache.get(locale);
        if (cached != null) return cached;
        long started;
        synchronized (lock) {
            started = generation;
        }
        // Outside the lock: the loader may install a file under the sync's lock.
        try {
            LocalizationSnapshot loaded = options.loader().load(locale);
            synchronized (lock) {
                if (generation == started) cache.put(locale, loaded);
            }
            return loaded;
        } catch (Exception exception) {
            if (failed.add(locale)) {
                options.logger().log(Level.WARNING, "Language " + locale + " failed; using the server default", exception);
            }
            return options.defaultSnapshot().get();
        }
    }

    public Optional<String> selected(UUID player) {
        return Optional.ofNullable(choices.get(player));
    }

    public List<String> availableLocales() {
        return options.availableLocales().get();
    }

    public String defaultLocale() {
        return options.defaultLocale().get();
    }

    public Optional<String> available(String locale) {
        return availableLocales().stream().filter(known -> LanguageDirectory.sameLocale(known, locale)).findFirst();
    }

    /** Loads first, so a locale that cannot load is refused instead of stored. */
    public String select(UUID player, String locale) throws Exception {
        String chosen = available(locale).orElseThrow(() -> new IllegalArgumentException("Unknown language " + locale));
        LocalizationSnapshot loaded = options.loader().load(chosen);
        synchronized (lock) {
            store(player, chosen);
            cache(chosen, loaded);
        }
        return chosen;
    }

    public void reset(UUID player) throws IOException {
        synchronized (lock) {
            if (choices.containsKey(player)) store(player, null);
        }
    }

    /** Actor is the player who asked, null for the console. */
    public void setServerDefault(String locale, UUID actor) throws IOException {
        options.serverDefault().set(LanguageDirectory.requireLocale(locale), actor);
    }

    public void invalidate() {
        synchronized (lock) {
            generation++;
            cache.clear();
            failed.clear();
        }
    }

    public void cache(String locale, LocalizationSnapshot snapshot) {
        synchronized (lock) {
            generation++;
            cache.put(locale, snapshot);
            failed.remove(locale);
        }
    }

    /** Runs a file-changing update under the lock; loads racing it are not cached. */
    public <T> T commitUpdate(LanguageUpstreamSync.CommitAction<T> action) throws IOException {
        synchronized (lock) {
            try {
                return action.apply();
            } finally {
                generation++;
            }
        }
    }

    @Override
    public void close() {
        invalidate();
    }

    /** Writes the file first, so a failed write leaves the choice as it was; null locale removes it. */
    private void store(UUID player, String locale) throws IOException {
        Map<UUID, String> next = new TreeMap<>(choices);
        if (locale == null) next.remove(player);
        else next.put(player, locale);
        StringBuilder content = new StringBuilder("# Personal language choices: player UUID = locale\n");
        next.forEach((id, value) -> content.append(id).append('=').append(value).append('\n'));
        AtomicFileIO.writeString(options.preferencesFile(), content.toString());
        if (locale == null) choices.remove(player);
        else choices.put(player, locale);
    }

    public record Options(
            Path preferencesFile,
            Supplier<List<String>> availableLocales,
            Supplier<String> defaultLocale,
            Supplier<LocalizationSnapshot> defaultSnapshot,
            PluginLanguageEditor.Loader loader,
            ServerDefault serverDefault,
            Logger logger) {
    }

    @FunctionalInterface
    public interface ServerDefault {
        void set(String locale, UUID actor) throws IOException;
    }
}
