// Stand-in for Minecraft's DeltaTracker: only what ItemBeacon and the launcher call.
package net.minecraft.client;

/** How far the current frame is between the last game tick (0) and the next (1); the game sets it. */
public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
