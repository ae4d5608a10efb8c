/*
 * Builds MiniMessage chat menus. resolveHelp uses the engine's route to pick a command group and
 * its non-hidden children. deliver turns that page into a header and one line per child, and
 * deliverContent puts a title line above the caller's own lines. Both end in send, which pages the
 * body lines and closes with the footer and a page line resolved through DirectorTextResolver. The
 * first line of each list is the header and appears on every page.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.help;

import com.beldezo.inscribe.libs.volmlib.util.director.DirectorMessages;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorTextResolver;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeEngine;
import com.beldezo.inscribe.libs.volmlib.util.director.runtime.DirectorRuntimeNode;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;

/**
 * Chat menus: help pages listing a command group's visible children, and paged content pages.
 */
public final class DirectorMiniMenu {
    private DirectorMiniMenu() {
    }

    /**
     * A help page when the words lead to a command group, optionally followed by "help"; empty for
     * commands (the engine runs those) and for words it cannot place.
     */
    public static Optional<DirectorHelpPage> resolveHelp(DirectorRuntimeEngine engine, List<String> args) {
        // With a root holding the group admin, both ["admin"] and ["admin","help"] end at admin
        // with at most the word help left, which gives admin's page.
        var route = engine.route(args);
        var rest = route.remainingArgs();
        // Any other leftover, such as ["admin","foo"] or two extra words, and any command node,
        // yields empty.
        if (route.invocable() || rest.size() > 1 || rest.size() == 1 && !rest.getFirst().equalsIgnoreCase("help")) {
            return Optional.empty();
        }
        var entries = route.node().getChildren().stream()
                .filter(child -> !child.getDescriptor().isHidden()).toList();
        return Optional.of(new DirectorHelpPage(route.node(), entries));
    }

    public static void deliver(CommandSender sender, DirectorHelpPage page, Theme theme, DirectorTextResolver resolver) {
        var path = path(page.node());
        var description = describe(page.node(), resolver);
        var lines = new ArrayList<String>();
        // Header: the gradient path, followed by the group's description in the muted colour when
        // it has one.
        lines.add(gradient(theme, path) + (description.isBlank() ? "" : " " + colour(theme.muted(), description)));
        for (var entry : page.entries()) {
            var text = describe(entry, resolver);
            // Each child line repeats the full path, so it reads as a complete command, such as
            // /root admin give.
            lines.add(colour(theme.highlight(), path + " " + entry.getDescriptor().getName())
                    + (text.isBlank() ? "" : " " + colour(theme.muted(), "› " + text)));
        }
        // The empty notice becomes a body line, so the page still shows something under the
        // header.
        if (page.entries().isEmpty()) lines.add(colour(theme.muted(), resolver.resolve(DirectorMessages.EMPTY, MessageArgs.empty())));
        // The root has no parent, so its page gets no back hint.
        var parent = page.node().getParent() == null ? "" : path(page.node().getParent());
        // Page size 0 shows every entry on one page; no group has enough commands to need more.
        send(sender, lines, 1, 0, "", parent, theme, resolver);
    }

    public static void deliverContent(CommandSender sender, ContentMenu menu, Theme theme, DirectorTextResolver resolver) {
        var lines = new ArrayList<String>();
        // Title and command are plain text and get escaped; the menu's lines go in unchanged as
        // markup.
        lines.add(gradient(theme, escape(menu.title())) + " " + colour(theme.muted(), escape(menu.command())));
        lines.addAll(menu.lines());
        send(sender, lines, menu.page(), menu.pageSize(), menu.footer(), menu.parentCommand(), theme, resolver);
    }

    /** Sends the header line, one page of the body lines, then the footer with page and back hint. */
    private static void send(CommandSender sender, List<String> lines, int page, int pageSize, String footer,
                             String parent, Theme theme, DirectorTextResolver resolver) {
        // A view rather than a copy; lines must hold at least the header, or getFirst throws.
        var body = lines.subList(1, lines.size());
        // A pageSize below 1 makes the whole body one page; max(1, …) keeps size positive for an
        // empty body.
        int size = pageSize < 1 ? Math.max(1, body.size()) : pageSize;
        // Ceiling division: 23 body lines at size 10 give (23 + 9) / 10 = 3 pages, and an empty
        // body still counts as one page.
        int pages = Math.max(1, (body.size() + size - 1) / size);
        // The requested page is clamped to 1..pages, so page 5 of 3 shows page 3 and page 0 shows
        // page 1.
        int shown = Math.min(Math.max(1, page), pages);
        ComponentMessenger.send(sender, ComponentText.markup(lines.getFirst()));
        // Page 3 at size 10 takes body indexes 20 up to 23, which are the last three lines; min
        // keeps both bounds inside the body.
        for (var line : body.subList(Math.min(body.size(), (shown - 1) * size), Math.min(body.size(), shown * size))) {
            ComponentMessenger.send(sender, ComponentText.markup(line));
        }
        if (footer != null && !footer.isBlank()) ComponentMessenger.send(sender, ComponentText.markup(footer));
        var info = resolver.resolve(DirectorMessages.PAGE, MessageArgs.builder()
                .untrusted("page", shown).untrusted("pages", pages).build());
        if (parent != null && !parent.isBlank()) {
            // The back hint joins the page text on the same muted line.
            info += " · " + resolver.resolve(DirectorMessages.BACK, MessageArgs.builder().untrusted("command", parent).build());
        }
        ComponentMessenger.send(sender, ComponentText.markup(colour(theme.muted(), info)));
    }

    private static String path(DirectorRuntimeNode node) {
        // Walks up through the parents, prepending each name, so give under admin under root
        // becomes /root admin give.
        var path = node.getDescriptor().getName();
        for (var cursor = node.getParent(); cursor != null; cursor = cursor.getParent()) {
            path = cursor.getDescriptor().getName() + " " + path;
        }
        return "/" + path;
    }

    /** The translated description when a key is set, else the annotation's own text. */
    private static String describe(DirectorRuntimeNode node, DirectorTextResolver resolver) {
        var descriptor = node.getDescriptor();
        // The annotation's own text is escaped, while a resolved translation is used as markup
        // just as it comes back.
        var fallback = escape(descriptor.getDescription());
        if (descriptor.getDescriptionKey().isBlank()) return fallback;
        // The description doubles as the key's English default, and a null or blank result falls
        // back to it.
        var text = resolver.resolve(TextKey.of(descriptor.getDescriptionKey(), descriptor.getDescription()), MessageArgs.empty());
        return text == null || text.isBlank() ? fallback : text;
    }

    private static String gradient(Theme theme, String markup) {
        // The theme's two primary colours bound the gradient, and the text is also bold.
        return "<gradient:" + theme.primaryLeft() + ":" + theme.primaryRight() + "><bold>" + markup + "</bold></gradient>";
    }

    private static String colour(String hex, String markup) {
        // The theme value itself becomes the tag name, opened before the markup and closed after
        // it.
        return "<" + hex + ">" + markup + "</" + hex + ">";
    }

    private static String escape(String plain) {
        // Backslashes are doubled first, so the backslash added before each < is not doubled
        // again; null becomes an empty string.
        return plain == null ? "" : plain.replace("\\", "\\\\").replace("<", "\\<");
    }

    public record Theme(String primaryLeft, String primaryRight, String shadow, String accent, String text,
                        String error, String highlight, String muted) {
    }

    /** Entries are the node's visible children; hosts narrow them (e.g. by permission) with withEntries. */
    public record DirectorHelpPage(DirectorRuntimeNode node, List<DirectorRuntimeNode> entries) {
        public DirectorHelpPage {
            // List.copyOf makes the entries immutable and rejects null elements.
            entries = List.copyOf(entries);
        }

        public DirectorHelpPage withEntries(List<DirectorRuntimeNode> entries) {
            // Keeps the node and passes the new list through the compact constructor, which copies
            // it.
            return new DirectorHelpPage(node, entries);
        }
    }

    /** Lines are MiniMessage already; the title is plain text. */
    public record ContentMenu(String title, String command, String parentCommand, List<String> lines,
                              String footer, int page, int pageSize) {
        public ContentMenu {
            // Copied so later changes to the caller's list do not alter the menu.
            lines = List.copyOf(lines);
        }
    }
}
