/*
 * Tests the codec that turns InscribeConfig into commented TOML text and back. The rendered
 * defaults carry a header, section and field comments, and compact inline tables for enchantments,
 * and parsing that text renders it again unchanged. Parsing keeps defaults for missing values and
 * accepts integers where decimals are expected. It rejects wrong types, unknown constants,
 * out-of-range whole numbers and bad syntax with a message that starts with the offending path.
 * The fee range and material names are checked later, by RuntimeConfig.from.
 */
package com.beldezo.inscribe.libs.volmlib.util.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.inscribe.config.Currency;
import com.beldezo.inscribe.config.EnchantmentPolicy;
import com.beldezo.inscribe.config.InscribeConfig;
import com.beldezo.inscribe.config.RuntimeConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

final class TomlCodecTest {
    /**
     * Every test parses into InscribeConfig, the same class whose defaults the codec renders.
     */
    private static InscribeConfig read(String toml) throws IOException {
        return TomlCodec.fromToml(toml, InscribeConfig.class);
    }

    @Test
    void roundTripKeepsDefaultsAndChangedValues() throws IOException {
        String defaults = TomlCodec.toToml(new InscribeConfig(), "inscribe");
        assertTrue(defaults.startsWith("# inscribe\n# Inscribe enchantment extraction"));
        assertTrue(defaults.contains("# Default prices and currency.\n[pricing]\n# EXPERIENCE"));
        assertTrue(defaults.contains("#   cost: Extraction fee.\n"));
        assertTrue(defaults.contains("\n\"minecraft:binding_curse\" = { enabled = false, cost = 100.0, perLevel = false, currency = \"EXPERIENCE\" }\n"));
        // Rendering the parsed defaults gives identical text, so a round trip loses and reorders
        // nothing.
        assertEquals(defaults, TomlCodec.toToml(read(defaults), "inscribe"));

        InscribeConfig changed = new InscribeConfig();
        changed.general.language = "de_DE";
        changed.hotReload.pollIntervalMillis = 5000L;
        // Text with quotes, a backslash, colour and placeholder codes and a tab, so that escaping
        // is exercised.
        changed.transfers.bookName = "Tome \"of\" \\ &6%player%\t";
        changed.transfers.bookLore = List.of("line", "zweite Zeile ü");
        changed.pricing.currency = Currency.MONEY;
        changed.pricing.extractionCost = 42;
        changed.enchantments = new TreeMap<>(Map.of(
                "minecraft:sharpness", new EnchantmentPolicy(true, 2.5, true, Currency.MONEY)));
        InscribeConfig back = read(TomlCodec.toToml(changed, "inscribe"));
        // The changed values survive rendering and parsing; the escaped book name is also compared
        // directly.
        assertEquals(RuntimeConfig.from(changed), RuntimeConfig.from(back));
        assertEquals(changed.transfers.bookName, back.transfers.bookName);
    }

    @Test
    void missingValuesKeepDefaultsAndIntegersFillDecimals() throws IOException {
        // Only two values are set, so everything else must come from the defaults, and the integer
        // cost 3 must be read as the decimal 3.0.
        InscribeConfig config = read("""
                [pricing]
                extractionCost = 7
                [enchantments]
                "minecraft:mending" = { enabled = true, cost = 3, perLevel = false, currency = "MONEY" }
                """);
        assertEquals(7, config.pricing.extractionCost);
        assertEquals(Currency.EXPERIENCE, config.pricing.currency);
        assertTrue(config.general.enabled);
        // The enchantments table replaces the defaults as a whole rather than merging with them,
        // so mending is its only entry.
        assertEquals(Map.of("minecraft:mending", new EnchantmentPolicy(true, 3.0, false, Currency.MONEY)), config.enchantments);
    }

    @Test
    void rejectsWrongTypesUnknownConstantsAndBadSyntaxNamingThePath() {
        // Each input maps to the start of its expected message; paths name list items by index and
        // inline-table fields with dots, and 3000000000 lies outside the accepted whole-number
        // range.
        Map<String, String> cases = Map.of(
                "[general]\nenabled = \"yes\"", "general.enabled must be true or false",
                "[pricing]\ncurrency = \"GOLD\"", "pricing.currency must be one of EXPERIENCE, MONEY",
                "[pricing]\nextractionCost = 1.5", "pricing.extractionCost must be a whole number",
                "[pricing]\nextractionCost = 3000000000", "pricing.extractionCost must be a whole number from",
                "general = 3", "general must be a table",
                "[transfers]\nbookLore = [1]", "transfers.bookLore[0] must be text",
                "[enchantments]\n\"a:b\" = { enabled = true }", "enchantments.a:b.cost is missing",
                "[pricing\nextractionCost = 1", "invalid TOML at line 1");
        // Only the message prefix is compared, so any further detail after the path and rule may
        // vary.
        cases.forEach((toml, message) -> {
            IOException error = assertThrows(IOException.class, () -> read(toml));
            assertTrue(error.getMessage().startsWith(message), error.getMessage());
        });
    }

    @Test
    void runtimeValidationRejectsParsedOutOfRangeFeeAndUnknownMaterial() throws IOException {
        // -1 is a valid whole number, so parsing succeeds and only RuntimeConfig.from rejects it.
        InscribeConfig fee = read("[pricing]\nextractionCost = -1");
        assertEquals("pricing.extractionCost must be between 0 and 1000000",
                assertThrows(IllegalArgumentException.class, () -> RuntimeConfig.from(fee)).getMessage());
        // An unknown material name is likewise caught only by the runtime validation, not by the
        // parser.
        InscribeConfig material = read("[transfers]\nextractionMaterials = [\"NOT_A_ITEM\"]");
        assertEquals("transfers.extractionMaterials contains unknown item material NOT_A_ITEM",
                assertThrows(IllegalArgumentException.class, () -> RuntimeConfig.from(material)).getMessage());
    }
}
