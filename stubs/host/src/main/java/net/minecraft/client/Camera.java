// Stand-in for Minecraft's Camera: only what ItemBeacon and the launcher call.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

/** The viewpoint, facing +Z; its culling frustum follows its position. */
public class Camera {
    private final Frustum cullFrustum = new Frustum();
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
        cullFrustum.prepare(position.x, position.y, position.z);
    }

    public Frustum getCullFrustum() {
        return cullFrustum;
    }
}
