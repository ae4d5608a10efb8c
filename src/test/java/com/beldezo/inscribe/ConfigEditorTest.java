/*
 * Drives the settings menu in a test server by clicking slots and typing chat lines, then checks
 * the replies, the saved inscribe.toml and the status output. One test edits a boolean, a stepped
 * number, an enum, a typed number, a list and a per-enchantment flag. The other covers refusals:
 * no permission, the console, a permission revoked while the menu is open, and a file changed
 * under an open menu.
 */
package com.beldezo.inscribe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;


/**
 * The settings editor (/inscribe config) through the plug-in as the stand-in server loads it.
 */
final class ConfigEditorTest extends TestServer {
    // Menu actions run on the tick after the click or chat line.
    private String act(String line) {
        // Waiting two ticks gives the deferred action time to print; both outputs are returned
        // together for assertions.
        return server.run(line) + server.run("wait 2");
    }

    private void assertShows(String line, String expected) {
        String out = act(line);
        // The whole output becomes the failure message.
        assertTrue(out.contains(expected), out);
    }

    @Test
    void operatorEditsEverySortOfSetting() throws Exception {
        start();
        server.run("join op1 op");
        act("as op1 inscribe config");
        assertShows("view op1", "slot 5: ANVIL x1 \"Transfers\"");
        // Slot 45 is clicked before each new category slot below, leading back to where categories
        // are picked.
        act("click op1 5");
        assertShows("click op1 2", "[to op1] Merge equal levels: true -> false");
        act("click op1 45");
        act("click op1 3");
        // Each left click steps the interval by 250 and a right click steps it back: 1000 to 1250,
        // then 1500, then a right click to 1250.
        assertShows("click op1 1", "Check interval: 1000 -> 1250");
        act("click op1 1");
        assertShows("click op1 1 right", "Check interval: 1500 -> 1250");
        act("click op1 45");
        act("click op1 6");
        assertShows("click op1 0", "Currency: EXPERIENCE -> MONEY");
        assertShows("click op1 1", "Type the new value for Extraction fee in chat, or cancel to keep it.");
        // Chat input counts only after the prompt; each refused or cancelled value needs the field
        // clicked again.
        assertShows("chat op1 250", "Extraction fee: 100 -> 250");
        act("click op1 1");
        // Out-of-range and non-numeric input are refused with the setting's key, and cancel keeps
        // 250, as the view then confirms.
        assertShows("chat op1 -5", "Change refused: pricing.extractionCost must be between 0 and 1000000");
        act("click op1 1");
        assertShows("chat op1 ten", "Change refused: pricing.extractionCost must be a whole number");
        act("click op1 1");
        assertShows("chat op1 cancel", "Nothing changed.");
        assertShows("view op1", "\"Extraction fee\" | Default cost per selected enchantment, in points or money."
                + " | Value: 250 | Default: 100");
        act("click op1 45");
        act("click op1 5");
        assertShows("click op1 4", "with , between them");
        // Comma-separated chat text becomes a list, saved as a TOML array.
        assertShows("chat op1 DIAMOND_SWORD, IRON_SWORD", "Extraction materials: [] -> [DIAMOND_SWORD, IRON_SWORD]");
        act("click op1 45");
        act("click op1 7");
        assertShows("view op1", "slot 0: ENCHANTED_BOOK x1 \"Binding Curse\"");
        act("click op1 0");
        // Binding Curse starts disabled; enabling it saves its whole inline table with the other
        // defaults.
        assertShows("click op1 0", "Enabled: false -> true");
        assertShows("view op1", "\"Enabled\" | Allow this enchantment to transfer. | Value: true | Default: false");
        // No click during the session moved an item out of the menu.
        assertFalse(server.output().contains("[click moved an item]"));

        String file = Files.readString(dir.resolve("plugins/Inscribe/inscribe.toml"));
        // Edited keys are saved in place, with the comments above them kept.
        for (String expected : new String[] {
                "# Combine equal levels into the next level, as an anvil does.\nmergeEqualLevels = false\n",
                "pollIntervalMillis = 1250\n", "currency = \"MONEY\"\n", "extractionCost = 250\n",
                "# Items that allow extraction. Empty allows all.\nextractionMaterials = [\"DIAMOND_SWORD\", \"IRON_SWORD\"]\n",
                "\"minecraft:binding_curse\" = { enabled = true, cost = 100.0, perLevel = false, currency = \"EXPERIENCE\" }"}) {
            assertTrue(file.contains(expected), expected + " in\n" + file);
        }
        String status = server.run("inscribe status");
        // status reflects the saved currency, fee and merge setting.
        assertTrue(status.contains("Currency MONEY | extraction fee 250") && status.contains("merge levels disabled"), status);
    }

    @Test
    void refusedWithoutPermissionInTheConsoleAndWhenTheFileChanged() throws Exception {
        start();
        server.run("join bob");
        // A player without op is refused and gets no menu; the console is told to use the command
        // in game.
        assertShows("as bob inscribe config", "You do not have permission to do that.");
        assertShows("view bob", "no menu open");
        assertShows("inscribe config", "Open this command in game.");
        server.run("join op1 op");
        // inscribe settings opens the same menu as inscribe config.
        act("as op1 inscribe settings");
        // Revoking inscribe.config after the menu opened still refuses the click, so permission is
        // checked per click.
        server.run("perm op1 inscribe.config false");
        assertShows("click op1 0", "You do not have permission to change settings.");
        // A file changed on disk since the menu showed the value is refused.
        server.run("perm op1 inscribe.config true");
        act("as op1 inscribe config");
        act("click op1 5");
        Path file = dir.resolve("plugins/Inscribe/inscribe.toml");
        // The file now disagrees with the value the menu showed, so the toggle is refused rather
        // than written over it.
        Files.writeString(file, Files.readString(file).replace("mergeEqualLevels = true", "mergeEqualLevels = false"));
        assertShows("click op1 2", "Change refused: Setting changed while the editor was open; reopen it");
        // Stopping here checks that shutdown logs no close failure; server is then cleared.
        server.stop();
        assertFalse(server.output().contains("Could not close"), server.output());
        server = null;
    }
}
