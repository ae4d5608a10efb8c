/*
 * Tests the language-file tools against a small English catalog of four keys. It covers rendering
 * a reference file and parsing it back, editing one value in place, resolving text through ordered
 * locale overlays, and reading the meta table. It also covers rejecting invalid files and
 * translations, scanning the languages folder, and scoping the current audience. The catalog is
 * built once and shared by all tests, and each test builds its own files as strings or in a
 * temporary folder.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanguageFilesTest {
    /**
     * The keys cover a placeholder, text with quotes, a newline and a gradient tag, and an id that
     * extends another id (status.state and status.state.off).
     */
    private static final MessageCatalog CATALOG = MessageCatalog.builder("en_US")
            .add(TextKey.of("menu.cost", "Cost: {cost}"))
            .add(TextKey.of("status.state", "&aon \"quoted\"\n<gradient:#E8B65B:#4AA89F>x</gradient>"))
            .add(TextKey.of("status.state.off", "&coff"))
            .add(TextKey.of("menu.title", "Inscribe"))
            .build();

    @Test
    void referenceFileParsesBackToTheCatalog() throws IOException {
        // The header options give a title, a locale, notes, colour notes and a placeholder map
        // whose order Map.of leaves unspecified.
        List<String> header = LanguageFileHeader.render(new LanguageFileHeader.Options(
                "Inscribe", "de_DE", List.of("Note."), List.of("Colors: &0-&f."), Map.of("b", "Second", "a", "First")));
        String file = LanguageReferenceRenderer.render(CATALOG, header, LanguageMeta.of("Deutsch", "en_US"));

        // The rendered header opens the file, followed by one blank line.
        assertTrue(file.startsWith(String.join("\n", header) + "\n\n"));
        // Placeholder lines come out sorted by name, a before b, whatever order the map gives.
        assertTrue(file.indexOf("{a} First") < file.indexOf("{b} Second"));
        Map<String, String> texts = TomlLanguageParser.parseValidText(file, CATALOG);
        // Every English text, including its newline and quotes, parses back unchanged.
        for (String id : CATALOG.ids()) assertEquals(CATALOG.require(id).english(), texts.get(id));
        assertEquals(Optional.of("Deutsch"), LanguageMeta.parse(file).name());
        // Merging the file with itself reports no change.
        assertFalse(LanguageCatalogMerge.merge(CATALOG, file, null, file).changed());
    }

    @Test
    void upsertChangesOneValueAndKeepsTheRest() throws IOException {
        String file = "# translators' note\n\n[menu] # table\ncost = \"Preis: {cost}\" # keep\ntitle = 'T'\n";
        // Only the title value is replaced: the comment lines, the table comment and the inline
        // comment stay, and the single-quoted literal becomes an escaped double-quoted string.
        String replaced = TomlLanguageEditor.upsert(file, "menu.title", "Neu \"x\"").content();
        assertEquals(file.replace("'T'", "\"Neu \\\"x\\\"\""), replaced);

        // A missing key is added after the existing content, which remains as an unchanged prefix.
        String added = TomlLanguageEditor.upsert(replaced, "status.state.off", "aus").content();
        assertTrue(added.startsWith(replaced));
        assertEquals("aus", TomlLanguageParser.parseText(added, CATALOG.ids()).get("status.state.off"));
        // The leading block is the comment and blank line before the first table.
        assertEquals("# translators' note\n\n", TomlLanguageEditor.leadingCommentBlock(added));
    }

    @Test
    void overlaysResolveInOrderThenEnglish() {
        TextKey cost = CATALOG.require("menu.cost");
        LocalizationSnapshot snapshot = LocalizationSnapshot.create(new LocalizationCandidate(CATALOG, List.of(
                LocaleOverlay.builder("de_AT").text("menu.cost", "Kosten: {cost}").build(),
                LocaleOverlay.builder("de_DE").text("menu.cost", "Preis: {cost}").text("menu.title", "Inschrift").build()),
                PluralSelector.oneOther()));

        // de_AT is listed first, so its menu.cost wins over de_DE's.
        assertEquals("Kosten: {cost}", snapshot.resolve(cost, MessageArgs.builder().untrusted("cost", 3).build()).template());
        // A key that only de_DE has falls through to de_DE.
        assertEquals("Inschrift", snapshot.value(CATALOG.require("menu.title")));
        // No overlay has status.state.off, so the English text is used.
        assertEquals("&coff", snapshot.value(CATALOG.require("status.state.off")));
        // A key outside the catalog resolves to its own English text, and the catalog still does
        // not know it.
        assertEquals("Other", snapshot.value(TextKey.of("unknown.key", "Other")));
        assertNull(CATALOG.key("unknown.key"));
    }

    @Test
    void metaReadsNameAndBaseAndDropsItsOwnLocale() throws IOException {
        LanguageMeta meta = LanguageMeta.parse("[meta]\nname = \"Português\"\nbase = \"pt-BR\"\n");
        // base keeps the form in which it was written, pt-BR.
        assertEquals(Optional.of("pt-BR"), meta.base());
        // A base naming the file's own locale is dropped, matching across case and across '-'
        // versus '_'.
        assertEquals(Optional.empty(), meta.withoutSelfBase("PT_br").base());
        // A different locale keeps its base.
        assertEquals(Optional.of("pt-BR"), meta.withoutSelfBase("pt_PT").base());
        // A file without a meta table gives empty meta.
        assertTrue(LanguageMeta.parse("[menu]\ncost = \"x\"\n").isEmpty());
    }

    @Test
    void invalidTomlAndWrongValuesAreRejected() throws IOException {
        assertThrows(IOException.class, () -> TomlLanguageParser.parseText("[menu\ncost = ", CATALOG.ids()));
        assertThrows(IOException.class, () -> LanguageMeta.parse("name = "));
        String file = "[menu]\ncost = \"Preis: {price}\"\ntitle = [\"A\", \"B\"]\n";
        // parseText accepts any text and joins a list into lines separated by newlines.
        assertEquals(Map.of("menu.cost", "Preis: {price}", "menu.title", "A\nB"), TomlLanguageParser.parseText(file, CATALOG.ids()));
        // Wrong placeholder names and a list where English is text are not valid translations.
        assertTrue(TomlLanguageParser.parseValidText(file, CATALOG).isEmpty());
        // A placeholder that matches the English one is valid even with extra characters around
        // it.
        assertEquals(Map.of("menu.cost", new TextValue("{cost} €")),
                TomlLanguageParser.validValues(TomlLanguageEditor.parse("menu.cost = \"{cost} €\""), CATALOG));
    }

    @Test
    void directoryFindsOnlyLocaleFilesInItsFolder(@TempDir Path folder) throws IOException {
        LanguageDirectory directory = new LanguageDirectory(folder.resolve("languages"));
        directory.prepare();
        // Locale names with a hyphen and with an underscore both count as language files.
        Files.writeString(directory.languageFile("fr_FR"), "a = 1");
        Files.writeString(directory.languageFile("de-DE"), "a = 1");
        Files.writeString(directory.root().resolve("language-preferences.properties"), "");
        Files.write(directory.root().resolve("bad.toml"), new byte[]{(byte) 0xC3, (byte) 0x28});

        // Names come back in sorted order, and only .toml files count, so the properties file is
        // left out; bad is listed even though reading it fails.
        assertEquals(List.of("bad", "de-DE", "fr_FR"), directory.scan());
        assertThrows(IOException.class, () -> directory.read("bad"));
        // Paths are normalized first, so x/.. resolves back into the folder, while a subfolder
        // never counts.
        assertTrue(directory.isLanguageFile(directory.root().resolve("x/../fr_FR.toml")));
        assertFalse(directory.isLanguageFile(directory.root().resolve("sub/fr_FR.toml")));
        // A name with a path part yields no locale.
        assertEquals(Optional.empty(), LanguageDirectory.localeFromName("../x.toml"));
        assertTrue(LanguageDirectory.sameLocale("de_de", "DE-DE"));
        // A locale containing a slash is refused rather than resolved to a path in a subfolder.
        assertThrows(IllegalArgumentException.class, () -> directory.languageFile("a/b"));
    }

    @Test
    void audienceIsRestoredAfterACall() {
        UUID outer = UUID.randomUUID();
        UUID inner = UUID.randomUUID();
        // Inside the inner call, the inner audience is the current one.
        assertEquals(inner, LanguageAudience.call(outer, () -> LanguageAudience.call(inner, LanguageAudience::current)));
        // After a nested call, even one with a null audience, the outer audience is current again.
        assertEquals(outer, LanguageAudience.call(outer, () -> {
            LanguageAudience.call(null, LanguageAudience::current);
            return LanguageAudience.current();
        }));
        // Outside any call there is no current audience.
        assertNull(LanguageAudience.current());
    }
}
