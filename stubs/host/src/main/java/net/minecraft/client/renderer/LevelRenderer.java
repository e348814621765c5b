// Stand-in for Minecraft's LevelRenderer: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    /**
     * Submits the level's features for a frame. The stand-in world has nothing of its own to draw;
     * this is where mods add theirs (ItemBeacon injects at its end).
     */
    public void submitFeatures(LevelRenderState state, SubmitNodeCollector collector, boolean renderOutline) {
    }
}
