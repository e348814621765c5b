/*
 * Checks that TextureFileService stores alpha-only TextureCanvas images as PNGs in one
 * subdirectory per usage under its root, and imports arbitrary PNGs into canvases. The helpers
 * build canvases with a single marked pixel at (1, 2) and write PNGs from ARGB arrays into the
 * temporary directory. They also turn a canvas's alpha bytes into unsigned ints so they can be
 * compared with 0 to 255. The import tests vary the square policy, the oversize policy and the
 * source of the alpha values separately.
 */
package jp.briletec.itembeacon.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureFileServiceTest {
    /**
     * All file operations in the first test use this usage, whose folder appears as
     * "rising_particle" in the expected path.
     */
    private static final TextureUsage USAGE = TextureUsage.RISING_PARTICLE;

    @TempDir
    Path dir;

    /**
     * Only pixel (1, 2) is set and only that pixel is read back, so the resolution must be at
     * least 3.
     */
    private static TextureCanvas canvasWith(int resolution, int alpha) {
        TextureCanvas canvas = new TextureCanvas(resolution);
        canvas.setAlpha(1, 2, alpha);
        return canvas;
    }

    /** Writes a width x height PNG whose pixel (x, y) is argb[y * width + x]. */
    private Path png(String name, int width, int height, int... argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The scan width equals the image width, so argb is read row by row and must hold width *
        // height values.
        image.setRGB(0, 0, width, height, argb, 0, width);
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static int[] alphas(TextureCanvas canvas) {
        byte[] bytes = canvas.alphaBytes();
        int[] values = new int[bytes.length];
        // Converting to unsigned keeps 200 as 200 instead of the signed byte value -56.
        for (int i = 0; i < bytes.length; i++) values[i] = Byte.toUnsignedInt(bytes[i]);
        return values;
    }

    @Test
    void savesListsRenamesAndDeletesWithoutSilentOverwrites() throws Exception {
        TextureFileService files = new TextureFileService(dir.resolve("textures"));
        // The directories are created before the first save.
        files.initializeDirectories();
        // The name " Glow.PNG " is trimmed and lowercased, its extension dropped, and it is stored
        // as glow.png.
        files.save(USAGE, " Glow.PNG ", canvasWith(4, 200), false);
        files.save(USAGE, "a", canvasWith(8, 10), false);
        assertEquals(dir.resolve("textures/rising_particle/glow.png"), files.resolveSavedTexture(USAGE, "glow"));
        // Names are listed without extension in sorted order, and the BEACON folder stays empty.
        assertEquals(List.of("a", "glow"), files.list(USAGE));
        assertEquals(List.of(), files.list(TextureUsage.BEACON));
        // A name that climbs out of the folder is refused even when overwriting is allowed.
        assertThrows(IllegalArgumentException.class, () -> files.save(USAGE, "../evil", canvasWith(4, 1), true));

        // Saving without overwrite refuses an existing name, and the reload shows the original
        // alpha of 200 left untouched.
        assertThrows(FileAlreadyExistsException.class, () -> files.save(USAGE, "glow", canvasWith(4, 50), false));
        assertEquals(200, files.load(USAGE, "glow").alphaAt(1, 2));
        files.save(USAGE, "glow", canvasWith(4, 50), true);
        TextureCanvas loaded = files.load(USAGE, "glow");
        assertEquals(4, loaded.resolution());
        assertEquals(50, loaded.alphaAt(1, 2));

        // Renaming onto an existing name needs overwrite; with it, "a" is replaced by b's content,
        // which is why alpha 50 is read back.
        assertThrows(FileAlreadyExistsException.class, () -> files.rename(USAGE, "glow", "a", false));
        files.rename(USAGE, "glow", "b", false);
        assertEquals(List.of("a", "b"), files.list(USAGE));
        files.rename(USAGE, "b", "a", true);
        assertEquals(50, files.load(USAGE, "a").alphaAt(1, 2));

        // Delete returns true when a file was removed and false once it is gone.
        assertTrue(files.delete(USAGE, "a"));
        assertFalse(files.delete(USAGE, "a"));
        assertEquals(List.of(), files.list(USAGE));

        // The export path's parent folders do not exist yet, so exportPng must create them.
        Path export = dir.resolve("exports/x/out.png");
        files.exportPng(export, canvasWith(4, 7), false);
        assertThrows(FileAlreadyExistsException.class, () -> files.exportPng(export, canvasWith(4, 7), false));
        // The exported pixel is white with the canvas alpha in the top byte: alpha 7 gives
        // 0x07FFFFFF.
        assertEquals(0x07FFFFFF, ImageIO.read(export.toFile()).getRGB(1, 2));
    }

    @Test
    void loadAndInspectRefuseWhatIsNoSquarePng() throws Exception {
        TextureFileService files = new TextureFileService(dir);
        Files.createDirectories(dir.resolve("beacon"));
        // A 2x1 image placed directly in the beacon folder must be refused by load.
        Files.move(png("wide.png", 2, 1, 0, 0), dir.resolve("beacon/wide.png"));
        assertThrows(IOException.class, () -> files.load(TextureUsage.BEACON, "wide"));

        Path text = Files.writeString(dir.resolve("fake.png"), "not a png at all, just text");
        assertThrows(IOException.class, () -> TextureFileService.inspectPng(text));
        Path shortFile = Files.writeString(dir.resolve("note.png"), "hello");
        // A file too short to be a PNG fails with this exact message, which includes the path.
        assertEquals("Not a PNG file: " + shortFile, assertThrows(IOException.class, () -> TextureFileService.inspectPng(shortFile)).getMessage());
        // inspectPng returns the width of a 300x2 image instead of refusing it.
        assertEquals(300, TextureFileService.inspectPng(png("big.png", 300, 2, new int[600])).width);
    }

    @Test
    void importCropsPadsOrRefusesNonSquareImages() throws Exception {
        TextureFileService files = new TextureFileService(dir);
        // 4x2 with column alphas 10, 20, 30, 40.
        Path wide = png("wide.png", 4, 2,
                0x0A000000, 0x14000000, 0x1E000000, 0x28000000,
                0x0A000000, 0x14000000, 0x1E000000, 0x28000000);

        // Central crop keeps the middle two columns (alphas 20 and 30), giving a 2x2 canvas.
        TextureCanvas cropped = files.importPng(wide, options(SquarePolicy.CENTRAL_CROP, OversizePolicy.REJECT));
        assertArrayEquals(new int[]{20, 30, 20, 30}, alphas(cropped));

        // Transparent padding turns the 4x2 image into 4x4, with one empty row above and one
        // below.
        TextureCanvas padded = files.importPng(wide, options(SquarePolicy.TRANSPARENT_PAD, OversizePolicy.REJECT));
        assertArrayEquals(new int[]{
                0, 0, 0, 0,
                10, 20, 30, 40,
                10, 20, 30, 40,
                0, 0, 0, 0}, alphas(padded));

        // The REJECT square policy throws for a non-square image even when the oversize policy
        // would scale it.
        assertThrows(IOException.class, () -> files.importPng(wide, options(SquarePolicy.REJECT, OversizePolicy.SCALE_DOWN)));
    }

    @Test
    void importScalesDownOversizedImagesOrRefusesThem() throws Exception {
        TextureFileService files = new TextureFileService(dir);
        // 512x512 with columns alternating opaque and transparent: averaging gives half alpha.
        int[] stripes = new int[512 * 512];
        // Even indices are opaque, and since the width of 512 is even, every row starts opaque and
        // the columns alternate.
        for (int i = 0; i < stripes.length; i += 2) stripes[i] = 0xFF000000;
        Path big = png("big.png", 512, 512, stripes);

        TextureCanvas scaled = files.importPng(big, options(SquarePolicy.REJECT, OversizePolicy.SCALE_DOWN));
        // Halving 512 to 256 averages one opaque and one transparent column into each pixel: (255
        // + 0) / 2 is expected as 128.
        assertEquals(256, scaled.resolution());
        assertEquals(128, scaled.alphaAt(0, 0));
        assertEquals(128, scaled.alphaAt(255, 255));
        // With oversize REJECT, the same 512 image throws.
        assertThrows(IOException.class, () -> files.importPng(big, options(SquarePolicy.REJECT, OversizePolicy.REJECT)));
    }

    @Test
    void importTakesAlphaFromTheImageOrFromInvertedLuminance() throws Exception {
        TextureFileService files = new TextureFileService(dir);
        // One opaque black pixel and one white pixel with alpha 0x80, which is 128.
        Path image = png("mask.png", 2, 1, 0xFF000000, 0x80FFFFFF);

        TextureCanvas source = files.importPng(image, new TextureFileService.ImportOptions(
                SquarePolicy.TRANSPARENT_PAD, OversizePolicy.REJECT, PngAlphaMode.SOURCE_ALPHA));
        // The second row comes from padding the 2x1 image to 2x2, so it is all zeros.
        assertArrayEquals(new int[]{255, 128, 0, 0}, alphas(source));

        // Black becomes opaque and white transparent, whatever the image's own alpha.
        TextureCanvas luminance = files.importPng(image, new TextureFileService.ImportOptions(
                SquarePolicy.TRANSPARENT_PAD, OversizePolicy.REJECT, PngAlphaMode.INVERTED_LINEAR_LUMINANCE));
        assertArrayEquals(new int[]{255, 0, 0, 0}, alphas(luminance));
    }

    /**
     * Fixes the alpha source to SOURCE_ALPHA so the crop, pad and scale tests vary only the two
     * policies.
     */
    private static TextureFileService.ImportOptions options(SquarePolicy square, OversizePolicy oversize) {
        return new TextureFileService.ImportOptions(square, oversize, PngAlphaMode.SOURCE_ALPHA);
    }
}
