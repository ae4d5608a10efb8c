/*
 * Holds one plain message text; its placeholders come from a static scan that PluralValue reuses
 * for each form.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record TextValue(String text) implements MessageValue {
    /**
     * A name is letters, digits, '_', '.' or '-'; "{a b}" doesn't match.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    public TextValue {
        Objects.requireNonNull(text, "text");
    }

    @Override
    public MessageShape shape() {
        return MessageShape.TEXT;
    }

    @Override
    public Set<String> placeholders() {
        return placeholders(text);
    }

    /** The names of the {name} tokens in a text. */
    static Set<String> placeholders(String text) {
        // Duplicates collapse in first-seen order: "{n} of {n}" gives just n.
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) names.add(matcher.group(1));
        return names;
    }
}
