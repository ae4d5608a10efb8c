package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.UUID;
import java.util.function.Supplier;

/** The player whose language messages rendered on this thread use; null means the server default. */
public final class LanguageAudience {
    private static final ThreadLocal<UUID> CURRENT = new ThreadLocal<>();

    private LanguageAudience() {
    }

    public static UUID current() {
        return CURRENT.get();
    }

    public static <T> T call(UUID audience, Supplier<T> action) {
        UUID previous = CURRENT.get();
        CURRENT.set(audience);
        try {
            return action.get();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
