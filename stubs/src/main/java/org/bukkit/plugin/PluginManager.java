// Stands in for org.bukkit.plugin.PluginManager; the stand-in server implements it.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin);
    Plugin getPlugin(String name);
}
