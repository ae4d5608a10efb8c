/*
 * Kinds of problems a localization check can report about message keys.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

public enum LocalizationIssueCode {
    DUPLICATE_KEY,
    MISSING_KEY,
    UNUSED_KEY,
    SHAPE_MISMATCH,
    PLACEHOLDER_MISMATCH
}
