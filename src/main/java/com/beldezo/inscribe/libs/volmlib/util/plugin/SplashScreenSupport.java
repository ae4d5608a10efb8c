/*
 * Static helpers for startup-banner values: a server version string with its trailing MC part
 * removed, the running Java feature release, and the local time as year-month-day hours:minutes.
 */
package com.beldezo.inscribe.libs.volmlib.util.plugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Values shown in startup banners.
 */
public final class SplashScreenSupport {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private SplashScreenSupport() {
    }

    /**
     * "1.21.4-R0.1 (MC: 1.21.4)" gives "1.21.4-R0.1".
     */
    public static String serverVersionWithoutMcSuffix(String version) {
        // Removes only a trailing parenthesised MC part and the spaces around it; a string without
        // one comes back unchanged.
        return version.replaceFirst("\\s*\\(MC: [^)]*\\)\\s*$", "");
    }

    public static int javaMajorVersion() {
        return Runtime.version().feature();
    }

    public static String startupDate() {
        return LocalDateTime.now().format(DATE);
    }
}
