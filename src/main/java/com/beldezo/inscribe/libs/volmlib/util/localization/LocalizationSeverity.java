/*
 * How serious a reported localization problem is: a warning or an error.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

public enum LocalizationSeverity {
    WARNING,
    ERROR
}
