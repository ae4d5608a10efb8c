/*
 * Exercises language selection in a test server: a seeded xx_XX file with two translated keys lets
 * each check tell from the reply which language a player, the console or the server default uses.
 * The tests cover a player's choice surviving a restart and its reset, the server default changed
 * only by a player with inscribe.config, and the in-game editor saving, cancelling and refusing
 * text changed on disk. openDenied derives the menu slots from the sorted message catalog.
 */
package com.beldezo.inscribe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.localization.InscribeMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;


/** Per-player language, the server default and the in-game message editor, in the stand-in server. */
final class LanguageSwitcherTest extends TestServer {
    /**
     * Translated denial text from the seeded file; the English one below is the default.
     */
    private static final String DENIED_XX = "Keine Erlaubnis hier";
    private static final String DENIED_EN = "You do not have permission to do that.";

    /** Choices and the editor load off the main thread; a few ticks let their answer arrive. */
    private String act(String line) {
        // Both outputs are returned together so the delayed answer can be asserted.
        return server.run(line) + server.run("wait 4");
    }

    private void seedAndStart() throws Exception {
        // Written before start so the plug-in finds xx_XX when it loads its languages.
        Path file = Files.createDirectories(data("languages")).resolve("xx_XX.toml");
        Files.writeString(file, "transfer.denied = \"" + DENIED_XX + "\"\nstatus.header = \"Inscribe Zustand\"\n");
        start();
    }

    @Test
    void playerPicksLanguageKeepsItAfterRestartAndResets() throws Exception {
        seedAndStart();
        server.run("join alice");
        server.run("join bob");
        // server is offered only to admins, so a plain player's completions for s lack it.
        assertTrue(server.run("tab alice inscribe language r").contains("reset"));
        assertTrue(server.run("tab alice inscribe language X").contains("xx_XX"));
        assertFalse(server.run("tab alice inscribe language s").contains("server"));
        assertTrue(act("as alice inscribe language xx_XX").contains("xx_XX"));
        // Only the chooser's replies change; another player and the console stay English.
        assertTrue(server.run("as alice inscribe config").contains(DENIED_XX));
        assertTrue(server.run("as alice inscribe status").contains("Inscribe Zustand"));
        assertTrue(server.run("as bob inscribe config").contains(DENIED_EN));
        assertTrue(server.run("inscribe status").contains("Inscribe status"));
        assertTrue(server.run("as alice inscribe language qq_QQ").contains("Unknown language"));
        // The console cannot pick a personal language but can list the available ones.
        assertTrue(server.run("inscribe language xx_XX").contains("Only players"));
        assertTrue(server.run("inscribe language").contains("xx_XX"));

        // After a restart the choice still applies, so it is stored; reset then returns to the
        // server default.
        server.stop();
        start();
        server.run("join alice");
        assertTrue(server.run("as alice inscribe config").contains(DENIED_XX));
        assertTrue(server.run("as alice inscribe language reset").contains("server default"));
        assertTrue(server.run("as alice inscribe config").contains(DENIED_EN));
    }

    @Test
    void onlyAdminsChangeTheServerDefault() throws Exception {
        seedAndStart();
        server.run("join bob");
        // The refusal names inscribe.config, and the file keeps its language.
        assertTrue(server.run("as bob inscribe language server xx_XX").contains("inscribe.config"));
        assertFalse(Files.readString(data("inscribe.toml")).contains("xx_XX"));
        server.run("join olivia op");
        assertTrue(server.run("tab olivia inscribe language s").contains("server"));
        assertTrue(server.run("tab olivia inscribe language server x").contains("xx_XX"));
        // A path-like code such as ../x is refused as unknown.
        assertTrue(server.run("as olivia inscribe language server ../x").contains("Unknown language"));
        assertTrue(server.run("as olivia inscribe language server xx_XX").contains("xx_XX"));
        assertTrue(Files.readString(data("inscribe.toml")).contains("language = \"xx_XX\""));
        // A player with no choice of their own follows the new server default.
        assertTrue(server.run("as bob inscribe config").contains(DENIED_XX));
    }

    @Test
    void editorSavesTheTypedTextAndRefusesAStaleOne() throws Exception {
        seedAndStart();
        server.run("join olivia op");
        act("as olivia inscribe language edit xx_XX");
        openDenied();
        Path file = data("languages/xx_XX.toml");
        // The text changes on disk after the editor showed it, so the typed line is refused and
        // the disk text kept.
        Files.writeString(file, Files.readString(file).replace(DENIED_XX, "Changed on disk"));
        server.run("chat olivia Typed in game");
        assertTrue(server.await("Could not save", 5000), server.output());
        assertTrue(Files.readString(file).contains("Changed on disk"));

        act("as olivia inscribe language edit xx_XX");
        openDenied();
        server.run("chat olivia cancel");
        assertTrue(server.await("Edit cancelled", 5000), server.output());

        act("as olivia inscribe language edit xx_XX");
        openDenied();
        server.run("chat olivia Typed in game");
        // The saved text then reaches another player who picks xx_XX.
        assertTrue(server.await("Saved", 5000), server.output());
        assertTrue(Files.readString(file).contains("Typed in game"));
        server.run("join bob");
        act("as bob inscribe language xx_XX");
        assertTrue(server.run("as bob inscribe config").contains("Typed in game"));
    }

    /** Clicks the "transfer" group, then transfer.denied, whose slots follow the sorted ids. */
    private void openDenied() {
        // Group slots follow the distinct text before each id's first dot, sorted, and message
        // slots the sorted transfer ids; for ids a.x, transfer.denied, transfer.z that is slot 1,
        // then slot 0.
        var ids = new TreeSet<>(InscribeMessages.catalog().ids());
        var groups = List.copyOf(new TreeSet<>(ids.stream().map(id -> id.split("\\.", 2)[0]).toList()));
        act("click olivia " + groups.indexOf("transfer"));
        var transfer = ids.stream().filter(id -> id.startsWith("transfer.")).toList();
        // run without a wait returns the prompt, which names the key and the cancel word.
        var prompt = server.run("click olivia " + transfer.indexOf("transfer.denied"));
        assertTrue(prompt.contains("transfer.denied") && prompt.contains("cancel"), prompt);
    }
}
