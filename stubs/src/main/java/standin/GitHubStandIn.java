// Stands in for GitHub on loopback: serves a folder as one repository's language folder (newest
// commit with an ETag, raw files at a revision, derived from the files) and its latest release.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class GitHubStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Path folder;
    private final String repository;
    private final AtomicInteger requests = new AtomicInteger();
    /** Folder content seen at each revision handed out, so raw files stay pinned to it. */
    private final Map<String, Map<String, byte[]>> revisions = new ConcurrentHashMap<>();
    private volatile String release;

    private GitHubStandIn(Path folder, String repository) throws IOException {
        this.folder = folder;
        this.repository = repository;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/repos/" + repository + "/", this::api);
        server.createContext("/raw/" + repository + "/", this::raw);
        server.createContext("/", exchange -> answer(exchange, 404, "Not Found", null));
        server.start();
    }

    /** Serves {@code folder} as the repository {@code owner/name}. */
    public static GitHubStandIn start(Path folder, String repository) throws IOException {
        return new GitHubStandIn(folder, repository);
    }

    public URI apiRoot() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    public URI rawRoot() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/raw/");
    }

    /** The tag the latest release answers with; null answers 404 as a repository without releases. */
    public void release(String tag) {
        release = tag;
    }

    /** Requests received so far, of any kind. */
    public int requests() {
        return requests.get();
    }

    private void api(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String rest = exchange.getRequestURI().getPath().substring(("/api/repos/" + repository + "/").length());
        if (rest.equals("releases/latest")) {
            String tag = release;
            answer(exchange, tag == null ? 404 : 200, tag == null ? "{\"message\":\"Not Found\"}"
                    : "{\"tag_name\":\"" + tag + "\"}", null);
        } else if (rest.equals("commits")) {
            Map<String, byte[]> files = snapshot();
            String sha = revision(files);
            revisions.putIfAbsent(sha, files);
            String etag = "\"" + sha + "\"";
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                answer(exchange, 304, null, etag);
            } else {
                answer(exchange, 200, "[{\"sha\":\"" + sha + "\"}]", etag);
            }
        } else {
            answer(exchange, 404, "{\"message\":\"Not Found\"}", null);
        }
    }

    /** /raw/owner/name/sha/path/to/file: the file's name is looked up in that revision's folder. */
    private void raw(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String[] parts = exchange.getRequestURI().getPath().substring(("/raw/" + repository + "/").length()).split("/");
        Map<String, byte[]> files = revisions.get(parts[0]);
        byte[] content = files == null || parts.length < 2 ? null : files.get(parts[parts.length - 1]);
        if (content == null) {
            answer(exchange, 404, "404: Not Found", null);
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    private Map<String, byte[]> snapshot() throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(folder)) {
            for (Path file : list.filter(Files::isRegularFile).toList()) {
                files.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        return files;
    }

    private static String revision(Map<String, byte[]> files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            files.forEach((name, content) -> {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(content);
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static void answer(HttpExchange exchange, int status, String body, String etag) throws IOException {
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        if (body != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
