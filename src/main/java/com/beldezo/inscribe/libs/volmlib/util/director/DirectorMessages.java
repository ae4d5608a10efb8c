package com.beldezo.inscribe.libs.volmlib.util.director;

import com.beldezo.inscribe.libs.volmlib.util.localization.MessageKey;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;

import java.util.List;

/**
 * Texts of the help and content menus; hosts add keys() to their catalog to translate them.
 */
public final class DirectorMessages {
    public static final TextKey PAGE = TextKey.of("director.menu.page", "Page {page} of {pages}");
    public static final TextKey BACK = TextKey.of("director.menu.back", "Back: {command}");
    public static final TextKey EMPTY = TextKey.of("director.help.empty", "No commands available.");

    private DirectorMessages() {
    }

    public static List<MessageKey> keys() {
        return List.of(PAGE, BACK, EMPTY);
    }
}
