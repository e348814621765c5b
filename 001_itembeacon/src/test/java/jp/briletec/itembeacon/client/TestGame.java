package jp.briletec.itembeacon.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** One game folder for every test class in the JVM, since ItemBeaconClientConfig reads its path once. */
final class TestGame {
    static final Path DIR = createDir();

    private TestGame() {
    }

    static void use() {
        FabricLoaderImpl.INSTANCE.setGameDir(DIR);
    }

    private static Path createDir() {
        try {
            return Files.createTempDirectory("itembeacon-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
