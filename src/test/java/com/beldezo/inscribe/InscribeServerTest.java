/*
 * Starts the plug-in in a test server and checks its startup files and log, the help, status,
 * version and tab-completion replies for each permission level, and hot reload of the settings and
 * language files. change writes a file and polls the server output until one more matching notice
 * appears, so each reload step is confirmed before the next assertion.
 */
package com.beldezo.inscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;


/**
 * The start, command entry and hot reload jobs, through the plug-in as the stand-in server loads it.
 */
final class InscribeServerTest extends TestServer {
    @Test
    void startWritesSettingsAndEnglishAndStopsCleanly() throws Exception {
        start();
        var log = server.output();
        // Startup must log readiness and write inscribe.toml with commented defaults plus an
        // English language file.
        assertTrue(log.contains("Inscribe ready"), log);
        assertTrue(log.contains("Enchantment extraction and application"), log);
        var settings = Files.readString(data("inscribe.toml"));
        assertTrue(settings.contains("# Fee per extracted enchantment, 0 to 1000000.\nextractionCost = 100"), settings);
        assertTrue(settings.contains("[enchantments]") && settings.contains("minecraft:binding_curse"), settings);
        var english = Files.readString(data("languages/en_US.toml"));
        assertTrue(english.contains("Your items or settings changed. Start the transfer again."), english);
        assertTrue(english.contains("Inscribe status"), english);
        // An explicit stop checks the log for close failures; server is then cleared.
        server.stop();
        assertFalse(server.output().contains("Could not close"), server.output());
        server = null;
    }

    @Test
    void helpShowsOnlyPermittedCommands() {
        start();
        var console = reply("inscribe");
        // The console's help lists status, config and debug but no version line.
        assertTrue(console.contains("status") && console.contains("config") && console.contains("debug"), console);
        assertFalse(console.contains("Show the installed version"), console);
        // An empty subcommand, help and an unknown subcommand all give the same help.
        assertEquals(console, reply("inscribe help"));
        assertEquals(console, reply("inscribe nonsense"));
        // debug with no action prints its own help.
        assertTrue(server.run("inscribe debug").contains("Save a diagnostic report"));
        server.run("join bob");
        // ins works as an alias; a default player sees status but not the settings entry and is
        // refused config.
        var player = server.run("as bob ins help");
        assertTrue(player.contains("[to bob]") && player.contains("status"), player);
        assertFalse(player.contains("Edit Inscribe settings"), player);
        assertTrue(server.run("as bob inscribe config").contains("You do not have permission to do that."));
        // Without inscribe.command even status is refused.
        server.run("perm bob inscribe.command false");
        assertTrue(server.run("as bob inscribe status").contains("You do not have permission to do that."));
    }

    /** What a console line prints, without the log lines that background work may interleave. */
    private String reply(String line) {
        // Lines starting with [Inscribe] are dropped and the rest rendered as a list's text, so
        // replies from separate runs compare with assertEquals.
        return server.run(line).lines().filter(text -> !text.startsWith("[Inscribe]")).toList().toString();
    }

    @Test
    void statusVersionAndCompletions() {
        start();
        var status = server.run("inscribe status");
        assertTrue(status.contains("Inscribe status") && status.contains("extraction fee 100"), status);
        assertTrue(server.run("inscribe version").contains("Inscribe v1.0.0"));
        assertTrue(server.run("inscribe debug version").contains("Inscribe v1.0.0"));
        // Completions follow permissions: config is offered to the console only, and the upload
        // flag completes both values.
        assertTrue(server.run("tab console inscribe ").contains("help, config, language, status, debug"));
        server.run("join bob");
        assertTrue(server.run("tab bob inscribe ").contains("help, language, status, debug"));
        assertTrue(server.run("tab console inscribe debug dump u").contains("upload=false, upload=true"));
    }

    @Test
    void hotReloadAppliesAndRejectsFiles() throws Exception {
        start();
        server.run("join op1 op");
        var settings = data("inscribe.toml");
        var original = Files.readString(settings);
        // A changed fee is applied without a restart and announced on the op player's action bar.
        change(settings, original.replace("extractionCost = 100", "extractionCost = 250"),
                "[action bar op1] Applied configuration and language file changes.");
        assertTrue(server.run("inscribe status").contains("extraction fee 250"));

        var english = data("languages/en_US.toml");
        change(english, Files.readString(english).replace("Inscribe status", "Inscribe overview"),
                "Applied Inscribe configuration and language file changes.");
        assertTrue(server.run("inscribe status").contains("Inscribe overview"), server.output());

        // Switching to an unknown code creates languages/xx_YY.toml, which holds the English text
        // checked here.
        change(settings, original.replace("language = \"en_US\"", "language = \"xx_YY\""),
                "Applied Inscribe configuration and language file changes.");
        assertTrue(Files.readString(data("languages/xx_YY.toml")).contains("Select at least one enchantment."));

        // This content carries an invalid fee and, built from the original, en_US again; status
        // still naming xx_YY shows nothing from the rejected file was applied.
        change(settings, original.replace("extractionCost = 100", "extractionCost = -1"),
                "[action bar op1] Rejected file changes; the last known good settings remain active.");
        assertTrue(server.output().contains("pricing.extractionCost must be between 0 and 1000000"));
        assertTrue(server.run("inscribe status").contains("language xx_YY"));
    }

    /**
     * Writes the file and waits for one more occurrence of the expected log or message line.
     */
    private void change(Path file, String content, String expected) throws Exception {
        // Counts pieces rather than matches: split with limit -1 keeps trailing empty pieces, so
        // aXbX split on X gives three pieces for two occurrences. The count is taken before
        // writing so an earlier notice cannot end the wait.
        var seen = server.output().split(java.util.regex.Pattern.quote(expected), -1).length;
        Files.writeString(file, content);
        var deadline = System.currentTimeMillis() + 15_000;
        // Polls every 100 ms and fails with the whole output after 15 seconds.
        while (server.output().split(java.util.regex.Pattern.quote(expected), -1).length == seen) {
            assertTrue(System.currentTimeMillis() < deadline, server.output());
            Thread.sleep(100);
        }
    }
}
