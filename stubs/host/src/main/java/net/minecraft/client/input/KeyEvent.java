// Stand-in for Minecraft's KeyEvent: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.input;

/** A key press; key is the GLFW key number (see InputConstants). */
public record KeyEvent(int key) {
}
