// Stand-in for Minecraft's TagKey: only what ItemBeacon and the launcher call.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** The name of a tag, such as "c:ores". */
public record TagKey<T>(Identifier location) {
}
