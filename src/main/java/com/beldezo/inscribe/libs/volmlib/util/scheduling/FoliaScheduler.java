package com.beldezo.inscribe.libs.volmlib.util.scheduling;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the owning thread: Folia's region schedulers on Folia, the Bukkit main-thread
 * scheduler elsewhere.
 */
public final class FoliaScheduler {
    private static final boolean FOLIA = folia();

    private FoliaScheduler() {
    }

    public static boolean isFolia(Plugin plugin) {
        return FOLIA;
    }

    /**
     * Always schedules, even from the owning thread, so callers can rely on "next tick"; a
     * disabled plugin's task is dropped.
     */
    public static void runGlobal(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) return;
        if (FOLIA) plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
        else plugin.getServer().getScheduler().runTask(plugin, task);
    }

    public static void runEntity(Plugin plugin, Player player, Runnable task) {
        runEntity(plugin, player, task, 0L, null);
    }

    /**
     * Returns false when the plugin is disabled or the scheduler rejects the task; retired runs
     * instead of the task when the player is gone by then.
     */
    public static boolean runEntity(Plugin plugin, Player player, Runnable task, long delayTicks, Runnable retired) {
        if (!plugin.isEnabled()) return false;
        // Folia's entity scheduler needs a delay of at least one tick.
        if (FOLIA) return player.getScheduler().execute(plugin, task, retired, Math.max(1L, delayTicks));
        Runnable guarded = () -> {
            if (player.isOnline()) task.run();
            else if (retired != null) retired.run();
        };
        if (delayTicks <= 0L) plugin.getServer().getScheduler().runTask(plugin, guarded);
        else plugin.getServer().getScheduler().runTaskLater(plugin, guarded, delayTicks);
        return true;
    }

    public static boolean isOwnedByCurrentRegion(Player player) {
        return FOLIA ? Bukkit.isOwnedByCurrentRegion(player) : Bukkit.isPrimaryThread();
    }

    /**
     * Folia entity tasks cannot be cancelled in bulk; they retire when the plugin disables.
     */
    public static void cancelTasks(Plugin plugin) {
        if (FOLIA) plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
        else plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    private static boolean folia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
}
