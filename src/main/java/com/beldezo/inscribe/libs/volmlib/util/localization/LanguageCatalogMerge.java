/*
 * Performs a three-way merge of flattened dotted keys across local content, a baseline and new
 * upstream content. Only upstream values the catalog accepts are used. Values where local still
 * equals the baseline follow upstream, differing local values are kept, and unedited keys that
 * upstream dropped are removed. The result is rendered back to TOML under a comment header,
 * together with per-key change lists.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Merges one upstream catalog into local TOML. Locally edited values are kept,
 * untouched values follow upstream, and the leading comment block is carried over.
 */
public final class LanguageCatalogMerge {

    private LanguageCatalogMerge() {
    }

    public static MergeResult merge(
            MessageCatalog catalog,
            String localContent,
            String baselineContent,
            String upstreamContent
    ) throws IOException {
        MessageCatalog target = Objects.requireNonNull(catalog, "catalog");
        String nextUpstream = Objects.requireNonNull(upstreamContent, "nextUpstream");
        // Null local content merges as empty, so every valid upstream key is added; a null
        // baseline makes every local value that differs from upstream count as a local edit.
        String safeLocalContent = localContent == null ? "" : localContent;
        LinkedHashMap<String, JsonElement> local = TomlLanguageWriter.flattenedValues(
                TomlLanguageEditor.parse(safeLocalContent)
        );
        LinkedHashMap<String, JsonElement> baseline = baselineContent == null
                ? new LinkedHashMap<>()
                : TomlLanguageWriter.flattenedValues(TomlLanguageEditor.parse(baselineContent));
        JsonObject upstream = TomlLanguageEditor.parse(nextUpstream);
        // The raw flattening also keeps keys whose upstream value failed catalog validation, and
        // the removal check uses it so such keys are not deleted.
        LinkedHashMap<String, JsonElement> rawUpstream = TomlLanguageWriter.flattenedValues(upstream);
        LinkedHashMap<String, JsonElement> upstreamValues = validUpstreamValues(target, upstream);

        ArrayList<String> added = new ArrayList<>();
        ArrayList<String> updated = new ArrayList<>();
        ArrayList<String> kept = new ArrayList<>();
        ArrayList<String> removed = new ArrayList<>();
        LinkedHashMap<String, JsonElement> result = new LinkedHashMap<>();

        for (Map.Entry<String, JsonElement> entry : local.entrySet()) {
            String key = entry.getKey();
            JsonElement localValue = entry.getValue();
            JsonElement baselineValue = baseline.get(key);
            JsonElement upstreamValue = upstreamValues.get(key);
            // Example: local "Hi", baseline "Hi", upstream "Hello" gives "Hello" (updated); local
            // "Hey", baseline "Hi", upstream "Hello" gives "Hey" (kept).
            if (upstreamValue != null) {
                if (upstreamValue.equals(localValue)) {
                    result.put(key, localValue);
                } else if (baselineValue != null && baselineValue.equals(localValue)) {
                    result.put(key, upstreamValue);
                    updated.add(key);
                } else {
                    result.put(key, localValue);
                    kept.add(key);
                }
                continue;
            }
            // Removal needs all four conditions; a locally edited value, a key still present
            // upstream even if invalid, and any meta key all stay.
            if (baselineValue != null
                    && baselineValue.equals(localValue)
                    && !rawUpstream.containsKey(key)
                    && !isReserved(key)) {
                removed.add(key);
            } else {
                result.put(key, localValue);
            }
        }

        // New upstream keys go after the surviving local keys, in upstream order.
        for (Map.Entry<String, JsonElement> entry : upstreamValues.entrySet()) {
            if (!result.containsKey(entry.getKey()) && !local.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
                added.add(entry.getKey());
            }
        }

        // The upstream comment block wins, and the local one is used only when upstream has none.
        String header = TomlLanguageEditor.leadingCommentBlock(nextUpstream);
        if (header.isEmpty()) {
            header = TomlLanguageEditor.leadingCommentBlock(safeLocalContent);
        }
        JsonObject mergedTree = new JsonObject();
        result.forEach(mergedTree::add);
        String merged = header + TomlLanguageWriter.renderJson(mergedTree, List.of());

        // Line endings are normalized first, so a file that differs only by CRLF versus LF is not
        // reported as changed.
        boolean changed = !normalize(merged).equals(normalize(safeLocalContent));
        return new MergeResult(
                merged,
                List.copyOf(added),
                List.copyOf(updated),
                List.copyOf(kept),
                List.copyOf(removed),
                changed
        );
    }

    private static LinkedHashMap<String, JsonElement> validUpstreamValues(
            MessageCatalog catalog,
            JsonObject upstream
    ) {
        JsonObject normalized = new JsonObject();
        for (Map.Entry<String, MessageValue> entry : TomlLanguageParser.validValues(upstream, catalog).entrySet()) {
            normalized.add(entry.getKey(), TomlLanguageWriter.serializeValue(entry.getValue()));
        }
        return TomlLanguageWriter.flattenedValues(normalized);
    }

    /**
     * "meta" and every key under "meta." are never removed, but "metadata" is not reserved.
     */
    private static boolean isReserved(String key) {
        return key.equals("meta") || key.startsWith("meta.");
    }

    private static String normalize(String content) {
        return content.replace("\r\n", "\n").replace('\r', '\n');
    }

    public record MergeResult(
            String content,
            List<String> added,
            List<String> updated,
            List<String> kept,
            List<String> removed,
            boolean changed
    ) {

        public MergeResult {
            content = Objects.requireNonNull(content, "content");
            added = List.copyOf(added);
            updated = List.copyOf(updated);
            kept = List.copyOf(kept);
            removed = List.copyOf(removed);
        }

        /**
         * Kept local values are left out because they leave the file as it was.
         */
        public int changes() {
            return added.size() + updated.size() + removed.size();
        }

        /**
         * For example, "2 added, 1 updated, 0 removed, 3 kept local".
         */
        public String summary() {
            return added.size() + " added, " + updated.size() + " updated, " + removed.size()
                    + " removed, " + kept.size() + " kept local";
        }
    }
}
