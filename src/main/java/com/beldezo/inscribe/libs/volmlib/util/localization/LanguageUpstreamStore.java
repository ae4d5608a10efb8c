/*
 * Persists sync state in `.upstream/state.properties` and each locale's last upstream text in
 * `<locale>.toml.upstream`. load returns State.EMPTY when the state file is absent or was recorded
 * for a different source string. save writes the source, the optional revision and etag, the check
 * time and one "hash.<locale>" entry per hash. State is immutable and each with* method returns a
 * copy, so the caller must save the returned value.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.volmlib.util.io.AtomicFileIO;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Sync state and the last upstream copy of each locale, kept in languages/.upstream/ where neither
 * the directory scan nor the config watcher takes them for language files.
 */
public final class LanguageUpstreamStore {
    private final Path folder;
    private final LanguageSourceManifest manifest;

    public LanguageUpstreamStore(LanguageDirectory directory, LanguageSourceManifest manifest) {
        // Being a subfolder keeps these files out of isLanguageFile, whose parent check fails for
        // them, and the ".upstream" suffix keeps them out of localeFromName.
        this.folder = directory.root().resolve(".upstream");
        this.manifest = manifest;
    }

    public State load() throws IOException {
        Path file = folder.resolve("state.properties");
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return State.EMPTY;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // State recorded for another repository or branch is ignored, so a changed source refetches.
        if (!source().equals(properties.getProperty("source"))) return State.EMPTY;
        Map<String, String> hashes = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            // Removes the five-character "hash." prefix. For example "hash.en_us=ab12" maps
            // "en_us" to "ab12".
            if (key.startsWith("hash.")) hashes.put(key.substring(5), properties.getProperty(key));
        }
        long checked;
        try {
            // A missing value reads as "0", and an unparsable one also falls back to 0.
            checked = Long.parseLong(properties.getProperty("checked", "0"));
        } catch (NumberFormatException exception) {
            checked = 0L;
        }
        // A missing revision or etag becomes an empty Optional.
        return new State(Optional.ofNullable(properties.getProperty("revision")),
                Optional.ofNullable(properties.getProperty("etag")), checked, hashes);
    }

    public void save(State state) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("source", source());
        state.revision().ifPresent(value -> properties.setProperty("revision", value));
        state.etag().ifPresent(value -> properties.setProperty("etag", value));
        properties.setProperty("checked", Long.toString(state.checkedMillis()));
        state.hashes().forEach((locale, hash) -> properties.setProperty("hash." + locale, hash));
        StringWriter writer = new StringWriter();
        // Properties.store escapes keys and values, which keeps hashes and etags round-tripping
        // through load.
        properties.store(writer, null);
        AtomicFileIO.writeString(folder.resolve("state.properties"), writer.toString());
    }

    public Optional<String> readUpstream(String locale) throws IOException {
        Path file = upstreamFile(locale);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
    }

    public void writeUpstream(String locale, String content) throws IOException {
        AtomicFileIO.writeString(upstreamFile(locale), content);
    }

    public static String sha256(String content) {
        try {
            // Gives 64 lowercase hex digits over the UTF-8 bytes, so equal strings hash equally on
            // every platform.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(exception);
        }
    }

    private Path upstreamFile(String locale) {
        // requireLocale keeps the id from carrying path characters into the file name.
        return folder.resolve(LanguageDirectory.requireLocale(locale) + ".toml.upstream");
    }

    private String source() {
        // For example owner "o", name "n", branch "main" and path "langs" give "o/n@main:langs".
        return manifest.repository() + "@" + manifest.branch() + ":" + manifest.path();
    }

    public record State(Optional<String> revision, Optional<String> etag, long checkedMillis, Map<String, String> hashes) {
        static final State EMPTY = new State(Optional.empty(), Optional.empty(), 0L, Map.of());

        public State {
            // Map.copyOf makes hashes immutable and rejects null keys and values.
            hashes = Map.copyOf(hashes);
        }

        /**
         * Replaces only the etag and the check time, keeping the revision and the hashes.
         */
        public State withChecked(Optional<String> etag, long millis) {
            return new State(revision, etag, millis, hashes);
        }

        /** A new revision keeps the hashes: they describe stored upstream copies, checked per locale. */
        public State withRevision(String revision, Optional<String> etag, long millis) {
            return new State(Optional.of(revision), etag, millis, hashes);
        }

        public State withHash(String locale, String hash) {
            // Copy-on-write: the current State stays unchanged.
            Map<String, String> next = new HashMap<>(hashes);
            next.put(locale, hash);
            return new State(revision, etag, checkedMillis, next);
        }
    }
}
