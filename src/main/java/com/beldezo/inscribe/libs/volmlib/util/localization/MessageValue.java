/*
 * Common view of the three message value kinds: shape and placeholder names.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Set;

public sealed interface MessageValue permits TextValue, LinesValue, PluralValue {
    MessageShape shape();

    Set<String> placeholders();
}
