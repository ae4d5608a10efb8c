/*
 * Picks a plural category for a quantity; oneOther ignores the locale and gives "one" only for
 * exactly 1.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

@FunctionalInterface
public interface PluralSelector {
    String category(String locale, Number quantity);

    static PluralSelector oneOther() {
        return (locale, quantity) -> Double.compare(quantity.doubleValue(), 1D) == 0 ? "one" : "other";
    }
}
