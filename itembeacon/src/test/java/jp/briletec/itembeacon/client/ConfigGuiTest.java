/*
 * Tests that drive ItemBeaconConfigGui through its widgets, found by their labels, and check where
 * each change lands: the draft from editingConfig, the live config from
 * ItemBeaconClientConfig.current, and the JSON file written on Apply. Each test starts with no
 * screen and no settings file, the open-settings key on its default, and an empty list of key
 * mappings. It then opens the settings screen with no parent. Labels carry the current value, so
 * finding a widget by its new label also checks the value.
 */
package jp.briletec.itembeacon.client;

import static jp.briletec.itembeacon.client.TestGame.click;
import static jp.briletec.itembeacon.client.TestGame.drawn;
import static jp.briletec.itembeacon.client.TestGame.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import jp.briletec.itembeacon.client.compat.ItemBeaconConfigMenu;
import jp.briletec.itembeacon.core.CountMode;
import jp.briletec.itembeacon.core.DisplayCondition;
import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.RarityTier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings screen driven through its widgets, as a player would. */
class ConfigGuiTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeAll
    static void useTempGameDir() {
        TestGame.use();
    }

    @BeforeEach
    void startClean() throws IOException {
        // Closes any screen, deletes the settings file and reloads, before the tick.
        TestGame.resetSettings();
        minecraft.tick();
        // keyRebindingTakesEffect changes this key, so it is reset for the tests that follow.
        ItemBeaconKeyBindings.OPEN_CONFIG.setKey(ItemBeaconKeyBindings.OPEN_CONFIG.getDefaultKey());
        // With no mappings, key clicks do nothing until a test installs the mapping itself.
        minecraft.options.keyMappings = new KeyMapping[0];
        minecraft.setScreen(ItemBeaconConfigGui.create(null));
    }

    @Test
    void rowsEditDraftAndLiveConfigAndApplySaves() throws IOException {
        press("Enabled: On");
        // A single click changes both the draft and the live config.
        assertFalse(ItemBeaconConfigGui.editingConfig().enabled);
        assertFalse(live().enabled);
        assertTrue(find("Enabled: Off").isActive());
        // A right click steps the value down by one (64 to 63); the two left clicks that follow
        // step it up to 65.
        click(find("Render Distance: 64.0"), 1);
        press("Render Distance: 63.0");
        press("Render Distance: 64.0");
        assertEquals(65.0, live().performance.renderDistance);
        press("Particles: Both");
        // A right click cycles back the way the left click came, from Rising Only to Both.
        click(find("Particles: Rising Only"), 1);
        find("Particles: Both");

        press("Condition");
        EditBox common = (EditBox) find("Common Color");
        click(common, 0);
        // Six backspaces clear the six-digit hex, and "zz" is not a colour, so the box turns red.
        type("\b\b\b\b\b\bzz");
        assertEquals(0xFFFF7070, common.getTextColor());
        type("\b\b12ab4f");
        // Two backspaces remove "zz", and the valid hex reaches the live config at once, with the
        // text back in normal grey.
        assertEquals(0x12AB4F, live().rarity.colorFor(RarityTier.COMMON));
        assertEquals("12ab4f", common.getValue());
        assertEquals(0xFFE0E0E0, common.getTextColor());

        press("Apply");
        // Apply closes the screen to its null parent.
        assertNull(minecraft.screen);
        // The file is read back as JSON to check what Apply wrote.
        JsonObject saved = JsonParser.parseString(Files.readString(ItemBeaconClientConfig.configFile())).getAsJsonObject();
        assertFalse(saved.get("enabled").getAsBoolean());
        assertEquals(65.0, saved.getAsJsonObject("performance").get("renderDistance").getAsDouble());
    }

    @Test
    void cancelAndEscapeRestoreTheLiveConfig() {
        press("Enabled: On");
        assertFalse(live().enabled);
        // Cancel puts back the config the screen opened with.
        press("Cancel");
        assertNull(minecraft.screen);
        assertTrue(live().enabled);
        // Cancel writes no settings file.
        assertFalse(Files.exists(ItemBeaconClientConfig.configFile()));

        minecraft.setScreen(ItemBeaconConfigGui.create(null));
        press("Frustum Culling: On");
        assertFalse(live().performance.frustumCulling);
        // Escape does the same as Cancel.
        screen().keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE));
        assertNull(minecraft.screen);
        assertTrue(live().performance.frustumCulling);
    }

    @Test
    void resetGivesDefaultsAndKeepsTheTab() {
        press("Beacon");
        press("Beam Length: 2.00");
        press("Beam Enabled: On");
        // One left click adds 0.01 to the beam length.
        assertEquals(2.01, live().beacon.length, 1e-9);
        Screen before = screen();
        press("Reset");
        assertEquals(json(ItemBeaconConfig.defaults()), json(live()));
        // The new screen only appears after a tick.
        minecraft.tick();
        assertNotSame(before, screen());
        // The Beacon tab is inactive because it is the tab being shown.
        assertFalse(find("Beacon").isActive());
        // The rows show their default values again after the reset.
        find("Beam Length: 2.00");
        find("Beam Enabled: On");
    }

    @Test
    void conditionAndCountModeRebuildTheRows() {
        press("Condition");
        find("Rarity: ");
        Screen before = screen();
        press("Condition: Rarity");
        // Changing the condition rebuilds the screen, so the rows shown match the new condition.
        assertNotSame(before, screen());
        assertEquals(DisplayCondition.ITEM_TYPE, live().displayCondition);
        find("Item Type: ");
        assertFalse(has("Rarity: "));
        press("Condition: Item Type");
        press("Count Mode: At Least");
        // Count mode cycles At Least, At Most, Range.
        press("Count Mode: At Most");
        assertEquals(CountMode.RANGE, live().count.mode);
        // Range replaces the single Count row with a minimum row and a maximum row.
        find("Minimum Count: 1");
        find("Maximum Count: 64");
        assertFalse(has("Count: "));
        assertFalse(find("Condition").isActive());
    }

    @Test
    void keyRebindingTakesEffect() {
        press("Open Settings Key: B");
        // While waiting for a key, the button label and a hint line both show it.
        find("Open Settings Key: > Press a key <");
        assertTrue(drawn().contains("Press a key to bind it"));
        screen().keyPressed(new KeyEvent(InputConstants.getKey("k").getValue()));
        find("Open Settings Key: K");
        // Cancel closes the screen; the check below shows that the new key is still used.
        press("Cancel");

        minecraft.options.keyMappings = new KeyMapping[]{ItemBeaconKeyBindings.OPEN_CONFIG};
        KeyMapping.click(InputConstants.getKey("b"));
        // The old key B no longer opens anything.
        ItemBeaconClient.onClientTick(minecraft);
        assertNull(minecraft.screen);
        KeyMapping.click(InputConstants.getKey("k"));
        ItemBeaconClient.onClientTick(minecraft);
        // The rebound key K opens the settings screen.
        assertTrue(minecraft.screen.getTitle().getString().contains("ItemBeacon"));
    }

    @Test
    void keyNeverReplacesAScreenAndModMenuReturnsToItsParent() {
        Screen parent = screen();
        minecraft.options.keyMappings = new KeyMapping[]{ItemBeaconKeyBindings.OPEN_CONFIG};
        KeyMapping.click(InputConstants.getKey("b"));
        ItemBeaconClient.onClientTick(minecraft);
        // The key does nothing while a screen is already open.
        assertSame(parent, screen());

        minecraft.setScreen(new ItemBeaconConfigMenu().getModConfigScreenFactory().create(parent));
        assertNotSame(parent, screen());
        press("Apply");
        // Apply returns to the parent passed to the Mod Menu factory.
        assertSame(parent, screen());
    }

    @Test
    void itemListSelectsColoursAndSearches() {
        press("Items");
        // 21 rows, 15 of them shown.
        assertTrue(drawn().contains("Rows 1-15 of 21"));
        // A negative vertical scroll moves the view down one row.
        screen().mouseScrolled(100, 200, 0, -1);
        assertTrue(drawn().contains("Rows 2-16 of 21"));

        click(find("Search"), 0);
        type("diamond");
        List<String> text = drawn();
        assertTrue(text.contains("Diamond Sword") && text.contains("Diamond Helmet"));
        assertFalse(text.contains("Stick"));
        // Only the two matching items have their Off toggles on screen.
        assertEquals(2, screen().children().stream().filter(widget -> label(widget).endsWith(": Off")).count());

        press("Diamond Sword: Off");
        assertTrue(live().selectedItemIds.contains("minecraft:diamond_sword"));
        click(find("Diamond Sword"), 0);
        // The item's colour box edits the same live colour that colorFor reads.
        type("\b\b\b\b\b\b00ff00");
        assertEquals(0x00FF00, live().colorFor("minecraft:diamond_sword"));

        press("Reset");
        // Reset rebuilds the screen on the next tick, keeping the search text and the filtered
        // list.
        minecraft.tick();
        assertEquals("diamond", ((EditBox) find("Search")).getValue());
        find("Diamond Sword: Off");
        assertFalse(drawn().contains("Stick"));
    }

    private static ItemBeaconConfig live() {
        return ItemBeaconClientConfig.current();
    }

    private static String json(ItemBeaconConfig config) {
        return new Gson().toJson(config);
    }

    private Screen screen() {
        return minecraft.screen;
    }

    private static String label(AbstractWidget widget) {
        return widget.getMessage().getString();
    }

    private boolean has(String prefix) {
        return screen().children().stream().anyMatch(widget -> label(widget).startsWith(prefix));
    }

    private void press(String text) {
        click(find(text), 0);
    }

    /** Backspace is written as \b. */
    private void type(String text) {
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // A '\b' becomes a Backspace key press; every other character is sent as a typed
            // character.
            if (character == '\b') {
                screen().keyPressed(new KeyEvent(InputConstants.KEY_BACKSPACE));
            } else {
                screen().charTyped(new CharacterEvent(character));
            }
        }
    }
}
