/*
 * Per-frame snapshot of everything the beam and particle geometry reads: target positions with
 * colour and seed, beam sizes and alphas, settings for each particle kind, texture identifiers,
 * the particle cap and the animation clock. The compact constructor turns a null target list into
 * an empty one and stores an unmodifiable copy.
 */
package jp.briletec.itembeacon.render;

import java.util.List;

public record ItemBeaconRenderData(
        List<ItemBeaconRenderData.Target> targets,
        double beamLength,
        double fadeFraction,
        double innerWidth,
        double outerWidth,
        double innerAlpha,
        double outerAlpha,
        String beamTexture,
        boolean renderRising,
        int risingAmount,
        double risingSpeed,
        double risingSize,
        int risingColor,
        String risingTexture,
        boolean renderWisp,
        int wispAmount,
        double wispSpeed,
        double wispSize,
        int wispColor,
        String wispTexture,
        int maxParticles,
        double timeSeconds
) {
    public ItemBeaconRenderData {
        targets = List.copyOf(targets == null ? List.of() : targets);
    }

    /**
     * Default values with no targets and both particle kinds turned off, so the geometry methods
     * emit nothing from it.
     */
    public static ItemBeaconRenderData empty() {
        return new ItemBeaconRenderData(
                List.of(),
                2.0,
                0.3,
                0.1,
                0.15,
                0.8,
                0.3,
                "minecraft:textures/entity/beacon/beacon_beam.png",
                false,
                0,
                0.25,
                1.0,
                0xFFFFFFFF,
                "itembeacon:textures/particle/soft_dot.png",
                false,
                0,
                0.1,
                1.0,
                0xFFFFFFFF,
                "itembeacon:textures/particle/soft_dot.png",
                512,
                0.0
        );
    }

    /**
     * seed drives the per-particle hashing, and the alpha byte of color is scaled, not replaced,
     * when drawn.
     */
    public record Target(double x, double y, double z, int color, int entityId, long seed) {
    }
}
