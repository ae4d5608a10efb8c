// Stands in for the server's player: inventory, open menu, experience, game mode and permissions.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.*;

final class StandInPlayer implements Player, InventoryHolder {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final StandInInventory.PlayerSlots inventory = new StandInInventory.PlayerSlots(this);
    // With no menu open the view shows the 2x2 crafting grid, as on the server.
    private final View base = new View(new StandInInventory(this, 5, "Crafting", 0), "Crafting");
    private volatile InventoryView view = base;
    volatile boolean online = true;
    volatile GameMode mode = GameMode.SURVIVAL;
    volatile boolean sneaking;
    private volatile int level, total;
    private volatile float exp;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    record View(Inventory getTopInventory, String getTitle) implements InventoryView {
    }

    boolean menuOpen() { return view != base; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPermission(String permission) { return server.permitted(this, permission); }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] ", message); }
    @Override public void sendActionBar(String message) { server.print("[action bar " + name + "] ", message); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getTotalExperience() { return total; }
    @Override public void setTotalExperience(int exp) { total = exp; }

    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        return view = new View(menu, menu instanceof StandInInventory s ? s.title : "");
    }

    // Switches back first so a close handler that closes again does not recurse.
    @Override
    public void closeInventory() {
        InventoryView old = view;
        if (old == base) return;
        view = base;
        server.callEvent(new InventoryCloseEvent(old, this));
    }

    // Paper's entity scheduler: a task whose player left runs `retired` instead.
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, run, retired, delay) -> online && server.runTaskLater(plugin, () -> {
            if (online) run.run();
            else if (retired != null) retired.run();
        }, delay) != null;
    }
}
