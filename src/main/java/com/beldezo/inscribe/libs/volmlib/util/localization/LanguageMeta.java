package com.beldezo.inscribe.libs.volmlib.util.localization;

import com.beldezo.inscribe.libs.gson.JsonElement;
import com.beldezo.inscribe.libs.gson.JsonObject;

import java.io.IOException;
import java.util.Optional;

/**
 * The `[meta]` table of a language file: a display `name` and the `base` locale whose text fills
 * messages this file leaves out.
 */
public record LanguageMeta(Optional<String> name, Optional<String> base) {
    private static final LanguageMeta EMPTY = new LanguageMeta(Optional.empty(), Optional.empty());

    public static LanguageMeta of(String name, String base) {
        return new LanguageMeta(Optional.ofNullable(name).filter(value -> !value.isBlank()),
                Optional.ofNullable(base).filter(value -> LanguageDirectory.LOCALE_PATTERN.matcher(value).matches()));
    }

    public static LanguageMeta empty() {
        return EMPTY;
    }

    /** Fails on invalid TOML; a missing table or a non-text or malformed field reads as absent. */
    public static LanguageMeta parse(String content) throws IOException {
        JsonElement meta = TomlLanguageEditor.parse(content).get("meta");
        if (meta == null || !meta.isJsonObject()) return EMPTY;
        JsonObject table = meta.getAsJsonObject();
        return of(text(table, "name"), text(table, "base"));
    }

    private static String text(JsonObject table, String field) {
        JsonElement value = table.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().strip() : null;
    }

    /** A file naming its own locale as base would only loop back to itself. */
    public LanguageMeta withoutSelfBase(String locale) {
        return base.filter(value -> LanguageDirectory.sameLocale(value, locale)).isPresent()
                ? new LanguageMeta(name, Optional.empty()) : this;
    }

    public boolean isEmpty() {
        return name.isEmpty() && base.isEmpty();
    }
}
