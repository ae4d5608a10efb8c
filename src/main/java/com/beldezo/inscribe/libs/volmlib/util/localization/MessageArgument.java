/*
 * name and kind are required; value may be null.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Objects;

public record MessageArgument(String name, Object value, MessageArgumentKind kind) {
    public MessageArgument {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }
}
