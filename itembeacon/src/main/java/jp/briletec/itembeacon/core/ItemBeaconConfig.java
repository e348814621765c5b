/*
 * Holds the whole settings tree as public mutable fields and repairs it in place. sanitize walks
 * each section, replaces a missing object with its default, clamps numbers into fixed ranges and
 * rebuilds the registry-ID collections in normalized form. validate only reads the tree and
 * returns messages for values outside the same ranges, and warnings adds non-fatal remarks. The
 * item and rarity color accessors mask stored and returned colors to 24 bits. Every nested section
 * except CountSettings sanitizes through a private method, which is reached only from the outer
 * sanitize.
 */
package jp.briletec.itembeacon.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Schema v2 configuration with defensive sanitization. */
public final class ItemBeaconConfig {
    public static final int CURRENT_SCHEMA_VERSION = 2;
    public static final int DEFAULT_RGB = 0xFFFFFF;

    /**
     * Schema version of the loaded data; sanitize raises older or equal values to
     * CURRENT_SCHEMA_VERSION and leaves larger ones untouched.
     */
    public int schemaVersion = CURRENT_SCHEMA_VERSION;
    public boolean enabled = true;
    public DisplayCondition displayCondition = DisplayCondition.RARITY;
    public RaritySettings rarity = new RaritySettings();
    public ItemTypeSettings itemType = new ItemTypeSettings();
    public CountSettings count = new CountSettings();
    /**
     * Registry IDs picked by the user; sanitize rebuilds this as a new ordered set of normalized
     * IDs.
     */
    public Set<String> selectedItemIds = new LinkedHashSet<>();
    /** item_registry_id -> 24-bit RGB color */
    public Map<String, Integer> itemColors = new LinkedHashMap<>();
    public BeaconSettings beacon = new BeaconSettings();
    public ParticleMode particleMode = ParticleMode.BOTH;
    public ParticleSettings risingParticle = ParticleSettings.risingDefaults();
    public ParticleSettings wispParticle = ParticleSettings.wispDefaults();
    public PerformanceSettings performance = new PerformanceSettings();
    public GuiSettings gui = new GuiSettings();

    /**
     * Sends a fresh instance through sanitize, so the defaults go through the same normalization
     * as loaded data.
     */
    public static ItemBeaconConfig defaults() {
        return new ItemBeaconConfig().sanitize();
    }

    public ItemBeaconConfig sanitize() {
        // A version newer than CURRENT_SCHEMA_VERSION is kept as-is; validate only reports
        // versions that are older.
        if (this.schemaVersion <= CURRENT_SCHEMA_VERSION) {
            this.schemaVersion = CURRENT_SCHEMA_VERSION;
        }
        if (this.displayCondition == null) {
            this.displayCondition = DisplayCondition.RARITY;
        }
        if (this.rarity == null) {
            this.rarity = new RaritySettings();
        }
        // The null replacement must come before this call, because sanitize is called on whatever
        // object is in the field.
        this.rarity.sanitize();
        if (this.itemType == null) {
            this.itemType = new ItemTypeSettings();
        }
        this.itemType.sanitize();
        if (this.count == null) {
            this.count = new CountSettings();
        }
        this.count.sanitize();

        // Invalid IDs are dropped. IDs that normalize to the same value collapse into one entry,
        // which keeps the position of the first.
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();
        if (this.selectedItemIds != null) {
            for (String id : this.selectedItemIds) {
                String normalized = RegistryIds.normalizeOrNull(id);
                if (normalized != null) {
                    normalizedIds.add(normalized);
                }
            }
        }
        this.selectedItemIds = normalizedIds;

        // A later key that normalizes to an existing one overwrites its color but keeps the
        // earlier insertion position, since LinkedHashMap keeps the first position on put. Entries
        // with a null color are dropped.
        LinkedHashMap<String, Integer> normalizedColors = new LinkedHashMap<>();
        if (this.itemColors != null) {
            for (Map.Entry<String, Integer> entry : this.itemColors.entrySet()) {
                String normalized = RegistryIds.normalizeOrNull(entry.getKey());
                if (normalized != null && entry.getValue() != null) {
                    // Strips any alpha byte, for example 0xFF123456 becomes 0x123456.
                    normalizedColors.put(normalized, entry.getValue() & 0xFFFFFF);
                }
            }
        }
        this.itemColors = normalizedColors;

        if (this.beacon == null) {
            this.beacon = new BeaconSettings();
        }
        this.beacon.sanitize();
        if (this.particleMode == null) {
            this.particleMode = ParticleMode.BOTH;
        }
        if (this.risingParticle == null) {
            this.risingParticle = ParticleSettings.risingDefaults();
        }
        // These fallbacks match the values set in risingDefaults, so an unset or non-finite
        // particle value comes back to the factory default.
        this.risingParticle.sanitize(
                100,
                2.0D,
                0.15676470588235294D,
                "minecraft:textures/particle/generic_0.png"
        );
        if (this.wispParticle == null) {
            this.wispParticle = ParticleSettings.wispDefaults();
        }
        // The wisp fallbacks are the same as the rising ones and match wispDefaults.
        this.wispParticle.sanitize(
                100,
                2.0D,
                0.15676470588235294D,
                "minecraft:textures/particle/generic_0.png"
        );
        if (this.performance == null) {
            this.performance = new PerformanceSettings();
        }
        this.performance.sanitize();
        if (this.gui == null) {
            this.gui = new GuiSettings();
        }
        this.gui.sanitize();
        return this;
    }

    /**
     * Reads the tree without changing it and collects one message per problem found; an empty list
     * means no check failed.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (this.schemaVersion < CURRENT_SCHEMA_VERSION) {
            errors.add("schemaVersion is older than " + CURRENT_SCHEMA_VERSION);
        }
        if (this.displayCondition == null) {
            errors.add("displayCondition is missing");
        }
        if (this.rarity == null || this.rarity.tier == null || this.rarity.matchMode == null) {
            errors.add("rarity settings are incomplete");
        }
        if (this.itemType == null || this.itemType.category == null) {
            errors.add("item type settings are incomplete");
        }
        if (this.count == null) {
            errors.add("count settings are missing");
        } else {
            if (this.count.mode == null) {
                errors.add("count mode is missing");
            }
            if (this.count.value < 0 || this.count.minimum < 0 || this.count.maximum < 0) {
                errors.add("count values must not be negative");
            }
            // sanitize swaps inverted bounds, so this check can only fire on data that has not
            // been sanitized.
            if (this.count.minimum > this.count.maximum) {
                errors.add("count minimum exceeds maximum");
            }
        }

        // validateIds reports a null collection itself, so no null check is needed here.
        validateIds(this.selectedItemIds, "selectedItemIds", errors);
        if (this.itemColors == null) {
            errors.add("itemColors is missing");
        } else {
            validateIds(this.itemColors.keySet(), "itemColors", errors);
        }

        if (this.beacon == null) {
            errors.add("beacon settings are missing");
        } else {
            this.beacon.validate(errors);
        }
        if (this.particleMode == null) {
            errors.add("particleMode is missing");
        }
        if (this.risingParticle == null || this.wispParticle == null) {
            errors.add("particle settings are missing");
        } else {
            this.risingParticle.validate("risingParticle", errors);
            this.wispParticle.validate("wispParticle", errors);
        }
        // Returns an unmodifiable copy, so callers cannot add to the collected list.
        return List.copyOf(errors);
    }

    /**
     * At most one warning is produced, and only when both beacon layers are present.
     */
    public List<String> warnings() {
        if (this.beacon != null && this.beacon.inner != null && this.beacon.outer != null
                && this.beacon.outer.thickness < this.beacon.inner.thickness) {
            return List.of("Outer beacon thickness is smaller than inner beacon thickness.");
        }
        return List.of();
    }

    /**
     * Unknown, invalid or unconfigured IDs fall back to white. For example, an ID with no entry in
     * itemColors returns 0xFFFFFF.
     */
    public int colorFor(String registryId) {
        String normalized = RegistryIds.normalizeOrNull(registryId);
        if (normalized == null || this.itemColors == null) {
            return DEFAULT_RGB;
        }
        // The value is masked again because itemColors is public and may hold values put there
        // without sanitize.
        return this.itemColors.getOrDefault(normalized, DEFAULT_RGB) & 0xFFFFFF;
    }

    /**
     * Goes through RegistryIds.requireValid, unlike the lenient normalizeOrNull path used by
     * sanitize and clearColor.
     */
    public void setColor(String registryId, int rgb) {
        if (this.itemColors == null) {
            this.itemColors = new LinkedHashMap<>();
        }
        this.itemColors.put(RegistryIds.requireValid(registryId), rgb & 0xFFFFFF);
    }

    /**
     * An ID that does not normalize is ignored, so the call does nothing for it.
     */
    public void clearColor(String registryId) {
        if (this.itemColors != null) {
            String normalized = RegistryIds.normalizeOrNull(registryId);
            if (normalized != null) {
                this.itemColors.remove(normalized);
            }
        }
    }

    /**
     * Lazily creates the set when it is null, so the call works on an unsanitized instance.
     */
    public void setItemSelected(String registryId, boolean selected) {
        if (this.selectedItemIds == null) {
            this.selectedItemIds = new LinkedHashSet<>();
        }
        String normalized = RegistryIds.requireValid(registryId);
        if (selected) {
            this.selectedItemIds.add(normalized);
        } else {
            this.selectedItemIds.remove(normalized);
        }
    }

    /**
     * Reports each invalid entry separately and keeps going, so one message may appear per bad ID.
     */
    private static void validateIds(Iterable<String> ids, String field, List<String> errors) {
        if (ids == null) {
            errors.add(field + " is missing");
            return;
        }
        for (String id : ids) {
            if (!RegistryIds.isValid(id)) {
                errors.add(field + " contains an invalid registry ID: " + id);
            }
        }
    }

    /**
     * NaN and infinities take the fallback; finite values are clamped. For example, 500 in
     * 0.01..128 gives 128, and NaN gives the fallback.
     */
    private static double clampFinite(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Bounds are inclusive, so with 0..100, -7 gives 0 and 150 gives 100.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Stores the minimum rarity tier to display, how tiers are compared, and one 24-bit color per
     * tier.
     */
    public static final class RaritySettings {
        public RarityTier tier = RarityTier.COMMON;
        public RarityMatchMode matchMode = RarityMatchMode.AT_LEAST;
        public int commonRgb = RarityTier.COMMON.defaultRgb();
        public int uncommonRgb = RarityTier.UNCOMMON.defaultRgb();
        public int rareRgb = RarityTier.RARE.defaultRgb();
        public int epicRgb = RarityTier.EPIC.defaultRgb();

        private void sanitize() {
            this.tier = RarityTier.orCommon(this.tier);
            if (this.matchMode == null) {
                this.matchMode = RarityMatchMode.AT_LEAST;
            }
            this.commonRgb &= 0xFFFFFF;
            this.uncommonRgb &= 0xFFFFFF;
            this.rareRgb &= 0xFFFFFF;
            this.epicRgb &= 0xFFFFFF;
        }

        /**
         * A null tier is resolved through RarityTier.orCommon, the same helper sanitize uses. The
         * result is masked because the public color fields can be set directly.
         */
        public int colorFor(RarityTier rarity) {
            return switch (RarityTier.orCommon(rarity)) {
                case COMMON -> this.commonRgb;
                case UNCOMMON -> this.uncommonRgb;
                case RARE -> this.rareRgb;
                case EPIC -> this.epicRgb;
            } & 0xFFFFFF;
        }

        /**
         * Masks the color before storing it, so the tier fields stay within 24 bits.
         */
        public void setColor(RarityTier rarity, int rgb) {
            int normalizedRgb = rgb & 0xFFFFFF;
            switch (RarityTier.orCommon(rarity)) {
                case COMMON -> this.commonRgb = normalizedRgb;
                case UNCOMMON -> this.uncommonRgb = normalizedRgb;
                case RARE -> this.rareRgb = normalizedRgb;
                case EPIC -> this.epicRgb = normalizedRgb;
            }
        }
    }

    public static final class ItemTypeSettings {
        public ItemCategory category = ItemCategory.WEAPON;

        private void sanitize() {
            if (this.category == null) {
                this.category = ItemCategory.WEAPON;
            }
        }
    }

    /**
     * Count filter. mode picks the comparison, value is the single threshold, and minimum..maximum
     * is a range.
     */
    public static final class CountSettings {
        public static final int MAX_REASONABLE_COUNT = 1_000_000;

        public CountMode mode = CountMode.AT_LEAST;
        public int value = 1;
        public int minimum = 1;
        public int maximum = 64;

        public CountSettings sanitize() {
            if (this.mode == null) {
                this.mode = CountMode.AT_LEAST;
            }
            // Each value is clamped to 0..MAX_REASONABLE_COUNT, for example -3 gives 0 and
            // 2,000,000 gives 1,000,000.
            this.value = clamp(this.value, 0, MAX_REASONABLE_COUNT);
            this.minimum = clamp(this.minimum, 0, MAX_REASONABLE_COUNT);
            this.maximum = clamp(this.maximum, 0, MAX_REASONABLE_COUNT);
            // Inverted bounds are swapped rather than reset, so minimum 80 and maximum 10 become
            // 10 and 80.
            if (this.minimum > this.maximum) {
                int oldMinimum = this.minimum;
                this.minimum = this.maximum;
                this.maximum = oldMinimum;
            }
            return this;
        }
    }

    /** The beacon model has exactly one inner and one outer layer. */
    public static final class BeaconSettings {
        public boolean enabled = true;
        public double length = 2.0D;
        public double fadeFraction = 0.3D;
        public TextureSelection texture =
                TextureSelection.vanilla("minecraft:textures/entity/beacon_beam.png");
        public LayerSettings inner = LayerSettings.of(0.1D, 80);
        public LayerSettings outer = LayerSettings.of(0.15D, 30);

        /**
         * Each layer gets its own default thickness and opacity, which match the field
         * initializers above.
         */
        private void sanitize() {
            // For example, a length of 500 becomes 128, and NaN becomes 2.0.
            this.length = clampFinite(this.length, 0.01D, 128.0D, 2.0D);
            this.fadeFraction = clampFinite(this.fadeFraction, 0.01D, 1.0D, 0.3D);
            if (this.texture == null) {
                this.texture = TextureSelection.vanilla("minecraft:textures/entity/beacon_beam.png");
            }
            // The texture is repaired after the null replacement, with the beacon beam texture as
            // its fallback vanilla ID.
            this.texture.sanitize("minecraft:textures/entity/beacon_beam.png");
            if (this.inner == null) {
                this.inner = LayerSettings.of(0.1D, 80);
            }
            this.inner.sanitize(0.1D, 80);
            if (this.outer == null) {
                this.outer = LayerSettings.of(0.15D, 30);
            }
            this.outer.sanitize(0.15D, 30);
        }

        private void validate(List<String> errors) {
            if (!Double.isFinite(this.length)
                    || this.length < 0.01D
                    || this.length > 128.0D) {
                errors.add("beacon length is outside 0.01..128");
            }
            // fadeFraction passes anywhere in (0,1], while sanitize clamps it to 0.01..1.
            if (!Double.isFinite(this.fadeFraction)
                    || this.fadeFraction <= 0.0D
                    || this.fadeFraction > 1.0D) {
                errors.add("beacon fadeFraction is outside (0,1]");
            }
            if (this.inner == null || this.outer == null) {
                errors.add("beacon layers are missing");
            } else {
                this.inner.validate("beacon.inner", errors);
                this.outer.validate("beacon.outer", errors);
            }
        }
    }

    /**
     * One beam layer. NaN thickness and negative opacity mark unset values, which sanitize
     * replaces with the caller's defaults.
     */
    public static final class LayerSettings {
        public double thickness = Double.NaN;
        public int opacityPercent = -1;

        public static LayerSettings of(double thickness, int opacityPercent) {
            LayerSettings settings = new LayerSettings();
            settings.thickness = thickness;
            settings.opacityPercent = opacityPercent;
            return settings;
        }

        /**
         * Thickness is clamped to 0.001..0.5. For opacity, a negative value means unset and takes
         * the default, for example -1 gives 80 on the inner layer, while 150 is clamped to 100.
         */
        private void sanitize(double defaultThickness, int defaultOpacity) {
            this.thickness = clampFinite(this.thickness, 0.001D, 0.5D, defaultThickness);
            this.opacityPercent = this.opacityPercent < 0
                    ? defaultOpacity
                    : clamp(this.opacityPercent, 0, 100);
        }

        /**
         * Checks the same ranges sanitize enforces; prefix names the layer in each message.
         */
        private void validate(String prefix, List<String> errors) {
            if (!Double.isFinite(this.thickness)
                    || this.thickness < 0.001D
                    || this.thickness > 0.5D) {
                errors.add(prefix + ".thickness is outside 0.001..0.5");
            }
            if (this.opacityPercent < 0 || this.opacityPercent > 100) {
                errors.add(prefix + ".opacityPercent is outside 0..100");
            }
        }
    }

    /**
     * One particle stream. The -1 amount and NaN speed and size defaults mark unset values, which
     * sanitize fills from the arguments it is given.
     */
    public static final class ParticleSettings {
        public static final int MAX_AMOUNT = 200;
        public static final double MIN_SPEED = 0.01D;
        public static final double MAX_SPEED = 5.0D;
        public int amount = -1;
        public double speed = Double.NaN;
        public double size = Double.NaN;
        public int rgb = 0xFFFFFF;
        public TextureSelection texture = new TextureSelection();

        public static ParticleSettings risingDefaults() {
            ParticleSettings settings = new ParticleSettings();
            settings.amount = 100;
            settings.speed = 2.0D;
            settings.size = 0.15676470588235294D;
            settings.texture = TextureSelection.vanilla("minecraft:textures/particle/generic_0.png");
            return settings;
        }

        public static ParticleSettings wispDefaults() {
            ParticleSettings settings = new ParticleSettings();
            settings.amount = 100;
            settings.speed = 2.0D;
            settings.size = 0.15676470588235294D;
            settings.texture = TextureSelection.vanilla("minecraft:textures/particle/generic_0.png");
            return settings;
        }

        private void sanitize(int defaultAmount, double defaultSpeed, double defaultSize,
                String defaultTexture) {
            // A negative amount means unset and takes the default, for example -1 gives 100. Other
            // values are clamped, so 500 gives MAX_AMOUNT (200).
            this.amount = this.amount < 0 ? defaultAmount : clamp(this.amount, 0, MAX_AMOUNT);
            this.speed = clampFinite(this.speed, MIN_SPEED, MAX_SPEED, defaultSpeed);
            // Size uses the same 0.01..5 bounds as speed.
            this.size = clampFinite(this.size, MIN_SPEED, MAX_SPEED, defaultSize);
            this.rgb &= 0xFFFFFF;
            if (this.texture == null) {
                this.texture = TextureSelection.vanilla(defaultTexture);
            }
            this.texture.sanitize(defaultTexture);
        }

        private void validate(String prefix, List<String> errors) {
            if (this.amount < 0 || this.amount > MAX_AMOUNT) {
                errors.add(prefix + ".amount is outside 0.." + MAX_AMOUNT);
            }
            if (!Double.isFinite(this.speed)
                    || this.speed < MIN_SPEED
                    || this.speed > MAX_SPEED) {
                errors.add(prefix + ".speed is outside " + MIN_SPEED + ".." + MAX_SPEED);
            }
            if (!Double.isFinite(this.size)
                    || this.size < MIN_SPEED
                    || this.size > MAX_SPEED) {
                errors.add(prefix + ".size is outside 0.01..5");
            }
        }
    }

    /**
     * Chooses between a vanilla resource ID and a custom texture name. The vanilla ID stays filled
     * even in CUSTOM mode.
     */
    public static final class TextureSelection {
        public TextureSource source;
        public String vanillaId = "";
        public String customName = "";

        public static TextureSelection vanilla(String id) {
            TextureSelection selection = new TextureSelection();
            selection.source = TextureSource.VANILLA;
            selection.vanillaId = id;
            return selection;
        }

        /**
         * The fallback vanilla ID is kept alongside the custom name, and sanitize falls back to
         * VANILLA when the name fails validation.
         */
        public static TextureSelection custom(String name, String fallbackVanillaId) {
            TextureSelection selection = new TextureSelection();
            selection.source = TextureSource.CUSTOM;
            selection.customName = name;
            selection.vanillaId = fallbackVanillaId;
            return selection;
        }

        /**
         * A vanilla ID that does not normalize is replaced by the default. A null source becomes
         * VANILLA before the CUSTOM check runs.
         */
        private void sanitize(String defaultVanillaId) {
            String normalizedVanilla = RegistryIds.normalizeOrNull(this.vanillaId);
            this.vanillaId = normalizedVanilla == null ? defaultVanillaId : normalizedVanilla;
            if (this.customName == null) {
                this.customName = "";
            }
            if (this.source == null) {
                this.source = TextureSource.VANILLA;
            }
            // An invalid custom name reverts the selection to VANILLA and clears the name, so the
            // vanilla ID repaired above is used.
            if (this.source == TextureSource.CUSTOM
                    && !TextureFileService.isValidLogicalName(this.customName)) {
                this.source = TextureSource.VANILLA;
                this.customName = "";
            }
        }
    }

    /**
     * Render limits. renderDistance is clamped to 1..256, and tracked items are clamped to
     * 1..4096. Rendered particles may be 0, up to 4096.
     */
    public static final class PerformanceSettings {
        public double renderDistance = 64.0D;
        public int maxTrackedItems = 512;
        public int maxRenderedParticles = 512;
        public boolean frustumCulling = true;

        private void sanitize() {
            this.renderDistance = clampFinite(this.renderDistance, 1.0D, 256.0D, 64.0D);
            this.maxTrackedItems = clamp(this.maxTrackedItems, 1, 4096);
            this.maxRenderedParticles = clamp(this.maxRenderedParticles, 0, 4096);
        }
    }

    /**
     * Editor UI state that persists across sessions.
     */
    public static final class GuiSettings {
        public String lastTab = "general";
        public int editorResolution = TextureCanvas.DEFAULT_RESOLUTION;

        private void sanitize() {
            // Null, blank, or longer than 64 characters all reset the tab to "general".
            if (this.lastTab == null || this.lastTab.isBlank() || this.lastTab.length() > 64) {
                this.lastTab = "general";
            }
            // Resolution is kept inside the bounds that TextureCanvas declares.
            this.editorResolution = clamp(this.editorResolution, TextureCanvas.MIN_RESOLUTION,
                    TextureCanvas.MAX_RESOLUTION);
        }
    }
}
