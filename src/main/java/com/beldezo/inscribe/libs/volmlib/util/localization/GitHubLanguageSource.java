/*
 * Checks GitHub for the newest commit that touched the manifest's language path on its branch,
 * then downloads locale files from the raw host pinned to that exact 40-hex commit. Callers first
 * call latestRevision, which can send a stored ETag and gets an "unchanged" result back on HTTP
 * 304. They then call fetch for each locale with the revision it returned. Both calls go through
 * one client that never follows redirects, cap how many bytes they read, and turn HTTP 403 or 429
 * into RetryLater carrying a computed back-off delay.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonArray;
import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonParser;
import com.beldezo.inscribe.libs.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Reads locale catalogs from a pinned GitHub revision. Version metadata
 * and locale files come from the same commit.
 */
public final class GitHubLanguageSource {

    /**
     * Default endpoints; the four-argument constructor accepts other roots, which must end in "/"
     * so that resolve appends relative paths.
     */
    public static final URI API_ROOT = URI.create("https://api.github.com/");
    public static final URI RAW_ROOT = URI.create("https://raw.githubusercontent.com/");

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration API_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration FILE_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Lowercase hex only, so an uppercase or abbreviated hash fails validation.
     */
    private static final Pattern REVISION_PATTERN = Pattern.compile("[0-9a-f]{40}");
    /**
     * One to 200 printable ASCII characters, which keeps CR, LF and other control characters out
     * of any header value built from the product name or an ETag.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("[\\x20-\\x7E]{1,200}");

    private final LanguageSourceManifest manifest;
    private final String productName;
    private final URI apiRoot;
    private final URI rawRoot;
    private final HttpClient client;

    public GitHubLanguageSource(LanguageSourceManifest manifest, String productName) {
        this(manifest, productName, API_ROOT, RAW_ROOT);
    }

    public GitHubLanguageSource(
            LanguageSourceManifest manifest,
            String productName,
            URI apiRoot,
            URI rawRoot
    ) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        // The trimmed name becomes part of the User-Agent header, so it is validated once here
        // rather than on each request.
        this.productName = requireHeader(Objects.requireNonNull(productName, "productName"));
        this.apiRoot = requireRoot(apiRoot);
        this.rawRoot = requireRoot(rawRoot);
        // Because redirects are never followed, a 3xx reply from either host ends up in the
        // generic non-200 IOException branch.
        this.client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * With owner "o", name "r", branch "main" and path "lang", this resolves to apiRoot +
     * "repos/o/r/commits?sha=main&path=lang&per_page=1"; per_page=1 asks for only the newest
     * commit.
     */
    public URI commitsUri() {
        return apiRoot.resolve("repos/"
                + encode(manifest.owner())
                + "/"
                + encode(manifest.name())
                + "/commits?sha="
                + encode(manifest.branch())
                + "&path="
                + encode(manifest.path())
                + "&per_page=1");
    }

    /**
     * The revision is validated before it is placed in the path, but the locale segment from
     * manifest.filePath is appended without encoding.
     */
    public URI fileUri(String locale, String revision) {
        return rawRoot.resolve(encode(manifest.owner())
                + "/"
                + encode(manifest.name())
                + "/"
                + requireRevision(revision)
                + "/"
                + manifest.filePath(locale));
    }

    /**
     * Resolves the newest commit touching the tracked language path.
     */
    public RevisionCheck latestRevision(String previousETag) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(commitsUri())
                .timeout(API_TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .header("User-Agent", productName + "-Language-Update")
                .GET();
        // An ETag that is blank or fails the header pattern is dropped silently, which makes the
        // request unconditional.
        if (previousETag != null && !previousETag.isBlank() && HEADER_PATTERN.matcher(previousETag).matches()) {
            request.header("If-None-Match", previousETag);
        }

        HttpResponse<InputStream> response = send(request.build());
        int status = response.statusCode();
        // The try-with-resources closes the response stream on every exit, including each thrown
        // status error.
        try (InputStream body = response.body()) {
            if (status == 304) {
                // A 304 carries no body, so the revision is empty and the caller's ETag is echoed
                // back for reuse on the next check.
                return new RevisionCheck(Optional.empty(), Optional.ofNullable(previousETag), true);
            }
            if (status == 403 || status == 429) {
                throw new RetryLater(
                        "GitHub refused the language source request (HTTP " + status + ")",
                        retryDelayMillis(response)
                );
            }
            if (status == 404) {
                throw new IOException("Language source "
                        + manifest.repository()
                        + "@"
                        + manifest.branch()
                        + " was not found on GitHub");
            }
            if (status != 200) {
                throw new IOException("GitHub language source returned HTTP " + status);
            }

            // Reading one byte past the limit detects an oversized body: exactly 65,536 bytes
            // pass, while 65,537 bytes throw.
            byte[] bytes = body.readNBytes(65_537);
            if (bytes.length > 65_536) {
                throw new IOException("GitHub language source response exceeds 65536 bytes");
            }
            String revision = parseRevision(new String(bytes, StandardCharsets.UTF_8));
            // If GitHub sends no ETag, or sends one that fails the pattern, the result carries an
            // empty ETag and the next check is unconditional.
            Optional<String> responseETag = response.headers().firstValue("ETag")
                    .filter(value -> HEADER_PATTERN.matcher(value).matches());
            return new RevisionCheck(Optional.of(revision), responseETag, false);
        }
    }

    /**
     * Downloads one bounded locale file from the validated commit.
     */
    public byte[] fetch(String locale, String revision) throws IOException {
        URI uri = fileUri(locale, revision);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(FILE_TIMEOUT)
                .header("Accept", "text/plain")
                .header("User-Agent", productName + "-Language-Update")
                .GET()
                .build();
        HttpResponse<InputStream> response = send(request);
        int status = response.statusCode();
        try (InputStream body = response.body()) {
            if (status == 403 || status == 429) {
                throw new RetryLater(
                        "GitHub refused the language file request (HTTP " + status + ")",
                        retryDelayMillis(response)
                );
            }
            if (status != 200) {
                throw new IOException("Unable to fetch language file " + locale + " from " + uri + ": HTTP " + status);
            }
            // A declared Content-Length over the limit fails before any body is read, and a
            // missing header counts as 0 so that only the read bound below applies.
            long declaredSize = response.headers().firstValueAsLong("Content-Length").orElse(0L);
            if (declaredSize > 3_145_728L) {
                throw new IOException("Downloaded locale exceeds 3145728 bytes");
            }
            // The limit is 3 × 1024 × 1024 bytes, and one extra byte is read to detect overflow,
            // as in latestRevision.
            byte[] bytes = body.readNBytes(3_145_729);
            if (bytes.length > 3_145_728) {
                throw new IOException("Downloaded locale exceeds 3145728 bytes");
            }
            return bytes;
        }
    }

    /**
     * Turns interruption and request-construction errors into IOException, so callers handle one
     * checked type; the interrupt flag is restored before throwing.
     */
    private HttpResponse<InputStream> send(HttpRequest request) throws IOException {
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Language source request was interrupted", exception);
        } catch (IllegalArgumentException | SecurityException exception) {
            throw new IOException("Language source request was rejected: " + exception.getMessage(), exception);
        }
    }

    /**
     * Expects a JSON array whose first element is an object with a primitive "sha". An empty
     * array, any other shape, or a sha that is not a 40-char lowercase hash becomes an
     * IOException.
     */
    private static String parseRevision(String json) throws IOException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (JsonSyntaxException exception) {
            throw new IOException("GitHub language source returned invalid JSON", exception);
        }
        if (parsed == null || !parsed.isJsonArray()) {
            throw new IOException("GitHub language source did not return a commit list");
        }
        JsonArray commits = parsed.getAsJsonArray();
        if (commits.isEmpty()) {
            throw new IOException("GitHub language source has no commits for the language path");
        }
        JsonElement firstCommit = commits.get(0);
        if (!firstCommit.isJsonObject()
                || !firstCommit.getAsJsonObject().has("sha")
                || !firstCommit.getAsJsonObject().get("sha").isJsonPrimitive()) {
            throw new IOException("GitHub language source commit has no sha");
        }
        try {
            return requireRevision(firstCommit.getAsJsonObject().get("sha").getAsString());
        } catch (IllegalArgumentException exception) {
            throw new IOException("GitHub language source commit sha is invalid", exception);
        }
    }

    /**
     * Back-off is at least 60 seconds and at most 7 days, returned in milliseconds. Retry-After
     * "120" gives 120000, while "30" is raised to 60000. An HTTP-date gives the seconds until that
     * time plus one, and an unparseable value falls back to 60. Without Retry-After, the
     * X-RateLimit-Reset epoch minus now, plus one, is used.
     */
    private static long retryDelayMillis(HttpResponse<?> response) {
        long delaySeconds = 60;
        Optional<String> retryAfter = response.headers().firstValue("Retry-After");
        if (retryAfter.isPresent()) {
            String value = retryAfter.get().trim();
            try {
                delaySeconds = Math.max(delaySeconds, Long.parseLong(value));
            } catch (NumberFormatException ignored) {
                try {
                    Instant retryAt = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                    delaySeconds = Math.max(delaySeconds, Duration.between(Instant.now(), retryAt).getSeconds() + 1L);
                } catch (DateTimeException ignoredDate) {
                    delaySeconds = 60;
                }
            }
        } else {
            Optional<String> reset = response.headers().firstValue("X-RateLimit-Reset");
            if (reset.isPresent()) {
                try {
                    delaySeconds = Long.parseLong(reset.get().trim()) - Instant.now().getEpochSecond() + 1L;
                    delaySeconds = Math.max(delaySeconds, 60L);
                } catch (NumberFormatException ignored) {
                    delaySeconds = 60;
                }
            }
        }
        // Capping at 604800 seconds before multiplying by 1000 keeps the product far from long
        // overflow.
        return Math.min(delaySeconds, TimeUnit.DAYS.toSeconds(7L)) * 1000L;
    }

    /**
     * Public so callers can check a stored revision the same way; it trims first, throws
     * NullPointerException on null and IllegalArgumentException on any mismatch.
     */
    public static String requireRevision(String revision) {
        String normalized = Objects.requireNonNull(revision, "revision").trim();
        if (!REVISION_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Language source revision must be a 40-character commit hash");
        }
        return normalized;
    }

    private static String requireHeader(String value) {
        String normalized = value.trim();
        // The pattern itself allows spaces, so they are rejected separately; "My Plugin" fails
        // while "MyPlugin" passes.
        if (!HEADER_PATTERN.matcher(normalized).matches() || normalized.contains(" ")) {
            throw new IllegalArgumentException("Product name must be printable ASCII without spaces");
        }
        return normalized;
    }

    private static URI requireRoot(URI root) {
        URI normalized = Objects.requireNonNull(root, "root");
        if (!normalized.toString().endsWith("/")) {
            throw new IllegalArgumentException("Language source root must end with /");
        }
        return normalized;
    }

    /**
     * URLEncoder produces form encoding, so the spaces it turns into "+" are rewritten as %20; a
     * literal "+" was already encoded as %2B and is unaffected. Slashes are restored so that
     * values like "a/b" keep their path separators.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%2F", "/");
    }

    /**
     * The unchanged flag is true only for a 304, and in that case revision is always empty.
     */
    public record RevisionCheck(Optional<String> revision, Optional<String> etag, boolean unchanged) {

        public RevisionCheck {
            Objects.requireNonNull(revision, "revision");
            Objects.requireNonNull(etag, "etag");
        }
    }

    /**
     * Extends IOException, so callers that catch only IOException still handle it; a negative
     * delay is clamped to zero.
     */
    public static final class RetryLater extends IOException {
        private final long delayMillis;

        public RetryLater(String message, long delayMillis) {
            super(message);
            this.delayMillis = Math.max(0L, delayMillis);
        }

        public long delayMillis() {
            return delayMillis;
        }
    }
}
