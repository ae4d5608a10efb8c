/*
 * Bridges language TOML to Gson trees and makes text-level edits that leave everything around the
 * changed value as it was. parse converts the whole document through the tomlj parser. upsert
 * works on the raw text instead: scan, keyPath and valueEnd locate each header and key line and
 * the character span of its value, and upsert then splices in a value or inserts a line. Every
 * edited text passes through checked, which reparses it, so upsert either returns parseable TOML
 * or throws IOException.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonArray;
import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonObject;
import com.beldezo.inscribe.libs.gson.JsonParser;
import com.beldezo.inscribe.libs.gson.JsonPrimitive;
import com.beldezo.inscribe.libs.tomlj.Toml;
import com.beldezo.inscribe.libs.tomlj.TomlArray;
import com.beldezo.inscribe.libs.tomlj.TomlParseResult;
import com.beldezo.inscribe.libs.tomlj.TomlTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Parses language TOML and edits single values in place, keeping comments and layout. */
public final class TomlLanguageEditor {
    private TomlLanguageEditor() {
    }

    /** Tables become nested objects; dates and times become their TOML text. */
    public static JsonObject parse(String content) throws IOException {
        TomlParseResult result = Toml.parse(content);
        if (result.hasErrors()) throw new IOException("Invalid TOML: " + result.errors().get(0));
        return object(result);
    }

    private static JsonObject object(TomlTable table) {
        JsonObject object = new JsonObject();
        // Looking each key up as a one-element path keeps a key such as "a.b" from being read as
        // the dotted path a, b.
        for (String key : table.keySet()) object.add(key, json(table.get(List.of(key))));
        return object;
    }

    private static JsonElement json(Object value) {
        if (value instanceof TomlTable table) return object(table);
        if (value instanceof TomlArray array) {
            JsonArray items = new JsonArray();
            for (int index = 0; index < array.size(); index++) items.add(json(array.get(index)));
            return items;
        }
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        if (value instanceof Number number) return new JsonPrimitive(number);
        return new JsonPrimitive(String.valueOf(value));
    }

    /** The leading comment lines with the blank lines among and after them; "" without comments. */
    public static String leadingCommentBlock(String content) {
        // Walks line by line, stopping at the first line that is neither blank nor a '#' comment;
        // e.g. "# head\n\nkey = 1" gives "# head\n\n".
        int end = 0;
        boolean comment = false;
        while (end < content.length()) {
            int next = content.indexOf('\n', end);
            next = next < 0 ? content.length() : next + 1;
            String line = content.substring(end, next).strip();
            if (!line.isEmpty() && !line.startsWith("#")) break;
            // Blank lines alone don't count, so "\n\nkey = 1" gives "".
            comment |= !line.isEmpty();
            end = next;
        }
        if (!comment) return "";
        String block = content.substring(0, end);
        return block.endsWith("\n") ? block : block + "\n";
    }

    /**
     * Sets one dotted message key. An existing value is replaced where it stands; a new one goes
     * after its siblings, at the end of its table, or into a new table at the end of the file.
     */
    public static Update upsert(String content, String key, String value) throws IOException {
        // New lines use CRLF if the file already has any, else LF.
        String nl = content.contains("\r\n") ? "\r\n" : "\n";
        String rendered = TomlLanguageWriter.quote(value);
        // The last dot splits the key: "menu.state.off" gives parent "menu.state" and name "off";
        // a key without dots has an empty parent.
        int dot = key.lastIndexOf('.');
        String parent = dot < 0 ? "" : key.substring(0, dot);
        String name = key.substring(dot + 1);
        String leaf = TomlLanguageWriter.key(name);
        Line sibling = null;
        Line section = null;
        Line firstHeader = null;
        for (Line line : scan(content)) {
            // An exact match swaps only the value span, so indentation and a trailing comment
            // stay.
            if (line.key() != null && line.full().equals(key)) {
                return checked(content.substring(0, line.valueStart()) + rendered + content.substring(line.valueEnd()));
            }
            // A sibling is a key line directly under parent, however it was split: menu.state.on
            // counts under [menu.state], or under [menu] written as state.on or "state.on". The
            // last one seen wins.
            if (line.key() != null && line.full().startsWith(parent + ".") && line.full().lastIndexOf('.') == parent.length()) {
                sibling = line;
            }
            // Any header or key line in the parent's table updates section, so it ends as that
            // table's last line.
            if (String.join(".", line.table()).equals(parent)) section = line;
            if (line.key() == null && firstHeader == null) firstHeader = line;
        }
        if (sibling != null) {
            // Written the way the sibling is, e.g. `state.on` or `"state.on"` beside it.
            List<String> parts = new ArrayList<>();
            for (String part : sibling.key()) parts.add(TomlLanguageWriter.key(part));
            String last = sibling.key().getLast();
            // Only the text after the sibling's last dot changes: key ["state.on"] with name off
            // becomes "state.off", quoted because of the dot.
            parts.set(parts.size() - 1, TomlLanguageWriter.key(last.substring(0, last.lastIndexOf('.') + 1) + name));
            return checked(insertAfter(content, sibling.end(), String.join(".", parts) + " = " + rendered, nl));
        }
        if (section != null) return checked(insertAfter(content, section.end(), leaf + " = " + rendered, nl));
        // With tables but no root keys, a root key goes above the first header, since placed below
        // a header it would join that table.
        if (parent.isEmpty() && firstHeader != null) {
            return checked(content.substring(0, firstHeader.start()) + leaf + " = " + rendered + nl + nl
                    + content.substring(firstHeader.start()));
        }
        // Otherwise the key is appended: a missing final newline is added, a blank line separates
        // it from earlier text, and a non-root parent gets its own header.
        String body = content.isEmpty() || content.endsWith("\n") ? content : content + nl;
        String table = parent.isEmpty() ? "" : "[" + TomlLanguageWriter.path(parent) + "]" + nl;
        return checked(body + (body.isEmpty() ? "" : nl) + table + leaf + " = " + rendered + nl);
    }

    private static String insertAfter(String content, int end, String line, String nl) {
        // end is the index of the line's '\n', so the new line starts right after it; at the end
        // of a file without a final newline, a newline goes first.
        return end < content.length()
                ? content.substring(0, end + 1) + line + nl + content.substring(end + 1)
                : content + nl + line;
    }

    private static Update checked(String content) throws IOException {
        // Reparsing throws IOException if the spliced text is no longer valid TOML, so callers
        // never receive a broken file.
        parse(content);
        return new Update(content);
    }

    public record Update(String content) {
    }

    /** A header (key null) or a key/value line; value bounds exclude comments, end is the newline. */
    private record Line(List<String> table, List<String> key, int start, int valueStart, int valueEnd, int end) {
        String full() {
            List<String> path = new ArrayList<>(table);
            path.addAll(key);
            return String.join(".", path);
        }
    }

    /**
     * Tracks the current table from the last header seen; comment, blank and key lines without '='
     * produce no Line.
     */
    private static List<Line> scan(String s) {
        List<Line> lines = new ArrayList<>();
        List<String> table = List.of();
        int index = 0;
        while (index < s.length()) {
            int at = skipSpace(s, index);
            char c = at < s.length() ? s.charAt(at) : '\n';
            int end = lineEnd(s, at);
            if (c == '[') {
                int[] position = {at + (s.startsWith("[[", at) ? 2 : 1)};
                table = keyPath(s, position);
                lines.add(new Line(table, null, index, end, end, end));
            } else if (c != '#' && c != '\n' && c != '\r') {
                int[] position = {at};
                List<String> key = keyPath(s, position);
                int equals = skipSpace(s, position[0]);
                if (equals < s.length() && s.charAt(equals) == '=') {
                    int valueStart = skipSpace(s, equals + 1);
                    int valueEnd = valueEnd(s, valueStart);
                    // end is recomputed from the value's end, since strings and brackets may carry
                    // the value onto later lines.
                    end = lineEnd(s, valueEnd);
                    lines.add(new Line(table, key, index, valueStart, valueEnd, end));
                }
            }
            index = end + 1;
        }
        return lines;
    }

    /**
     * Reads dot-separated segments and leaves position after the last one; e.g. `a . "b.c" = 1`
     * gives [a, b.c] with position at the space before '='. The one-element array lets the caller
     * see the moved position.
     */
    private static List<String> keyPath(String s, int[] position) {
        List<String> path = new ArrayList<>();
        while (true) {
            int start = skipSpace(s, position[0]);
            int end = start;
            char c = start < s.length() ? s.charAt(start) : '\n';
            // A quoted segment runs to its matching quote or the line's end; in double quotes a
            // backslash also skips the next character.
            if (c == '"' || c == '\'') {
                end++;
                while (end < s.length() && s.charAt(end) != c && s.charAt(end) != '\n') end += c == '"' && s.charAt(end) == '\\' ? 2 : 1;
                String raw = s.substring(start + 1, Math.min(end, s.length()));
                // Double-quoted text has its escapes decoded by reading it as a JSON string;
                // single-quoted text is taken as is.
                path.add(c == '"' ? JsonParser.parseString('"' + raw + '"').getAsString() : raw);
                end++;
            } else {
                while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_' || s.charAt(end) == '-')) end++;
                path.add(s.substring(start, end));
            }
            int next = skipSpace(s, end);
            // position moves past a following dot, or stays at the segment's end, which ends the
            // path.
            position[0] = next < s.length() && s.charAt(next) == '.' ? next + 1 : end;
            if (position[0] == end) return path;
        }
    }

    /** Where a value ends: strings and brackets may span lines; a comment or newline outside ends it. */
    private static int valueEnd(String s, int index) {
        // depth counts open brackets and braces outside strings; last ends just past the final
        // non-whitespace character, so spaces before a comment stay out of the value.
        int depth = 0;
        int last = index;
        while (index < s.length()) {
            char c = s.charAt(index);
            if (depth == 0 && (c == '\n' || c == '#')) break;
            // Here depth isn't zero, so the comment is skipped to the line's end and the value
            // goes on.
            if (c == '#') {
                index = lineEnd(s, index);
                continue;
            }
            if (c == '"' || c == '\'') {
                String quote = s.startsWith(String.valueOf(c).repeat(3), index) ? String.valueOf(c).repeat(3) : String.valueOf(c);
                int close = index + quote.length();
                while (close < s.length() && !s.startsWith(quote, close)) close += c == '"' && s.charAt(close) == '\\' ? 2 : 1;
                // After a triple close, further quote characters right behind it are kept in the
                // string too.
                index = Math.min(s.length(), close + quote.length());
                while (quote.length() == 3 && index < s.length() && s.charAt(index) == c) index++;
            } else {
                if (c == '[' || c == '{') depth++;
                else if (c == ']' || c == '}') depth--;
                index++;
            }
            if (!Character.isWhitespace(c)) last = index;
        }
        return last;
    }

    private static int skipSpace(String s, int index) {
        while (index < s.length() && (s.charAt(index) == ' ' || s.charAt(index) == '\t')) index++;
        return index;
    }

    private static int lineEnd(String s, int index) {
        int end = s.indexOf('\n', index);
        return end < 0 ? s.length() : end;
    }
}
