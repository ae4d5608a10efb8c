/*
 * Renders a whole language file. It builds a JsonObject with an optional "meta" table added first,
 * then one entry per catalog id in catalog order, each converted by
 * TomlLanguageWriter.serializeValue, and passes the tree to TomlLanguageWriter.renderJson. The
 * header lines, when present, come before it, followed by a blank line.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonObject;

import java.util.List;

/** A complete language file: the header, optional `[meta]`, then every catalog message in English. */
public final class LanguageReferenceRenderer {
    private LanguageReferenceRenderer() {
    }

    public static String render(MessageCatalog catalog, List<String> header) {
        return render(catalog, header, LanguageMeta.empty());
    }

    public static String render(MessageCatalog catalog, List<String> header, LanguageMeta meta) {
        JsonObject tree = new JsonObject();
        // An empty meta produces no [meta] table at all instead of an empty one.
        if (!meta.isEmpty()) {
            JsonObject table = new JsonObject();
            meta.name().ifPresent(name -> table.addProperty("name", name));
            meta.base().ifPresent(base -> table.addProperty("base", base));
            tree.add("meta", table);
        }
        // key(id) is never null here because each id comes from the same catalog's ids().
        for (String id : catalog.ids()) tree.add(id, TomlLanguageWriter.serializeValue(catalog.key(id).value()));
        // An empty header adds nothing. Otherwise the lines are joined with "\n" and followed by
        // one blank line.
        String head = header.isEmpty() ? "" : String.join("\n", header) + "\n\n";
        return head + TomlLanguageWriter.renderJson(tree, List.of());
    }
}
