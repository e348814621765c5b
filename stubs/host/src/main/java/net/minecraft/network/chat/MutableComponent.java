// Stand-in for Minecraft's MutableComponent: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Literal text or a translation key with arguments, followed by the appended parts. */
public final class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] arguments;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] arguments) {
        this.literal = literal;
        this.key = key;
        this.arguments = arguments;
    }

    public MutableComponent append(Component component) {
        siblings.add(component);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(key == null ? literal : translate());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public String toString() {
        // Gives the plain resolved text, whereas the game's MutableComponent gives a debug form of
        // its contents, siblings and style.
        return getString();
    }

    private String translate() {
        // Only the en_us tables found on the class path are read, whereas the game looks keys up
        // in the selected language loaded from resource packs, with en_us behind it.
        String pattern = Language.lookup(key);
        if (pattern == null) {
            return key;
        }
        if (arguments.length == 0) {
            return pattern;
        }
        Object[] rendered = new Object[arguments.length];
        for (int index = 0; index < arguments.length; index++) {
            rendered[index] = arguments[index] instanceof Component component ? component.getString() : arguments[index];
        }
        try {
            return String.format(Locale.ROOT, pattern, rendered);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    /**
     * The en_us tables, one per class loader. A key that is missing triggers a new scan when the
     * class path has gained a root since the last one (a mod jar added at launch).
     */
    private static final class Language {
        private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
        private static final Map<ClassLoader, Language> BY_LOADER = new WeakHashMap<>();

        private Set<String> scannedRoots = Set.of();
        private Map<String, String> entries = Map.of();

        static String lookup(String key) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Component.class.getClassLoader();
            }
            Language language;
            synchronized (BY_LOADER) {
                language = BY_LOADER.computeIfAbsent(loader, ignored -> new Language());
            }
            return language.get(loader, key);
        }

        private synchronized String get(ClassLoader loader, String key) {
            String value = entries.get(key);
            if (value == null) {
                Set<String> roots = roots(loader);
                if (!roots.equals(scannedRoots)) {
                    scannedRoots = roots;
                    entries = load(loader, roots);
                    value = entries.get(key);
                }
            }
            return value;
        }

        /** Roots of every jar or folder with an assets directory, a manifest or a mod file, as URL text ending in '/'. */
        private static Set<String> roots(ClassLoader loader) {
            Set<String> roots = new LinkedHashSet<>();
            for (String probe : List.of("assets", "META-INF/MANIFEST.MF", "fabric.mod.json")) {
                try {
                    for (URL url : Collections.list(loader.getResources(probe))) {
                        String text = url.toString();
                        if (text.endsWith(probe)) {
                            roots.add(text.substring(0, text.length() - probe.length()));
                        }
                    }
                } catch (IOException ignored) {
                    // A root that can't be listed adds nothing.
                }
            }
            return roots;
        }

        /** Finds the namespaces with an en_us.json, then merges every copy of each; the first copy of a key wins. */
        private static Map<String, String> load(ClassLoader loader, Set<String> roots) {
            Set<String> namespaces = new LinkedHashSet<>();
            for (String root : roots) {
                try {
                    collectNamespaces(root, namespaces);
                } catch (IOException | UncheckedIOException | URISyntaxException ignored) {
                    // Unreadable roots are skipped.
                }
            }
            Map<String, String> merged = new HashMap<>();
            for (String namespace : namespaces) {
                try {
                    for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                                if (entry.getValue().isJsonPrimitive()) {
                                    merged.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A broken language file is skipped.
                }
            }
            return merged;
        }

        private static void collectNamespaces(String root, Set<String> namespaces) throws IOException, URISyntaxException {
            if (root.startsWith("jar:") && root.endsWith("!/")) {
                try (JarFile jar = new JarFile(Path.of(new URI(root.substring(4, root.length() - 2))).toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        Matcher matcher = LANG_ENTRY.matcher(entry.getName());
                        if (matcher.matches()) {
                            namespaces.add(matcher.group(1));
                        }
                    }
                }
            } else if (root.startsWith("file:")) {
                Path assets = Path.of(new URI(root)).resolve("assets");
                if (!Files.isDirectory(assets)) {
                    return;
                }
                try (Stream<Path> children = Files.list(assets)) {
                    children.filter(child -> Files.isRegularFile(child.resolve("lang").resolve("en_us.json")))
                            .forEach(child -> namespaces.add(child.getFileName().toString()));
                }
            }
        }
    }
}
