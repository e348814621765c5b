// Stand-in for Minecraft's InputConstants: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Keyboard keys by GLFW number: the letters a to z, the digits, and the keys the game names.
 * A key's name is "key.keyboard." plus its short name, such as "key.keyboard.b".
 */
public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;

    private static final Map<Integer, Key> BY_CODE = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (char letter = 'a'; letter <= 'z'; letter++) {
            define(65 + (letter - 'a'), String.valueOf(letter), String.valueOf(letter).toUpperCase(Locale.ROOT));
        }
        for (char digit = '0'; digit <= '9'; digit++) {
            define(48 + (digit - '0'), String.valueOf(digit), String.valueOf(digit));
        }
        define(KEY_ESCAPE, "escape", "Escape");
        define(KEY_ENTER, "enter", "Enter");
        define(KEY_TAB, "tab", "Tab");
        define(KEY_BACKSPACE, "backspace", "Backspace");
        define(KEY_DELETE, "delete", "Delete");
        define(KEY_RIGHT, "right", "Right Arrow");
        define(KEY_LEFT, "left", "Left Arrow");
        define(KEY_DOWN, "down", "Down Arrow");
        define(KEY_UP, "up", "Up Arrow");
    }

    private InputConstants() {
    }

    private static void define(int code, String shortName, String displayName) {
        Key key = new Key(code, "key.keyboard." + shortName, displayName);
        BY_CODE.put(code, key);
        BY_NAME.put(key.getName(), key);
    }

    /** Takes a short name ("b", "escape") or a full one ("key.keyboard.b"); unknown names throw. */
    public static Key getKey(String name) {
        String lower = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        Key key = BY_NAME.get(lower.startsWith("key.keyboard.") ? lower : "key.keyboard." + lower);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key: " + name);
        }
        return key;
    }

    public enum Type {
        KEYSYM;

        /** A key number outside the named ones gets a key of its own, named by its number. */
        public Key getOrCreate(int code) {
            synchronized (BY_CODE) {
                return BY_CODE.computeIfAbsent(code, number -> new Key(number, "key.keyboard." + number, "Key " + number));
            }
        }
    }

    public static final class Key {
        private final int value;
        private final String name;
        private final String displayName;

        private Key(int value, String name, String displayName) {
            this.value = value;
            this.name = name;
            this.displayName = displayName;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.literal(displayName);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
