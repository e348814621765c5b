// Stand-in for Minecraft's RenderType: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a named pipeline and the texture it samples. Equal name and texture mean the same type. */
public record RenderType(String name, Identifier texture) {
}
