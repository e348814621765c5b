// Stand-in for Minecraft's MeshData: only what ItemBeacon and the launcher call.
package com.mojang.blaze3d.vertex;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Finished geometry of one render type: its vertices in order, four per quad. */
public record MeshData(RenderType renderType, List<Vertex> vertices) {
    public MeshData {
        vertices = List.copyOf(vertices);
    }

    public int quadCount() {
        return vertices.size() / 4;
    }

    /** The ARGB colour of the first vertex, 0 when there is none. */
    public int firstColor() {
        return vertices.isEmpty() ? 0 : vertices.getFirst().color();
    }

    /** A vertex after its pose was applied. */
    public record Vertex(float x, float y, float z, int color, float u, float v) {
    }
}
