package com.beldezo.inscribe.libs.volmlib.util.localization;

/**
 * A catalog entry: its id and English text.
 */
public interface MessageKey {
    String id();

    String english();

    default MessageValue value() {
        return new TextValue(english());
    }
}
