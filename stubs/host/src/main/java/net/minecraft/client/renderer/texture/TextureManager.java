// Stand-in for Minecraft's TextureManager: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Textures by id. Replacing or releasing a texture closes it. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture registered under the id, null when there is none. */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
