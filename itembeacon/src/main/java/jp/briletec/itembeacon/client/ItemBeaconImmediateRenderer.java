/*
 * Draws item beacon effects on the client without waiting for a later pass. render takes the pose
 * stack's current matrix, asks ItemBeaconGeometry to emit the beam layer twice and, if enabled,
 * rising and wisp particles, and routes each vertex through a sink lambda into consumers taken
 * from one static buffer source. Render types and consumers are found by reflection over several
 * class and method names, and any lookup that finds nothing yields null so that layer is skipped.
 * Every call shares the same allocator and buffer source.
 */
package jp.briletec.itembeacon.client;

import java.lang.reflect.Method;

import jp.briletec.itembeacon.render.ItemBeaconGeometry;
import jp.briletec.itembeacon.render.ItemBeaconRenderData;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
final class ItemBeaconImmediateRenderer {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, fixed once for the shared allocator.
     */
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    private static final class_9799 ALLOCATOR = new class_9799(BUFFER_SIZE);
    /**
     * Static and reused by every render call, so calls share one buffer source and must not
     * overlap.
     */
    private static final class_4597.class_4598 BUFFERS =
            class_4597.method_22991(ALLOCATOR);

    private ItemBeaconImmediateRenderer() {
    }

    static void render(
            class_4587 poseStack,
            class_243 cameraPosition,
            ItemBeaconRenderData data) {

        // Returning before method_22903 means no matching method_22909 is needed on this path.
        if (data.targets().isEmpty()) return;

        poseStack.method_22903();

        try {
            // Taken once after method_22903, and every sink below shares this same matrix.
            Matrix4f matrix = poseStack.method_23760().method_23761();
            var beamTexture = ItemBeaconTextureCache.resolveBeam(data.beamTexture());
            class_4588 beamConsumer = buffer(
                    BUFFERS,
                    beamTexture.identifier(),
                    true);
            if (beamConsumer != null) {
                // Both beam calls feed the same consumer and differ only in the fifth argument,
                // true first and then false.
                ItemBeaconGeometry.emitBeamLayer(
                        data,
                        cameraPosition.field_1352,
                        cameraPosition.field_1351,
                        cameraPosition.field_1350,
                        true,
                        beamTexture.aspectTiled(),
                        beamTexture.widthToHeightRatio(),
                        sink(beamConsumer, matrix));
                ItemBeaconGeometry.emitBeamLayer(
                        data,
                        cameraPosition.field_1352,
                        cameraPosition.field_1351,
                        cameraPosition.field_1350,
                        false,
                        beamTexture.aspectTiled(),
                        beamTexture.widthToHeightRatio(),
                        sink(beamConsumer, matrix));
            }

            // Each particle layer gets its own consumer, looked up from a non-beam render type for
            // its configured texture.
            if (data.renderRising()) {
                class_4588 particles = buffer(
                        BUFFERS,
                        textureId(data.risingTexture(), false),
                        false);
                if (particles != null) {
                    ItemBeaconGeometry.emitRisingParticles(
                            data,
                            cameraPosition.field_1352,
                            cameraPosition.field_1351,
                            cameraPosition.field_1350,
                            sink(particles, matrix));
                }
            }

            if (data.renderWisp()) {
                class_4588 wisps = buffer(
                        BUFFERS,
                        textureId(data.wispTexture(), false),
                        false);
                if (wisps != null) {
                    ItemBeaconGeometry.emitWispParticles(
                            data,
                            cameraPosition.field_1352,
                            cameraPosition.field_1351,
                            cameraPosition.field_1350,
                            sink(wisps, matrix));
                }
            }
        } finally {
            // The nested finally makes method_22909 run even if method_22993 throws, keeping the
            // pose stack calls paired.
            try {
                BUFFERS.method_22993();
            } finally {
                poseStack.method_22909();
            }
        }
    }

    /**
     * Each vertex is narrowed from double to float. Every vertex gets the same trailing constants
     * (0, the light value and 0, 1, 0), so only position, colour and UV vary.
     */
    private static ItemBeaconGeometry.VertexSink sink(
            class_4588 buffer,
            Matrix4f matrix) {

        // no overlay, full-bright light
        return (x, y, z, u, v, argb) ->
                buffer.method_22918(
                        matrix,
                        (float) x,
                        (float) y,
                        (float) z)
                        .method_39415(argb)
                        .method_22913(u, v)
                        .method_22922(0)
                        .method_60803(15728880)
                        .method_22914(0.0f, 1.0f, 0.0f);
    }

    /**
     * Returns null if no render type was found or no method produced a consumer, and render then
     * skips that layer.
     */
    private static class_4588 buffer(
            class_4597.class_4598 source,
            class_2960 texture,
            boolean beam) {

        Object renderType = renderType(texture, beam);
        if (renderType == null) return null;

        // Matches any public one-argument method that returns a class_4588 type and accepts this
        // render type's class. The first match whose result is a consumer wins, in getMethods
        // order, which Java leaves unspecified.
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 1 ||
                    !class_4588.class.isAssignableFrom(
                            method.getReturnType()) ||
                    !method.getParameterTypes()[0].isAssignableFrom(
                            renderType.getClass())) continue;

            try {
                Object value = method.invoke(source, renderType);
                if (value instanceof class_4588 consumer) {
                    return consumer;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * Tries the three class names in order and stops at the first that loads and has a usable
     * factory. For example, if only the second class exists and has beaconBeam, the result is
     * beaconBeam(texture, true).
     */
    private static Object renderType(
            class_2960 texture,
            boolean beam) {

        for (String className : new String[]{
                "net.minecraft.client.renderer.rendertype.RenderTypes",
                "net.minecraft.client.renderer.RenderType",
                "net.minecraft.client.render.RenderLayer"
        }) {
            try {
                Class<?> type = Class.forName(className);

                // If neither beam factory exists on this class, the beam falls through to the
                // translucent factory of the same class before any later class name is tried.
                if (beam) {
                    for (String methodName : new String[]{
                            "beaconBeam",
                            "getBeaconBeam"
                    }) {
                        try {
                            Method method = type.getMethod(
                                    methodName,
                                    class_2960.class,
                                    boolean.class);
                            return method.invoke(
                                    null,
                                    texture,
                                    true);
                        } catch (ReflectiveOperationException ignored) {
                        }
                    }
                }

                for (String methodName : new String[]{
                        "entityTranslucent",
                        "getEntityTranslucent"
                }) {
                    try {
                        Method method = type.getMethod(
                                methodName,
                                class_2960.class);
                        return method.invoke(
                                null,
                                texture);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            } catch (ClassNotFoundException ignored) {
            }
        }

        return null;
    }

    /**
     * The shown callers always pass false, so particle textures resolve as non-beam textures.
     */
    private static class_2960 textureId(
            String configured,
            boolean beam) {

        return ItemBeaconTextureCache.resolve(
                configured,
                beam);
    }
}
