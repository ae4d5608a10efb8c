// Stands in for org.bukkit.plugin.java.JavaPlugin; the server hands each plug-in its context.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer.Loaded context;

    // Usable inside subclass constructors: the server sets the context before creating the class.
    public JavaPlugin() {
        context = StandInServer.LOADING.get();
        if (context == null) throw new IllegalStateException("JavaPlugin requires the server's plugin class loader");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public File getDataFolder() { return context.dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return context.description; }
    @Override public Logger getLogger() { return context.logger; }
    @Override public boolean isEnabled() { return context.enabled; }
    @Override public String getName() { return context.description.getName(); }
    @Override public Server getServer() { return context.server; }
    public PluginCommand getCommand(String name) { return context.server.command(name, this); }

    // From the plug-in's own jar, not a cached one.
    public InputStream getResource(String filename) {
        URL url = getClass().getClassLoader().getResource(filename);
        try {
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
