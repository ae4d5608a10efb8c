/*
 * Drives whole transfers on a test server through text commands. A player named alice joins as
 * operator, gets items in both hands and sneak-uses them to open the Inscribe menu, then clicks
 * slots and confirms. The test reads the menu view, the server output and her inventory.
 * Extraction moves selected enchantments from the held item into a new book, and application
 * raises the item's levels from an enchanted book. Settings are changed by rewriting the TOML file
 * and waiting for the hot reload, and the refusal cases check that items, levels and balance stay
 * as they were.
 */
package com.beldezo.inscribe.enchant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;


/**
 * Extraction and application through the menu, as a survival player on the stand-in server.
 */
final class TransferServiceTest extends TestServer {
    /**
     * Starts the server, joins alice as operator and sets her experience level; level 0 leaves her
     * unable to pay any XP cost.
     */
    private void start(int level) {
        start();
        server.run("join alice op");
        server.run("xp alice " + level);
    }

    // Puts the items in alice's hands, sneak-uses them and returns what was said and what opens next tick.
    private String open(String main, String off) {
        server.run("hand alice main " + main);
        server.run("hand alice off " + off);
        // The three outputs are joined, so a refusal message and the following "no menu open" view
        // can be checked in one string.
        return server.run("use alice sneak") + server.run("wait 2") + server.run("view alice");
    }

    // Confirm runs a tick after the click, so everything printed since the click is returned.
    private String confirm() {
        // Marks where the output ends before the click, so messages printed earlier cannot satisfy
        // the caller's check; slot 48 is the confirm button.
        int from = server.output().length();
        server.run("click alice 48");
        server.run("wait 2");
        return server.output().substring(from);
    }

    // Rewrites settings (pairs of old and new text) and waits for the hot reload to apply them.
    private void set(String... edits) throws Exception {
        Path file = dir.resolve("plugins/Inscribe/inscribe.toml");
        String text = Files.readString(file);
        // Each pair replaces every occurrence of its old text, in the order given.
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        Files.writeString(file, text);
        // Waits up to 15 seconds for the reload log line; if it never appears, the whole server
        // output becomes the failure message.
        assertTrue(server.await("Applied configuration", 15_000), server.output());
    }

    @Test
    void extractionMovesTheSelectedEnchantmentIntoABook() {
        start(30);
        // A plain BOOK in the off hand selects extraction, and each enchantment on the sword gets
        // a slot in the Keep state.
        var menu = open("DIAMOND_SWORD sharpness=4 unbreaking=3", "BOOK");
        assertTrue(menu.contains("Inscribe"), menu);
        // Each slot shows its own cost, while the total stays Free until something is selected.
        assertTrue(menu.contains("slot 0: BOOK x1 \"Sharpness IV\" | Keep | Cost: 100 XP"), menu);
        assertTrue(menu.contains("slot 1: BOOK x1 \"Unbreaking III\" | Keep"), menu);
        assertTrue(menu.contains("slot 48: EMERALD x1 \"Confirm transfer\" | Total: Free"), menu);
        // Clicking slot 0 switches it from Keep to Transfer, and the total picks up its 100 XP.
        server.run("click alice 0");
        menu = server.run("view alice");
        assertTrue(menu.contains("slot 0: ENCHANTED_BOOK x1 \"Sharpness IV\" | Transfer"), menu);
        assertTrue(menu.contains("Total: 100 XP"), menu);
        assertTrue(confirm().contains("Enchantments transferred."));
        var inventory = server.run("inv alice");
        // Only the selected sharpness leaves the sword; the off-hand book is used up and the new
        // book appears in inventory slot 1.
        assertTrue(inventory.contains("main: DIAMOND_SWORD x1 unbreaking=3\n"), inventory);
        assertTrue(inventory.contains("off: AIR x1"), inventory);
        assertTrue(inventory.contains("slot 1: ENCHANTED_BOOK x1 stored:sharpness=4\n"), inventory);
        // 1395 points at level 30, less 100, leaves level 29.
        assertTrue(inventory.contains("level 29,"), inventory);
        // A completed transfer closes the menu.
        assertTrue(server.run("view alice").contains("no menu open"));
    }

    @Test
    void applicationRaisesLevelsAndRepairCostAndUsesUpTheBook() {
        start(30);
        // With mergeEqualLevels on by default, a level 4 book on a level 4 sword offers level V.
        var menu = open("DIAMOND_SWORD sharpness=4", "ENCHANTED_BOOK sharpness=4");
        assertTrue(menu.contains("slot 0: ENCHANTED_BOOK x1 \"Sharpness V\" | Apply | Current level: 4"), menu);
        assertTrue(menu.contains("\"Apply enchantments\" | Total: Free"), menu);
        assertTrue(confirm().contains("Enchantments applied."));
        var inventory = server.run("inv alice");
        // The sword reaches sharpness 5 with a repair cost of 1, the book leaves the off hand, and
        // the Free total leaves level 30 alone.
        assertTrue(inventory.contains("main: DIAMOND_SWORD x1 sharpness=5 repair=1\n"), inventory);
        assertTrue(inventory.contains("off: AIR x1"), inventory);
        assertTrue(inventory.contains("level 30,"), inventory);
    }

    @Test
    void changedHandsOrSettingsEndTheTransfer() throws Exception {
        start(30);
        // A reload closes open menus; status counts them meanwhile.
        open("DIAMOND_SWORD sharpness=4", "BOOK");
        assertTrue(server.run("inscribe status").contains("Open menus 1"));
        set("mergeEqualLevels = true", "mergeEqualLevels = false");
        assertTrue(server.await("Your items or settings changed.", 5_000), server.output());
        server.run("wait 2");
        assertTrue(server.run("view alice").contains("no menu open"));
        assertTrue(server.run("inscribe status").contains("Open menus 0"));
        // BOOKx2 is a stack of two books, so a refused transfer has to leave both in the off hand.
        open("DIAMOND_SWORD sharpness=4", "BOOKx2");
        server.run("click alice 0");
        // Changing the main-hand item after selecting makes the confirm step see different items
        // and refuse.
        server.run("hand alice main DIAMOND_SWORD sharpness=3");
        assertTrue(confirm().contains("Your items or settings changed."));
        var inventory = server.run("inv alice");
        // Nothing moved: the sword keeps sharpness 3, both books remain, the level stays 30 and
        // slot 1 stays empty.
        assertTrue(inventory.contains("main: DIAMOND_SWORD x1 sharpness=3\n") && inventory.contains("off: BOOK x2"), inventory);
        assertTrue(inventory.contains("level 30,") && !inventory.contains("slot 1:"), inventory);
    }

    @Test
    void moneyPricingPaysFromTheEconomyForANamedBook() throws Exception {
        start(0);
        set("currency = \"EXPERIENCE\"", "currency = \"MONEY\"", "bookName = \"\"", "bookName = \"&6%player%'s tome\"",
                "bookLore = []", "bookLore = [\"&7Inscribed\"]");
        // Pricing is now MONEY, with a coloured book name using %player% and one lore line; a
        // balance of 150 covers exactly one fee of 100.
        server.run("money alice 150");
        assertTrue(open("DIAMOND_SWORD sharpness=4", "BOOK").contains("Cost: 100 money"));
        server.run("click alice 0");
        assertTrue(confirm().contains("Enchantments transferred."));
        var inventory = server.run("inv alice");
        // The name shows without its colour code and with %player% replaced by alice, and the lore
        // line follows the bar.
        assertTrue(inventory.contains("slot 1: ENCHANTED_BOOK x1 \"alice's tome\" stored:sharpness=4 | Inscribed\n"), inventory);
        // 150 less the 100 fee leaves 50.
        assertTrue(inventory.contains("balance 50.0"), inventory);
        // 50 left cannot pay a second 100.
        open("DIAMOND_SWORD sharpness=4", "BOOK");
        server.run("click alice 0");
        assertTrue(confirm().contains("You cannot pay this transfer's cost."));
        inventory = server.run("inv alice");
        assertTrue(inventory.contains("main: DIAMOND_SWORD x1 sharpness=4\n") && inventory.contains("off: BOOK x1"), inventory);
        // The failed payment kept the sword, the book and the balance, and no second book reached
        // slot 2.
        assertTrue(inventory.contains("balance 50.0") && !inventory.contains("slot 2:"), inventory);
    }

    @Test
    void refusalsLeaveTheItemsAlone() throws Exception {
        start(0);
        // Smite is no upgrade for a sharpness sword, so the menu never opens.
        var smite = open("DIAMOND_SWORD sharpness=4", "ENCHANTED_BOOK smite=5");
        assertTrue(smite.contains("This book has no compatible upgrades for that item.") && smite.contains("no menu open"), smite);
        // Creative mode is refused before the material list is checked.
        set("extractionMaterials = []", "extractionMaterials = [\"DIAMOND_SWORD\"]");
        server.run("gamemode alice creative");
        assertTrue(open("IRON_SWORD sharpness=4", "BOOK").contains("Switch to survival mode"));
        server.run("gamemode alice survival");
        // Back in survival, the iron sword is refused because only DIAMOND_SWORD may now be
        // extracted from.
        assertTrue(open("IRON_SWORD sharpness=4", "BOOK").contains("This item has no transferable enchantments."));
        open("DIAMOND_SWORD sharpness=4", "BOOK");
        // Confirming with nothing selected is refused.
        assertTrue(confirm().contains("Select at least one enchantment."));
        server.run("click alice 0");
        // At level 0, alice cannot pay the 100 XP fee.
        assertTrue(confirm().contains("You cannot pay this transfer's cost."));
        server.run("xp alice 30");
        open("DIAMOND_SWORD sharpness=4", "BOOK");
        // Filling the inventory leaves no free slot for the new book.
        server.run("fill alice");
        server.run("click alice 0");
        assertTrue(confirm().contains("Make room in your inventory for the book."));
        var inventory = server.run("inv alice");
        // After every refusal the items and level 30 are unchanged, and no enchanted book exists
        // anywhere.
        assertTrue(inventory.contains("main: DIAMOND_SWORD x1 sharpness=4\n") && inventory.contains("off: BOOK x1"), inventory);
        assertTrue(inventory.contains("level 30,") && !inventory.contains("ENCHANTED_BOOK"), inventory);
    }
}
