/*
 * Checks the diagnostics report, its upload, release notices and bStats against a running test
 * server plus local HTTP services for paste uploads and GitHub releases. awaitAfter polls only the
 * output printed after a recorded offset, and dump builds on it to locate the saved report and
 * read it. The report test also edits inscribe.toml to turn uploads and metrics off, retrying
 * until the reload shows; the upload test builds its own BukkitDebugDump against the paste
 * service; the release test registers BukkitUpdateService with a switchable enabled flag.
 */
package com.beldezo.inscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.beldezo.inscribe.libs.volmlib.util.diagnostics.BukkitDebugDump;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.update.BukkitUpdateService;
import com.beldezo.inscribe.presentation.InscribePresentation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.GitHubStandIn;
import standin.PasteStandIn;

/** Diagnostics reports, their upload, release notices and bStats, through the stand-in server. */
final class ReportsAndNoticesTest extends TestServer {
    /** Output printed after {@code from} once it holds {@code text}. */
    private String awaitAfter(int from, String text) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about ten seconds; fail throws, and its generic return
        // type lets it end the method.
        for (int attempt = 0; attempt < 100; attempt++) {
            String output = server.output().substring(from);
            if (output.contains(text)) return output;
            Thread.sleep(100);
        }
        return fail("No '" + text + "' in " + server.output().substring(from));
    }

    /** Runs a dump and returns the saved report's text plus what was printed after the run. */
    private String[] dump(String line) throws Exception {
        // The output length before the run marks where this run's messages start.
        int from = server.output().length();
        server.run(line);
        String output = awaitAfter(from, ".txt.");
        // The saved path is the text between report to and the closing .txt. of the message.
        Matcher path = Pattern.compile("report to (\\S+\\.txt)\\.").matcher(output);
        assertTrue(path.find(), output);
        assertTrue(path.group(1).contains("plugins/Inscribe/debug/inscribe-1.0.0-"), path.group(1));
        // A short pause lets messages printed after the save join the returned output.
        Thread.sleep(300);
        return new String[]{Files.readString(dir.resolve(path.group(1))), server.output().substring(from)};
    }

    @Test
    void reportHoldsDiagnosticsAndFollowsSettings() throws Exception {
        start();
        String report = dump("inscribe debug dump")[0];
        assertTrue(report.startsWith("Plugin: Inscribe 1.0.0\nServer: "), report);
        assertTrue(report.contains("Active transfer menus: 0") && report.contains("\nLanguages: "), report);
        assertTrue(report.contains("bStats initialized: true"), report);
        // The initialized bStats has written plugins/bStats/config.yml.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/bStats/config.yml")));
        server.run("join ann op");
        assertTrue(dump("as ann inscribe debug dump")[1].contains("[to ann] Saved the diagnostic report"));

        Path settings = dir.resolve("plugins/Inscribe/inscribe.toml");
        // The lazy class stops at the next [, so only the enabled key inside the metrics section
        // is switched off.
        Files.writeString(settings, Files.readString(settings).replace("uploadEnabled = true", "uploadEnabled = false")
                .replaceFirst("(\\[metrics][^\\[]*?enabled = )true", "$1false"));
        // Each retry runs a fresh dump, up to 40, until the hot reload has shut bStats down.
        for (int attempt = 0; !dump("inscribe debug dump")[0].contains("bStats initialized: false"); attempt++) {
            assertTrue(attempt < 40, "metrics.enabled off was not applied: " + server.output());
        }
        // With uploadEnabled off, upload=true is refused.
        assertTrue(dump("inscribe debug dump upload=true")[1].contains("Uploads are disabled on this server"));
    }

    @Test
    void uploadGoesToThePasteServiceAndAFailureKeepsTheReport() throws Exception {
        start();
        JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin("Inscribe");
        try (PasteStandIn paste = PasteStandIn.start()) {
            // The presentation renders each message as its key id plus its argument values, so
            // output is matched on keys like debug.uploaded; the extra section ends the report
            // with Probe: 7.
            BukkitDebugDump dump = BukkitDebugDump.create(plugin, new BukkitDebugDump.Options(() -> true,
                    () -> () -> "Probe: 7\n", new BukkitDebugDump.Presentation("/t dump", "/t", InscribePresentation.theme(),
                    (key, values) -> ComponentText.literal(key.id() + " " + values.arguments().values().stream()
                            .map(argument -> String.valueOf(argument.value())).toList())), "inscribe.debug"), paste.root());
            int from = server.output().length();
            dump.request(Bukkit.getConsoleSender(), true);
            // The upload reply carries the paste service root followed by paste1.
            assertTrue(awaitAfter(from, "debug.uploaded").contains(paste.root() + "paste1"));
            assertTrue(paste.received().getFirst().contains("Plugin: Inscribe 1.0.0") && paste.received().getFirst().endsWith("Probe: 7\n"));

            // With the service closed the upload fails, the report is still saved and no second
            // upload arrives.
            paste.close();
            from = server.output().length();
            dump.request(Bukkit.getConsoleSender(), true);
            assertTrue(awaitAfter(from, "debug.upload_failed").contains("debug.saved"));
            assertEquals(1, paste.received().size());
            dump.close();
        }
    }

    @Test
    void newerReleaseIsAnnouncedOnlyWhileEnabled() throws Exception {
        Files.createDirectories(dir.resolve("repo"));
        try (GitHubStandIn github = GitHubStandIn.start(dir.resolve("repo"), "ExampleStudio/Inscribe")) {
            github.release("v1.2.0");
            start();
            JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin("Inscribe");
            // Starts false, so the check queued by register sends no request.
            AtomicBoolean enabled = new AtomicBoolean();
            BukkitUpdateService updates = BukkitUpdateService.register(plugin, new BukkitUpdateService.Options(
                    "ExampleStudio", "Inscribe", "inscribe.update", enabled::get), github.apiRoot());
            server.run("join ann op");
            server.run("wait 10");
            assertEquals(0, github.requests());
            assertFalse(server.output().contains("is available"));

            enabled.set(true);
            updates.reconfigure();
            // The console line comes from the log call in check, the player line from the
            // scheduled broadcast.
            assertTrue(awaitAfter(0, "[to ann] Inscribe v1.2.0 is available").contains("[Inscribe] Inscribe v1.2.0 is available (this server runs 1.0.0)"));
            int joined = server.output().length();
            // A later op is told on join; the non-op player joining after is not.
            server.run("join cid op");
            server.run("join bob");
            String output = awaitAfter(joined, "[to cid] Inscribe v1.2.0 is available");
            server.run("wait 5");
            assertFalse(server.output().substring(joined).contains("[to bob] Inscribe"), output);
            updates.close();

            // Release 1.0 against version 1.0.0 compares equal, so the new service's check makes
            // the second request but announces nothing.
            github.release("1.0");
            int from = server.output().length();
            updates = BukkitUpdateService.register(plugin, new BukkitUpdateService.Options(
                    "ExampleStudio", "Inscribe", "inscribe.update", () -> true), github.apiRoot());
            // Waits up to five seconds for the second request.
            for (int attempt = 0; attempt < 50 && github.requests() < 2; attempt++) Thread.sleep(100);
            server.run("wait 5");
            assertEquals(2, github.requests());
            assertFalse(server.output().substring(from).contains("is available"));
            updates.close();
        }
    }
}
