// Stand-in for Minecraft's BufferBuilder: only what ItemBeacon and the launcher call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Records the vertices of one render type. Every vertex needs a colour and a uv before the next
 * one starts or the builder is built; overlay, light and normal are accepted and not kept.
 */
public class BufferBuilder implements VertexConsumer {
    private final RenderType renderType;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private boolean building;
    private float x;
    private float y;
    private float z;
    private Integer color;
    private float u;
    private float v;
    private boolean hasUv;

    public BufferBuilder(RenderType renderType) {
        this.renderType = renderType;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        finishVertex();
        building = true;
        this.x = x;
        this.y = y;
        this.z = z;
        color = null;
        hasUv = false;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        requireVertex();
        color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        requireVertex();
        this.u = u;
        this.v = v;
        hasUv = true;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        requireVertex();
        return this;
    }

    @Override
    public VertexConsumer setLight(int light) {
        requireVertex();
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        requireVertex();
        return this;
    }

    /** Ends the last vertex and returns everything recorded so far. */
    public MeshData build() {
        finishVertex();
        return new MeshData(renderType, vertices);
    }

    private void requireVertex() {
        if (!building) {
            throw new IllegalStateException("Not building a vertex");
        }
    }

    private void finishVertex() {
        if (!building) {
            return;
        }
        if (color == null || !hasUv) {
            throw new IllegalStateException("Missing elements in vertex: " + (color == null ? "Color " : "") + (hasUv ? "" : "UV0"));
        }
        vertices.add(new MeshData.Vertex(x, y, z, color, u, v));
        building = false;
    }
}
