/*
 * An immutable, ordered map from placeholder name to MessageArgument. Builder tags each value
 * TRUSTED or UNTRUSTED. Adding a name again replaces its value and kind but keeps its first
 * position.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named values for a message's {name} placeholders; untrusted ones render as plain text. */
public record MessageArgs(Map<String, MessageArgument> arguments) {
    private static final MessageArgs EMPTY = new MessageArgs(Map.of());

    public MessageArgs {
        // Copies the input, so later changes to the caller's map, including the Builder's own map,
        // are not seen.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public static MessageArgs empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<String> names() {
        return arguments.keySet();
    }

    public static final class Builder {
        private final Map<String, MessageArgument> arguments = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder trusted(String name, Object value) {
            return add(name, value, MessageArgumentKind.TRUSTED);
        }

        public Builder untrusted(String name, Object value) {
            return add(name, value, MessageArgumentKind.UNTRUSTED);
        }

        private Builder add(String name, Object value, MessageArgumentKind kind) {
            // A null name makes the MessageArgument constructor throw NullPointerException, but a
            // null value is accepted.
            arguments.put(name, new MessageArgument(name, value, kind));
            return this;
        }

        public MessageArgs build() {
            return new MessageArgs(arguments);
        }
    }
}
