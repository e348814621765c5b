/*
 * Resolves configured texture strings to textures the renderer can bind. Vanilla particle images
 * are converted by luminance to alpha, vanilla beacon images become a white tint mask, and custom
 * images are loaded from the config folder. Converted and loaded textures are cached by a prefixed
 * string key. Keys that failed go into FAILED, so they are neither retried nor logged again until
 * invalidate clears both sets. Each lookup first checks whether the client's resource manager
 * object has changed and, if so, releases every cached texture.
 */
package jp.briletec.itembeacon.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jp.briletec.itembeacon.core.LuminanceAlphaConverter;
import jp.briletec.itembeacon.core.TextureFileService;
import jp.briletec.itembeacon.core.TextureUsage;
import jp.briletec.itembeacon.platform.PlatformPaths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class ItemBeaconTextureCache {
    /**
     * Returned only when the generated soft dot cannot be built; it is not cached, so generation
     * is tried again on the next call.
     */
    private static final Identifier PARTICLE_FALLBACK = Identifier.fromNamespaceAndPath(
        "itembeacon",
        "textures/particle/soft_dot.png"
    );
    /**
     * Keys carry a kind prefix (builtin:, vanilla:, beam:, custom:usage:name), so one source
     * converted two ways gets separate entries.
     */
    private static final Map<String, CachedTexture> CACHE = new HashMap<>();
    /**
     * Checked before any file or resource is read; FAILED.add returning true marks the first
     * failure, which is the only one logged.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Compared by reference, not equals, to notice when the resource manager instance is replaced.
     */
    private static Object resourceManagerIdentity;

    private ItemBeaconTextureCache() {
    }

    /**
     * Custom textures are used as stored and other identifiers are luminance-converted. A missing
     * custom file, an unparsable id or a failed conversion all give the soft-dot fallback.
     */
    static Identifier resolve(String configured, boolean beam) {
        if (beam) {
            return resolveBeam(configured).identifier();
        }
        refreshForResourceManager();
        if (configured != null && configured.startsWith("custom:")) {
            return custom(configured).map(CachedTexture::identifier)
                .orElseGet(ItemBeaconTextureCache::particleFallback);
        }
        Identifier source = Identifier.tryParse(configured == null ? "" : configured);
        // tryParse returns null for text that is not a valid identifier, which sends the lookup to
        // the fallback.
        if (source == null) {
            return particleFallback();
        }
        return convertedVanilla(source).orElseGet(ItemBeaconTextureCache::particleFallback);
    }

    /**
     * Custom beam textures keep their colors and report aspect tiling with their own ratio; a
     * 32x128 image gives 0.25. Stored sizes are at least 1, so the division is never by zero.
     */
    static ResolvedBeamTexture resolveBeam(String configured) {
        refreshForResourceManager();
        if (configured != null && configured.startsWith("custom:")) {
            Optional<CachedTexture> custom = custom(configured);
            if (custom.isPresent()) {
                CachedTexture texture = custom.get();
                return new ResolvedBeamTexture(
                    texture.identifier(),
                    true,
                    (double) texture.width() / texture.height()
                );
            }
            return ResolvedBeamTexture.vanilla(beaconFallback());
        }
        // An unparsable id falls back to the beacon beam before conversion. If conversion fails,
        // the unconverted source is used as it is.
        Identifier source = Identifier.tryParse(configured == null ? "" : configured);
        Identifier fallback = beaconFallback();
        Identifier resolvedSource = source == null ? fallback : source;
        Identifier tintMask = convertedBeam(resolvedSource)
            .map(CachedTexture::identifier)
            .orElse(resolvedSource);
        return ResolvedBeamTexture.vanilla(tintMask);
    }

    private static void refreshForResourceManager() {
        Minecraft minecraft = Minecraft.getInstance();
        // Running this at every lookup drops all generated textures after the manager changes,
        // before any old one can be returned.
        if (resourceManagerIdentity != minecraft.getResourceManager()) {
            invalidate();
            resourceManagerIdentity = minecraft.getResourceManager();
        }
    }

    /**
     * Releases the cached textures only when a client and texture manager exist, then empties both
     * maps, so keys that failed get another try.
     */
    static void invalidate() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getTextureManager() != null) {
            CACHE.values().forEach(value ->
                minecraft.getTextureManager().release(value.identifier())
            );
        }
        CACHE.clear();
        FAILED.clear();
    }

    private static Identifier particleFallback() {
        String key = "builtin:particle-fallback";
        CachedTexture cached = CACHE.get(key);
        if (cached != null) {
            return cached.identifier();
        }
        try {
            // Builds an 8x8 white dot whose alpha falls off from the center at 3.5. Pixel (3,3) is
            // 0.71 away, its strength clamps to 1 and its alpha is 255. Pixel (0,3) is 3.54 away,
            // its strength is 0.28 and its alpha is round(255*0.076)=19. The corners are 4.95 away
            // and clamp to 0.
            int size = 8;
            NativeImage image = new NativeImage(size, size, true);
            double center = (size - 1) * 0.5;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double distance = Math.hypot(x - center, y - center);
                    double strength = Math.max(0, Math.min(1, 1 - ((distance - 1) / 3.5)));
                    int alpha = (int) Math.round(255 * strength * strength);
                    image.setPixel(x, y, (alpha << 24) | 0x00FF_FFFF);
                }
            }
            // Cached under the builtin key, so the dot is built once per cache lifetime.
            return register(key, image, 0L).identifier();
        } catch (RuntimeException ignored) {
            return PARTICLE_FALLBACK;
        }
    }

    private static Optional<Identifier> convertedVanilla(Identifier source) {
        String key = "vanilla:" + source;
        CachedTexture cached = CACHE.get(key);
        if (cached != null) {
            return Optional.of(cached.identifier());
        }
        if (FAILED.contains(key)) {
            return Optional.empty();
        }
        // The try closes only the input stream; the image is handed to register, or closed here
        // when it is discarded.
        try (InputStream input = Minecraft.getInstance().getResourceManager().open(source)) {
            NativeImage image = NativeImage.read(input);
            boolean hasVisibleAlpha = false;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int converted = LuminanceAlphaConverter.convertArgb(image.getPixel(x, y));
                    image.setPixel(x, y, converted);
                    // An all-transparent result would draw nothing, so it is treated as a failure
                    // and the fallback is used instead.
                    hasVisibleAlpha |= LuminanceAlphaConverter.hasVisibleAlpha(converted);
                }
            }
            if (!hasVisibleAlpha) {
                image.close();
                if (FAILED.add(key)) {
                    System.err.println("[ItemBeacon] Converted particle texture is fully transparent; using the built-in fallback: " + source);
                }
                return Optional.empty();
            }
            return Optional.of(register(key, image, 0L).identifier());
        } catch (IOException | RuntimeException exception) {
            if (FAILED.add(key)) {
                System.err.println("[ItemBeacon] Could not convert particle texture " + source + ": " + exception.getMessage());
            }
            return Optional.empty();
        }
    }

    private static Optional<CachedTexture> convertedBeam(Identifier source) {
        String key = "beam:" + source;
        CachedTexture cached = CACHE.get(key);
        if (cached != null) {
            return Optional.of(cached);
        }
        if (FAILED.contains(key)) {
            return Optional.empty();
        }
        try (InputStream input = Minecraft.getInstance().getResourceManager().open(source)) {
            NativeImage image = NativeImage.read(input);
            int width = image.getWidth();
            int height = image.getHeight();
            // Pixels are copied row-major (index y*width+x), so the converter receives the whole
            // image as one array and each result is written back at the same index.
            int[] sourcePixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    sourcePixels[y * width + x] = image.getPixel(x, y);
                }
            }
            int[] converted = LuminanceAlphaConverter.convertToNormalizedWhiteTintMask(
                sourcePixels
            );
            boolean hasVisibleAlpha = false;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = converted[y * width + x];
                    image.setPixel(x, y, pixel);
                    hasVisibleAlpha |= LuminanceAlphaConverter.hasVisibleAlpha(pixel);
                }
            }
            if (!hasVisibleAlpha) {
                image.close();
                // Unlike the particle path, a fully transparent beam mask is recorded without a
                // log message.
                FAILED.add(key);
                return Optional.empty();
            }
            return Optional.of(register(key, image, 0L));
        } catch (IOException | RuntimeException exception) {
            if (FAILED.add(key)) {
                System.err.println("[ItemBeacon] Could not neutralize beacon texture "
                    + source + ": " + exception.getMessage());
            }
            return Optional.empty();
        }
    }

    private static Optional<CachedTexture> custom(String configured) {
        // Expects custom:<directory>/<name>. No slash, or a slash at the start or end, gives
        // empty; for example custom:/a and custom:dir/ are both rejected.
        String value = configured.substring("custom:".length());
        int separator = value.indexOf('/');
        if (separator <= 0 || separator == value.length() - 1) {
            return Optional.empty();
        }
        TextureUsage usage = usage(value.substring(0, separator));
        if (usage == null) {
            return Optional.empty();
        }
        String name = value.substring(separator + 1);
        try {
            // normalizeLogicalName may throw IllegalArgumentException, which the catch below
            // handles like an unreadable file.
            name = TextureFileService.normalizeLogicalName(name);
            String key = "custom:" + usage.directoryName() + ":" + name;
            if (FAILED.contains(key)) {
                return Optional.empty();
            }
            TextureFileService service = new TextureFileService(PlatformPaths.configDir()
                .resolve("itembeacon")
                .resolve("textures"));
            Path file = service.resolveSavedTexture(usage, name);
            // The stamp mixes modification time and size by XOR, so an edited file is reloaded.
            // Before that, the old texture is released and its entry removed, then the new one is
            // registered under the same key.
            long stamp = Files.getLastModifiedTime(file).toMillis() ^ Files.size(file);
            CachedTexture cached = CACHE.get(key);
            if (cached != null && cached.stamp() == stamp) {
                return Optional.of(cached);
            }
            if (cached != null) {
                Minecraft.getInstance().getTextureManager().release(cached.identifier());
                CACHE.remove(key);
            }
            try (InputStream input = Files.newInputStream(file)) {
                NativeImage image = NativeImage.read(input);
                return Optional.of(register(key, image, stamp));
            }
        } catch (IOException | IllegalArgumentException | SecurityException exception) {
            // Any failure marks the key, so this file is not read again until invalidate runs,
            // even if it is fixed in the meantime.
            FAILED.add("custom:" + usage.directoryName() + ":" + name);
            return Optional.empty();
        }
    }

    /**
     * The identifier path is the key's hash in base 36, so a key always maps to the same
     * identifier. Width and height are read before the image goes to DynamicTexture and are
     * clamped to at least 1.
     */
    private static CachedTexture register(String key, NativeImage image, long stamp) {
        String path = "generated/" + Integer.toUnsignedString(key.hashCode(), 36);
        Identifier identifier = Identifier.fromNamespaceAndPath("itembeacon", path);
        int width = Math.max(1, image.getWidth());
        int height = Math.max(1, image.getHeight());
        DynamicTexture texture = new DynamicTexture(() -> "ItemBeacon " + key, image);
        Minecraft.getInstance().getTextureManager().register(identifier, texture);
        texture.upload();
        CachedTexture cached = new CachedTexture(identifier, stamp, width, height);
        CACHE.put(key, cached);
        return cached;
    }

    private static TextureUsage usage(String directory) {
        for (TextureUsage usage : TextureUsage.values()) {
            if (usage.directoryName().equals(directory)) {
                return usage;
            }
        }
        return null;
    }

    /**
     * Uses the nested beacon/beacon_beam.png path when the resource manager has it, otherwise the
     * flat beacon_beam.png path; the check runs again on every call.
     */
    private static Identifier beaconFallback() {
        Identifier modern = Identifier.fromNamespaceAndPath(
            "minecraft",
            "textures/entity/beacon/beacon_beam.png"
        );
        if (Minecraft.getInstance().getResourceManager().getResource(modern).isPresent()) {
            return modern;
        }
        return Identifier.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");
    }

    /**
     * stamp is 0 for generated textures and the file stamp for custom ones; width and height
     * supply the beam aspect ratio.
     */
    private record CachedTexture(Identifier identifier, long stamp, int width, int height) {
    }

    /**
     * aspectTiled and widthToHeightRatio are passed on to ItemBeaconGeometry.emitBeamLayer;
     * vanilla results always use false and 1.0.
     */
    record ResolvedBeamTexture(
        Identifier identifier,
        boolean aspectTiled,
        double widthToHeightRatio
    ) {
        private static ResolvedBeamTexture vanilla(Identifier identifier) {
            return new ResolvedBeamTexture(identifier, false, 1.0);
        }
    }
}
