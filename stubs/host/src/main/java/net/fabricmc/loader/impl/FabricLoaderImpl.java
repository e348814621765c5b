// Stand-in for Fabric Loader's loader: holds what the stand-in launcher read from each fabric.mod.json.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private ClassLoader classLoader = FabricLoaderImpl.class.getClassLoader();

    private FabricLoaderImpl() {
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** Entrypoints maps a key such as "main" to the class names declared for it. */
    public Mod addMod(String id, String name, String version, Map<String, List<String>> entrypoints) {
        Mod mod = new Mod(id, name, version, entrypoints);
        mods.putIfAbsent(id, mod);
        return mods.get(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // Fabric Loader creates the config folder when it is missing; here the path is only
        // resolved, and the folder may not exist.
        return gameDir.resolve("config");
    }

    /** Each entrypoint class is loaded through the game class loader and created on every call. */
    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (Mod mod : mods.values()) {
            for (String className : mod.entrypoints.getOrDefault(key, List.of())) {
                try {
                    // Fabric Loader creates each entrypoint instance once and returns that same
                    // instance on later calls, and it reports a failure as an EntrypointException
                    // rather than an IllegalStateException.
                    Object instance = Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
                    T entrypoint = type.cast(instance);
                    result.add(new EntrypointContainer<>() {
                        @Override
                        public T getEntrypoint() {
                            return entrypoint;
                        }

                        @Override
                        public ModContainer getProvider() {
                            return mod;
                        }
                    });
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of " + mod.id, exception);
                }
            }
        }
        return result;
    }

    /** Public, like the real containers, because the mod reads them by reflection through getClass(). */
    public static final class Mod implements ModContainer, ModMetadata, Version {
        private final String id;
        private final String name;
        private final String version;
        private final Map<String, List<String>> entrypoints;

        private Mod(String id, String name, String version, Map<String, List<String>> entrypoints) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.entrypoints = entrypoints;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }
}
