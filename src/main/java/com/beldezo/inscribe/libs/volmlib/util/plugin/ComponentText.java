package com.beldezo.inscribe.libs.volmlib.util.plugin;

import com.beldezo.inscribe.libs.kyori.adventure.text.Component;
import com.beldezo.inscribe.libs.kyori.adventure.text.format.TextColor;
import com.beldezo.inscribe.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.beldezo.inscribe.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.beldezo.inscribe.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable chat text: MiniMessage or legacy markup parsed once, then rendered as MiniMessage,
 * plain text or a section-sign string.
 */
public final class ComponentText {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    /**
     * &x&R&R&G&G&B&B, &xRRGGBB, &#RRGGBB, [RRGGBB], then single &-codes; the longest form comes
     * first so its &x is not read alone.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile(
            "(?i)&x((?:&[0-9a-f]){6})|&x([0-9a-f]{6})|&#([0-9a-f]{6})|\\[([0-9a-f]{6})]|&([0-9a-fk-or])");
    private static final Map<Character, String> CODES = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"), Map.entry('9', "blue"),
            Map.entry('a', "green"), Map.entry('b', "aqua"), Map.entry('c', "red"), Map.entry('d', "light_purple"),
            Map.entry('e', "yellow"), Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"));

    private final Component component;

    private ComponentText(Component component) {
        this.component = component;
    }

    public static ComponentText literal(String text) {
        return new ComponentText(Component.text(text));
    }

    public static ComponentText markup(String markup) {
        return new ComponentText(MINI.deserialize(normalizeMarkup(markup)));
    }

    public static ComponentText component(Component component) {
        return new ComponentText(component);
    }

    /**
     * Turns legacy colour forms into MiniMessage tags and leaves MiniMessage as it is. As in
     * legacy text, a colour or &r ends the styles earlier codes opened; MiniMessage tags stay.
     */
    public static String normalizeMarkup(String markup) {
        Matcher matcher = LEGACY_CODE.matcher(markup);
        StringBuilder out = new StringBuilder();
        List<String> open = new ArrayList<>();
        while (matcher.find()) {
            String hex = matcher.group(1) != null ? matcher.group(1).replace("&", "")
                    : matcher.group(2) != null ? matcher.group(2)
                    : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            char code = hex == null ? Character.toLowerCase(matcher.group(5).charAt(0)) : '#';
            String name = hex == null ? CODES.get(code) : "#" + hex.toLowerCase(Locale.ROOT);
            StringBuilder tags = new StringBuilder();
            // '#', digits and a-f sort before 'g': colours; 'r' resets; k-o are styles.
            if (code <= 'f' || code == 'r') {
                for (String tag : open.reversed()) tags.append("</").append(tag).append('>');
                open.clear();
            }
            if (code != 'r') {
                tags.append('<').append(name).append('>');
                open.add(name);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(tags.toString()));
        }
        return matcher.appendTail(out).toString();
    }

    /**
     * Siblings under an empty parent, so the appended text never inherits this text's style.
     */
    public ComponentText append(ComponentText other) {
        return new ComponentText(Component.textOfChildren(component, other.component));
    }

    public ComponentText colorIfAbsent(String hex) {
        return new ComponentText(component.colorIfAbsent(TextColor.fromHexString(hex)));
    }

    public String miniMessage() {
        return MINI.serialize(component);
    }

    public String plain() {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public String legacy() {
        return LEGACY.serialize(component);
    }
}
