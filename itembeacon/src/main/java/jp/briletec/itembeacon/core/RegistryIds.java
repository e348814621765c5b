package jp.briletec.itembeacon.core;

import java.util.Locale;
import java.util.regex.Pattern;

/** Normalizes and checks "namespace:path" registry IDs without touching any game registry. */
public final class RegistryIds {
    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private RegistryIds() {}

    /**
     * Trims and lower-cases with Locale.ROOT; an ID without ':' gets the "minecraft" namespace.
     * Example: " Diamond_Sword " gives "minecraft:diamond_sword". Null, blank or invalid gives null.
     */
    public static String normalizeOrNull(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String value = id.trim().toLowerCase(Locale.ROOT);
        if (value.indexOf(':') < 0) {
            value = "minecraft:" + value;
        }
        return VALID.matcher(value).matches() ? value : null;
    }

    /** Like normalizeOrNull, but an ID that cannot be normalized throws. */
    public static String requireValid(String id) {
        String normalized = normalizeOrNull(id);
        if (normalized == null) {
            throw new IllegalArgumentException("Invalid registry ID: " + id);
        }
        return normalized;
    }

    /** True when normalizeOrNull accepts the ID, so it agrees with what sanitize() keeps. */
    public static boolean isValid(String id) {
        return normalizeOrNull(id) != null;
    }
}
