/*
 * An ordered, immutable map from id to TextKey, created only through Builder, whose English locale
 * must pass requireLocale. add stores every key as a TextKey, so lookups always return that type.
 * key returns null for an unknown id, and require throws IllegalArgumentException.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Every message id with its English text, in registration order. */
public final class MessageCatalog {
    private final String englishLocale;
    private final Map<String, TextKey> keys;

    private MessageCatalog(String englishLocale, Map<String, TextKey> keys) {
        this.englishLocale = englishLocale;
        // Copies the Builder's map, so adding to the Builder after build does not change the
        // catalog.
        this.keys = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    public static Builder builder(String englishLocale) {
        return new Builder(LanguageDirectory.requireLocale(englishLocale));
    }

    public String englishLocale() {
        return englishLocale;
    }

    public Set<String> ids() {
        return keys.keySet();
    }

    /** Null when the id is not in the catalog. */
    public TextKey key(String id) {
        return keys.get(id);
    }

    public TextKey require(String id) {
        TextKey key = keys.get(id);
        if (key == null) throw new IllegalArgumentException("Unknown message key: " + id);
        return key;
    }

    public static final class Builder {
        private final String englishLocale;
        private final Map<String, TextKey> keys = new LinkedHashMap<>();

        private Builder(String englishLocale) {
            this.englishLocale = englishLocale;
        }

        /** A later key with the same id replaces the earlier text but keeps its position. */
        public Builder add(MessageKey key) {
            Objects.requireNonNull(key, "key");
            // Keys that are not already a TextKey are rebuilt from their id and English text only,
            // so nothing else they carry, such as an overridden value(), is kept.
            keys.put(key.id(), key instanceof TextKey text ? text : TextKey.of(key.id(), key.english()));
            return this;
        }

        public MessageCatalog build() {
            return new MessageCatalog(englishLocale, keys);
        }
    }
}
