package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** How the in-game message editor reads a locale and saves one changed message. */
public final class PluginLanguageEditor {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    private PluginLanguageEditor() {
    }

    /** The placeholders a message may use: those of its English text. */
    public static Set<String> placeholders(TextKey key) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(key.english());
        while (matcher.find()) names.add(matcher.group(1));
        return names;
    }

    public record Options(Loader loader, Saver saver) {
    }

    /** Expected is the text the editor showed; the saver refuses the edit when the file differs. */
    public record Edit(String locale, String key, String expected, String value) {
    }

    @FunctionalInterface
    public interface Loader {
        LocalizationSnapshot load(String locale) throws Exception;
    }

    @FunctionalInterface
    public interface Saver {
        LocalizationSnapshot save(Edit edit) throws IOException;
    }
}
