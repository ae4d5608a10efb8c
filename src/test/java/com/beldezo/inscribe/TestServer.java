package com.beldezo.inscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import standin.StandInServer;

public final class TestServer {
    public static StandInServer start(Path dir) {
        try {
            Path plugins = Files.createDirectories(dir.resolve("plugins"));
            Files.copy(Path.of(System.getProperty("inscribe.jar")), plugins.resolve("Inscribe.jar"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return StandInServer.start(dir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
