// Stand-in for Minecraft's LevelRenderState: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer.state.level;

/** What a frame of the level is drawn from; ItemBeacon only receives it. */
public class LevelRenderState {
}
