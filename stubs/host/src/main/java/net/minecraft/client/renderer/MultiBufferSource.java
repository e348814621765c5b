// Stand-in for Minecraft's MultiBufferSource: only what ItemBeacon and the launcher call.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /**
     * Keeps one buffer per render type until endBatch, which "draws" them: every non-empty batch,
     * in the order its type was first asked for, goes to a list shared by all buffer sources
     * (flushedBatches, clearFlushed), since an immediate source usually sits privately inside its
     * owner. getBuffer is the only public one-argument method returning a VertexConsumer.
     */
    class BufferSource implements MultiBufferSource {
        private static final List<MeshData> FLUSHED = new ArrayList<>();
        private final Map<RenderType, BufferBuilder> started = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder buffer) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return started.computeIfAbsent(renderType, BufferBuilder::new);
        }

        public void endBatch() {
            List<MeshData> batches = new ArrayList<>();
            for (BufferBuilder builder : started.values()) {
                MeshData mesh = builder.build();
                if (!mesh.vertices().isEmpty()) {
                    batches.add(mesh);
                }
            }
            started.clear();
            synchronized (FLUSHED) {
                FLUSHED.addAll(batches);
            }
        }

        /** Every batch flushed by any buffer source since the last clearFlushed, in order. */
        public static List<MeshData> flushedBatches() {
            synchronized (FLUSHED) {
                return List.copyOf(FLUSHED);
            }
        }

        public static void clearFlushed() {
            synchronized (FLUSHED) {
                FLUSHED.clear();
            }
        }
    }
}
