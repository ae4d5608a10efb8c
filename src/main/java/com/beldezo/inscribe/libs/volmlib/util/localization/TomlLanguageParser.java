/*
 * Pulls message values out of a language file's parsed tree, looking each id up however the file
 * split it into tables and keys. value sorts each hit into text, lines or plural forms, and
 * validValues keeps only those matching the English entry's shape and placeholder names.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads message texts out of a language file. */
public final class TomlLanguageParser {
    private TomlLanguageParser() {
    }

    /** Text of every known id the file holds, lines joined by newlines; other entries are ignored. */
    public static Map<String, String> parseText(String content, Set<String> ids) throws IOException {
        JsonObject tree = TomlLanguageEditor.parse(content);
        Map<String, String> texts = new LinkedHashMap<>();
        // Ids come in the iteration order of the given set; plural forms and missing ids are
        // skipped.
        for (String id : ids) {
            MessageValue value = value(find(tree, id));
            if (value instanceof TextValue text) texts.put(id, text.text());
            else if (value instanceof LinesValue lines) texts.put(id, lines.text());
        }
        return texts;
    }

    /** Like parseText, keeping only entries whose shape and placeholders match the English text. */
    public static Map<String, String> parseValidText(String content, MessageCatalog catalog) throws IOException {
        Map<String, String> texts = new LinkedHashMap<>();
        validValues(TomlLanguageEditor.parse(content), catalog).forEach((id, value) -> {
            if (value instanceof TextValue text) texts.put(id, text.text());
            else if (value instanceof LinesValue lines) texts.put(id, lines.text());
        });
        return texts;
    }

    public static Map<String, MessageValue> validValues(JsonObject tree, MessageCatalog catalog) {
        Map<String, MessageValue> values = new LinkedHashMap<>();
        for (String id : catalog.ids()) {
            MessageValue value = value(find(tree, id));
            MessageValue english = catalog.key(id).value();
            // Placeholders are compared as sets, so order and repeats don't matter, but a renamed,
            // missing or extra name drops the entry, e.g. "Hi {nom}" against "Hi {name}".
            if (value != null && value.shape() == english.shape() && value.placeholders().equals(english.placeholders())) {
                values.put(id, value);
            }
        }
        return values;
    }

    /** Finds a dotted id however the file split it into tables and (quoted) keys. */
    private static JsonElement find(JsonObject tree, String id) {
        // A direct member covers a flat quoted key such as "menu.title" at the root.
        if (tree.has(id)) return tree.get(id);
        // Otherwise each prefix up to a dot, shortest first, is tried as a table holding the rest;
        // e.g. [menu] with "state.on" is found for menu.state.on at the first dot.
        for (int dot = id.indexOf('.'); dot > 0; dot = id.indexOf('.', dot + 1)) {
            JsonElement child = tree.get(id.substring(0, dot));
            if (child != null && child.isJsonObject()) {
                JsonElement found = find(child.getAsJsonObject(), id.substring(dot + 1));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Text, a list of texts, or a table of plural forms; anything else is no message. */
    private static MessageValue value(JsonElement element) {
        if (element == null) return null;
        if (isText(element)) return new TextValue(element.getAsString());
        // An array counts as lines only if every item is a string; an empty array gives a
        // LinesValue with no lines.
        if (element.isJsonArray()) {
            List<String> lines = new ArrayList<>();
            for (JsonElement line : element.getAsJsonArray()) {
                if (!isText(line)) return null;
                lines.add(line.getAsString());
            }
            return new LinesValue(lines);
        }
        // A non-empty table whose members are all strings is a set of plural forms, kept in file
        // order.
        if (element.isJsonObject() && !element.getAsJsonObject().isEmpty()) {
            Map<String, String> forms = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> form : element.getAsJsonObject().entrySet()) {
                if (!isText(form.getValue())) return null;
                forms.put(form.getKey(), form.getValue().getAsString());
            }
            return new PluralValue(forms);
        }
        return null;
    }

    private static boolean isText(JsonElement element) {
        // Numbers and booleans aren't text, so e.g. count = 3 is no message.
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }
}
