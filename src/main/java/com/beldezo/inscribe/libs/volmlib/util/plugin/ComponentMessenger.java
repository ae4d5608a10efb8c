package com.beldezo.inscribe.libs.volmlib.util.plugin;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends text through the String APIs, which every supported server has.
 */
public final class ComponentMessenger {
    private ComponentMessenger() {
    }

    public static void send(CommandSender sender, ComponentText text) {
        sender.sendMessage(text.legacy());
    }

    public static void sendActionBar(Player player, ComponentText text) {
        player.sendActionBar(text.legacy());
    }
}
