// Stand-in for Minecraft's ByteBufferBuilder: only what ItemBeacon and the launcher call.
package com.mojang.blaze3d.vertex;

/** The memory an immediate buffer source writes into; the recording stand-in needs none of it. */
public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative capacity: " + capacity);
        }
    }
}
