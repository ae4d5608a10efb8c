package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.List;
import java.util.Objects;

/** A catalog with overlays in lookup order: the first overlay holding a key wins, English last. */
public record LocalizationCandidate(MessageCatalog catalog, List<LocaleOverlay> overlays, PluralSelector plurals) {
    public LocalizationCandidate {
        Objects.requireNonNull(catalog, "catalog");
        overlays = List.copyOf(overlays);
        Objects.requireNonNull(plurals, "plurals");
    }

    public static LocalizationCandidate english(MessageCatalog catalog, PluralSelector plurals) {
        return new LocalizationCandidate(catalog, List.of(), plurals);
    }
}
