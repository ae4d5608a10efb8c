package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.io.IOException;

/** How the in-game message editor reads a locale and saves one changed message. */
public final class PluginLanguageEditor {
    private PluginLanguageEditor() {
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
