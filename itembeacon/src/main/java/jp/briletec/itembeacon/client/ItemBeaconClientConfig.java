/*
 * Holds the client's active ItemBeaconConfig, which is loaded from itembeacon.json in the platform
 * config directory when the class initializes. Readers call current() without locking through a
 * volatile field, while publish, save and reload are synchronized, and each of them invalidates
 * the texture cache. Snapshots handed out and configs passed in are deep copies, so editing a
 * snapshot changes nothing live until it is published or saved.
 */
package jp.briletec.itembeacon.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Path;

import jp.briletec.itembeacon.core.ConfigStore;
import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.platform.PlatformPaths;

public final class ItemBeaconClientConfig {
    private static final Gson COPY_GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ConfigStore STORE = new ConfigStore(PlatformPaths.configDir().resolve("itembeacon.json"));
    /**
     * Replaced as a whole and never changed in place, so callers that compare configs by reference
     * see every change.
     */
    private static volatile ItemBeaconConfig current = STORE.load();

    private ItemBeaconClientConfig() {
    }

    public static ItemBeaconConfig current() {
        return current;
    }

    public static synchronized ItemBeaconConfig snapshot() {
        return copyOf(current);
    }

    /**
     * Applies a sanitized copy right away without writing the file.
     */
    public static synchronized void publish(ItemBeaconConfig config) {
        current = copyOf(config).sanitize();
        ItemBeaconTextureCache.invalidate();
    }

    /**
     * The file is written before current is replaced, so if the save throws, the live config stays
     * as it was.
     */
    public static synchronized void save(ItemBeaconConfig config) throws IOException {
        ItemBeaconConfig safe = copyOf(config).sanitize();
        STORE.save(safe);
        current = safe;
        ItemBeaconTextureCache.invalidate();
    }

    public static synchronized void reload() {
        current = STORE.load();
        ItemBeaconTextureCache.invalidate();
    }

    public static Path configFile() {
        return STORE.configFile();
    }

    /**
     * Deep copy made by a JSON round trip, so only fields Gson serializes are kept; a null source
     * or a null parse result gives the defaults.
     */
    static ItemBeaconConfig copyOf(ItemBeaconConfig source) {
        if (source == null) return ItemBeaconConfig.defaults();
        ItemBeaconConfig copy = COPY_GSON.fromJson(COPY_GSON.toJson(source), ItemBeaconConfig.class);
        return copy == null ? ItemBeaconConfig.defaults() : copy;
    }
}
