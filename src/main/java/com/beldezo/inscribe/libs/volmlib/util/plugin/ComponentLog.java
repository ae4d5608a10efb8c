package com.beldezo.inscribe.libs.volmlib.util.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Logs text as plain lines, so log files never carry colour codes.
 */
public final class ComponentLog {
    private ComponentLog() {
    }

    /**
     * A null logger falls back to the plugin's own.
     */
    public static void log(JavaPlugin plugin, Logger logger, String prefix, Level level, ComponentText text, Throwable error) {
        Logger target = logger != null ? logger : plugin.getLogger();
        target.log(level, (prefix == null ? "" : prefix) + text.plain(), error);
    }
}
