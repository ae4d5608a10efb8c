package com.beldezo.inscribe.libs.volmlib.util.director;

import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;

/**
 * Renders a library or command text key to MiniMessage markup, so the host decides the language.
 */
@FunctionalInterface
public interface DirectorTextResolver {

    String resolve(TextKey key, MessageArgs arguments);
}
