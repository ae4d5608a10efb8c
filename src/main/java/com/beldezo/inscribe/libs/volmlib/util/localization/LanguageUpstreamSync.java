/*
 * Keeps installed language files in step with an upstream source. Each check first merges the
 * bundled English reference. Then, unless a backoff deadline or the minimum check interval blocks
 * it, the check asks the source for its latest revision and re-fetches and merges each installed
 * manifest locale whose stored upstream copy is stale. Async checks and installs run one at a time
 * on a single daemon worker, and one shared lock keeps file edits and upstream-copy writes from
 * interleaving. Failures set a nanoTime deadline, either 30 seconds or the server's retry delay,
 * and are summarized in a SyncReport. status() combines the persisted store state with the
 * in-memory last check and last error.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serialized, rate-limited synchronization of installed language files with a
 * {@link GitHubLanguageSource}.
 */
public final class LanguageUpstreamSync implements AutoCloseable {
    /**
     * Cooldown used after a failed check or fetch when the server gave no retry delay.
     */
    private static final long FAILURE_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * Compared against the store's persisted checkedMillis, not the in-memory lastCheckMillis.
     */
    public static final Duration MINIMUM_CHECK_INTERVAL = Duration.ofMinutes(5);

    private final Options options;
    /**
     * A negative interval is clamped to zero, which lets every check reach the source.
     */
    private final long minimumIntervalMillis;
    /**
     * A single thread, so queued checks and installs run one after another in submission order.
     */
    private final ExecutorService worker;
    /**
     * Guards the check-then-set on inFlight and every language file edit, so English merges,
     * installs and locale merges never overlap.
     */
    private final Object lock = new Object();
    /**
     * Non-null while a check is queued or running; checkAsync hands it to later callers and
     * status() reports it as checking.
     */
    private volatile CompletableFuture<SyncReport> inFlight;
    /**
     * A deadline on the System.nanoTime scale; check skips the upstream request until it passes.
     */
    private volatile long nextAllowedNanos;
    /**
     * The last failure message; fail() compares against it so repeated identical failures are
     * logged once.
     */
    private volatile String lastError;
    /**
     * Wall-clock start of the latest check that got past the English merge, including checks
     * skipped by backoff or the interval.
     */
    private volatile long lastCheckMillis;
    /**
     * Once set by close(), new checks and installs complete at once with a closed failure.
     */
    private volatile boolean closed;

    public LanguageUpstreamSync(Options options) {
        this(options, MINIMUM_CHECK_INTERVAL);
    }

    public LanguageUpstreamSync(Options options, Duration minimumCheckInterval) {
        this.options = Objects.requireNonNull(options, "options");
        this.minimumIntervalMillis = Math.max(0L,
                Objects.requireNonNull(minimumCheckInterval, "minimumCheckInterval").toMillis());
        // A daemon thread named after the product, so a pending check does not keep the JVM alive.
        this.worker = Executors.newSingleThreadExecutor(action -> {
            Thread thread = new Thread(action, options.productName() + "-Language-Sync");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * A store read failure is reported as no revision and checked time 0, not thrown.
     */
    public Status status() {
        Optional<String> revision;
        long checked;
        try {
            LanguageUpstreamStore.State state = options.store().load();
            revision = state.revision();
            checked = state.checkedMillis();
        } catch (IOException exception) {
            revision = Optional.empty();
            checked = 0L;
        }
        return new Status(revision, checked, lastCheckMillis, Optional.ofNullable(lastError), inFlight != null);
    }

    /** Starts a check, or returns the already running one. */
    public CompletableFuture<SyncReport> checkAsync() {
        // Holding the lock makes reading and setting inFlight one step, so two concurrent callers
        // cannot queue two checks.
        synchronized (lock) {
            CompletableFuture<SyncReport> pending = inFlight;
            if (pending != null) {
                return pending;
            }
            CompletableFuture<SyncReport> future = new CompletableFuture<>();
            // When closed, the caller gets an already-failed report and inFlight stays null.
            if (closed) {
                future.complete(SyncReport.failed("Language sync is closed", System.currentTimeMillis()));
                return future;
            }
            inFlight = future;
            try {
                // Every Throwable is turned into a failed report, so the future always completes.
                // inFlight is cleared before completion, so a caller reacting to the result can
                // start a fresh check.
                worker.execute(() -> {
                    SyncReport report;
                    try {
                        report = check();
                    } catch (Throwable failure) {
                        report = SyncReport.failed(describe(failure), System.currentTimeMillis());
                        options.logger().log(Level.WARNING, options.productName() + " language update failed", failure);
                    }
                    synchronized (lock) {
                        inFlight = null;
                    }
                    future.complete(report);
                });
            } catch (RejectedExecutionException rejected) {
                // The executor may have been shut down after the closed test; the future still
                // completes as failed.
                inFlight = null;
                future.complete(SyncReport.failed("Language sync is closed", System.currentTimeMillis()));
            }
            return future;
        }
    }

    /** Synchronously performs one check; called from {@link #checkAsync()}'s worker. */
    public SyncReport check() {
        // The order of steps is: English merge, backoff gate, interval gate, revision request,
        // per-locale refresh, state save.
        long startedMillis = System.currentTimeMillis();
        LinkedHashMap<String, LanguageCatalogMerge.MergeResult> merged = new LinkedHashMap<>();
        LinkedHashMap<String, String> failures = new LinkedHashMap<>();
        // English runs before any gate, so a changed bundled reference applies even during
        // cooldown. Its failure is recorded and the upstream check still proceeds.
        try {
            mergeEnglish().ifPresent(result -> merged.put(options.catalog().englishLocale(), result));
        } catch (Exception failure) {
            failures.put(options.catalog().englishLocale(), describe(failure));
            options.logger().log(Level.WARNING, options.productName()
                    + " could not refresh the English language file", failure);
        }

        // Example: a deadline 12.4 s ahead gives 12400 ms, and the report is unchanged and carries
        // the previous lastError.
        long backoffRemaining = TimeUnit.NANOSECONDS.toMillis(nextAllowedNanos - System.nanoTime());
        if (backoffRemaining > 0L) {
            lastCheckMillis = startedMillis;
            return new SyncReport(revisionOrEmpty(), true, merged, failures,
                    Optional.ofNullable(lastError), startedMillis, backoffRemaining);
        }

        LanguageUpstreamStore.State state;
        try {
            state = options.store().load();
        } catch (IOException failure) {
            return fail(merged, failures, failure, startedMillis);
        }
        // Example: last checked at 1,000,000 ms with a 300,000 ms interval and a start at
        // 1,120,000 gives 180,000 ms remaining, so the check is skipped. checkedMillis 0 means
        // never checked and bypasses the gate.
        long intervalRemaining = state.checkedMillis() + minimumIntervalMillis - startedMillis;
        if (state.checkedMillis() > 0L && intervalRemaining > 0L) {
            lastCheckMillis = startedMillis;
            return new SyncReport(state.revision(), true, merged, failures, Optional.empty(), startedMillis, intervalRemaining);
        }

        GitHubLanguageSource.RevisionCheck checked;
        try {
            // The stored etag makes the request conditional, and an unchanged answer means the
            // stored revision still holds.
            checked = options.source().latestRevision(state.etag().orElse(null));
        } catch (IOException failure) {
            try {
                // Saves the attempt time with the etag cleared, so the interval gate counts this
                // failed attempt and the next request is unconditional.
                options.store().save(state.withChecked(Optional.empty(), startedMillis));
            } catch (IOException ignored) {
                failures.put("state", describe(ignored));
            }
            return fail(merged, failures, failure, startedMillis);
        }

        String revision;
        boolean revisionChanged;
        if (checked.unchanged()) {
            // Without a stored revision an unchanged answer names no revision to fetch, so it is
            // treated as a failure.
            if (state.revision().isEmpty()) {
                return fail(merged, failures, new IOException("GitHub reported no change without a stored revision"), startedMillis);
            }
            revision = state.revision().get();
            revisionChanged = false;
            state = state.withChecked(checked.etag(), startedMillis);
        } else {
            revision = checked.revision().orElseThrow();
            // True when no revision was stored or the new one differs.
            revisionChanged = state.revision().map(stored -> !stored.equals(revision)).orElse(true);
            // Only the in-memory state changes here; it is saved after the locale loop together
            // with the new hashes.
            state = state.withRevision(revision, checked.etag(), startedMillis);
        }

        List<String> installed;
        try {
            installed = installedManifestLocales();
        } catch (IOException failure) {
            return fail(merged, failures, failure, startedMillis);
        }
        boolean fetchFailed = false;
        // Non-English installed locales present in the manifest, in canonical form.
        for (String locale : installed) {
            Optional<String> previous;
            try {
                previous = options.store().readUpstream(locale);
            } catch (IOException failure) {
                failures.put(locale, describe(failure));
                continue;
            }
            // A locale is skipped only if the revision is the same, an upstream copy exists, and
            // that copy's SHA-256 equals the recorded hash. A missing hash forces a re-fetch.
            boolean current = !revisionChanged
                    && previous.isPresent()
                    && state.hashes().getOrDefault(locale, "").equals(LanguageUpstreamStore.sha256(previous.get()));
            if (current) {
                continue;
            }
            String upstream;
            try {
                upstream = LanguageDirectory.decode(options.source().fetch(locale, revision));
            } catch (IOException failure) {
                failures.put(locale, describe(failure));
                fetchFailed = true;
                // A retry-later answer sets the deadline from the server delay and stops the loop,
                // leaving the other locales for a later check. Other fetch errors move on to the
                // next locale.
                if (failure instanceof GitHubLanguageSource.RetryLater retryLater) {
                    nextAllowedNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(retryLater.delayMillis());
                    break;
                }
                continue;
            }
            try {
                // The hash is recorded only after a successful apply, so a failed locale is
                // fetched again next time.
                LanguageCatalogMerge.MergeResult result = apply(locale, previous.orElse(null), upstream);
                merged.put(locale, result);
                state = state.withHash(locale, LanguageUpstreamStore.sha256(upstream));
            } catch (Exception failure) {
                failures.put(locale, describe(failure));
                options.logger().log(Level.WARNING, options.productName()
                        + " could not update language " + locale, failure);
            }
        }
        try {
            // Saved even after partial failure, so the new revision and the hashes of successful
            // locales persist.
            options.store().save(state);
        } catch (IOException failure) {
            failures.put("state", describe(failure));
        }
        lastCheckMillis = startedMillis;
        if (fetchFailed) {
            // Keeps a longer retry-later deadline and adds the 30 s cooldown only when no deadline
            // is pending.
            if (nextAllowedNanos < System.nanoTime()) {
                nextAllowedNanos = System.nanoTime() + FAILURE_COOLDOWN_NANOS;
            }
            // fetchFailed guarantees at least one entry. The first entry in insertion order may be
            // the English or a read failure rather than the fetch.
            lastError = failures.values().iterator().next();
        } else {
            lastError = null;
        }
        // Unchanged means the same revision and no merge that altered content.
        boolean unchanged = !revisionChanged
                && merged.values().stream().noneMatch(LanguageCatalogMerge.MergeResult::changed);
        // The whole-check failure stays empty here, but successful() is still false when
        // per-locale failures exist.
        return new SyncReport(Optional.of(revision), unchanged, merged, failures, Optional.empty(), startedMillis, 0L);
    }

    /** Downloads and installs one missing locale without another update check. */
    public CompletableFuture<String> installAsync(String locale) {
        // Runs install on the worker, queued behind any check. It does not touch inFlight, so
        // status() does not show it as checking.
        CompletableFuture<String> future = new CompletableFuture<>();
        if (closed) {
            future.completeExceptionally(new IOException("Language sync is closed"));
            return future;
        }
        try {
            worker.execute(() -> {
                try {
                    future.complete(install(locale));
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            future.completeExceptionally(new IOException("Language sync is closed", rejected));
        }
        return future;
    }

    /** Synchronously performs a validated missing-locale install. */
    public String install(String locale) throws IOException {
        // The canonical name is used for the file, the stored upstream copy and the hash key.
        String canonical = options.manifest().canonical(locale);
        // An installed file is returned as it is, with no fetch.
        synchronized (lock) {
            if (options.directory().exists(canonical)) {
                return options.directory().read(canonical);
            }
        }

        LanguageUpstreamStore.State state = options.store().load();
        String revision;
        // A stored revision keeps the new locale at the same revision as the others; otherwise an
        // unconditional revision request is made.
        if (state.revision().isPresent()) {
            revision = state.revision().get();
        } else {
            GitHubLanguageSource.RevisionCheck checked = options.source().latestRevision(null);
            revision = checked.revision().orElseThrow(()
                    -> new IOException("GitHub reported no change without a stored revision"));
            state = state.withRevision(revision, checked.etag(), System.currentTimeMillis());
        }
        String upstream = LanguageDirectory.decode(options.source().fetch(canonical, revision));
        // Null existing and previous content mean the result comes only from the upstream text and
        // the catalog.
        LanguageCatalogMerge.MergeResult result =
                LanguageCatalogMerge.merge(options.catalog(), null, null, upstream);
        try {
            // Validation happens before anything is written, and a failure is rethrown as
            // IOException.
            options.validator().validate(canonical, result.content());
        } catch (Exception failure) {
            throw new IOException("Downloaded locale is invalid: " + canonical, failure);
        }
        // Checked again under the lock, because another write may have created the file during the
        // download; an existing file wins.
        synchronized (lock) {
            if (options.directory().exists(canonical)) {
                return options.directory().read(canonical);
            }
            options.directory().prepare();
            String written = LanguageFileEditor.update(options.directory().languageFile(canonical), existing
                    -> new LanguageFileEditor.Prepared<>(result.content(), result.content()));
            options.store().writeUpstream(canonical, upstream);
            // Also persists a revision fetched above, with the hash of the installed upstream
            // text.
            options.store().save(state.withHash(canonical, LanguageUpstreamStore.sha256(upstream)));
            notifySelfWrite(canonical, written);
            return written;
        }
    }

    /** Merges an already bundled English baseline without contacting GitHub. */
    public Optional<LanguageCatalogMerge.MergeResult> mergeEnglish() throws Exception {
        // Run at the start of every check, and callable on its own.
        String english = options.catalog().englishLocale();
        // The reference is obtained outside the lock, and a null reference is rejected.
        String reference = Objects.requireNonNull(options.englishReference().get(), "English reference");
        synchronized (lock) {
            options.directory().prepare();
            Optional<String> previous = options.store().readUpstream(english);
            // A missing English file is written verbatim and stored as the upstream copy; the
            // result is empty because nothing was merged.
            if (!options.directory().exists(english)) {
                LanguageFileEditor.update(options.directory().languageFile(english),
                        existing -> new LanguageFileEditor.Prepared<>(reference, reference));
                options.store().writeUpstream(english, reference);
                notifySelfWrite(english, reference);
                return Optional.empty();
            }
            // A reference equal to the stored upstream copy needs no merge, so existing edits stay
            // untouched.
            if (previous.isPresent() && previous.get().equals(reference)) {
                return Optional.empty();
            }
            LanguageCatalogMerge.MergeResult result = apply(english, previous.orElse(null), reference);
            return Optional.of(result);
        }
    }

    /**
     * Merges the three versions inside the committer and writes the result, under the lock. The
     * existence test runs inside the commit, so a file removed after the scan is reported rather
     * than recreated.
     */
    private LanguageCatalogMerge.MergeResult apply(
            String locale,
            String previous,
            String upstream) throws Exception {
        LanguageCatalogMerge.MergeResult result;
        synchronized (lock) {
            Path file = options.directory().languageFile(locale);
            result = options.committer().commit(() -> {
                if (!options.directory().exists(locale)) {
                    throw new IOException("Language file is no longer installed: " + locale);
                }
                return LanguageFileEditor.update(file, existing -> {
                    LanguageCatalogMerge.MergeResult merge =
                            LanguageCatalogMerge.merge(options.catalog(), existing, previous, upstream);
                    // An unchanged merge writes the existing content back and skips validation.
                    if (!merge.changed()) {
                        return new LanguageFileEditor.Prepared<>(existing, merge);
                    }
                    try {
                        options.validator().validate(locale, merge.content());
                    } catch (Exception failure) {
                        throw new IOException("Merged language file is invalid: " + locale, failure);
                    }
                    return new LanguageFileEditor.Prepared<>(merge.content(), merge);
                });
            });
            // Reached only when the commit succeeds, even if the merge changed nothing, so the
            // next merge uses this upstream as its base.
            options.store().writeUpstream(locale, upstream);
            // Listeners run only on a real change, and an exception from applied propagates to the
            // caller.
            if (result.changed()) {
                notifySelfWrite(locale, result.content());
                options.applied().applied(locale, result.content(), result);
            }
        }
        return result;
    }

    /**
     * English is skipped because mergeEnglish handles it, and files absent from the manifest are
     * skipped too.
     */
    private List<String> installedManifestLocales() throws IOException {
        ArrayList<String> installed = new ArrayList<>();
        for (String locale : options.directory().scan()) {
            if (LanguageDirectory.sameLocale(locale, options.catalog().englishLocale())
                    || !options.manifest().contains(locale)) {
                continue;
            }
            installed.add(options.manifest().canonical(locale));
        }
        return installed;
    }

    /**
     * The listener is optional. Its runtime errors are logged, so a completed write is not
     * reported as a failure.
     */
    private void notifySelfWrite(String locale, String content) {
        SelfWriteListener listener = options.selfWrite();
        if (listener == null) {
            return;
        }
        try {
            listener.written(options.directory().languageFile(locale), content);
        } catch (RuntimeException failure) {
            options.logger().log(Level.WARNING, options.productName()
                    + " wrote language " + locale + " but could not register it with hot reload", failure);
        }
    }

    /**
     * Example: a retry-later delay of 60000 ms pushes the deadline 60 s ahead, and any other
     * IOException gives 30 s. The report has unchanged false and cooldown 0.
     */
    private SyncReport fail(
            Map<String, LanguageCatalogMerge.MergeResult> merged,
            Map<String, String> failures,
            IOException failure,
            long startedMillis) {
        long delay = failure instanceof GitHubLanguageSource.RetryLater retryLater
                ? TimeUnit.MILLISECONDS.toNanos(retryLater.delayMillis()) : FAILURE_COOLDOWN_NANOS;
        nextAllowedNanos = System.nanoTime() + delay;
        lastCheckMillis = startedMillis;
        String message = describe(failure);
        // Repeated identical failures are logged only once.
        if (!message.equals(lastError)) {
            options.logger().log(Level.WARNING, options.productName()
                    + " could not check the language source: " + message);
        }
        lastError = message;
        return new SyncReport(revisionOrEmpty(), false, merged, failures,
                Optional.of(message), startedMillis, 0L);
    }

    private Optional<String> revisionOrEmpty() {
        try {
            return options.store().load().revision();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * Falls back to the simple class name for a null or blank message; for example, a message-less
     * IOException gives "IOException".
     */
    private static String describe(Throwable failure) {
        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    @Override
    public void close() {
        // Set first, so calls made during shutdown fail fast.
        closed = true;
        worker.shutdownNow();
        // Waits so no write into languages/ outlives the plug-in's disable.
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag if the closing thread is interrupted while waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The revision and checkedMillis come from the store; lastCheckMillis and lastError are
     * in-memory.
     */
    public record Status(
            Optional<String> revision,
            long checkedMillis,
            long lastCheckMillis,
            Optional<String> lastError,
            boolean checking) {}

    /**
     * The failure field holds a whole-check failure, while failures holds per-item errors keyed by
     * locale or "state". unchanged is true for skipped checks.
     */
    public record SyncReport(
            Optional<String> revision,
            boolean unchanged,
            Map<String, LanguageCatalogMerge.MergeResult> merged,
            Map<String, String> failures,
            Optional<String> failure,
            long checkedMillis,
            long cooldownRemainingMillis) {
        /**
         * Copies both maps into unmodifiable, insertion-ordered views and clamps a negative
         * cooldown to zero.
         */
        public SyncReport {
            Objects.requireNonNull(revision, "revision");
            merged = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(merged, "merged")));
            failures = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(failures, "failures")));
            Objects.requireNonNull(failure, "failure");
            cooldownRemainingMillis = Math.max(0L, cooldownRemainingMillis);
        }

        public static SyncReport failed(String reason, long checkedMillis) {
            return new SyncReport(Optional.empty(), false, Map.of(), Map.of(),
                    Optional.of(reason), checkedMillis, 0L);
        }

        public boolean successful() {
            return failure.isEmpty() && failures.isEmpty();
        }

        public boolean coolingDown() {
            return cooldownRemainingMillis > 0L;
        }

        public String cooldownRemaining() {
            // Rounds up to whole seconds: 61001 ms gives 62 s, shown as "1m 2s"; 120000 gives
            // "2m"; 500 gives "1s".
            long seconds = (cooldownRemainingMillis + 999L) / 1000L;
            long minutes = seconds / 60L;
            long rest = seconds % 60L;
            if (minutes > 0L) {
                return rest > 0L ? minutes + "m " + rest + "s" : minutes + "m";
            }
            return seconds + "s";
        }

        /**
         * Returned in merge order, with English first when it changed.
         */
        public List<String> changedLocales() {
            ArrayList<String> changed = new ArrayList<>();
            for (Map.Entry<String, LanguageCatalogMerge.MergeResult> entry : merged.entrySet()) {
                if (entry.getValue().changed()) {
                    changed.add(entry.getKey());
                }
            }
            return List.copyOf(changed);
        }
    }

    public record Options(
            String productName,
            MessageCatalog catalog,
            LanguageDirectory directory,
            LanguageSourceManifest manifest,
            GitHubLanguageSource source,
            LanguageUpstreamStore store,
            Supplier<String> englishReference,
            ContentValidator validator,
            Committer committer,
            SelfWriteListener selfWrite,
            Applied applied,
            Logger logger) {
        /**
         * committer defaults to DIRECT and applied to a no-op; selfWrite may stay null.
         */
        public Options {
            Objects.requireNonNull(productName, "productName");
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(directory, "directory");
            Objects.requireNonNull(manifest, "manifest");
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(store, "store");
            Objects.requireNonNull(englishReference, "englishReference");
            Objects.requireNonNull(validator, "validator");
            committer = committer == null ? Committer.DIRECT : committer;
            applied = applied == null ? (locale, content, result) -> { } : applied;
            Objects.requireNonNull(logger, "logger");
        }
    }

    /**
     * Any exception rejects the content; callers rethrow it as IOException naming the locale.
     */
    @FunctionalInterface
    public interface ContentValidator {
        void validate(String locale, String content) throws Exception;
    }

    /**
     * Lets the host wrap each file edit; DIRECT runs the action in place.
     */
    @FunctionalInterface
    public interface Committer {
        Committer DIRECT = new Committer() {
            @Override
            public <T> T commit(CommitAction<T> action) throws IOException {
                return action.apply();
            }
        };

        <T> T commit(CommitAction<T> action) throws IOException;
    }

    @FunctionalInterface
    public interface CommitAction<T> {
        T apply() throws IOException;
    }

    /**
     * Told the path and content of each language file this class writes.
     */
    @FunctionalInterface
    public interface SelfWriteListener {
        void written(Path path, String content);
    }

    /**
     * Called after a merge changes a file; its exceptions fail that locale.
     */
    @FunctionalInterface
    public interface Applied {
        void applied(String locale, String content, LanguageCatalogMerge.MergeResult result) throws Exception;
    }
}
