// Stands in for Paper's GlobalRegionScheduler; off Folia it runs on the main thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
    void cancelTasks(Plugin plugin);
}
