// Stands in for the runtime library loader, which is not served: the libraries are shaded into the
// plug-in jar instead, so build() only checks that each of them loads.
package com.beldezo.inscribe.libs.slimjar.app.builder;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotApplicationBuilder {
    private static final List<String> LIBRARIES = List.of(
            "com.beldezo.inscribe.libs.kyori.adventure.text.minimessage.MiniMessage",
            "com.beldezo.inscribe.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer",
            "com.beldezo.inscribe.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer",
            "com.beldezo.inscribe.libs.gson.Gson",
            "com.beldezo.inscribe.libs.tomlj.Toml",
            "com.beldezo.inscribe.libs.bstats.bukkit.Metrics");

    private final JavaPlugin plugin;

    public SpigotApplicationBuilder(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void build() {
        for (String name : LIBRARIES) {
            try {
                Class.forName(name, false, plugin.getClass().getClassLoader());
            } catch (ClassNotFoundException | LinkageError exception) {
                throw new RuntimeException("Runtime library is missing: " + name, exception);
            }
        }
    }
}
