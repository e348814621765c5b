// Stand-in for Minecraft's Frustum: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume of a camera that faces +Z with an unlimited field of view: only what lies behind it is hidden. */
public class Frustum {
    private double cameraZ;

    public void prepare(double cameraX, double cameraY, double cameraZ) {
        this.cameraZ = cameraZ;
    }

    /** False only when the whole box lies behind the camera (every z below the camera's). */
    public boolean isVisible(AABB box) {
        return box.maxZ >= cameraZ;
    }
}
