// Stand-in for Minecraft's ResourceManager: only what ItemBeacon and the launcher call.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Finds assets/<namespace>/<path> first in the resource pack folders <gameDir>/resourcepacks/<name>/
 * (by folder name; the folder list is taken when the manager is made), then on the class path
 * (the thread's context class loader, then this class's own loader).
 */
public final class ResourceManager {
    private final List<Path> packFolders;

    public ResourceManager() {
        this.packFolders = findPackFolders();
    }

    public Optional<Resource> getResource(Identifier id) {
        String path = id.getPath();
        String asset = "assets/" + id.getNamespace() + "/" + path;
        // "." or ".." segments could leave the assets folder, so such ids never match.
        for (String segment : asset.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return Optional.empty();
            }
        }
        try {
            for (Path folder : packFolders) {
                Path file = folder.resolve(asset);
                if (Files.isRegularFile(file)) {
                    return Optional.of(new Resource(file.toUri().toURL()));
                }
            }
        } catch (MalformedURLException exception) {
            throw new IllegalStateException(exception);
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for (ClassLoader loader : new ClassLoader[] {context, ResourceManager.class.getClassLoader()}) {
            URL url = loader == null ? null : loader.getResource(asset);
            if (url != null) {
                return Optional.of(new Resource(url));
            }
        }
        return Optional.empty();
    }

    /** FileNotFoundException when no pack has the file. */
    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(id.toString());
        }
        return resource.get().open();
    }

    private static List<Path> findPackFolders() {
        Path root;
        try {
            root = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        } catch (RuntimeException | LinkageError exception) {
            return List.of();
        }
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(root)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            System.err.println("[Minecraft] Could not list resource packs in " + root + ": " + exception.getMessage());
            return List.of();
        }
    }
}
