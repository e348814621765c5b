// Stand-in for Minecraft's SubmitNodeStorage: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A collector that records each submission: the renderer runs at once with a copy of the pose
 * stack's top pose and a recording buffer, and the result is kept in submission order.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<MeshData> submissions = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        BufferBuilder buffer = new BufferBuilder(renderType);
        renderer.render(poseStack.last().copy(), buffer);
        submissions.add(buffer.build());
    }

    /** Everything submitted since the last clear, in order. */
    public List<MeshData> submissions() {
        return List.copyOf(submissions);
    }

    public void clear() {
        submissions.clear();
    }
}
