// Stands in for org.bukkit.event.HandlerList; the stand-in server keeps the handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() instanceof standin.StandInServer server) server.unregisterAll(plugin);
    }
}
