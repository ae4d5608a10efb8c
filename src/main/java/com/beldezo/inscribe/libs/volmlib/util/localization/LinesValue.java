/*
 * A multi-line message value with the LINES shape. Its lines are copied immutably, placeholders
 * gathers each line's names through TextValue.placeholders in first-seen order without duplicates,
 * and text joins the lines with "\n".
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record LinesValue(List<String> lines) implements MessageValue {
    public LinesValue {
        lines = List.copyOf(lines);
    }

    @Override
    public MessageShape shape() {
        return MessageShape.LINES;
    }

    @Override
    public Set<String> placeholders() {
        Set<String> names = new LinkedHashSet<>();
        for (String line : lines) names.addAll(TextValue.placeholders(line));
        return names;
    }

    public String text() {
        return String.join("\n", lines);
    }
}
