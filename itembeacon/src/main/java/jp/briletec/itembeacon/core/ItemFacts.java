/*
 * Immutable snapshot of an item's registry ID, display texts, rarity, stack count, traits and
 * tags, built through Builder and normalized once in the private constructor. build validates the
 * ID, splits it into namespace and path, fills null texts, floors the count at zero and copies
 * traits and tags into unmodifiable sets. category hands the object to ItemClassifier on each
 * call; the result is not cached.
 */
package jp.briletec.itembeacon.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Immutable loader-independent item metadata used by classification. */
public final class ItemFacts {
    private final String registryId;
    private final String namespace;
    private final String registryPath;
    private final String translatedName;
    private final String modName;
    private final RarityTier rarity;
    private final int count;
    private final Set<ItemTrait> traits;
    private final Set<String> tags;

    private ItemFacts(Builder builder) {
        // Validation happens here at build time; the Builder only rejects a null ID.
        this.registryId = RegistryIds.requireValid(builder.registryId);
        // The split relies on the validated ID containing ':'. For example,
        // "minecraft:diamond_sword" yields namespace "minecraft" and path "diamond_sword".
        int separator = this.registryId.indexOf(':');
        this.namespace = this.registryId.substring(0, separator);
        this.registryPath = this.registryId.substring(separator + 1);
        this.translatedName = safeText(builder.translatedName);
        this.modName = safeText(builder.modName);
        this.rarity = RarityTier.orCommon(builder.rarity);
        // Negative counts are floored to 0.
        this.count = Math.max(0, builder.count);
        // The sets are copied, so a Builder changed after build does not affect this instance.
        this.traits = Collections.unmodifiableSet(new LinkedHashSet<>(builder.traits));
        // Tags are trimmed and lowercased with Locale.ROOT, and blank ones are dropped. For
        // example, " C:Tools " is stored as "c:tools", so ItemClassifier can compare against
        // lowercase tokens.
        LinkedHashSet<String> normalizedTags = new LinkedHashSet<>();
        for (String tag : builder.tags) {
            if (tag != null && !tag.isBlank()) {
                normalizedTags.add(tag.trim().toLowerCase(Locale.ROOT));
            }
        }
        this.tags = Collections.unmodifiableSet(normalizedTags);
    }

    public static Builder builder(String registryId) {
        return new Builder(registryId);
    }

    public String registryId() {
        return this.registryId;
    }

    public String namespace() {
        return this.namespace;
    }

    public String registryPath() {
        return this.registryPath;
    }

    public String translatedName() {
        return this.translatedName;
    }

    public String modName() {
        return this.modName;
    }

    public RarityTier rarity() {
        return this.rarity;
    }

    public int count() {
        return this.count;
    }

    public Set<ItemTrait> traits() {
        return this.traits;
    }

    public Set<String> tags() {
        return this.tags;
    }

    public boolean hasTrait(ItemTrait trait) {
        return this.traits.contains(trait);
    }

    /**
     * The argument is lowercased but not trimmed, so " c:tools" does not match the stored
     * "c:tools".
     */
    public boolean hasTag(String tag) {
        return tag != null && this.tags.contains(tag.toLowerCase(Locale.ROOT));
    }

    public ItemCategory category() {
        return ItemClassifier.classify(this);
    }

    private static String safeText(String value) {
        return value == null ? "" : value;
    }

    /**
     * Collects raw input without normalizing it. Nulls are skipped for traits and tags, while the
     * ID, texts, rarity and count are normalized only when build runs.
     */
    public static final class Builder {
        private final String registryId;
        private String translatedName = "";
        private String modName = "";
        private RarityTier rarity = RarityTier.COMMON;
        private int count = 1;
        private final Set<ItemTrait> traits = new LinkedHashSet<>();
        private final Set<String> tags = new LinkedHashSet<>();

        private Builder(String registryId) {
            this.registryId = Objects.requireNonNull(registryId, "registryId");
        }

        public Builder translatedName(String value) {
            this.translatedName = value;
            return this;
        }

        public Builder modName(String value) {
            this.modName = value;
            return this;
        }

        public Builder rarity(RarityTier value) {
            this.rarity = value;
            return this;
        }

        public Builder count(int value) {
            this.count = value;
            return this;
        }

        public Builder trait(ItemTrait value) {
            if (value != null) {
                this.traits.add(value);
            }
            return this;
        }

        public Builder traits(Iterable<ItemTrait> values) {
            if (values != null) {
                values.forEach(this::trait);
            }
            return this;
        }

        /**
         * Blank tags are kept here and dropped at build time.
         */
        public Builder tag(String value) {
            if (value != null) {
                this.tags.add(value);
            }
            return this;
        }

        public Builder tags(Iterable<String> values) {
            if (values != null) {
                values.forEach(this::tag);
            }
            return this;
        }

        /**
         * A Builder can be reused. Each call produces an independent ItemFacts from the current
         * builder state.
         */
        public ItemFacts build() {
            return new ItemFacts(this);
        }
    }
}
