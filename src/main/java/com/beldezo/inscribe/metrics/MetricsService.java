/*
 * Holds at most one bStats Metrics instance for the plug-in: reconfigure(true) creates it when
 * absent, reconfigure(false) shuts it down and drops it, and close is reconfigure(false).
 */
package com.beldezo.inscribe.metrics;

import com.beldezo.inscribe.libs.bstats.bukkit.Metrics;

import org.bukkit.plugin.java.JavaPlugin;

/** bStats usage statistics, started and shut down as the metrics.enabled setting changes. */
public final class MetricsService implements AutoCloseable {
    private static final int PLUGIN_ID = 34581;

    private final JavaPlugin plugin;
    private Metrics metrics;

    public MetricsService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Synchronized with initialized; a call with the current state does nothing, so repeating it
     * with an unchanged setting is harmless.
     */
    public synchronized void reconfigure(boolean enabled) {
        if (enabled && metrics == null) {
            metrics = new Metrics(plugin, PLUGIN_ID);
        } else if (!enabled && metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }

    public synchronized boolean initialized() {
        return metrics != null;
    }

    @Override
    public void close() {
        reconfigure(false);
    }
}
