/*
 * An ordered, unmodifiable id-to-text map for one locale, built directly or through Builder, which
 * rejects null ids and texts. Writing the same id twice replaces the text but keeps the id's first
 * position.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** The texts one locale file provides, by message id. */
public record LocaleOverlay(String locale, Map<String, String> texts) {
    public LocaleOverlay {
        Objects.requireNonNull(locale, "locale");
        // Copies into a LinkedHashMap so input order is kept and later changes to the caller's map
        // do not show through.
        texts = Collections.unmodifiableMap(new LinkedHashMap<>(texts));
    }

    public static Builder builder(String locale) {
        return new Builder(locale);
    }

    public static final class Builder {
        private final String locale;
        private final Map<String, String> texts = new LinkedHashMap<>();

        private Builder(String locale) {
            this.locale = locale;
        }

        public Builder text(String id, String text) {
            texts.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(text, "text"));
            return this;
        }

        public LocaleOverlay build() {
            return new LocaleOverlay(locale, texts);
        }
    }
}
