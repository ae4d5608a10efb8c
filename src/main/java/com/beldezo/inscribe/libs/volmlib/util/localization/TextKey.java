/*
 * Pairs a message id with its English text; construction rejects a null or blank id and a null
 * English text.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Objects;

public record TextKey(String id, String english) implements MessageKey {
    public TextKey {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Message id is blank");
        Objects.requireNonNull(english, "english");
    }

    public static TextKey of(String id, String english) {
        return new TextKey(id, english);
    }
}
