package jp.briletec.itembeacon.core;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Saved canvas textures live in root/<usage directory>/<logical name>.png as square white PNGs
 * whose alpha is the mask.
 */
public final class TextureFileService {
    private static final Pattern LOGICAL_NAME = Pattern.compile("[a-z0-9_-]{1,64}");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int MAX_SIDE = TextureCanvas.MAX_RESOLUTION;

    private final Path root;

    public TextureFileService(Path root) {
        this.root = root;
    }

    public void initializeDirectories() throws IOException {
        for (TextureUsage usage : TextureUsage.values()) {
            Files.createDirectories(root.resolve(usage.directoryName()));
        }
    }

    public static boolean isValidLogicalName(String name) {
        try {
            normalizeLogicalName(name);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Trims, drops one trailing ".png" in any case and lower-cases, so " Glow.PNG " gives "glow".
     * The result must be 1 to 64 of a-z, 0-9, '_' and '-', which also keeps it inside its folder.
     */
    public static String normalizeLogicalName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Texture name is missing");
        }
        String value = name.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(".png")) {
            value = value.substring(0, value.length() - 4);
        }
        if (!LOGICAL_NAME.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid texture name: " + name);
        }
        return value;
    }

    public Path resolveSavedTexture(TextureUsage usage, String name) {
        return root.resolve(usage.directoryName()).resolve(normalizeLogicalName(name) + ".png");
    }

    /** Sorted names of the usage's saved PNGs; files whose name is not normalized are skipped. */
    public List<String> list(TextureUsage usage) throws IOException {
        Path directory = root.resolve(usage.directoryName());
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String fileName = file.getFileName().toString();
                if (fileName.endsWith(".png") && Files.isRegularFile(file)) {
                    String name = fileName.substring(0, fileName.length() - 4);
                    if (LOGICAL_NAME.matcher(name).matches()) {
                        names.add(name);
                    }
                }
            }
        }
        names.sort(null);
        return names;
    }

    public void save(TextureUsage usage, String name, TextureCanvas canvas, boolean overwrite) throws IOException {
        writePng(resolveSavedTexture(usage, name), canvas, overwrite);
    }

    public TextureCanvas load(TextureUsage usage, String name) throws IOException {
        Path file = resolveSavedTexture(usage, name);
        // The header is checked first, so an oversized file is refused before decoding.
        Dimension size = inspectPng(file);
        if (size.width != size.height || size.width > MAX_SIDE) {
            throw new IOException("Saved texture is not a square PNG of side 1.." + MAX_SIDE + ": " + file);
        }
        BufferedImage image = read(file);
        int side = image.getWidth();
        return TextureCanvas.fromArgb(side, image.getRGB(0, 0, side, side, null, 0, side));
    }

    public void rename(TextureUsage usage, String from, String to, boolean overwrite) throws IOException {
        // Without REPLACE_EXISTING, move throws FileAlreadyExistsException for an existing target.
        Files.move(resolveSavedTexture(usage, from), resolveSavedTexture(usage, to), copyOptions(overwrite));
    }

    /** False when there was no file to delete. */
    public boolean delete(TextureUsage usage, String name) throws IOException {
        return Files.deleteIfExists(resolveSavedTexture(usage, name));
    }

    public void exportPng(Path output, TextureCanvas canvas, boolean overwrite) throws IOException {
        writePng(output, canvas, overwrite);
    }

    /**
     * Reads only the 8-byte signature and the IHDR chunk that must follow it, and returns the
     * image size without decoding any pixels.
     */
    public static Dimension inspectPng(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            byte[] signature = new byte[PNG_SIGNATURE.length];
            input.readFully(signature);
            int headerLength = input.readInt();
            byte[] type = new byte[4];
            input.readFully(type);
            if (!Arrays.equals(signature, PNG_SIGNATURE) || headerLength != 13
                    || !Arrays.equals(type, new byte[]{'I', 'H', 'D', 'R'})) {
                throw new IOException("Not a PNG file: " + file);
            }
            // Sizes are unsigned; a value past Integer.MAX_VALUE reads as negative and is refused.
            int width = input.readInt();
            int height = input.readInt();
            if (width < 1 || height < 1) {
                throw new IOException("Invalid PNG size " + width + "x" + height + ": " + file);
            }
            return new Dimension(width, height);
        } catch (EOFException exception) {
            throw new IOException("Not a PNG file: " + file, exception);
        }
    }

    /**
     * Turns a PNG of any size into a canvas: the alpha is taken first (RGB is dropped), then a
     * non-square image is made square, then a side over 256 is scaled down. Refusals are
     * IOExceptions.
     */
    public TextureCanvas importPng(Path file, ImportOptions options) throws IOException {
        inspectPng(file);
        BufferedImage image = read(file);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        if (options.alphaMode() == PngAlphaMode.INVERTED_LINEAR_LUMINANCE) {
            pixels = LuminanceAlphaConverter.convertArgb(pixels);
        }

        int side = width;
        if (width != height) {
            side = switch (options.squarePolicy()) {
                case CENTRAL_CROP -> Math.min(width, height);
                case TRANSPARENT_PAD -> Math.max(width, height);
                case REJECT -> throw new IOException("Image is not square: " + width + "x" + height);
            };
            // Copies the overlap of the image and a side x side square centred on it. Cropping
            // gives a positive offset into the image, padding a negative one.
            int offsetX = (width - side) / 2;
            int offsetY = (height - side) / 2;
            int[] square = new int[side * side];
            for (int y = 0; y < side; y++) {
                int sourceY = y + offsetY;
                if (sourceY < 0 || sourceY >= height) continue;
                for (int x = 0; x < side; x++) {
                    int sourceX = x + offsetX;
                    if (sourceX >= 0 && sourceX < width) square[y * side + x] = pixels[sourceY * width + sourceX];
                }
            }
            pixels = square;
        }

        if (side > MAX_SIDE) {
            if (options.oversizePolicy() != OversizePolicy.SCALE_DOWN) {
                throw new IOException("Image side " + side + " is over " + MAX_SIDE);
            }
            pixels = scaleDownAlpha(pixels, side, MAX_SIDE);
            side = MAX_SIDE;
        }
        return TextureCanvas.fromArgb(side, pixels);
    }

    /**
     * Box filter on alpha only: each target pixel averages the block of source pixels it covers.
     * Needs side > target, so every block holds at least one pixel.
     */
    private static int[] scaleDownAlpha(int[] pixels, int side, int target) {
        int[] scaled = new int[target * target];
        for (int y = 0; y < target; y++) {
            int top = (int) ((long) y * side / target);
            int bottom = (int) ((long) (y + 1) * side / target);
            for (int x = 0; x < target; x++) {
                int left = (int) ((long) x * side / target);
                int right = (int) ((long) (x + 1) * side / target);
                long sum = 0;
                for (int sourceY = top; sourceY < bottom; sourceY++) {
                    for (int sourceX = left; sourceX < right; sourceX++) {
                        sum += pixels[sourceY * side + sourceX] >>> 24;
                    }
                }
                long count = (long) (bottom - top) * (right - left);
                scaled[y * target + x] = (int) ((sum + count / 2) / count) << 24 | 0x00FFFFFF;
            }
        }
        return scaled;
    }

    private static BufferedImage read(Path file) throws IOException {
        BufferedImage image;
        try (InputStream input = Files.newInputStream(file)) {
            image = ImageIO.read(input);
        }
        if (image == null) {
            throw new IOException("Unreadable PNG: " + file);
        }
        return image;
    }

    /** Without overwrite, an existing file gives FileAlreadyExistsException. */
    private static void writePng(Path output, TextureCanvas canvas, boolean overwrite) throws IOException {
        if (!overwrite && Files.exists(output)) {
            throw new FileAlreadyExistsException(output.toString());
        }
        int side = canvas.resolution();
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, side, side, canvas.toWhiteArgb(), 0, side);
        Files.createDirectories(output.toAbsolutePath().getParent());
        ImageIO.write(image, "png", output.toFile());
    }

    private static CopyOption[] copyOptions(boolean overwrite) {
        return overwrite ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
    }

    /** How importPng makes an image square, treats a side over 256, and finds its alpha. */
    public record ImportOptions(SquarePolicy squarePolicy, OversizePolicy oversizePolicy, PngAlphaMode alphaMode) {
    }
}
