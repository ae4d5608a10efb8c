package com.beldezo.inscribe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Base of the tests that drive the packaged plug-in inside the stand-in server, one folder a test.
 */
public abstract class TestServer {
    @TempDir
    protected Path dir;
    protected StandInServer server;

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Copies the packaged jar into the folder's plugins/ and starts (or restarts) the server there. */
    protected StandInServer start() {
        try {
            Path plugins = Files.createDirectories(dir.resolve("plugins"));
            Files.copy(Path.of(System.getProperty("inscribe.jar")), plugins.resolve("Inscribe.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        server = StandInServer.start(dir);
        return server;
    }

    protected Path data(String name) {
        return dir.resolve("plugins/Inscribe").resolve(name);
    }
}
