// Stands in for the server's player: inventory, open menu, experience, game mode and permissions.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.GameMode;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final StandInInventory.PlayerSlots inventory = new StandInInventory.PlayerSlots(this);
    // With no menu open the view shows the 2x2 crafting grid, as on the server.
    private final View base = new View(new StandInInventory(this, 5, "Crafting", 0), inventory, this, "Crafting");
    private volatile InventoryView view = base;
    volatile boolean online = true;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile int level, total;
    private volatile float exp;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    record View(Inventory top, Inventory bottom, HumanEntity player, String title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
    }

    boolean menuOpen() { return view != base; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPermission(String permission) { return server.permitted(this, permission); }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] ", message); }
    @Override public void sendActionBar(String message) { server.print("[action bar " + name + "] ", message); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getTotalExperience() { return total; }
    @Override public void setTotalExperience(int exp) { total = exp; }

    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        view = new View(menu, inventory, this, menu instanceof StandInInventory s ? s.title : "");
        return view;
    }

    // Switches back first so a close handler that closes again does not recurse.
    @Override
    public void closeInventory() {
        InventoryView old = view;
        if (old == base) return;
        view = base;
        server.callEvent(new InventoryCloseEvent(old));
    }

    // Paper's entity scheduler; tasks of a player who left run `retired` instead.
    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                return online && server.region(plugin, task -> run.run(), retired, delay, StandInPlayer.this) != null;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return online ? server.region(plugin, task, retired, 1, StandInPlayer.this) : null;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return online ? server.region(plugin, task, retired, delay, StandInPlayer.this) : null;
            }
        };
    }
}
