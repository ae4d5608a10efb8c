/*
 * Checks the settings editor against the defaults rendered from a fresh InscribeConfig. A single
 * set call must alter exactly one line of the TOML text, and the edited value must read back
 * through the document. A document built over partial text falls back to those defaults and
 * reports enum constants and table keys. ConfigService.edit applies an edit only when its expected
 * old value matches the stored one and the new value passes validation.
 */
package com.beldezo.inscribe.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.libs.volmlib.util.config.ConfigEditorDocument;
import com.beldezo.inscribe.libs.volmlib.util.config.TomlCodec;
import com.beldezo.inscribe.libs.volmlib.util.config.TomlDocumentEditor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings editor's document rules: one value changes, defaults and constants, compare-and-set.
 */
final class ConfigEditorDocumentTest {
    /**
     * The default settings as TOML under an "inscribe" header; serves both as the text being
     * edited and as the fallback for values missing from a source.
     */
    private static final String DEFAULTS = TomlCodec.toToml(new InscribeConfig(), "inscribe");
    /**
     * Key prefix of one enchantment entry; the id is quoted because a colon is not allowed in a
     * bare TOML key.
     */
    private static final String CURSE = "enchantments.\"minecraft:binding_curse\".";

    @TempDir
    Path dir;

    @Test
    void setChangesOnlyThatValue() throws IOException {
        // One edit per kind of value: a boolean, an integer as Long, text that needs quote,
        // backslash, non-ASCII and newline escapes, a string list, and a decimal inside an inline
        // table.
        Map<String, Object> edits = Map.of(
                "general.enabled", false,
                "pricing.extractionCost", 250L,
                "transfers.bookName", "Tome \"of\" \\ für\n",
                "transfers.extractionMaterials", List.of("DIAMOND_SWORD", "IRON_SWORD"),
                CURSE + "cost", 2.5);
        for (var edit : edits.entrySet()) {
            // Each edit starts again from DEFAULTS, so edits do not pile up and the map's
            // unspecified iteration order does not matter.
            String edited = TomlDocumentEditor.set(DEFAULTS, edit.getKey(), edit.getValue());
            List<String> before = DEFAULTS.lines().toList();
            List<String> after = edited.lines().toList();
            // An equal line count shows the newline in bookName was written as an escape inside
            // one quoted string and did not split the line.
            assertEquals(before.size(), after.size(), edited);
            // Compares the two texts line by line at the same positions; a count of exactly one
            // means every other line, comments included, is unchanged.
            long changed = java.util.stream.IntStream.range(0, before.size())
                    .filter(line -> !before.get(line).equals(after.get(line))).count();
            assertEquals(1, changed, edit.getKey());
            // Reading back checks that the value decodes to the same value and type, for example
            // 250L as a Long rather than an Integer.
            assertEquals(edit.getValue(), ConfigEditorDocument.fromTomlWithDefaults(edited, DEFAULTS).value(edit.getKey()));
        }
        // Inside an inline table only the enabled field changes; the other three fields keep their
        // default text and order.
        assertTrue(TomlDocumentEditor.set(DEFAULTS, CURSE + "enabled", true).contains(
                "\"minecraft:binding_curse\" = { enabled = true, cost = 100.0, perLevel = false, currency = \"EXPERIENCE\" }"));
    }

    @Test
    void documentFallsBackToDefaultsAndFindsConstants() throws IOException {
        // The first replace removes the standalone pricing.currency line, since inline entries end
        // in " }" and do not match; the second gives the enchantments table a key that DEFAULTS
        // lacks.
        String source = DEFAULTS.replace("currency = \"EXPERIENCE\"\n", "")
                .replace("\"minecraft:vanishing_curse\"", "\"minecraft:sharpness\"");
        var document = ConfigEditorDocument.fromTomlWithDefaults(source, DEFAULTS);
        // The key is absent from source, so its value comes from DEFAULTS.
        assertEquals("EXPERIENCE", document.value("pricing.currency"));
        assertEquals(List.of("EXPERIENCE", "MONEY"), document.constants("pricing.currency"));
        // Compact entries have no comment of their own; pricing.currency's stands in.
        assertEquals(List.of("EXPERIENCE", "MONEY"), document.constants(CURSE + "currency"));
        // A free-text setting has no constants, so the result is an empty list rather than an
        // error.
        assertEquals(List.of(), document.constants("general.language"));
        // With true the result is the source's two entries, in sorted order; with false it holds
        // three, one more than the source.
        assertEquals(List.of("minecraft:binding_curse", "minecraft:sharpness"), document.keys("enchantments", true));
        assertEquals(3, document.keys("enchantments", false).size());
        // A key missing from the file is added to its table.
        String added = TomlDocumentEditor.set(source, "pricing.currency", "MONEY");
        // Setting a key that source lacks must insert a new line, and reading it back shows the
        // line went into pricing.
        assertEquals("MONEY", ConfigEditorDocument.fromTomlWithDefaults(added, DEFAULTS).value("pricing.currency"));
        // An unfinished assignment is not valid TOML, so building the document fails instead of
        // falling back to the defaults.
        assertThrows(IOException.class, () -> ConfigEditorDocument.fromTomlWithDefaults("broken = ", DEFAULTS));
    }

    @Test
    void editIsCompareAndSetAndValidated() throws IOException {
        var service = new ConfigService(dir.toFile());
        service.reload();
        // An Edit carries the key, the expected current value and the new value; 100 matches the
        // default, so 250 is stored.
        service.edit(new ConfigEditorDocument.Edit("pricing.extractionCost", 100L, 250L));
        assertEquals(250, service.runtime().extractionCost());
        // The expected 100 no longer matches the stored 250, so the edit is refused with a message
        // asking to reopen.
        var stale = assertThrows(IOException.class,
                () -> service.edit(new ConfigEditorDocument.Edit("pricing.extractionCost", 100L, 300L)));
        assertTrue(stale.getMessage().contains("reopen"), stale.getMessage());
        // This time the expected value is right, but -5 is outside the fee range, so the edit is
        // rejected with a reason.
        var rejected = assertThrows(RejectedFileException.class,
                () -> service.edit(new ConfigEditorDocument.Edit("pricing.extractionCost", 250L, -5L)));
        assertTrue(rejected.reason().contains("between 0 and 1000000"), rejected.reason());
        // Neither failed edit reached the runtime settings, which still hold 250.
        assertEquals(250, service.runtime().extractionCost());
        String file = Files.readString(dir.resolve("inscribe.toml"));
        // The saved file keeps the comment line directly above the changed key.
        assertTrue(file.contains("# Fee per extracted enchantment, 0 to 1000000.\nextractionCost = 250\n"), file);
    }
}
