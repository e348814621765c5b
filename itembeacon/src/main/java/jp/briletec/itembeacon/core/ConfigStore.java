package jp.briletec.itembeacon.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads and writes the settings file as indented JSON. */
public final class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;

    public ConfigStore(Path file) {
        this.file = file;
    }

    public Path configFile() {
        return file;
    }

    /**
     * Never throws: a missing file gives defaults silently, an unreadable or malformed one (also
     * an empty one) gives defaults after one error line. Otherwise every validate() problem is
     * printed and the sanitized config returned.
     */
    public ItemBeaconConfig load() {
        if (!Files.exists(file)) {
            return ItemBeaconConfig.defaults();
        }
        ItemBeaconConfig config;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, ItemBeaconConfig.class);
            if (config == null) {
                throw new JsonParseException("the file holds no JSON object");
            }
        } catch (IOException | RuntimeException exception) {
            // Gson messages span several lines; they are joined so the error stays on one line.
            System.err.println("[ItemBeacon] Could not read " + file + ", using defaults: "
                    + String.valueOf(exception.getMessage()).replaceAll("\\s*\\R\\s*", " "));
            return ItemBeaconConfig.defaults();
        }
        for (String problem : config.validate()) {
            System.err.println("[ItemBeacon] " + file + ": " + problem + "; repaired");
        }
        return config.sanitize();
    }

    public void save(ItemBeaconConfig config) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, GSON.toJson(config), StandardCharsets.UTF_8);
    }
}
