/*
 * Holds the settings editor's user-facing texts as constants, each pairing a catalog key under
 * "editor." with its default English wording. Placeholders in braces, such as {key} or {reason},
 * are left for the caller to fill. keys() gathers all thirteen constants so that a plug-in can put
 * them into its message catalog and its translations.
 */
package com.beldezo.inscribe.libs.volmlib.util.config;

import com.beldezo.inscribe.libs.volmlib.util.localization.MessageKey;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;

import java.util.List;

/**
 * Texts of the settings editor, so a plug-in's catalog (and its translations) holds them.
 */
public final class BukkitConfigMessages {
    /**
     * The first argument is the key the catalog is looked up by, and the second is the text used
     * when no translation replaces it.
     */
    static final TextKey VALUE = TextKey.of("editor.value", "Value: {value}");
    static final TextKey DEFAULT = TextKey.of("editor.default", "Default: {value}");
    static final TextKey BACK = TextKey.of("editor.back", "Back");
    static final TextKey CLOSE = TextKey.of("editor.close", "Close");
    static final TextKey PREVIOUS = TextKey.of("editor.previous", "Previous page");
    static final TextKey NEXT = TextKey.of("editor.next", "Next page");
    static final TextKey PROMPT = TextKey.of("editor.prompt",
            "Type the new value for {key} in chat, or {cancel} to keep it.");
    static final TextKey PROMPT_LIST = TextKey.of("editor.prompt_list",
            "Type the entries for {key} in chat with {separator} between them, or {cancel} to keep them.");
    static final TextKey CANCELLED = TextKey.of("editor.cancelled", "Nothing changed.");
    static final TextKey UPDATED = TextKey.of("editor.updated", "{key}: {before} -> {after}");
    static final TextKey REFUSED = TextKey.of("editor.refused", "Change refused: {reason}");
    static final TextKey UNAVAILABLE = TextKey.of("editor.unavailable", "The settings cannot be read: {reason}");
    static final TextKey DENIED = TextKey.of("editor.denied", "You do not have permission to change settings.");

    private BukkitConfigMessages() {
    }

    public static List<MessageKey> keys() {
        // List.of keeps declaration order and takes no nulls. A constant added above must also be
        // listed here, or the catalog will not receive it.
        return List.of(VALUE, DEFAULT, BACK, CLOSE, PREVIOUS, NEXT, PROMPT, PROMPT_LIST, CANCELLED,
                UPDATED, REFUSED, UNAVAILABLE, DENIED);
    }
}
