// Stand-in for Fabric Loader's launch: loads the mods with Mixin, runs their entrypoints, then starts the stand-in game.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Arguments: --mods JAR_OR_FOLDER (repeatable), --gameDir FOLDER, --mcVersion VERSION (26.1 by default).
 */
public final class StandInLauncher {
    private StandInLauncher() {
    }

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toAbsolutePath().toUri().toURL());
        }
        Path gameDir = Path.of("run");
        String minecraftVersion = "26.1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--mods" -> {
                    for (Path mod : modFiles(Path.of(args[i + 1]))) {
                        urls.add(mod.toAbsolutePath().toUri().toURL());
                    }
                }
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--mcVersion" -> minecraftVersion = args[i + 1];
                // Fabric Loader passes arguments it does not know on to the game; here they end
                // the launch, and the game's main always gets an empty array.
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        Files.createDirectories(gameDir);

        StandInClassLoader loader = new StandInClassLoader(urls.toArray(URL[]::new), StandInLauncher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        FabricLauncherBase.setLauncher(loader);
        FabricLoaderImpl fabric = FabricLoaderImpl.INSTANCE;
        fabric.setGameDir(gameDir);
        fabric.setClassLoader(loader);
        fabric.addMod("minecraft", "Minecraft", minecraftVersion, Map.of());

        StandInMixinService.loader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        readMods(loader, fabric);
        StandInMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        loader.setTransformer(StandInMixinService.transformerFactory.createTransformer());

        try {
            for (EntrypointContainer<PreLaunchEntrypoint> container : fabric.getEntrypointContainers("preLaunch", PreLaunchEntrypoint.class)) {
                container.getEntrypoint().onPreLaunch();
            }
            for (EntrypointContainer<ModInitializer> container : fabric.getEntrypointContainers("main", ModInitializer.class)) {
                container.getEntrypoint().onInitialize();
            }
            for (EntrypointContainer<ClientModInitializer> container : fabric.getEntrypointContainers("client", ClientModInitializer.class)) {
                container.getEntrypoint().onInitializeClient();
            }
            Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException exception) {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        }
    }

    /** A folder stands for the jars in it. */
    private static List<Path> modFiles(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            return List.of(path);
        }
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
    }

    /** Reads every fabric.mod.json the game class loader can see, before any mod code runs. */
    private static void readMods(StandInClassLoader loader, FabricLoaderImpl fabric) throws IOException {
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                    // Fabric Loader also reads an entry's adapter and accepts a value that names a
                    // static field or method after "::"; here each value must name a class with a
                    // no-argument constructor.
                    entrypoints.put(entry.getKey(), strings(entry.getValue().getAsJsonArray(), "value"));
                }
            }
            // Only id, name, version, entrypoints and mixins are read; dependencies, which Fabric
            // Loader checks before launching, are ignored.
            String id = json.get("id").getAsString();
            fabric.addMod(id, json.has("name") ? json.get("name").getAsString() : id,
                json.get("version").getAsString(), entrypoints);
            if (json.has("mixins")) {
                // Fabric Loader skips a mixin config whose entry names the other environment; here
                // every listed config is added.
                strings(json.getAsJsonArray("mixins"), "config").forEach(Mixins::addConfiguration);
            }
        }
    }

    /** Entries are plain strings or objects holding the string under the given name. */
    private static List<String> strings(JsonArray array, String objectKey) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            values.add(element.isJsonObject() ? element.getAsJsonObject().get(objectKey).getAsString() : element.getAsString());
        }
        return values;
    }
}
