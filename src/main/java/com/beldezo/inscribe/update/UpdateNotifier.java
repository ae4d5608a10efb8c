/*
 * Reads release metadata bundled in the plugin jar and registers the library's update service for
 * the repository owner and name it gives. Checks are gated by the build's configured flag combined
 * with the caller's enabled switch. reconfigure() and close() pass straight to the service.
 */
package com.beldezo.inscribe.update;

import com.beldezo.inscribe.libs.volmlib.util.update.BukkitUpdateService;

import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPlugin;

public final class UpdateNotifier implements AutoCloseable {
    private final String repository;
    private final boolean configured;
    private final BukkitUpdateService service;

    /**
     * Throws IOException if the metadata resource is missing, or if a configured repository is not
     * exactly two non-blank parts.
     */
    public UpdateNotifier(JavaPlugin plugin, BooleanSupplier enabled) throws IOException {
        var metadata = new Properties();
        try (var input = plugin.getResource("inscribe-release.properties")) {
            if (input == null) throw new IOException("Missing Inscribe release metadata");
            metadata.load(input);
        }

        repository = metadata.getProperty("repository", "UNCONFIGURED");
        configured = Boolean.parseBoolean(metadata.getProperty("configured", "false"));
        // Repository is expected as "owner/name"; unconfigured builds use placeholder parts.
        var parts = configured ? repository.split("/", -1) : new String[]{"UNCONFIGURED", "UNCONFIGURED"};
        // With limit -1 trailing empty parts are kept, so "owner/" yields a blank second part and
        // is rejected, and "a/b/c" yields three.
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank())
            throw new IOException("Invalid Inscribe release repository: " + repository);

        // The gate lambda reads enabled each time it runs, so later changes to that switch take
        // effect; unconfigured builds always answer false.
        service = BukkitUpdateService.register(
                plugin,
                new BukkitUpdateService.Options(
                        parts[0],
                        parts[1],
                        "inscribe.update",
                        () -> configured && enabled.getAsBoolean()));
    }

    public void reconfigure() {
        service.reconfigure();
    }

    public String repository() {
        return repository;
    }

    public boolean configured() {
        return configured;
    }

    @Override
    public void close() {
        service.close();
    }
}
