/*
 * Produces a diagnostic report on command. request checks the permission and a busy flag, captures
 * a header plus the contributor's text on the calling thread, and hands that text to a single
 * daemon worker thread. The worker saves it as a new UTF-8 file in the data folder's debug
 * directory. When the caller asked for an upload and uploads are enabled, it also POSTs the text
 * to the paste service and reports the returned URL. The atomic busy flag lets one report run at a
 * time: request sets it, and either the worker task or request's own failure path clears it.
 * Worker feedback is scheduled back through FoliaScheduler, while request replies directly.
 */
package com.beldezo.inscribe.libs.volmlib.util.diagnostics;

import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Writes a diagnostic report to the plug-in's debug folder and, when allowed, uploads it. */
public final class BukkitDebugDump implements AutoCloseable {
    /** Accepts a plain-text POST and answers with the paste's URL. */
    public static final URI PASTE_SERVICE = URI.create("https://paste.rs/");
    /**
     * Fixed to UTC so file names do not depend on the server's zone; at one-second resolution, two
     * reports in the same second share a base name and save numbers the second one.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final JavaPlugin plugin;
    private final Options options;
    private final URI pasteService;
    private final ExecutorService worker;
    /** Set while a report is being written, so a second request is told to wait. */
    private final AtomicBoolean busy = new AtomicBoolean();

    private BukkitDebugDump(JavaPlugin plugin, Options options, URI pasteService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.options = Objects.requireNonNull(options, "options");
        this.pasteService = Objects.requireNonNull(pasteService, "pasteService");
        // One thread means at most one write or upload runs at a time; the daemon flag keeps a
        // stuck upload from holding the JVM open.
        this.worker = Executors.newSingleThreadExecutor(task ->
                Thread.ofPlatform().daemon(true).name(plugin.getName() + "-Debug-Dump").unstarted(task));
    }

    public static BukkitDebugDump create(JavaPlugin plugin, Options options) {
        return create(plugin, options, PASTE_SERVICE);
    }

    public static BukkitDebugDump create(JavaPlugin plugin, Options options, URI pasteService) {
        return new BukkitDebugDump(plugin, options, pasteService);
    }

    /**
     * Runs on the caller's thread and returns before the file is written; the outcome reaches the
     * sender later through reply.
     */
    public void request(CommandSender sender, boolean upload) {
        String command = options.presentation().command();
        if (!sender.hasPermission(options.permission())) {
            send(sender, BukkitDebugMessages.DENIED, MessageArgs.builder()
                    .untrusted("permission", options.permission()).untrusted("command", command).build());
            return;
        }
        // Checked after the permission so a denied sender never holds the flag; compareAndSet lets
        // only one of two simultaneous callers win, and the other gets BUSY.
        if (!busy.compareAndSet(false, true)) {
            send(sender, BukkitDebugMessages.BUSY, MessageArgs.builder().untrusted("command", command).build());
            return;
        }
        Instant now = Instant.now();
        String text;
        boolean uploadAllowed;
        try {
            // Captured here, on the requesting thread, so the report shows the state at request time.
            text = header(now) + options.contributor().capture().text();
            // Also read here, at request time, so a setting changed while the report waits for the
            // worker does not affect it.
            uploadAllowed = options.uploadEnabled().getAsBoolean();
            worker.execute(() -> {
                // The finally clears the flag even when write throws, so a failure never leaves
                // every later request answered with BUSY.
                try {
                    write(sender, text, now, upload, uploadAllowed);
                } finally {
                    busy.set(false);
                }
            });
        } catch (RuntimeException exception) {
            // A failing contributor or a closed worker: nothing was written.
            busy.set(false);
            // Still on the caller's thread, so send is used directly rather than reply; a worker
            // already shut down by close lands here through execute's rejection.
            send(sender, BukkitDebugMessages.FAILED, reason(exception));
        }
    }

    /**
     * Runs on the worker. The file is saved before any upload so the report exists on disk
     * whatever the network does. The sender then gets SAVED followed by at most one of
     * UPLOAD_DISABLED, UPLOADED or UPLOAD_FAILED, or only FAILED when saving fails.
     */
    private void write(CommandSender sender, String text, Instant now, boolean upload, boolean uploadAllowed) {
        Path file;
        try {
            file = save(text, now);
        } catch (IOException | RuntimeException exception) {
            // The stack trace goes only to the log; the sender sees describe's short text.
            plugin.getLogger().log(Level.WARNING, "Could not write the diagnostic report", exception);
            reply(sender, BukkitDebugMessages.FAILED, reason(exception));
            return;
        }
        String path = file.toString();
        reply(sender, BukkitDebugMessages.SAVED, MessageArgs.builder().untrusted("path", path).build());
        // A plain save ends here without checking whether uploads are enabled.
        if (!upload) {
            return;
        }
        if (!uploadAllowed) {
            reply(sender, BukkitDebugMessages.UPLOAD_DISABLED, MessageArgs.builder().untrusted("path", path).build());
            return;
        }
        try {
            // The exact text written to the file is uploaded, so the paste and the saved report
            // match.
            reply(sender, BukkitDebugMessages.UPLOADED, MessageArgs.builder().untrusted("url", upload(text)).build());
        } catch (IOException | RuntimeException exception) {
            // HttpRequest throws unchecked for a paste address it refuses.
            reply(sender, BukkitDebugMessages.UPLOAD_FAILED, MessageArgs.builder()
                    .untrusted("reason", describe(exception)).untrusted("path", path).build());
        }
    }

    private String header(Instant now) {
        // Header lines are separated by newlines and end with a blank line that divides them from
        // the contributor's text; the time is the request Instant in its ISO UTC form.
        return "Plugin: " + plugin.getName() + " " + plugin.getDescription().getVersion()
                + "\nServer: " + plugin.getServer().getVersion()
                + "\nJava: " + Runtime.version() + " (" + System.getProperty("java.vendor") + ")"
                + "\nOS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")"
                + "\nTime (UTC): " + now + "\n\n";
    }

    /** A new file each time; a report in the same second gets a numbered name. */
    private Path save(String text, Instant now) throws IOException {
        // createDirectories creates any missing parents and does nothing when the folder already
        // exists.
        Path folder = plugin.getDataFolder().toPath().resolve("debug");
        Files.createDirectories(folder);
        // For a plug-in named Demo at version 1.2 the base is demo-1.2-<stamp>; the first attempt
        // writes that base plus .txt, later ones add -2, -3 and so on before .txt.
        String base = plugin.getName().toLowerCase(Locale.ROOT) + "-" + plugin.getDescription().getVersion()
                + "-" + STAMP.format(now);
        for (int attempt = 1; ; attempt++) {
            Path file = folder.resolve(base + (attempt == 1 ? "" : "-" + attempt) + ".txt");
            try {
                // CREATE_NEW makes the create fail when the name exists, so an earlier report is
                // never overwritten and the loop tries the next number.
                return Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException exists) {
                // After the hundredth name is found taken, the exception propagates and write
                // reports FAILED.
                if (attempt >= 100) throw exists;
            }
        }
    }

    private String upload(String text) throws IOException {
        // The 15-second request timeout limits the wait for the response; the client's 5-second
        // connect timeout limits only connecting.
        HttpRequest request = HttpRequest.newBuilder(pasteService)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "text/plain; charset=utf-8")
                .header("User-Agent", plugin.getName() + "-Debug-Dump")
                .POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        // A fresh client per upload, closed by try-with-resources once the response has been read.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException exception) {
            // The interrupt flag is restored and the interruption becomes an IOException, so write
            // reports it as UPLOAD_FAILED.
            Thread.currentThread().interrupt();
            throw new IOException("Upload was interrupted", exception);
        }
        // Partial content (206) means the paste was truncated, which would make it useless.
        if (response.statusCode() != 200 && response.statusCode() != 201) {
            throw new IOException("the paste service answered HTTP " + response.statusCode());
        }
        String url = response.body().trim();
        if (!url.matches("https?://[\\x21-\\x7E]{1,300}")) {
            throw new IOException("the paste service did not answer with a URL");
        }
        return url;
    }

    /** Called from the worker: feedback goes back to the sender's thread, players on their own. */
    private void reply(CommandSender sender, TextKey key, MessageArgs arguments) {
        // Both calls only schedule the work; send then runs on the scheduler's thread with
        // arguments already built on the worker.
        try {
            if (sender instanceof Player player) {
                FoliaScheduler.runEntity(plugin, player, () -> send(sender, key, arguments));
            } else {
                FoliaScheduler.runGlobal(plugin, () -> send(sender, key, arguments));
            }
        } catch (RuntimeException exception) {
            // The plug-in is shutting down; the report itself is on disk.
            plugin.getLogger().log(Level.FINE, "Could not deliver diagnostic report feedback", exception);
        }
    }

    private void send(CommandSender sender, TextKey key, MessageArgs arguments) {
        Presentation presentation = options.presentation();
        DirectorMiniMenu.Theme theme = presentation.theme();
        // SAVED and UPLOADED take the theme's text colour; every other key, BUSY and
        // UPLOAD_DISABLED included, takes the error colour, applied through colorIfAbsent.
        String colour = key == BukkitDebugMessages.SAVED || key == BukkitDebugMessages.UPLOADED ? theme.text() : theme.error();
        // For a player the renderer runs inside LanguageAudience.call with the player's UUID; the
        // console renders without it.
        ComponentText text = sender instanceof Player player
                ? LanguageAudience.call(player.getUniqueId(), () -> presentation.renderer().apply(key, arguments))
                : presentation.renderer().apply(key, arguments);
        ComponentMessenger.send(sender, text.colorIfAbsent(colour));
    }

    private static MessageArgs reason(Exception exception) {
        return MessageArgs.builder().untrusted("reason", describe(exception)).build();
    }

    /**
     * A null or blank message falls back to the exception's simple class name, so an IOException
     * with no message is reported as IOException.
     */
    private static String describe(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /** Lets a report being written finish for a few seconds, then stops the worker. */
    @Override
    public void close() {
        // shutdown accepts no new tasks but lets a running report continue.
        worker.shutdown();
        try {
            // If it has not finished after five seconds, shutdownNow interrupts the worker.
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                worker.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Interrupted while waiting: stop the worker at once and restore the flag for the
            // caller.
            worker.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public record Options(BooleanSupplier uploadEnabled, DebugDumpContributor contributor,
                          Presentation presentation, String permission) {
        /**
         * permission is the node request checks; uploadEnabled and contributor are called again on
         * every request.
         */
        public Options {
            Objects.requireNonNull(uploadEnabled, "uploadEnabled");
            Objects.requireNonNull(contributor, "contributor");
            Objects.requireNonNull(presentation, "presentation");
            Objects.requireNonNull(permission, "permission");
        }
    }

    /** Command hints, colours and the renderer of BukkitDebugMessages' keys. */
    public record Presentation(String command, String parentCommand, DirectorMiniMenu.Theme theme,
                               BiFunction<TextKey, MessageArgs, ComponentText> renderer) {
        /**
         * command fills the {command} placeholder of DENIED and BUSY, the theme's text and error
         * values colour the feedback, and renderer turns each key and its arguments into a
         * component.
         */
        public Presentation {
            Objects.requireNonNull(command, "command");
            Objects.requireNonNull(parentCommand, "parentCommand");
            Objects.requireNonNull(theme, "theme");
            Objects.requireNonNull(renderer, "renderer");
        }
    }
}
