/*
 * Tests that open the texture editor from a settings tab and drive it as a player would: widget
 * clicks, mouse strokes on canvas pixels, typed text and dropped files. Results are checked by
 * exporting the canvas to a PNG and listing its painted pixels, and by reading the status line the
 * editor draws last. Canvas pixels are mapped to mouse positions from the viewport constants and
 * from the fields resolution, zoom, panX and panY. A test that changes the editor's resolution,
 * zoom or pan has to update these fields too, or later strokes land on the wrong pixels.
 */
package jp.briletec.itembeacon.client;

import static jp.briletec.itembeacon.client.TestGame.drawn;
import static jp.briletec.itembeacon.client.TestGame.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.TextureSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The texture editor opened from the settings screen and driven as a player would. */
class TextureEditorScreenTest {
    // The canvas viewport that TextureEditorScreen.init lays out in the 854x480 window.
    private static final int LEFT = 12, TOP = 34, RIGHT = 582, BOTTOM = 444;
    /**
     * The text colour of a box holding invalid input.
     */
    private static final int RED = 0xFFFF7070;

    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Mirror the editor's view: a 16-pixel canvas at 1x zoom with no pan.
     */
    private int resolution = 16;
    private double zoom = 1, panX, panY;

    /**
     * Each test gets its own folder for the files it drops.
     */
    @TempDir
    Path drops;

    @BeforeAll
    static void useTempGameDir() {
        TestGame.use();
    }

    @BeforeEach
    void startClean() throws IOException {
        TestGame.resetSettings();
        minecraft.setScreen(ItemBeaconConfigGui.create(null));
    }

    @Test
    void drawEraseEyedropperUndoRedo() throws IOException {
        // Undo starts out inactive because nothing has been drawn yet.
        openEditor("Beacon Texture", "Open Texture Editor");
        assertFalse(find("Undo").isActive());
        // A left-button stroke paints and a right-button stroke erases.
        stroke(0, 1, 1, 4, 1);
        stroke(1, 2, 1, 3, 1);
        assertEquals(List.of("1,1", "4,1"), exported("beacon"));
        press("Undo");
        assertEquals("Undone", status());
        assertEquals(List.of("1,1", "3,1", "4,1"), exported("beacon"));
        press("Redo");
        assertEquals("Redone", status());
        // After redoing the last step, there is nothing left to redo.
        assertFalse(find("Redo").isActive());
        assertEquals(List.of("1,1", "4,1"), exported("beacon"));

        press("Eyedropper");
        stroke(0, 2, 1);
        // Pixel 2,1 is clear, so the eyedropper picks alpha 0 and sets both the box and the
        // slider.
        assertEquals("Picked alpha 0", status());
        assertEquals("0", box("Alpha").getValue());
        find("Alpha: 0");
        stroke(0, 4, 1);
        // Picking the opaque pixel 4,1 sets alpha 255, shown in the info line.
        assertTrue(drawn().contains("Tool: Eyedropper | Alpha: 255"));
    }

    @Test
    void selectFillClearCopyCutAndPaste() throws IOException {
        openEditor("Beacon Texture", "Open Texture Editor");
        press("Fill");
        assertEquals("Select an area first", status());
        press("Paste");
        assertEquals("Clipboard is empty", status());
        press("Select");
        // Dragging from 2,2 to 3,3 selects a 2x2 area.
        stroke(0, 2, 2, 3, 3);
        press("Fill");
        assertEquals("Selection filled with alpha 255", status());
        press("Copy");
        press("Paste");
        assertEquals("Pasting: drag to move, then Commit", status());
        assertTrue(find("Commit").isActive());
        // Dragging from 3,3 to 7,6 moves the pasted copy by (4,3), from 2,2..3,3 to 6,5..7,6.
        stroke(0, 3, 3, 7, 6);
        press("Commit");
        assertEquals("Paste committed", status());
        List<String> moved = List.of("6,5", "7,5", "6,6", "7,6");
        List<String> both = List.of("2,2", "3,2", "2,3", "3,3", "6,5", "7,5", "6,6", "7,6");
        assertEquals(both, exported("beacon"));

        press("Cut");
        // Cut clears the selected area, leaving only the moved copy.
        assertEquals("Selection cut", status());
        press("Paste");
        stroke(0, 2, 2, 10, 10);
        press("Cancel");
        assertEquals("Paste cancelled", status());
        assertFalse(find("Commit").isActive());
        // A cancelled paste adds nothing, however far it was dragged.
        assertEquals(moved, exported("beacon"));
        press("Paste");
        press("Commit");
        // A new paste committed without dragging lands back at the copied area.
        assertEquals(both, exported("beacon"));
        press("Clear");
        assertEquals("Selection cleared", status());
        // The selection is still 2,2..3,3, so Clear removes that area again.
        assertEquals(moved, exported("beacon"));
    }

    @Test
    void alphaSliderAndBoxZoomPanAndResize() throws IOException {
        openEditor("Beacon Texture", "Open Texture Editor");
        AbstractWidget slider = find("Alpha: 255");
        MouseButtonEvent leftEnd = new MouseButtonEvent(slider.getX() + 4, slider.getY() + 10, 0);
        MouseButtonEvent centre = new MouseButtonEvent(slider.getX() + slider.getWidth() / 2.0, leftEnd.y(), 0);
        minecraft.screen.mouseClicked(leftEnd, false);
        // A click at the slider's left end gives alpha 0.
        assertEquals("0", box("Alpha").getValue());
        minecraft.screen.mouseDragged(centre, centre.x() - leftEnd.x(), 0);
        minecraft.screen.mouseReleased(centre);
        // Dragging to the middle gives 128.
        assertEquals("128", box("Alpha").getValue());
        stroke(0, 0, 0);
        enter("Alpha", "60");
        assertEquals(0xFFE0E0E0, box("Alpha").getTextColor());
        find("Alpha: 60");
        enter("Alpha", "600");
        // 600 is out of range, so the box turns red and the slider stays at 60.
        assertEquals(RED, box("Alpha").getTextColor());
        find("Alpha: 60");
        stroke(0, 1, 0);

        // Zooming at the viewport centre keeps the pan at zero.
        minecraft.screen.mouseScrolled((LEFT + RIGHT) / 2.0, (TOP + BOTTOM) / 2.0, 0, 1);
        zoom = 1.25;
        assertEquals("Zoom: 1.25x", status());
        stroke(0, 3, 3);
        // A middle-button drag of (2,1) cells at 32 pixels a cell pans by (64,32).
        stroke(2, 8, 8, 10, 9);
        panX = 64;
        panY = 32;
        stroke(0, 5, 5);
        // Pixel 0,0 was painted at alpha 128; the later pixels at 60.
        assertEquals(List.of("0,0=128", "1,0=60", "3,3=60", "5,5=60"), exported("beacon"));

        enter("Editor Resolution", "32");
        press("Resize");
        assertEquals("Change Resolution?", title());
        // Cancel leaves the box back at 16.
        press("Cancel");
        assertEquals("16", box("Editor Resolution").getValue());
        enter("Editor Resolution", "32");
        press("Resize");
        press("Change");
        // The new 32x32 canvas starts empty, and its size is stored in the draft config.
        assertEquals("Canvas created: 32x32", status());
        assertEquals(32, ItemBeaconConfigGui.editingConfig().gui.editorResolution);
        resolution = 32;
        zoom = 1;
        panX = panY = 0;
        // The view is reset to 1x with no pan on the new canvas, and the fields follow.
        stroke(0, 31, 31);
        assertEquals(List.of("31,31=60"), exported("beacon"));
    }

    @Test
    void saveBrowseRenameDeleteExportAndPreset() throws IOException {
        Path folder = Files.createDirectories(TestGame.DIR.resolve("config/itembeacon/textures/rising_particle"));
        try (Stream<Path> old = Files.list(folder)) {
            // The folder is emptied so that browsing sees only the files this test saves.
            for (Path file : old.toList()) Files.delete(file);
        }
        // The opener's label shows the currently selected vanilla texture.
        openEditor("Rising Texture", "Selected Texture: minecraft:textures/particle/generic_0.png");
        stroke(0, 0, 0);
        enter("Texture name", "Bad name!");
        press("Save");
        assertEquals("Invalid texture name", status());
        assertEquals(RED, box("Texture name").getTextColor());
        enter("Texture name", "dim");
        press("Save");
        assertEquals("Saved dim", status());
        assertTrue(drawn().contains("Saved: dim.png"));
        assertEquals(TextureSource.CUSTOM, selection().source);
        // Saving also selects the file as the custom rising texture.
        assertEquals("dim", selection().customName);

        stroke(0, 1, 0);
        enter("Texture name", "glow");
        press("Save As");
        // Save As switches the selection to the new name.
        assertEquals("glow", selection().customName);
        stroke(0, 2, 0);
        press("Save");
        assertEquals("Overwrite File?", title());
        press("Cancel");
        // Cancel leaves the file as it was before pixel 2,0 was added.
        assertEquals(List.of("0,0", "1,0"), painted(folder.resolve("glow.png")));
        press("Save");
        press("Overwrite");
        assertEquals("Saved glow", status());
        assertEquals(List.of("0,0", "1,0", "2,0"), painted(folder.resolve("glow.png")));

        press("Next >");
        // With two saved files, Next from glow wraps to dim; it only selects until Load is
        // pressed.
        assertEquals("Selected dim (press Load)", status());
        press("< Prev");
        assertEquals("glow", box("Texture name").getValue());
        press("< Prev");
        press("Load");
        assertEquals("Loaded dim", status());
        assertEquals("dim", selection().customName);
        // Load replaces the canvas with dim's single pixel.
        assertEquals(List.of("0,0"), exported("rising_particle"));

        enter("Texture name", "faint");
        press("Rename");
        assertEquals("Renamed to faint", status());
        // Renaming moves the file and the selection to the new name.
        assertFalse(Files.exists(folder.resolve("dim.png")));
        assertEquals("faint", selection().customName);
        press("Delete");
        assertEquals("Delete Texture?", title());
        press("Delete");
        assertEquals("Deleted faint", status());
        assertFalse(Files.exists(folder.resolve("faint.png")));
        // Deleting the selected file returns the selection to vanilla.
        assertEquals(TextureSource.VANILLA, selection().source);
        press("Vanilla: generic_0");
        // The vanilla button steps to the next vanilla particle texture.
        assertEquals("Vanilla texture: minecraft:textures/particle/effect_0.png", status());
        find("Vanilla: effect_0");

        // Deleting and switching textures leave the canvas itself unchanged.
        assertEquals(List.of("0,0"), exported("rising_particle"));
        press("Done");
        // Done returns to the settings screen, now showing the new selection.
        find("Selected Texture: minecraft:textures/particle/effect_0.png");
    }

    @Test
    void importDroppedPngs() throws IOException {
        openEditor("Beacon Texture", "Open Texture Editor");
        drop(Files.writeString(drops.resolve("notes.txt"), "hello"));
        assertEquals("Only PNG files can be imported", status());
        Path huge = drops.resolve("huge.png");
        try (RandomAccessFile file = new RandomAccessFile(huge.toFile(), "rw")) {
            // A sparse file one byte over 64 MiB, larger than the import allows.
            file.setLength(64L * 1024 * 1024 + 1);
        }
        drop(huge);
        assertEquals("Not a file, or larger than 64 MiB", status());
        drop(Files.writeString(drops.resolve("broken.png"), "this is not a png file at all"));
        assertTrue(status().startsWith("PNG check failed: Not a PNG file"), status());

        drop(png("alpha", 16, 16, 0, 2, 3, 77 << 24 | 0x123456));
        // A transparent 16x16 image with one pixel at alpha 77; the import keeps only its alpha
        // and takes the file name.
        assertEquals("Imported as 16x16", status());
        assertEquals("alpha", box("Texture name").getValue());
        assertEquals(List.of("2,3=77"), exported("beacon"));

        drop(png("opaque", 8, 8, 0xFFFFFFFF, 1, 2, 0xFF000000));
        assertEquals("8", box("Editor Resolution").getValue());
        assertEquals(8, ItemBeaconConfigGui.editingConfig().gui.editorResolution);
        // On an opaque white image, only the black pixel counts as painted, and the editor's
        // resolution follows the image size, 8.
        assertEquals(List.of("1,2"), exported("beacon"));

        Path bigFile = png("big", 300, 300, 0xFFFFFFFF, 0, 0, 0xFF000000);
        drop(bigFile);
        // A 300x300 image is above 256, so the editor asks before scaling down.
        find("Scale Down");
        press("Cancel");
        assertEquals("8", box("Editor Resolution").getValue());
        drop(bigFile);
        press("Scale Down");
        assertEquals("Imported as 256x256", status());
        // Scaling down keeps the black corner pixel at 0,0.
        assertEquals(List.of("0,0"), exported("beacon"));

        Path wideFile = png("wide", 20, 10, 0, 5, 0, 0xFFFFFFFF, 15, 9, 100 << 24);
        drop(wideFile);
        assertEquals("Non-Square PNG", title());
        press("Cancel");
        assertEquals("256", box("Editor Resolution").getValue());
        drop(wideFile);
        // Crop Center keeps columns 5..14 of the 20x10 image, so 5,0 becomes 0,0 and 15,9 falls
        // outside.
        press("Crop Center");
        assertEquals("Imported as 10x10", status());
        assertEquals(List.of("0,0"), exported("beacon"));
        drop(wideFile);
        press("Transparent Pad");
        // Padding to 20x20 adds 5 clear rows on top, so 5,0 moves to 5,5 and 15,9 to 15,14 with
        // its alpha of 100.
        assertEquals(List.of("5,5", "15,14=100"), exported("beacon"));
    }

    private void openEditor(String tab, String opener) {
        press(tab);
        press(opener);
        assertInstanceOf(TextureEditorScreen.class, minecraft.screen);
    }

    private static ItemBeaconConfig.TextureSelection selection() {
        return ItemBeaconConfigGui.editingConfig().risingParticle.texture;
    }

    /** The centre of a canvas pixel, from the layout in TextureEditorScreen (cellSize, canvasOriginX/Y). */
    private MouseButtonEvent at(int x, int y, int button) {
        // The canvas is centred in the viewport and then shifted by the pan. At 16 pixels and 1x:
        // cell = 410 / 16 = 25, origin (97,39), so pixel 1,1 is hit at (134.5,76.5).
        int cell = Math.max(1, (int) Math.floor((double) Math.min(RIGHT - LEFT, BOTTOM - TOP) / resolution * zoom));
        long originX = Math.round((LEFT + RIGHT - resolution * cell) * 0.5 + panX);
        long originY = Math.round((TOP + BOTTOM - resolution * cell) * 0.5 + panY);
        return new MouseButtonEvent(originX + x * cell + cell / 2.0, originY + y * cell + cell / 2.0, button);
    }

    /** Presses at the first pixel, drags through the others and releases. */
    private void stroke(int button, int... pixels) {
        MouseButtonEvent last = at(pixels[0], pixels[1], button);
        minecraft.screen.mouseClicked(last, false);
        for (int index = 2; index < pixels.length; index += 2) {
            MouseButtonEvent next = at(pixels[index], pixels[index + 1], button);
            // The drag deltas are measured from the previous point, as real mouse movement would
            // give them.
            minecraft.screen.mouseDragged(next, next.x() - last.x(), next.y() - last.y());
            last = next;
        }
        minecraft.screen.mouseReleased(last);
    }

    /** Exports the canvas under the name in the name box and reads the PNG back. */
    private List<String> exported(String usage) throws IOException {
        Path file = TestGame.DIR.resolve("itembeacon-exports/" + usage + "/" + box("Texture name").getValue() + ".png");
        // Deleted first, so that a file left from an earlier export cannot pass as this one.
        Files.deleteIfExists(file);
        press("Export PNG");
        assertEquals("Exported to " + file, status());
        return painted(file);
    }

    /** Every pixel that is not transparent, row by row: "x,y" when opaque, else "x,y=alpha". */
    private static List<String> painted(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        List<String> pixels = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Only alpha is read, since the editor paints alpha alone.
                int alpha = image.getRGB(x, y) >>> 24;
                if (alpha != 0) pixels.add(x + "," + y + (alpha == 255 ? "" : "=" + alpha));
            }
        }
        return pixels;
    }

    /** A PNG in the drop folder: the ARGB background, then pixels given as x, y, argb. */
    private Path png(String name, int width, int height, int background, int... pixels) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int index = 0; index < width * height; index++) image.setRGB(index % width, index / width, background);
        // The extra pixels come in x, y, argb triples.
        for (int index = 0; index < pixels.length; index += 3) image.setRGB(pixels[index], pixels[index + 1], pixels[index + 2]);
        Path file = drops.resolve(name + ".png");
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private void drop(Path file) {
        // Hands the file to the screen the way a window file drop would.
        minecraft.screen.onFilesDrop(List.of(file));
    }

    /** Clicks the box, deletes its text with Backspace and types the new one. */
    private void enter(String label, String text) {
        EditBox box = box(label);
        click(box);
        // One Backspace for each character currently in the box.
        for (int left = box.getValue().length(); left > 0; left--) minecraft.screen.keyPressed(new KeyEvent(InputConstants.KEY_BACKSPACE));
        text.chars().forEach(character -> minecraft.screen.charTyped(new CharacterEvent(character)));
    }

    private EditBox box(String label) {
        return (EditBox) find(label);
    }

    /** A frame is drawn first, as in the game, so the buttons show their current state. */
    private void press(String text) {
        // The frame is drawn before the click.
        drawn();
        click(find(text));
    }

    private void click(AbstractWidget widget) {
        TestGame.click(widget, 0);
    }

    private String title() {
        return minecraft.screen.getTitle().getString();
    }

    /** The editor draws its status line last. */
    private String status() {
        // The status line is the last text in the frame.
        return drawn().getLast();
    }
}
