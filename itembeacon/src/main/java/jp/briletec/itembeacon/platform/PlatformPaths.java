/*
 * Finds the game and config directories without a compile-time dependency on any mod loader. Each
 * lookup asks Fabric, then Forge, then NeoForge through reflection and keeps the first answer that
 * is a Path. A loader whose classes are absent makes its probe return null, so the next one is
 * tried.
 */
package jp.briletec.itembeacon.platform;

import java.nio.file.Path;

public final class PlatformPaths {
    private PlatformPaths() {
    }

    public static Path configDir() {
        Path path = fabricPath("getConfigDir");
        if (path != null) {
            return path;
        }
        path = forgePath("CONFIGDIR");
        if (path != null) {
            return path;
        }
        path = neoforgePath("CONFIGDIR");
        if (path != null) {
            return path;
        }
        // When no loader answers, config falls back to gameDir()/config, and gameDir() may itself
        // have fallen back to the working directory.
        return gameDir().resolve("config");
    }

    public static Path gameDir() {
        Path path = fabricPath("getGameDir");
        if (path != null) {
            return path;
        }
        path = forgePath("GAMEDIR");
        if (path != null) {
            return path;
        }
        path = neoforgePath("GAMEDIR");
        if (path != null) {
            return path;
        }
        // Last resort is the process working directory, made absolute and normalized so callers
        // get a stable path.
        return Path.of(".").toAbsolutePath().normalize();
    }

    private static Path fabricPath(String methodName) {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object value = loaderClass.getMethod(methodName).invoke(loader);
            return value instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static Path forgePath(String fieldName) {
        try {
            Object enumValue = Class.forName("net.minecraftforge.fml.loading.FMLPaths")
                    .getField(fieldName)
                    .get(null);
            // The static field holds an object whose get() returns the directory. get() is looked
            // up on that object's runtime class.
            Object value = enumValue.getClass().getMethod("get").invoke(enumValue);
            return value instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static Path neoforgePath(String fieldName) {
        try {
            Object enumValue = Class.forName("net.neoforged.fml.loading.FMLPaths")
                    .getField(fieldName)
                    .get(null);
            // Same probe as forgePath, against the NeoForge package.
            Object value = enumValue.getClass().getMethod("get").invoke(enumValue);
            return value instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
