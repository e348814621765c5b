// Stand-in for Minecraft's Holder: only what ItemBeacon and the launcher call.
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A registered value together with the tags bound to it. */
public final class Holder<T> {
    private final T value;
    private final Set<TagKey<T>> tags;

    public Holder(T value, Set<TagKey<T>> tags) {
        this.value = value;
        this.tags = Set.copyOf(tags);
    }

    public T value() {
        return value;
    }

    public Stream<TagKey<T>> tags() {
        return tags.stream();
    }
}
