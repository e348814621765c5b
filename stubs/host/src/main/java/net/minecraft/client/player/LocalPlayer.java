// Stand-in for Minecraft's LocalPlayer: only what ItemBeacon and the launcher call.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

/** The client's own player; ItemBeacon only checks that one exists. */
public class LocalPlayer extends Entity {
    public LocalPlayer(double x, double y, double z) {
        super(0.6, 1.8, x, y, z);
    }
}
