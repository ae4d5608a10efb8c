package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.HashMap;
import java.util.Map;

/** The resolved text of every catalog message for one language; immutable. */
public final class LocalizationSnapshot {
    private final MessageCatalog catalog;
    private final Map<String, String> texts;

    private LocalizationSnapshot(MessageCatalog catalog, Map<String, String> texts) {
        this.catalog = catalog;
        this.texts = texts;
    }

    public static LocalizationSnapshot create(LocalizationCandidate candidate) {
        Map<String, String> texts = new HashMap<>();
        for (String id : candidate.catalog().ids()) {
            String text = candidate.catalog().key(id).english();
            for (LocaleOverlay overlay : candidate.overlays()) {
                String found = overlay.texts().get(id);
                if (found != null) {
                    text = found;
                    break;
                }
            }
            texts.put(id, text);
        }
        return new LocalizationSnapshot(candidate.catalog(), Map.copyOf(texts));
    }

    /** The message editor lists and looks up keys through it. */
    public MessageCatalog catalog() {
        return catalog;
    }

    /** Keys the catalog lacks fall back to their own English text. */
    public String value(TextKey key) {
        return texts.getOrDefault(key.id(), key.english());
    }

    public Resolved resolve(TextKey key, MessageArgs arguments) {
        return new Resolved(value(key));
    }

    /** The template still holds its {name} placeholders; the caller renders the arguments. */
    public record Resolved(String template) {
    }
}
