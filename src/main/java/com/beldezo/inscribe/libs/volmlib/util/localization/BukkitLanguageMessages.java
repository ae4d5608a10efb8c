package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.util.List;

/** Texts of the language switcher and message editor; the plug-in is named through {plugin}. */
public final class BukkitLanguageMessages {
    static final TextKey LIST = TextKey.of("language.list", "&7{plugin} languages, server default &f{language}&7:");
    static final TextKey LIST_ENTRY = TextKey.of("language.list.entry", "&8- &f{locale} &7{name}");
    static final TextKey SELECTED = TextKey.of("language.selected", "&7Your {plugin} language is now &f{name}&7.");
    static final TextKey RESET = TextKey.of("language.reset", "&7Your {plugin} language follows the server default &f{language}&7.");
    static final TextKey SERVER = TextKey.of("language.server", "&7The {plugin} server language is now &f{language}&7.");
    static final TextKey UNKNOWN = TextKey.of("language.unknown", "&cUnknown language &f{locale}&c; see /{command} language.");
    static final TextKey FAILED = TextKey.of("language.failed", "&cCould not change the {plugin} language: {reason}");
    static final TextKey PLAYERS = TextKey.of("language.players", "&cOnly players can do that.");
    static final TextKey DENIED = TextKey.of("language.denied", "&cThat needs the &f{permission}&c permission.");
    static final TextKey USAGE = TextKey.of("language.usage",
            "&7Usage: &f/{command} language [<locale> | reset | server <locale> | update | edit <locale>]");
    static final TextKey CHECKING = TextKey.of("language.update.checking", "&7Checking {plugin} languages...");
    static final TextKey CHANGED = TextKey.of("language.update.changed",
            "&aUpdated &f{locale}&a: {added} added, {updated} updated, {kept} kept local.");
    static final TextKey CURRENT = TextKey.of("language.update.current", "&7{plugin} languages are up to date.");
    static final TextKey COOLDOWN = TextKey.of("language.update.cooldown", "&7Checked recently; try again in &f{remaining}&7.");
    static final TextKey UPDATE_FAILED = TextKey.of("language.update.failed", "&cLanguage update failed: {reason}");
    static final TextKey TITLE = TextKey.of("language.menu.title", "{plugin} language");
    static final TextKey ENTRY = TextKey.of("language.menu.entry", "&f{locale} &7{name}");
    static final TextKey YOURS = TextKey.of("language.menu.yours", "&aYour language");
    static final TextKey DEFAULT = TextKey.of("language.menu.default", "&eServer default");
    static final TextKey CHOOSE = TextKey.of("language.menu.choose", "&7Click to use it");
    static final TextKey MAKE_DEFAULT = TextKey.of("language.menu.make_default", "&7Right-click: make it the server default");
    static final TextKey UPDATE = TextKey.of("language.menu.update", "&fCheck for language updates");
    static final TextKey EDIT = TextKey.of("language.menu.edit", "&fEdit the messages of {locale}");
    static final TextKey PREVIOUS = TextKey.of("language.menu.previous", "&fPrevious page");
    static final TextKey NEXT = TextKey.of("language.menu.next", "&fNext page");
    static final TextKey BACK = TextKey.of("language.menu.back", "&fBack");
    static final TextKey EDITOR = TextKey.of("language.editor.title", "Edit {locale}");
    static final TextKey SECTION = TextKey.of("language.editor.section", "{locale}: {section}");
    static final TextKey GROUP = TextKey.of("language.editor.group", "&f{group}");
    static final TextKey COUNT = TextKey.of("language.editor.count", "&7{count} messages");
    static final TextKey MESSAGE = TextKey.of("language.editor.message", "&f{key}");
    static final TextKey TEXT = TextKey.of("language.editor.text", "&7Now: &f{value}");
    static final TextKey VARIABLES = TextKey.of("language.editor.variables", "&7Placeholders: &f{variables}");
    static final TextKey CLICK = TextKey.of("language.editor.click", "&7Click to type a new text");
    static final TextKey PROMPT = TextKey.of("language.editor.prompt",
            "&7Type the new text for &f{key}&7 in chat, or &fcancel&7 to keep it.");
    static final TextKey CANCELLED = TextKey.of("language.editor.cancelled", "&7Edit cancelled.");
    static final TextKey SAVED = TextKey.of("language.editor.saved", "&aSaved &f{key}&a in {locale}.");
    static final TextKey NOT_SAVED = TextKey.of("language.editor.failed", "&cCould not save &f{key}&c: {reason}");

    private BukkitLanguageMessages() {
    }

    public static List<MessageKey> keys() {
        return List.of(LIST, LIST_ENTRY, SELECTED, RESET, SERVER, UNKNOWN, FAILED, PLAYERS, DENIED, USAGE,
                CHECKING, CHANGED, CURRENT, COOLDOWN, UPDATE_FAILED, TITLE, ENTRY, YOURS, DEFAULT, CHOOSE,
                MAKE_DEFAULT, UPDATE, EDIT, PREVIOUS, NEXT, BACK, EDITOR, SECTION, GROUP, COUNT, MESSAGE,
                TEXT, VARIABLES, CLICK, PROMPT, CANCELLED, SAVED, NOT_SAVED);
    }
}
