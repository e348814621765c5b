/*
 * Checks that RegistryIds trims and lowercases ids and adds the "minecraft:" namespace when there
 * is none. An id with a space inside is rejected in one of three ways, depending on the method:
 * null, false, or an IllegalArgumentException naming the input.
 */
package jp.briletec.itembeacon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegistryIdsTest {
    @Test
    void normalizesValidIdsAndRejectsInvalidOnes() {
        assertEquals("minecraft:diamond_sword", RegistryIds.normalizeOrNull(" Diamond_Sword "));
        // Hyphens, dots, slashes, underscores and digits survive; only the case changes.
        assertEquals("my-mod.x:items/gem_1", RegistryIds.requireValid("My-Mod.X:Items/Gem_1"));
        assertTrue(RegistryIds.isValid("STONE"));
        // Blank input gives null rather than an id.
        assertNull(RegistryIds.normalizeOrNull("  "));

        assertNull(RegistryIds.normalizeOrNull("mod:bad item"));
        assertFalse(RegistryIds.isValid("mod:bad item"));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> RegistryIds.requireValid("mod:bad item"));
        assertTrue(error.getMessage().contains("mod:bad item"));
    }
}
