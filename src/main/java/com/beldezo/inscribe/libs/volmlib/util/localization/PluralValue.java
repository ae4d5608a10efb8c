/*
 * Holds a message's text per plural category, frozen in insertion order; its placeholder set
 * merges the tokens of every form.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Text per plural category ("one", "other", ...). */
public record PluralValue(Map<String, String> forms) implements MessageValue {
    public PluralValue {
        // Copied, so later changes to the caller's map don't reach this value; a null map throws
        // here.
        forms = Collections.unmodifiableMap(new LinkedHashMap<>(forms));
    }

    @Override
    public MessageShape shape() {
        return MessageShape.PLURAL;
    }

    @Override
    public Set<String> placeholders() {
        Set<String> names = new LinkedHashSet<>();
        for (String form : forms.values()) names.addAll(TextValue.placeholders(form));
        return names;
    }
}
