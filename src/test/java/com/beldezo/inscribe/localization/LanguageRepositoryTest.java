/*
 * Runs LanguageService against a GitHubStandIn server that serves a temporary repo folder holding
 * a German de_DE.toml. The tests cover installing it, merging upstream edits with local ones, the
 * check cooldown, and rendering trusted and untrusted arguments. Each test first calls start,
 * which builds, in order, the upstream file, the server, a JavaPlugin with a capturing logger, and
 * the config and language services. close shuts the three services down after each test. Log
 * assertions search the shared buffer that the logger appends to.
 */
package com.beldezo.inscribe.localization;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.config.ConfigService;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GitHubStandIn;
import standin.StandInServer;

/** Installing and updating languages from the repository, served by the GitHub stand-in. */
final class LanguageRepositoryTest {
    @TempDir
    Path dir;
    /**
     * Gets every logged message, one per line, for the contains checks. StringBuffer is
     * synchronized, so appends from other threads do not interleave.
     */
    private final StringBuffer log = new StringBuffer();
    private GitHubStandIn github;
    private ConfigService config;
    private LanguageService language;
    private Path upstream;

    /**
     * interval becomes the language service's minimum gap between upstream checks. ZERO lets a
     * test check repeatedly, and five minutes makes a second check cool down.
     */
    private void start(Duration interval) throws Exception {
        upstream = Files.createDirectories(dir.resolve("repo")).resolve("de_DE.toml");
        // Only these two messages change, so a rendered message shows whether the German file or
        // the English reference is in use.
        Files.writeString(upstream, LanguageService.englishReference()
                .replace("Enchantment transfers are disabled.", "Verzauberungen sind deaktiviert.")
                .replace("Enchantments transferred.", "Verzauberungen verschoben."));
        // The repository name given here reappears in the update log line that one test asserts
        // on.
        github = GitHubStandIn.start(upstream.getParent(), "ExampleStudio/Inscribe");
        Logger logger = Logger.getAnonymousLogger();
        // Keeps messages away from the root logger's console handler, so only the buffer receives
        // them.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // The Loaded value carries the description, the data folder dir/Inscribe and the logger
        // for the plugin built next. The finally clears it even if construction fails, so it
        // cannot carry over into the next test.
        StandInServer.LOADING.set(new StandInServer.Loaded(null, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: Inscribe\nversion: 1.0.0\nmain: x\n".getBytes())), dir.resolve("Inscribe").toFile(), logger));
        JavaPlugin plugin;
        try {
            plugin = new JavaPlugin() { };
        } finally {
            StandInServer.LOADING.remove();
        }
        config = new ConfigService(plugin.getDataFolder());
        config.reload();
        // apiRoot and rawRoot point the service at the local server's API and raw-file roots.
        language = new LanguageService(plugin, config, github.apiRoot(), github.rawRoot(), interval);
        language.start();
    }

    @AfterEach
    void close() {
        language.close();
        config.close();
        github.close();
    }

    /**
     * Renders transfer.disabled with a null receiver and no arguments, as plain text, so a test
     * can see which language is active.
     */
    private String disabled() {
        return language.render(null, InscribeMessages.catalog().require("transfer.disabled"), MessageArgs.empty()).plain();
    }

    @Test
    void serverDefaultInstallsFromTheRepository() throws Exception {
        start(Duration.ZERO);
        assertEquals("Enchantment transfers are disabled.", disabled());
        // Choosing de_DE does not install it: needsInstall still reports true until requestInstall
        // runs.
        config.update(settings -> settings.general.language = "de_DE");
        assertTrue(language.needsInstall("de_de"));
        // requestInstall returns a future; get blocks up to ten seconds for it to finish.
        language.requestInstall("de_DE").get(10, SECONDS);
        config.reload();
        // The German text appears once config and then language have been reloaded after the
        // install.
        language.reload();
        assertEquals("Verzauberungen sind deaktiviert.", disabled());
        assertFalse(language.needsInstall("de_DE"));
        assertTrue(log.toString().contains("Installed Inscribe language de_DE to "), log.toString());
    }

    @Test
    void upstreamChangeMergesAndKeepsALocalEdit() throws Exception {
        start(Duration.ZERO);
        language.requestInstall("de_DE").get(10, SECONDS);
        Path installed = dir.resolve("Inscribe/languages/de_DE.toml");
        // Local edit to one message, then an upstream edit to that message and to another. The
        // merge takes the upstream text for the untouched message and keeps the local one, which
        // the log counts as 1 updated and 1 kept local.
        Files.writeString(installed, Files.readString(installed).replace("Verzauberungen verschoben.", "Erledigt!"));
        Files.writeString(upstream, Files.readString(upstream).replace("Verzauberungen sind deaktiviert.", "Transfers sind aus.")
                .replace("Verzauberungen verschoben.", "Fertig verschoben."));

        // changedLocales lists only de_DE, the one installed language that changed upstream.
        var report = language.startUpstreamCheck().get(10, SECONDS);
        assertEquals(List.of("de_DE"), report.changedLocales());
        String merged = Files.readString(installed);
        assertTrue(merged.contains("\"Transfers sind aus.\"") && merged.contains("\"Erledigt!\""), merged);
        assertTrue(log.toString().contains("Updated Inscribe language de_DE from ExampleStudio/Inscribe@main (")
                && log.toString().contains(": 0 added, 1 updated, 0 removed, 1 kept local."), log.toString());

        // With the repository gone, installed files stay and diagnostics name the error.
        github.close();
        // The interval is ZERO, so this check is not cooling down; it fails because the server is
        // closed.
        assertFalse(language.startUpstreamCheck().get(10, SECONDS).successful());
        assertFalse(language.diagnostics().contains("last error none"), language.diagnostics());
        assertTrue(Files.readString(installed).contains("\"Erledigt!\""));
    }

    @Test
    void secondCheckWithinTheIntervalReportsTheCooldown() throws Exception {
        start(Duration.ofMinutes(5));
        // The first check of a fresh service runs; the request count after it is the baseline.
        assertFalse(language.startUpstreamCheck().get(10, SECONDS).coolingDown());
        int requests = github.requests();
        assertTrue(language.startUpstreamCheck().get(10, SECONDS).coolingDown());
        // An unchanged count shows that the cooling-down check made no request to the server.
        assertEquals(requests, github.requests());
        // 5m is the five-minute interval passed to start.
        assertTrue(log.toString().contains("was checked recently; the next check is allowed in 5m."), log.toString());
    }

    @Test
    void rendersTrustedMarkupButUntrustedValuesAsText() throws Exception {
        start(Duration.ofMinutes(5));
        // Trusted values are parsed as markup: <red>on</red> gives §con and &#00FF00 gives a §x
        // run. The untrusted value is printed exactly as given, and its {hot_reload} is not filled
        // in, even though hot_reload has a value.
        var text = language.render(null, InscribeMessages.catalog().require("status.configuration"), MessageArgs.builder()
                .trusted("enabled", "<red>on</red>")
                .untrusted("language", "<bold>&cx</bold> {hot_reload}")
                .trusted("hot_reload", "&#00FF00ok")
                .build());
        assertEquals("Configuration on | language <bold>&cx</bold> {hot_reload} | hot reload ok", text.plain());
        assertTrue(text.legacy().contains("§con") && text.legacy().contains("§x§0§0§f§f§0§0ok"), text.legacy());
    }
}
