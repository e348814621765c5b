/*
 * Chooses a bundled runtime jar for the running Minecraft version, copies it into a per-variant
 * cache under the game directory, adds it to the launcher classpath and registers two mixin
 * configs. The entrypoints then reach runtime classes through invokeNoArg, which calls
 * ensureConfigured first, so setup runs once whichever entrypoint arrives first. The configured
 * flag and selectedVariant are shared static state written only inside the synchronized
 * ensureConfigured. The jar is found under a stable resource name, or else by scanning the code
 * source and class loader resources for any jar in the variant's directory.
 */
package jp.briletec.itembeacon.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.mixin.Mixins;

final class ItemBeaconRuntime {
    private static final String MOD_ID = "itembeacon";
    private static final String DISPLAY_NAME = "ItemBeacon";
    private static final String RUNTIME_ROOT = "META-INF/itembeacon/runtime";
    private static final String RUNTIME_JAR_NAME = "itembeacon-runtime.jar";
    private static final String[] MIXIN_CONFIGS = new String[]{
        MOD_ID + ".mixins.json",
        MOD_ID + ".client.mixins.json"
    };

    /**
     * Set only after every setup step succeeds, so a failed attempt leaves it false and a later
     * call retries the whole setup.
     */
    private static boolean configured;
    private static RuntimeVariant selectedVariant;

    private ItemBeaconRuntime() {
    }

    static synchronized void ensureConfigured() {
        if (configured) {
            return;
        }

        // Falls back to an empty string when no "minecraft" mod container exists; select then
        // rejects it, and that exception escapes outside the try block.
        String minecraftVersion = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("");
        selectedVariant = RuntimeVariant.select(minecraftVersion);

        try {
            // For version 1.21.4 this becomes <gameDir>/.fabric/itembeacon-universal/mc-1_21.
            Path cacheDir = FabricLoader.getInstance()
                .getGameDir()
                .resolve(".fabric")
                .resolve(MOD_ID + "-universal")
                .resolve(selectedVariant.cacheKey());
            Files.createDirectories(cacheDir);
            addBundledJar(cacheDir);
            // The mixin configs are registered only after the runtime jar has been added to the
            // classpath.
            for (String mixinConfig : MIXIN_CONFIGS) {
                Mixins.addConfiguration(mixinConfig);
            }
            configured = true;
            System.out.println("[" + DISPLAY_NAME + "] Selected runtime " + selectedVariant.directory() + " for Minecraft " + minecraftVersion + ".");
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare ItemBeacon runtime for " + minecraftVersion + ".", exception);
        }
    }

    static void invokeNoArg(String className, String methodName) {
        ensureConfigured();
        try {
            // Class.forName uses this class's loader, so the target must be reachable from it once
            // the runtime jar is on the launcher classpath; the method must be public and take no
            // arguments.
            Class<?> type = Class.forName(className);
            Object instance = type.getDeclaredConstructor().newInstance();
            type.getMethod(methodName).invoke(instance);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("ItemBeacon runtime entrypoint failed: " + className + "#" + methodName, cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("ItemBeacon runtime entrypoint not found: " + className + "#" + methodName, exception);
        }
    }

    private static void addBundledJar(Path cacheDir) throws IOException {
        Path jarPath = extractRuntimeJar(selectedVariant.directory(), cacheDir);
        FabricLauncherBase.getLauncher().addToClassPath(jarPath);
    }

    /**
     * The copy always lands at the fixed name itembeacon-runtime.jar, whichever resource was
     * chosen, and REPLACE_EXISTING overwrites the cached copy on every launch.
     */
    private static Path extractRuntimeJar(String directory, Path cacheDir) throws IOException {
        String resourceName = resolveRuntimeResource(directory);
        Path output = cacheDir.resolve(RUNTIME_JAR_NAME);
        try (InputStream input = ItemBeaconRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing bundled runtime jar: " + resourceName);
            }
            Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
        }
        return output;
    }

    private static String resolveRuntimeResource(String directory) throws IOException {
        // For directory 1_21 the stable resource is
        // META-INF/itembeacon/runtime/1_21/itembeacon-runtime.jar.
        String runtimeDirectory = RUNTIME_ROOT + "/" + directory;
        String stableResource = runtimeDirectory + "/" + RUNTIME_JAR_NAME;
        if (resourceExists(stableResource)) {
            return stableResource;
        }

        List<String> candidates = listRuntimeJarResources(runtimeDirectory);
        if (!candidates.isEmpty()) {
            // The list is already sorted, so the first entry is the preferred candidate.
            return candidates.get(0);
        }

        throw new IOException("Missing bundled runtime jar under " + runtimeDirectory + " (expected " + stableResource + " or any *.jar).");
    }

    private static boolean resourceExists(String resourceName) throws IOException {
        try (InputStream input = ItemBeaconRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            return input != null;
        }
    }

    private static List<String> listRuntimeJarResources(String runtimeDirectory) throws IOException {
        List<String> candidates = new ArrayList<>();

        // The code source is either this mod's jar or a classes directory, so the runtime
        // directory is resolved relative to it.
        scanRuntimeLocation(ItemBeaconRuntime.class.getProtectionDomain().getCodeSource().getLocation(), runtimeDirectory, candidates);

        Enumeration<URL> resources = ItemBeaconRuntime.class.getClassLoader().getResources(runtimeDirectory);
        while (resources.hasMoreElements()) {
            scanRuntimeLocation(resources.nextElement(), runtimeDirectory, candidates);
        }

        // Jars with the stable name come first, the rest in natural order.
        return candidates.stream()
            .distinct()
            .sorted(Comparator.comparing((String name) -> !name.endsWith("/" + RUNTIME_JAR_NAME))
                .thenComparing(Comparator.naturalOrder()))
            .toList();
    }

    private static void scanRuntimeLocation(URL location, String runtimeDirectory, List<String> candidates) throws IOException {
        if (location == null) {
            return;
        }

        try {
            // A file URL is either a jar file or a directory; other protocols besides jar are
            // ignored.
            if ("file".equals(location.getProtocol())) {
                Path path = Path.of(location.toURI());
                if (Files.isRegularFile(path)) {
                    scanRuntimeJarFile(path, runtimeDirectory, candidates);
                } else {
                    scanRuntimeDirectory(resolveRuntimeDirectory(path, runtimeDirectory), runtimeDirectory, candidates);
                }
                return;
            }
            if ("jar".equals(location.getProtocol())) {
                // For a jar URL the file part looks like file:/mods/x.jar!/META-INF/..., so the
                // text before "!/" is the outer jar's URL.
                String spec = location.getFile();
                int separator = spec.indexOf("!/");
                if (separator >= 0) {
                    URL jarUrl = new URL(spec.substring(0, separator));
                    scanRuntimeJarFile(Path.of(jarUrl.toURI()), runtimeDirectory, candidates);
                }
            }
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Path.of throws IllegalArgumentException for URIs it cannot map to a path; both cases
            // surface as IOException so callers handle one exception type.
            throw new IOException("Failed to inspect bundled runtime resources at " + location + ".", exception);
        }
    }

    private static Path resolveRuntimeDirectory(Path path, String runtimeDirectory) {
        // Backslashes become forward slashes so the suffix test also works on Windows paths; a
        // class loader resource URL already points at the runtime directory, while a code source
        // root needs it appended.
        String normalizedPath = path.toAbsolutePath().normalize().toString().replace('\\', '/');
        if (normalizedPath.endsWith(runtimeDirectory)) {
            return path;
        }
        return path.resolve(runtimeDirectory);
    }

    /**
     * Lists only the direct children, and prefixes each jar name with the runtime directory so it
     * forms a class loader resource name.
     */
    private static void scanRuntimeDirectory(Path directory, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }

        try (Stream<Path> stream = Files.list(directory)) {
            stream
                .filter(Files::isRegularFile)
                .map(file -> file.getFileName().toString())
                .filter(name -> name.endsWith(".jar"))
                .map(name -> runtimeDirectory + "/" + name)
                .forEach(candidates::add);
        }
    }

    private static void scanRuntimeJarFile(Path jarPath, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isRegularFile(jarPath)) {
            return;
        }

        // Entries in nested subfolders under the prefix also match, since only the start and the
        // .jar ending are tested.
        String prefix = runtimeDirectory + "/";
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".jar")) {
                    candidates.add(name);
                }
            }
        }
    }

    /**
     * directory names the resource subfolder under RUNTIME_ROOT; cacheKey names the cache
     * subfolder under the game directory.
     */
    private record RuntimeVariant(String directory, String cacheKey) {
        private static RuntimeVariant select(String minecraftVersion) {
            // Matching is case-insensitive; a null or empty version matches no branch and throws.
            String normalized = minecraftVersion == null ? "" : minecraftVersion.toLowerCase(Locale.ROOT);
            // The exact or dotted test accepts 1.21 and 1.21.4 but not 1.210; the 26.x checks are
            // plain prefix tests, so 26.3-snapshot selects 26_3.
            if (normalized.equals("1.21") || normalized.startsWith("1.21.")) {
                return new RuntimeVariant("1_21", "mc-1_21");
            }
            if (normalized.startsWith("26.3")) {
                return new RuntimeVariant("26_3", "mc-26_3");
            }
            if (normalized.startsWith("26.2")) {
                return new RuntimeVariant("26_2", "mc-26_2");
            }
            if (normalized.startsWith("26.1")) {
                return new RuntimeVariant("26_1", "mc-26_1");
            }
            throw new IllegalStateException(MOD_ID + " supports Minecraft 1.21.x, 26.1.x, 26.2.x, and 26.3 snapshots, but found " + minecraftVersion + ".");
        }
    }

}
