/*
 * Turns ARGB pixels into masks whose RGB is white and whose alpha comes from linear-light
 * luminance. convertArgb inverts luminance so darker pixels get more alpha, and the array and
 * BufferedImage versions apply it pixel by pixel. convertToNormalizedWhiteTintMask keeps brighter
 * pixels more opaque, scaled against the brightest visible pixel.
 */
package jp.briletec.itembeacon.core;

import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * Converts PNG RGB luminance into an alpha-only ARGB mask.
 *
 * <p>With {@link #convertArgb(int)}, darker PNG pixels become more visible in the resulting mask.
 * The output RGB is always white.</p>
 */
public final class LuminanceAlphaConverter {

    private LuminanceAlphaConverter() {}

    public static int convertArgb(int sourceArgb) {
        // The unsigned shift binds tighter than the mask, so each line reads (argb >>> n) & 0xFF,
        // one 8-bit channel.
        int sourceAlpha = sourceArgb >>> 24 & 0xFF;
        int red = sourceArgb >>> 16 & 0xFF;
        int green = sourceArgb >>> 8 & 0xFF;
        int blue = sourceArgb & 0xFF;
        // The three weights sum to 1, so luminance stays in 0..1: opaque white gives 1.0 and black
        // gives 0.0.
        double luminance = 0.2126d * srgbToLinear(red / 255.0d)
                + 0.7152d * srgbToLinear(green / 255.0d)
                + 0.0722d * srgbToLinear(blue / 255.0d);
        int invertedLuminanceAlpha = clampByte((int) Math.round((1.0d - luminance) * 255.0d));
        // Source alpha scales the inverted value, so half-transparent black (alpha 128) gives 128
        // * 255 / 255 = 128, and a fully transparent pixel stays 0 whatever its color.
        int outputAlpha = clampByte((int) Math.round(sourceAlpha * invertedLuminanceAlpha / 255.0d));
        return outputAlpha << 24 | 0x00FFFFFF;
    }

    public static int[] convertArgb(int[] sourcePixels) {
        Objects.requireNonNull(sourcePixels, "sourcePixels");
        int[] converted = new int[sourcePixels.length];
        for (int i = 0; i < sourcePixels.length; i++) {
            converted[i] = convertArgb(sourcePixels[i]);
        }
        return converted;
    }

    /**
     * Converts brightness to alpha, scaling so the brightest visible pixel keeps its full source alpha.
     * If no visible pixel is brighter than black, only the RGB is whitened.
     */
    public static int[] convertToNormalizedWhiteTintMask(int[] sourcePixels) {
        Objects.requireNonNull(sourcePixels, "sourcePixels");
        int[] converted = new int[sourcePixels.length];
        // Fully transparent pixels are left out of the maximum, so hidden color cannot lower the
        // alpha of visible pixels.
        double maximumLuminance = 0.0d;
        for (int sourceArgb : sourcePixels) {
            if ((sourceArgb >>> 24 & 0xFF) != 0) {
                maximumLuminance = Math.max(maximumLuminance, linearLuminance(sourceArgb));
            }
        }
        // With no visible pixel brighter than black, the division below would be by zero; each
        // pixel instead keeps its source alpha.
        if (maximumLuminance <= 0.0d) {
            for (int i = 0; i < sourcePixels.length; i++) {
                converted[i] = sourcePixels[i] & 0xFF000000 | 0x00FFFFFF;
            }
            return converted;
        }
        for (int i = 0; i < sourcePixels.length; i++) {
            int sourceAlpha = sourcePixels[i] >>> 24 & 0xFF;
            // Example: brightest visible luminance 0.5, pixel luminance 0.25 and alpha 200 give
            // round(200 * 0.25 / 0.5) = 100.
            int outputAlpha = clampByte((int) Math.round(sourceAlpha * linearLuminance(sourcePixels[i]) / maximumLuminance));
            converted[i] = outputAlpha << 24 | 0xFFFFFF;
        }
        return converted;
    }

    public static boolean hasVisibleAlpha(int argb) {
        return (argb >>> 24 & 0xFF) != 0;
    }

    public static boolean hasVisibleAlpha(int[] argbPixels) {
        Objects.requireNonNull(argbPixels, "argbPixels");
        for (int pixel : argbPixels) {
            if (hasVisibleAlpha(pixel)) {
                return true;
            }
        }
        return false;
    }

    public static BufferedImage convertToWhiteAlpha(BufferedImage source) {
        Objects.requireNonNull(source, "source");
        BufferedImage converted = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // getRGB returns default-sRGB ARGB ints in row-major order with a stride equal to the
        // width, the same layout setRGB reads back.
        int[] pixels = source.getRGB(0, 0, source.getWidth(), source.getHeight(), null, 0, source.getWidth());
        converted.setRGB(0, 0, source.getWidth(), source.getHeight(), convertArgb(pixels), 0, source.getWidth());
        return converted;
    }

    public static double srgbToLinear(double channel) {
        // Input is clamped to 0..1, then decoded: linear segment at or below 0.04045, 2.4 power
        // curve above.
        double value = Math.max(0.0d, Math.min(1.0d, channel));
        if (value <= 0.04045d) {
            return value / 12.92d;
        }
        return Math.pow((value + 0.055d) / 1.055d, 2.4d);
    }

    private static double linearLuminance(int argb) {
        int red = argb >>> 16 & 0xFF;
        int green = argb >>> 8 & 0xFF;
        int blue = argb & 0xFF;
        return 0.2126d * srgbToLinear(red / 255.0d)
                + 0.7152d * srgbToLinear(green / 255.0d)
                + 0.0722d * srgbToLinear(blue / 255.0d);
    }

    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
