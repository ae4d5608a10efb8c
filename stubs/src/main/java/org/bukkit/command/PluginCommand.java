// Stands in for org.bukkit.command.PluginCommand: a plugin.yml command and its handlers.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    // Like Bukkit, the executor completes when it is also a TabCompleter and no completer is set.
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter handler = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = handler == null ? null : handler.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
