/*
 * Draws item beacon effects directly into a private immediate buffer during a render pass. render
 * pushes the pose and resolves each texture. It then gets a vertex consumer for a render type that
 * is found by reflection. ItemBeaconGeometry receives a sink that writes vertices through the
 * current pose matrix. The beam is drawn in two layers, then the rising and wisp particles if they
 * are enabled. The batch is always flushed and the pose popped, and the static allocator and
 * buffer source are shared by every call.
 */
package jp.briletec.itembeacon.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;

import jp.briletec.itembeacon.render.ItemBeaconGeometry;
import jp.briletec.itembeacon.render.ItemBeaconRenderData;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ItemBeaconImmediateRenderer {
    /**
     * 2,097,152 bytes is 2 MiB, the starting capacity of the shared allocator behind BUFFERS.
     */
    private static final int BUFFER_SIZE = 2_097_152;
    private static final ByteBufferBuilder ALLOCATOR = new ByteBufferBuilder(BUFFER_SIZE);
    /**
     * Because this source is static and reused, each render call must end its batch before
     * returning; the finally block below guarantees that.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(ALLOCATOR);

    private ItemBeaconImmediateRenderer() {
    }

    static void render(PoseStack poseStack, Vec3 cameraPosition, ItemBeaconRenderData data) {
        // With no targets there is nothing to draw, so the method returns before touching the pose
        // stack or the buffer.
        if (data.targets().isEmpty()) {
            return;
        }
        poseStack.pushPose();
        try {
            Matrix4f matrix = poseStack.last().pose();
            ItemBeaconTextureCache.ResolvedBeamTexture beamTexture = ItemBeaconTextureCache.resolveBeam(
                data.beamTexture()
            );
            // A null consumer means no render type or matching getBuffer-style method was found,
            // and the beam is skipped without error.
            VertexConsumer beam = buffer(BUFFERS, beamTexture.identifier(), true);
            if (beam != null) {
                // Both layers write into the same consumer with the same aspect settings; only the
                // boolean layer flag differs between the two calls.
                ItemBeaconGeometry.emitBeamLayer(
                    data,
                    cameraPosition.x,
                    cameraPosition.y,
                    cameraPosition.z,
                    true,
                    beamTexture.aspectTiled(),
                    beamTexture.widthToHeightRatio(),
                    sink(beam, matrix)
                );
                ItemBeaconGeometry.emitBeamLayer(
                    data,
                    cameraPosition.x,
                    cameraPosition.y,
                    cameraPosition.z,
                    false,
                    beamTexture.aspectTiled(),
                    beamTexture.widthToHeightRatio(),
                    sink(beam, matrix)
                );
            }
            if (data.renderRising()) {
                VertexConsumer rising = buffer(BUFFERS, textureId(data.risingTexture(), false), false);
                if (rising != null) {
                    ItemBeaconGeometry.emitRisingParticles(
                        data,
                        cameraPosition.x,
                        cameraPosition.y,
                        cameraPosition.z,
                        sink(rising, matrix)
                    );
                }
            }
            if (data.renderWisp()) {
                VertexConsumer wisp = buffer(BUFFERS, textureId(data.wispTexture(), false), false);
                if (wisp != null) {
                    ItemBeaconGeometry.emitWispParticles(
                        data,
                        cameraPosition.x,
                        cameraPosition.y,
                        cameraPosition.z,
                        sink(wisp, matrix)
                    );
                }
            }
        } finally {
            // The nested finally makes popPose run even if endBatch throws, so the caller's pose
            // stack stays balanced.
            try {
                BUFFERS.endBatch();
            } finally {
                poseStack.popPose();
            }
        }
    }

    private static ItemBeaconGeometry.VertexSink sink(VertexConsumer buffer, Matrix4f matrix) {
        // Each vertex narrows its double coordinates to float and is transformed by the captured
        // pose matrix. Overlay, light and an upward normal are fixed, so no vertex carries its own
        // lighting.
        return (x, y, z, u, v, argb) -> buffer.addVertex(matrix, (float) x, (float) y, (float) z)
            .setColor(argb)
            .setUv(u, v)
            .setOverlay(0)
            .setLight(15728880)
            .setNormal(0.0f, 1.0f, 0.0f);
    }

    private static VertexConsumer buffer(MultiBufferSource.BufferSource source, Identifier texture, boolean beam) {
        Object renderType = renderType(texture, beam);
        if (renderType == null) {
            return null;
        }
        // Any public single-argument method that accepts the render type and returns a
        // VertexConsumer is a candidate. The first one to yield a consumer wins, a failing invoke
        // moves on to the next, and getMethods gives no fixed order.
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 1
                || !VertexConsumer.class.isAssignableFrom(method.getReturnType())
                || !method.getParameterTypes()[0].isAssignableFrom(renderType.getClass())) {
                continue;
            }
            try {
                Object value = method.invoke(source, renderType);
                if (value instanceof VertexConsumer consumer) {
                    return consumer;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    // Looks the render type up by name so it works across differently named mappings.
    private static Object renderType(Identifier texture, boolean beam) {
        // Class names are tried in order, and the first one that loads and yields a render type is
        // returned. For the beam, beaconBeam variants are tried first with the flag true;
        // otherwise, or if they fail, entityTranslucent variants are used. The result is null if
        // nothing matches.
        for (String className : new String[] {
            "net.minecraft.client.renderer.rendertype.RenderTypes",
            "net.minecraft.client.renderer.RenderType",
            "net.minecraft.client.render.RenderLayer"
        }) {
            try {
                Class<?> type = Class.forName(className);
                if (beam) {
                    for (String methodName : new String[] { "beaconBeam", "getBeaconBeam" }) {
                        try {
                            Method method = type.getMethod(methodName, Identifier.class, boolean.class);
                            // Failures inside the invoked method arrive as
                            // InvocationTargetException, which the catch treats like a missing
                            // method.
                            return method.invoke(null, texture, true);
                        } catch (ReflectiveOperationException ignored) {
                        }
                    }
                }
                for (String methodName : new String[] { "entityTranslucent", "getEntityTranslucent" }) {
                    try {
                        Method method = type.getMethod(methodName, Identifier.class);
                        return method.invoke(null, texture);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Both callers pass false for beam, so the cache is asked only for particle textures here.
     */
    private static Identifier textureId(String configured, boolean beam) {
        return ItemBeaconTextureCache.resolve(configured, beam);
    }
}
