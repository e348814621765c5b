/*
 * Turns one frame's ItemBeaconRenderData into submitted custom geometry. A beacon-beam pass draws
 * the beam, then optional translucent passes draw rising and wisp particles. Textures are looked
 * up through ItemBeaconTextureCache. ItemBeaconGeometry emits the vertices through a VertexSink
 * that this class maps onto the collector's VertexConsumer, and the camera coordinates are passed
 * through unchanged.
 */
package jp.briletec.itembeacon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.briletec.itembeacon.render.ItemBeaconGeometry;
import jp.briletec.itembeacon.render.ItemBeaconRenderData;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class ItemBeaconSubmitRenderer {

    private ItemBeaconSubmitRenderer() {
    }

    static void submit(PoseStack poseStack, Vec3 cameraPosition,
            SubmitNodeCollector collector, ItemBeaconRenderData data) {
        // With no targets nothing is submitted and the beam texture is never resolved, so the
        // texture cache is not touched this frame.
        if (data.targets().isEmpty()) {
            return;
        }
        ItemBeaconTextureCache.ResolvedBeamTexture beamTexture = ItemBeaconTextureCache.resolveBeam(
                data.beamTexture());
        // Both beam layers share one submission and one texture, and they go into the same buffer
        // in a fixed order: the layer flag is passed as true first, then false.
        submitBeamGeometry(poseStack, collector, beamTexture.identifier(),
                (pose, buffer) -> {
            var sink = sink(buffer, pose);
            ItemBeaconGeometry.emitBeamLayer(
                    data, cameraPosition.x, cameraPosition.y, cameraPosition.z,
                    true, beamTexture.aspectTiled(),
                    beamTexture.widthToHeightRatio(), sink);
            ItemBeaconGeometry.emitBeamLayer(
                    data, cameraPosition.x, cameraPosition.y, cameraPosition.z,
                    false, beamTexture.aspectTiled(),
                    beamTexture.widthToHeightRatio(), sink);
        });
        // A particle pass runs only when it is enabled and its amount is above zero, so a zero or
        // negative amount submits nothing.
        if (data.renderRising() && data.risingAmount() > 0) {
            submitGeometry(poseStack, collector, textureId(data.risingTexture(), false),
                    (pose, buffer) -> ItemBeaconGeometry.emitRisingParticles(data,
                            cameraPosition.x, cameraPosition.y, cameraPosition.z,
                            sink(buffer, pose)));
        }
        if (data.renderWisp() && data.wispAmount() > 0) {
            submitGeometry(poseStack, collector, textureId(data.wispTexture(), false),
                    (pose, buffer) -> ItemBeaconGeometry.emitWispParticles(data,
                            cameraPosition.x, cameraPosition.y, cameraPosition.z,
                            sink(buffer, pose)));
        }
    }

    /**
     * Push and pop bracket the submission so the pose stack depth is unchanged afterwards; the
     * pose itself is not altered here.
     */
    private static void submitGeometry(PoseStack poseStack, SubmitNodeCollector collector,
            Identifier texture, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        poseStack.pushPose();
        collector.submitCustomGeometry(poseStack,
                RenderTypes.entityTranslucent(texture), renderer);
        poseStack.popPose();
    }

    /**
     * Same as submitGeometry, but with the beacon-beam render type and true passed as its
     * translucent flag.
     */
    private static void submitBeamGeometry(PoseStack poseStack,
            SubmitNodeCollector collector, Identifier texture,
            SubmitNodeCollector.CustomGeometryRenderer renderer) {
        poseStack.pushPose();
        collector.submitCustomGeometry(poseStack,
                RenderTypes.beaconBeam(texture, true), renderer);
        poseStack.popPose();
    }

    /**
     * Narrows the geometry's double coordinates to float and fills the fixed attributes: no
     * overlay, full-bright light 0xF000F0 (block and sky light both at 15) and an upward normal,
     * so emitted vertices do not depend on world lighting.
     */
    private static ItemBeaconGeometry.VertexSink sink(
            VertexConsumer buffer, PoseStack.Pose pose) {
        return (x, y, z, u, v, argb) -> buffer
                .addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Both callers pass false, so particle textures always take the non-beam path of the cache.
     */
    private static Identifier textureId(String configured, boolean beam) {
        return ItemBeaconTextureCache.resolve(configured, beam);
    }
}
