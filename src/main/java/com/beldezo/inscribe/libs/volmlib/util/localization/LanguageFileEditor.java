/*
 * Serializes read-modify-write of one file through a lock object per normalized path. update reads
 * the current text, or "" when the file is absent, hands it to the preparer, writes the result
 * back with AtomicFileIO only when it differs, and returns the preparer's value. The lock only
 * orders callers that go through update inside this JVM.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.volmlib.util.io.AtomicFileIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Read-modify-write of one language file, serialized per path. */
public final class LanguageFileEditor {
    /**
     * Each distinct normalized path gets one entry, which is kept, so every later update of that
     * path synchronizes on the same object.
     */
    private static final ConcurrentHashMap<Path, Object> LOCKS = new ConcurrentHashMap<>();

    private LanguageFileEditor() {
    }

    /** The preparer sees the current text ("" when absent); the file is written only if it changes. */
    public static <T> T update(Path file, Preparer<T> preparer) throws IOException {
        // Normalizing first makes "x/../de_de.toml" and "de_de.toml" share one lock.
        Path target = file.toAbsolutePath().normalize();
        synchronized (LOCKS.computeIfAbsent(target, ignored -> new Object())) {
            // The strict decode throws on malformed bytes before the preparer runs, so a damaged
            // file is never overwritten.
            String existing = Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    ? LanguageDirectory.decode(Files.readAllBytes(target)) : "";
            Prepared<T> prepared = Objects.requireNonNull(preparer.prepare(existing), "prepared");
            // A preparer that returns the text unchanged causes no write at all.
            if (!prepared.content().equals(existing)) {
                AtomicFileIO.writeString(target, prepared.content());
            }
            return prepared.value();
        }
    }

    @FunctionalInterface
    public interface Preparer<T> {
        Prepared<T> prepare(String existing) throws IOException;
    }

    public record Prepared<T>(String content, T value) {
        public Prepared {
            // content must not be null, but value may be.
            Objects.requireNonNull(content, "content");
        }
    }
}
