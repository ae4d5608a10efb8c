/*
 * Turns Gson trees back into language TOML: flattenedValues reduces a tree to dotted keys, table
 * picks the header each key goes under, and renderJson groups the lines by table with root values
 * first. key, quote and value produce the TOML text for names and values, and serializeValue gives
 * a MessageValue the JSON form TomlLanguageParser reads.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonArray;
import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonObject;
import com.beldezo.inscribe.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Renders language values as TOML that parses back to the same flattened keys. */
public final class TomlLanguageWriter {
    /**
     * TOML's bare-key characters, ASCII only; anything else is quoted.
     */
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9_-]+");

    private TomlLanguageWriter() {
    }

    /** Dotted key of every non-table value, in document order; member names may hold dots already. */
    public static LinkedHashMap<String, JsonElement> flattenedValues(JsonObject tree) {
        LinkedHashMap<String, JsonElement> values = new LinkedHashMap<>();
        flatten("", tree, values);
        return values;
    }

    private static void flatten(String prefix, JsonObject tree, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : tree.entrySet()) {
            String key = prefix + entry.getKey();
            // An empty table adds no entry; a later duplicate dotted key replaces the earlier
            // value in its first position.
            if (entry.getValue().isJsonObject()) flatten(key + ".", entry.getValue().getAsJsonObject(), values);
            else values.put(key, entry.getValue());
        }
    }

    /**
     * One table per parent key, root values first. A key whose parent is itself a value ("a.b"
     * and "a.b.c") goes under the nearest free table, quoted.
     */
    public static String renderJson(JsonObject tree, List<String> prefix) {
        String base = String.join(".", prefix);
        LinkedHashMap<String, JsonElement> values = new LinkedHashMap<>();
        flattenedValues(tree).forEach((key, value) -> {
            // JSON nulls are dropped, and every key gets the prefix, e.g. prefix [menu] turns
            // title into menu.title.
            if (!value.isJsonNull()) values.put(base.isEmpty() ? key : base + "." + key, value);
        });
        // Tables nest as a parser nests them, so rendering a parsed file gives the same text.
        Map<String, Object> root = new LinkedHashMap<>();
        for (String key : values.keySet()) {
            // Each key is filed in a nested map by its table's segments, so tables come out
            // grouped by nesting rather than by first key.
            String table = table(key, base, values.keySet());
            Map<String, Object> node = root;
            for (String part : table.isEmpty() ? new String[0] : table.split("\\.", -1)) node = child(node, part);
            // The '\0' prefix keeps a value's entry apart from a child table of the same name; the
            // entry holds the key's table.
            node.put("\0" + key, table);
        }
        LinkedHashMap<String, StringBuilder> tables = new LinkedHashMap<>();
        // Added first so values directly in the base table lead the output even when collect meets
        // them later.
        tables.put(base, new StringBuilder());
        collect(root, values, tables);
        StringBuilder out = new StringBuilder();
        tables.forEach((table, body) -> {
            // Skips the base table when no value sits directly in it, so no empty header is
            // printed.
            if (body.isEmpty()) return;
            if (!out.isEmpty()) out.append('\n');
            if (!table.isEmpty()) out.append('[').append(path(table)).append("]\n");
            out.append(body);
        });
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> node, String part) {
        return (Map<String, Object>) node.computeIfAbsent(part, ignored -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> node, Map<String, JsonElement> values, Map<String, StringBuilder> tables) {
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            // Map entries are subtables and are walked in place, depth first.
            if (!(entry.getValue() instanceof String table)) {
                collect((Map<String, Object>) entry.getValue(), values, tables);
                continue;
            }
            String key = entry.getKey().substring(1);
            // The key is written relative to its table and quoted if it still holds a dot, e.g.
            // table a with key a.b.c gives "b.c".
            tables.computeIfAbsent(table, ignored -> new StringBuilder())
                    .append(key(table.isEmpty() ? key : key.substring(table.length() + 1)))
                    .append(" = ").append(value(values.get(key))).append('\n');
        }
    }

    private static String table(String key, String base, Set<String> leaves) {
        String table = base;
        // Takes the longest prefix ending before a dot, stopping at the first prefix that is
        // itself a value; e.g. with values a.b and a.b.c, a.b.c gets table a.
        for (int dot = key.indexOf('.', base.isEmpty() ? 0 : base.length() + 1); dot > 0; dot = key.indexOf('.', dot + 1)) {
            String candidate = key.substring(0, dot);
            if (leaves.contains(candidate)) break;
            table = candidate;
        }
        return table;
    }

    static String path(String dotted) {
        List<String> parts = new ArrayList<>();
        // The -1 limit keeps empty segments, which key then writes as "".
        for (String part : dotted.split("\\.", -1)) parts.add(key(part));
        return String.join(".", parts);
    }

    public static String key(String key) {
        return BARE.matcher(key).matches() ? key : quote(key);
    }

    public static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                case '\r' -> out.append("\\r");
                default -> {
                    if (c < 0x20 || c == 0x7F) out.append(String.format("\\u%04X", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.append('"').toString();
    }

    static String value(JsonElement value) {
        if (value.isJsonArray()) {
            // One item or none stays inline, e.g. ["a"]; longer lists also get a trailing comma.
            List<String> items = new ArrayList<>();
            for (JsonElement item : value.getAsJsonArray()) items.add(value(item));
            // Lines get one per row so translators see the message's shape.
            return items.size() > 1 ? "[\n    " + String.join(",\n    ", items) + ",\n]" : "[" + String.join(", ", items) + "]";
        }
        // Objects, such as plural forms, become one inline table.
        if (value.isJsonObject()) {
            List<String> items = new ArrayList<>();
            value.getAsJsonObject().entrySet().forEach(entry -> items.add(key(entry.getKey()) + " = " + value(entry.getValue())));
            return "{ " + String.join(", ", items) + " }";
        }
        // A JSON null is written as an empty string.
        if (value.isJsonNull()) return "\"\"";
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isString() ? quote(primitive.getAsString()) : primitive.toString();
    }

    public static JsonElement serializeValue(MessageValue value) {
        // With no default branch, a new MessageValue kind won't compile until it has a case here;
        // the cases give a string, an array and a table, which TomlLanguageParser.value reads as
        // text, lines and plural forms.
        return switch (value) {
            case TextValue text -> new JsonPrimitive(text.text());
            case LinesValue lines -> {
                JsonArray array = new JsonArray();
                lines.lines().forEach(array::add);
                yield array;
            }
            case PluralValue plural -> {
                JsonObject forms = new JsonObject();
                plural.forms().forEach(forms::addProperty);
                yield forms;
            }
        };
    }
}
