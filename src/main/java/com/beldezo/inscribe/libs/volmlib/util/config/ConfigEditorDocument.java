package com.beldezo.inscribe.libs.volmlib.util.config;

import com.beldezo.inscribe.libs.tomlj.Toml;
import com.beldezo.inscribe.libs.tomlj.TomlArray;
import com.beldezo.inscribe.libs.tomlj.TomlParseResult;
import com.beldezo.inscribe.libs.tomlj.TomlPosition;
import com.beldezo.inscribe.libs.tomlj.TomlTable;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * A settings file as the editor sees it: its values, their defaults and the defaults' doc
 * comments. Paths are TOML dotted keys, e.g. enchantments."minecraft:sharpness".cost.
 */
public final class ConfigEditorDocument {
    private static final Pattern CONSTANT = Pattern.compile("\\b[A-Z][A-Z0-9_]+\\b");

    private final String source;
    private final TomlParseResult current;
    private final TomlParseResult defaults;
    private final List<String> defaultLines;

    private ConfigEditorDocument(String source, TomlParseResult current, TomlParseResult defaults, String defaultText) {
        this.source = source;
        this.current = current;
        this.defaults = defaults;
        this.defaultLines = defaultText.lines().toList();
    }

    public static ConfigEditorDocument fromTomlWithDefaults(String source, String defaults) throws IOException {
        return new ConfigEditorDocument(source, parse(source), parse(defaults), defaults);
    }

    public String source() {
        return source;
    }

    /**
     * The file's value, else the default; arrays come back as lists, tables and unknown paths
     * as null.
     */
    public Object value(String path) {
        Object value = plain(current, path);
        return value != null ? value : defaultValue(path);
    }

    public Object defaultValue(String path) {
        return plain(defaults, path);
    }

    public boolean isTable(String path) {
        return table(current, path) != null || table(defaults, path) != null;
    }

    /**
     * Child keys in file order; fileOnly leaves out keys only the defaults hold, for tables whose
     * entries are the file's own (such as enchantment policies).
     */
    public List<String> keys(String path, boolean fileOnly) {
        Set<String> keys = new LinkedHashSet<>();
        if (!fileOnly) keys.addAll(ordered(table(defaults, path)));
        keys.addAll(ordered(table(current, path)));
        return List.copyOf(keys);
    }

    /**
     * Enum-like text names its constants in a doc comment line, e.g. "EXPERIENCE (raw points) or
     * MONEY (Vault)."; compact entries have none, so a setting of the same name stands in.
     */
    public List<String> constants(String path) {
        if (!(value(path) instanceof String text)) return List.of();
        Pattern same = Pattern.compile("\\s*\"?" + Pattern.quote(Toml.parseDottedKey(path).getLast()) + "\"?\\s*=.*");
        for (int line = 0; line < defaultLines.size(); line++) {
            if (!same.matcher(defaultLines.get(line)).matches()) continue;
            for (int above = line - 1; above >= 0 && defaultLines.get(above).strip().startsWith("#"); above--) {
                List<String> words = CONSTANT.matcher(defaultLines.get(above)).results()
                        .map(MatchResult::group).distinct().toList();
                if (words.size() > 1 && words.contains(text)) return words;
            }
        }
        return List.of();
    }

    private static TomlParseResult parse(String text) throws IOException {
        TomlParseResult result = Toml.parse(text);
        if (result.hasErrors()) throw new IOException("Not valid TOML: " + result.errors().getFirst());
        return result;
    }

    private static Object plain(TomlTable root, String path) {
        Object value = root.get(path);
        return value instanceof TomlArray array ? array.toList() : value instanceof TomlTable ? null : value;
    }

    private static TomlTable table(TomlTable root, String path) {
        return path.isEmpty() ? root : root.get(path) instanceof TomlTable table ? table : null;
    }

    private static List<String> ordered(TomlTable table) {
        if (table == null) return List.of();
        Comparator<String> position = Comparator.comparingLong(key -> {
            TomlPosition at = table.inputPositionOf(List.of(key));
            return at == null ? Long.MAX_VALUE : (long) at.line() << 20 | at.column();
        });
        return table.keySet().stream().sorted(position).toList();
    }

    public record Edit(String path, Object expected, Object value) {
    }
}
