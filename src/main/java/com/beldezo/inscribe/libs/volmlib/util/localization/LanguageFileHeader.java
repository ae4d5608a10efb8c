/*
 * Builds translator comment lines: a title line, then optional sections for untitled notes,
 * "Formatting:" and "Variables:". Each section is skipped when empty and otherwise opens with a
 * lone "#". The result is an immutable list that the caller joins.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The comment block at the top of a language file, for translators. */
public final class LanguageFileHeader {
    private LanguageFileHeader() {
    }

    public static List<String> render(Options options) {
        List<String> lines = new ArrayList<>();
        lines.add("# " + options.product() + " language file: " + options.locale());
        section(lines, null, options.notes());
        section(lines, "Formatting:", options.formatting());
        List<String> variables = new ArrayList<>();
        // The TreeMap sorts variables by name, so the output order does not depend on the map's
        // order. For example {player} and {amount} render as "{amount} …" first.
        new TreeMap<>(options.variables()).forEach((name, description) ->
                variables.add("{" + name + "} " + description));
        section(lines, "Variables:", variables);
        return List.copyOf(lines);
    }

    private static void section(List<String> lines, String title, List<String> entries) {
        if (entries.isEmpty()) return;
        lines.add("#");
        if (title != null) lines.add("# " + title);
        // Titled entries are indented three spaces under their title. For example formatting ["&a
        // green"] gives "#", "# Formatting:" and "#   &a green".
        for (String entry : entries) lines.add(title == null ? "# " + entry : "#   " + entry);
    }

    public record Options(String product, String locale, List<String> notes, List<String> formatting,
                          Map<String, String> variables) {
        public Options {
            // The copyOf calls throw NullPointerException for a null list, a null element, or a
            // null map key or value.
            notes = List.copyOf(notes);
            formatting = List.copyOf(formatting);
            variables = Map.copyOf(variables);
        }
    }
}
