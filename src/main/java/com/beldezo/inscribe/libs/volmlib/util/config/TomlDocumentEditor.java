package com.beldezo.inscribe.libs.volmlib.util.config;

import com.beldezo.inscribe.libs.tomlj.Toml;
import com.beldezo.inscribe.libs.tomlj.TomlParseResult;
import com.beldezo.inscribe.libs.tomlj.TomlPosition;
import com.beldezo.inscribe.libs.volmlib.util.localization.TomlLanguageWriter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Rewrites one value inside TOML text and leaves every other character alone, so comments and
 * order survive an edit made in game.
 */
public final class TomlDocumentEditor {
    private TomlDocumentEditor() {
    }

    /**
     * Path is a TOML dotted key, e.g. enchantments."minecraft:sharpness".cost.
     */
    public static String set(String source, String path, Object value) {
        TomlParseResult toml = Toml.parse(source);
        if (toml.hasErrors()) throw new IllegalArgumentException("Not valid TOML: " + toml.errors().getFirst());
        List<String> keys = Toml.parseDottedKey(path);
        String text = render(value);
        TomlPosition at = toml.inputPositionOf(keys);
        if (at != null) {
            int start = valueStart(source, offset(source, at));
            return source.substring(0, start) + text + source.substring(valueEnd(source, start));
        }
        // A missing key (all settings sit in tables) goes first in its table, or into a new table at the end.
        String entry = Toml.joinKeyPath(List.of(keys.getLast())) + " = " + text;
        List<String> parent = keys.subList(0, keys.size() - 1);
        TomlPosition table = toml.inputPositionOf(parent);
        if (table == null) {
            return source + (source.isEmpty() || source.endsWith("\n") ? "" : "\n")
                    + "\n[" + Toml.joinKeyPath(parent) + "]\n" + entry + "\n";
        }
        int line = lineEnd(source, offset(source, table));
        return source.substring(0, line) + "\n" + entry + source.substring(line);
    }

    private static String render(Object value) {
        return switch (value) {
            case Boolean bool -> bool.toString();
            case Long number -> number.toString();
            case Double number when Double.isFinite(number) -> number.toString();
            case String text -> TomlLanguageWriter.quote(text);
            case List<?> list -> list.stream().map(TomlDocumentEditor::render)
                    .collect(Collectors.joining(", ", "[", "]"));
            case null, default -> throw new IllegalArgumentException("Cannot write " + value + " as TOML");
        };
    }


    private static int offset(String source, TomlPosition position) {
        int index = 0;
        for (int line = 1; line < position.line(); line++) index = source.indexOf('\n', index) + 1;
        return index + position.column() - 1;
    }

    /**
     * Skips the key, which may be quoted and hold '=', to the first character after "= ".
     */
    private static int valueStart(String source, int index) {
        while (source.charAt(index) != '=') {
            char c = source.charAt(index);
            index = (c == '"' || c == '\'' ? closing(source, index) : index) + 1;
        }
        index++;
        while (source.charAt(index) == ' ' || source.charAt(index) == '\t') index++;
        return index;
    }

    /**
     * Arrays and inline tables may span lines and hold comments; a scalar ends at whitespace,
     * a separator or a comment.
     */
    private static int valueEnd(String source, int index) {
        int depth = 0;
        for (; index < source.length(); index++) {
            char c = source.charAt(index);
            if (depth == 0 && (Character.isWhitespace(c) || ",#}]".indexOf(c) >= 0)) return index;
            if (c == '"' || c == '\'') index = closing(source, index);
            else if (c == '#') index = lineEnd(source, index) - 1;
            else if (c == '[' || c == '{') depth++;
            else if ((c == ']' || c == '}') && --depth == 0) return index + 1;
        }
        return index;
    }

    private static int closing(String source, int index) {
        char quote = source.charAt(index);
        String triple = String.valueOf(quote).repeat(3);
        if (source.startsWith(triple, index)) {
            int end = source.indexOf(triple, index + 3);
            return end < 0 ? source.length() - 1 : end + 2;
        }
        for (int i = index + 1; i < source.length(); i++) {
            if (quote == '"' && source.charAt(i) == '\\') i++;
            else if (source.charAt(i) == quote) return i;
        }
        return source.length() - 1;
    }

    private static int lineEnd(String source, int index) {
        int end = source.indexOf('\n', index);
        return end < 0 ? source.length() : end;
    }
}
