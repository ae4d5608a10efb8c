/*
 * Holds the plugin's colour theme and prints a startup banner to the server log. splash() gathers
 * version, server, Java, date and startup-time details. It then pairs each row of a six-row book
 * drawing with the detail line at the same index.
 */
package com.beldezo.inscribe.presentation;

import com.beldezo.inscribe.libs.volmlib.util.director.help.DirectorMiniMenu;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentLog;
import com.beldezo.inscribe.libs.volmlib.util.plugin.ComponentText;
import com.beldezo.inscribe.libs.volmlib.util.plugin.SplashScreenSupport;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class InscribePresentation {
    /**
     * Eight colour values are passed positionally to the library theme; InscribePresentation's own
     * banner does not read it, but InscribeMessages uses primaryLeft and primaryRight for the
     * version line.
     */
    private static final DirectorMiniMenu.Theme THEME = new DirectorMiniMenu.Theme(
            "#E8B65B",
            "#4AA89F",
            "#263D39",
            "#4AA89F",
            "#ECE6D8",
            "#FF7777",
            "#E8B65B",
            "#A8B9B4");
    /**
     * Six rows, matching the six lines details() returns; splash indexes both lists with one
     * counter, so a row added here without a detail line throws IndexOutOfBoundsException.
     */
    private static final List<String> BOOK = List.of(
            "   ______ ______   ",
            "  /      V      \\  ",
            " /  ===  |  ===  \\ ",
            " |  ===  |  ===  | ",
            " |_______|_______| ",
            "  \\_____ V _____/  ");

    private InscribePresentation() {
    }

    public static DirectorMiniMenu.Theme theme() {
        return THEME;
    }

    /**
     * startedNanos must be a System.nanoTime() reading taken at startup; the ready time is the
     * difference converted to whole milliseconds.
     */
    public static void splash(JavaPlugin plugin, long startedNanos) {
        var details = details(
                plugin.getDescription().getVersion(),
                SplashScreenSupport.serverVersionWithoutMcSuffix(plugin.getServer().getVersion()),
                SplashScreenSupport.javaMajorVersion(),
                SplashScreenSupport.startupDate(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos));
        ComponentText text = ComponentText.literal("\n");
        // Each book row is split in half and coloured per side, followed by the matching detail line.
        for (int index = 0; index < BOOK.size(); index++) {
            var row = BOOK.get(index);
            // Each row is 19 characters, so split is 19 / 2 = 9: the first 9 characters take the
            // first colour and the remaining 10 the second.
            var split = row.length() / 2;
            // Only the first detail line, the title, uses the accent colour; the rest share the
            // text colour.
            text = text.append(ComponentText.literal(row.substring(0, split)).colorIfAbsent("#E8B65B"))
                    .append(ComponentText.literal(row.substring(split)).colorIfAbsent("#4AA89F"))
                    .append(ComponentText.literal("   " + details.get(index)).colorIfAbsent(index == 0 ? "#E8B65B" : "#ECE6D8"))
                    .append(ComponentText.literal("\n"));
        }
        ComponentLog.log(plugin, plugin.getLogger(), "", Level.INFO, text, null);
    }

    /**
     * Package-private and free of server calls, so the banner text can be built from plain values.
     */
    static List<String> details(String version, String server, int javaVersion, String date, long elapsedMillis) {
        return List.of(
                "Inscribe | Enchantment extraction and application",
                "Version: " + version + " | By ExampleStudio",
                "Server: " + server,
                "Minecraft: 26.1-26.3 | Java: " + javaVersion + " (minimum 25)",
                "Started: " + date + " | Ready in " + elapsedMillis + " ms",
                "https://studio.example | /inscribe");
    }
}
