/*
 * Checks that ConfigStore loads and saves ItemBeaconConfig as JSON in a JUnit temporary directory.
 * Both sides of each comparison are serialized with a plain Gson, so two configs count as equal
 * when every serialized field gives the same JSON. Load reports problems on System.err.
 * capturingErr swaps that stream out so the tests can check what was printed: nothing for a
 * missing file, one prefixed line for corrupt JSON, and a message for each repaired value.
 */
package jp.briletec.itembeacon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {
    /**
     * No pretty printing, so the compact string serves as a comparison key that does not depend on
     * the store's own file layout.
     */
    private static final Gson GSON = new Gson();

    @TempDir
    Path dir;

    /** Runs the action and returns its result, with what it printed to System.err in errors[0]. */
    private static <T> T capturingErr(String[] errors, Supplier<T> action) {
        // The original stream is kept so that the finally block can restore it even if the action
        // throws; without that, later output would go into a dead buffer.
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure everything printed is in the buffer before it is read back
        // with the same charset.
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            return action.get();
        } finally {
            System.setErr(original);
            // Filled in finally, so the captured text is available even after a throw; the
            // one-slot array acts as an out parameter alongside the return value.
            errors[0] = buffer.toString(StandardCharsets.UTF_8);
        }
    }

    private static String json(ItemBeaconConfig config) {
        return GSON.toJson(config);
    }

    @Test
    void missingOrCorruptFileGivesDefaults() throws Exception {
        String defaults = json(ItemBeaconConfig.defaults());
        // The file is never created, so the first load sees a missing file.
        ConfigStore store = new ConfigStore(dir.resolve("itembeacon.json"));
        String[] errors = new String[1];
        assertEquals(defaults, json(capturingErr(errors, store::load)));
        assertEquals("", errors[0]);

        // The JSON is truncated inside an unclosed array.
        Files.writeString(store.configFile(), "{\"enabled\": false, \"beacon\": [");
        assertEquals(defaults, json(capturingErr(errors, store::load)));
        // Corrupt input produces exactly one line, beginning with the "[ItemBeacon]" prefix.
        assertEquals(1, errors[0].lines().count());
        assertTrue(errors[0].startsWith("[ItemBeacon]"));
    }

    @Test
    void outOfRangeValuesAreReportedAndRepaired() throws Exception {
        ConfigStore store = new ConfigStore(dir.resolve("itembeacon.json"));
        // Contains three faults (minimum above maximum, beacon length 500, an id with a space)
        // plus one valid id in mixed case.
        Files.writeString(store.configFile(), """
                {"displayCondition": "COUNT", "count": {"mode": "RANGE", "minimum": 10, "maximum": 2},
                 "beacon": {"length": 500.0}, "selectedItemIds": ["Minecraft:Stone", "bad id"]}
                """);
        String[] errors = new String[1];
        ItemBeaconConfig loaded = capturingErr(errors, store::load);

        assertEquals(DisplayCondition.COUNT, loaded.displayCondition);
        // The bounds are swapped rather than clamped: minimum 10 and maximum 2 load as 2 and 10.
        assertEquals(2, loaded.count.minimum);
        assertEquals(10, loaded.count.maximum);
        // The length of 500 is cut down to 128.0.
        assertEquals(128.0, loaded.beacon.length);
        // The valid id is lowercased and the invalid one is dropped.
        assertEquals("[minecraft:stone]", loaded.selectedItemIds.toString());
        // Messages are matched by substring; the whole captured text is shown if a check fails.
        assertTrue(errors[0].contains("count minimum exceeds maximum"), errors[0]);
        assertTrue(errors[0].contains("beacon length"), errors[0]);
        assertTrue(errors[0].contains("bad id"), errors[0]);
    }

    @Test
    void saveWritesIndentedJsonThatLoadsBack() throws Exception {
        // The "config" subdirectory does not exist yet, so save must create the parent
        // directories.
        ConfigStore store = new ConfigStore(dir.resolve("config").resolve("itembeacon.json"));
        ItemBeaconConfig config = ItemBeaconConfig.defaults();
        config.displayCondition = DisplayCondition.USER_SPECIFIED;
        config.count.mode = CountMode.AT_MOST;
        config.setColor("minecraft:diamond", 0x00FF88);
        // A custom texture selection gives the round trip a nested, non-default value to preserve.
        config.risingParticle.texture = ItemBeaconConfig.TextureSelection.custom("glow", "minecraft:textures/particle/generic_0.png");
        store.save(config);

        String text = Files.readString(store.configFile());
        // Checks the two-space indentation of a top-level key.
        assertTrue(text.contains("\n  \"displayCondition\": \"USER_SPECIFIED\""), text);
        // Reloading what was saved must serialize exactly like the in-memory config.
        assertEquals(json(config), json(store.load()));
    }
}
