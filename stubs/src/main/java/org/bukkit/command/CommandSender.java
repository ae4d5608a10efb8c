// Stands in for org.bukkit.command.CommandSender (with Permissible folded in).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
