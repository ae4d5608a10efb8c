package com.beldezo.inscribe.libs.volmlib.util.inventorygui;

import com.beldezo.inscribe.libs.volmlib.util.bukkit.BukkitInventoryViews;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Closes a fixed set of player inventory views once, for plugin shutdown, and reports one combined
 * completion.
 */
public final class BukkitInventoryShutdown {
    private final Plugin plugin;
    private final List<CloseTask> tasks;
    private final CompletableFuture<Void> completion;
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Creates a shutdown drain for {@code views}.
     *
     * @param plugin the plugin used to schedule cleanup
     * @param views the owned inventory views to close
     */
    public BukkitInventoryShutdown(Plugin plugin, Collection<View> views) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // The views are copied before iteration, so later changes to the caller's collection don't
        // alter the task set.
        this.tasks = new ArrayList<>(views.size());
        List<CompletableFuture<Void>> completions = new ArrayList<>(views.size());
        for (View view : List.copyOf(views)) {
            CloseTask task = new CloseTask(view);
            tasks.add(task);
            completions.add(task.completion);
        }
        // Completes only after every task settles; with no views it is already complete.
        this.completion = CompletableFuture.allOf(completions.toArray(CompletableFuture[]::new));
    }

    /**
     * Closes every supplied owned inventory as plugin cleanup.
     *
     * @param plugin the plugin whose inventories are being drained
     * @param views the owned inventory views
     */
    public static void drain(Plugin plugin, Collection<View> views) {
        // Shutdown path uses closeOwned, so nothing is submitted to other regions; failures are
        // only logged.
        new BukkitInventoryShutdown(plugin, views).closeOwned().whenComplete((ignored, error) -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not close every inventory during plugin shutdown", error);
            }
        });
    }

    /**
     * Schedules every inventory close through its player's entity scheduler.
     * Tasks retired by the entity scheduler are settled successfully.
     *
     * @return completion for all inventory closes
     */
    public CompletableFuture<Void> closeAsync() {
        // Only the first call schedules; later calls just return the shared completion.
        if (started.compareAndSet(false, true)) {
            for (CloseTask task : tasks) {
                task.schedule();
            }
        }
        return completion();
    }

    /**
     * Closes only tasks that can run on the current thread. No foreign-region
     * operation is submitted.
     *
     * @return completion for the inventories closed by this caller
     */
    public CompletableFuture<Void> closeOwned() {
        // Marks started without a compare, so a later closeAsync won't reschedule; tasks already
        // settled skip themselves by state.
        started.set(true);
        for (CloseTask task : tasks) {
            task.closeOwned();
        }
        return completion();
    }

    /**
     * Returns the inventory-drain completion.
     *
     * @return completion for every close task
     */
    public CompletableFuture<Void> completion() {
        // Returns a copy so callers completing or cancelling it can't settle the internal future.
        return completion.copy();
    }

    /**
     * Identifies one inventory view owned by one player.
     *
     * @param player the player whose inventory view is closed
     * @param inventory the top-level inventory being drained
     */
    public record View(Player player, Inventory inventory) {
        public View {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(inventory, "inventory");
        }
    }

    private final class CloseTask {
        private final View view;
        /**
         * 0 = pending, 1 = closing, 2 = settled; every transition out of 0 is a compare-and-set,
         * so the completion is settled once.
         */
        private final AtomicInteger state = new AtomicInteger(0);
        private final CompletableFuture<Void> completion = new CompletableFuture<>();

        private CloseTask(View view) {
            this.view = view;
        }

        private void schedule() {
            if (state.get() != 0) {
                return;
            }
            try {
                // On the owning region the close runs inline, with no scheduler round trip.
                if (FoliaScheduler.isOwnedByCurrentRegion(view.player())) {
                    run();
                    return;
                }
                AtomicBoolean accepted = new AtomicBoolean();
                AtomicBoolean retired = new AtomicBoolean();
                // The retired callback can fire before runEntity returns, so retire waits on
                // accepted; a rejected submission is then reported as a rejection, not a
                // retirement.
                boolean submitted = FoliaScheduler.runEntity(plugin, view.player(), this::run, 0L, () -> {
                    retired.set(true);
                    if (accepted.get()) {
                        retire();
                    }
                });
                if (!submitted) {
                    reject("The inventory owner rejected cleanup");
                    return;
                }
                accepted.set(true);
                // Covers a retirement that happened before accepted was set, which the callback
                // itself skipped.
                if (retired.get()) {
                    retire();
                }
            } catch (RuntimeException | LinkageError exception) {
                fail(exception);
            }
        }

        private void closeOwned() {
            if (state.get() != 0) {
                return;
            }
            try {
                // Only the current region may touch this player, so foreign-owned views fail with
                // RejectedExecutionException.
                if (!FoliaScheduler.isOwnedByCurrentRegion(view.player())) {
                    reject("Plugin shutdown cannot close an inventory owned by another region");
                    return;
                }
                run();
            } catch (RuntimeException | LinkageError exception) {
                fail(exception);
            }
        }

        private void run() {
            // Claims the task; if a retire, fail or earlier run got there first, this is a no-op.
            if (!state.compareAndSet(0, 1)) {
                return;
            }
            try {
                // Closes only if the player still shows this exact inventory (identity check), so
                // a view opened since is left alone.
                if (BukkitInventoryViews.top(view.player().getOpenInventory()) == view.inventory()) {
                    view.player().closeInventory();
                }
                completion.complete(null);
            } catch (RuntimeException | LinkageError exception) {
                completion.completeExceptionally(exception);
            } finally {
                // Settled either way, so schedule and closeOwned stop at their state check.
                state.set(2);
            }
        }

        private void retire() {
            // A retired player counts as done, since their view no longer needs closing.
            if (state.compareAndSet(0, 2)) {
                completion.complete(null);
            }
        }

        private void reject(String reason) {
            fail(new RejectedExecutionException(reason));
        }

        private void fail(Throwable exception) {
            if (state.compareAndSet(0, 2)) {
                completion.completeExceptionally(exception);
            }
        }
    }
}
