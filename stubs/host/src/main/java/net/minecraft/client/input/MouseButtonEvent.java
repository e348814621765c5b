// Stand-in for Minecraft's MouseButtonEvent: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.input;

/** A mouse press, release or drag at a screen position; button 0 is left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button) {
}
