/*
 * Defines the key mapping that opens the config screen: the B key, under the itembeacon:general
 * category. initialize registers it with the SimpleGui key binding registry. The static fields
 * initialize in the order written, so the category and input type exist before the mapping that
 * uses them is built.
 */
package jp.briletec.itembeacon.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class ItemBeaconKeyBindings {
    private static final Identifier CATEGORY_ID = Identifier.fromNamespaceAndPath("itembeacon", "general");
    private static final KeyMapping.Category CATEGORY = createCategory();
    private static final InputConstants.Type KEYBOARD = keyboardType();
    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.itembeacon.open_config",
            KEYBOARD,
            InputConstants.KEY_B,
            CATEGORY
    );

    private ItemBeaconKeyBindings() {
    }

    public static void initialize() {
        SimpleGuiKeyBindingRegistry.register(OPEN_CONFIG);
    }

    // Resolve the keyboard input type by name, falling back to KEYSYM.
    private static InputConstants.Type keyboardType() {
        try {
            // The type is found by constant name, so the code runs whichever of the two names the
            // enum defines.
            return InputConstants.Type.valueOf("KEYBOARD");
        } catch (IllegalArgumentException ignored) {
            return InputConstants.Type.valueOf("KEYSYM");
        }
    }

    private static KeyMapping.Category createCategory() {
        // Locking on the Category class keeps this register-or-fallback step from interleaving
        // with another thread in this class. If the id is already taken, a new, unregistered
        // Category with the same id is used instead.
        synchronized (KeyMapping.Category.class) {
            try {
                return KeyMapping.Category.register(CATEGORY_ID);
            } catch (IllegalArgumentException duplicate) {
                // Already registered; use a category with the same id.
                return new KeyMapping.Category(CATEGORY_ID);
            }
        }
    }
}
