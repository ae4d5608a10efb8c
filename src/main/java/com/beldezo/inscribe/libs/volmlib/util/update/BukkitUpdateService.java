/*
 * Asks the GitHub latest-release endpoint for the plug-in's newest tag and announces a newer one
 * once: to the log, to online players and to players who join later. register builds the service,
 * hooks the join listener and queues the first check, and each reconfigure queues another check on
 * one daemon worker thread. A check compares tag_name with the plug-in's own version and, if it is
 * newer and not yet announced, stores it in available and hands a broadcast to the global
 * scheduler. Per-player tasks then recheck closed, the enabled flag and the permission before
 * sending.
 */
package com.beldezo.inscribe.libs.volmlib.util.update;

import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonParser;
import com.beldezo.inscribe.libs.gson.JsonParseException;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Tells the server and permitted players when GitHub has a newer release of the plug-in. */
public final class BukkitUpdateService implements Listener, AutoCloseable {
    /**
     * Default API root; the release path is resolved against it, and the three-argument register
     * accepts another root.
     */
    public static final URI API_ROOT = URI.create("https://api.github.com/");

    private final JavaPlugin plugin;
    private final Options options;
    private final URI releaseUri;
    private final ExecutorService worker;
    /** The newer release's tag once found; null while none is known. */
    private volatile String available;
    /**
     * Set by close and read on the worker and player threads, hence volatile.
     */
    private volatile boolean closed;

    private BukkitUpdateService(JavaPlugin plugin, Options options, URI apiRoot) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.options = Objects.requireNonNull(options, "options");
        // Resolving a relative path keeps the root's path only up to its last slash, so a root
        // ending in / gets repos/owner/name/releases/latest appended, while a root without it
        // would lose its last segment.
        this.releaseUri = apiRoot.resolve("repos/" + options.owner() + "/" + options.name() + "/releases/latest");
        // One daemon thread runs checks one after another, off the server thread, and does not
        // keep the JVM alive.
        this.worker = Executors.newSingleThreadExecutor(task ->
                Thread.ofPlatform().daemon(true).name(plugin.getName() + "-Update-Check").unstarted(task));
    }

    public static BukkitUpdateService register(JavaPlugin plugin, Options options) {
        return register(plugin, options, API_ROOT);
    }

    public static BukkitUpdateService register(JavaPlugin plugin, Options options, URI apiRoot) {
        BukkitUpdateService service = new BukkitUpdateService(plugin, options, apiRoot);
        // The listener is registered before the first check is queued, so a player joining during
        // the request gets the notice either on join or from the broadcast.
        plugin.getServer().getPluginManager().registerEvents(service, plugin);
        service.reconfigure();
        return service;
    }

    /** Checks again while enabled; a disabled service sends no request. */
    public void reconfigure() {
        // The enabled supplier is read on every call, so turning it off makes later calls no-ops.
        if (closed || !options.enabled().getAsBoolean()) {
            return;
        }
        try {
            worker.execute(this::check);
        } catch (RejectedExecutionException ignored) {
            // Closed meanwhile.
        }
    }

    private void check() {
        String current = plugin.getDescription().getVersion();
        String latest;
        try {
            // Network, HTTP-status and JSON problems all arrive as IOException, other failures as
            // RuntimeException; both end the check with one info line and leave available as it
            // was.
            latest = latestRelease();
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().info("Could not check for " + plugin.getName() + " releases: " + exception.getMessage());
            return;
        }
        // Example: latest v1.2.0 against current 1.0.0 compares as positive and passes; a later
        // check finding the same v1.2.0 stops at the equals test, so each tag is announced once.
        // closed is tested again because the request can outlast close.
        if (closed || compare(latest, current) <= 0 || latest.equals(available)) {
            return;
        }
        available = latest;
        plugin.getLogger().info(notice(latest));
        // Iterating the online players is handed to the global scheduler; notify then schedules
        // one entity task per player.
        FoliaScheduler.runGlobal(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                notify(player);
            }
        });
    }

    private String latestRelease() throws IOException {
        HttpRequest request = HttpRequest.newBuilder(releaseUri)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", plugin.getName() + "-Update-Check")
                .GET()
                .build();
        HttpResponse<String> response;
        // A fresh client per check, closed by try-with-resources; connecting gives up after 3
        // seconds and the whole request after 10.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()) {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the interruption becomes the IOException that
            // check logs.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", exception);
        }
        if (response.statusCode() != 200) {
            throw new IOException("GitHub answered HTTP " + response.statusCode());
        }
        try {
            // getAsJsonObject throws IllegalStateException when the body is not a JSON object,
            // caught below with parse errors; a missing or null tag_name fails the isJsonPrimitive
            // test.
            JsonElement tag = JsonParser.parseString(response.body()).getAsJsonObject().get("tag_name");
            if (tag == null || !tag.isJsonPrimitive()) throw new IOException("the release has no tag_name");
            // trim leaves the bare tag for compare and for the equals test against available.
            return tag.getAsString().trim();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException("GitHub answered invalid JSON", exception);
        }
    }

    /** Compares dotted numeric versions, ignoring a leading v and any suffix after the numbers. */
    static int compare(String left, String right) {
        // Missing parts count as 0, so 1.0 equals 1.0.0; for 1.2.0 against 1.0.0, index 1 gives 2
        // against 0, a positive result.
        String[] a = numbers(left);
        String[] b = numbers(right);
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            long x = index < a.length ? Long.parseLong(a[index]) : 0L;
            long y = index < b.length ? Long.parseLong(b[index]) : 0L;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static String[] numbers(String version) {
        // Only the leading run of dotted digit groups is kept, so v1.2.0-beta becomes 1.2.0; a
        // string not starting with a digit is left as it was, fails the match and yields no parts,
        // comparing as all zeros. At most nine digits per part keep Long.parseLong in range.
        String digits = version.replaceFirst("^[vV]", "").replaceFirst("^(\\d{1,9}(\\.\\d{1,9})*).*$", "$1");
        return digits.matches("\\d{1,9}(\\.\\d{1,9})*") ? digits.split("\\.") : new String[0];
    }

    private String notice(String latest) {
        return plugin.getName() + " " + latest + " is available (this server runs "
                + plugin.getDescription().getVersion() + "): https://github.com/"
                + options.owner() + "/" + options.name() + "/releases/latest";
    }

    /** Runs on the player's own thread, where Folia allows the permission check. */
    private void notify(Player player) {
        // available is read once so the scheduled message names the tag known now; null means no
        // newer release is known and nothing is scheduled.
        String latest = available;
        if (latest == null) {
            return;
        }
        FoliaScheduler.runEntity(plugin, player, () -> {
            // Checked when the task runs, so a close or a disabled setting between scheduling and
            // running suppresses the message.
            if (!closed && options.enabled().getAsBoolean() && player.hasPermission(options.permission())) {
                player.sendMessage("\u00a76" + notice(latest));
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A joining player gets the stored tag if one is known; before any newer result nothing is
        // sent.
        notify(event.getPlayer());
    }

    @Override
    public void close() {
        // closed is set before the shutdown so every task already queued or scheduled sees it.
        closed = true;
        // The join listener stays until the plug-in's listeners go; closed keeps it quiet.
        worker.shutdownNow();
    }

    public record Options(String owner, String name, String permission, BooleanSupplier enabled) {
        /**
         * Each component is checked for null, the exception naming that component.
         */
        public Options {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(permission, "permission");
            Objects.requireNonNull(enabled, "enabled");
        }
    }
}
