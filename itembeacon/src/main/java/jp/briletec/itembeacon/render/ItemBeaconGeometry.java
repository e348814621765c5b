/*
 * Turns an ItemBeaconRenderData snapshot into raw quads written to a caller-supplied VertexSink,
 * with every position taken relative to the camera. A beam is a stack of four-sided column slices
 * for each target: alpha fades toward the tip and the V coordinate scrolls with timeSeconds.
 * Rising and wisp particles are each two crossed quads. Each particle is placed by hashing its
 * target's seed with its index, so it keeps its identity from frame to frame while time animates
 * it. Both particle kinds share one frame cap from maxParticles, split in proportion to their
 * amounts.
 */
package jp.briletec.itembeacon.render;

import jp.briletec.itembeacon.core.FadeMath;

public final class ItemBeaconGeometry {
    /**
     * Each beam is cut into this many slices, so the tip fade is sampled at 17 heights (t = 0,
     * 1/16, … 1) instead of being interpolated over the whole column.
     */
    private static final int BEAM_SEGMENTS = 16;
    /**
     * Hard ceiling on particles per frame, whatever data.maxParticles asks for.
     */
    private static final int MAX_PARTICLES_PER_FRAME = 4096;

    private ItemBeaconGeometry() {
    }

    public static void emitBeamLayer(
            ItemBeaconRenderData data,
            double cameraX,
            double cameraY,
            double cameraZ,
            boolean outer,
            VertexSink sink
    ) {
        // Untiled form: V advances one unit per block of beam length.
        emitBeamLayer(data, cameraX, cameraY, cameraZ, outer, false, 1.0, sink);
    }

    public static void emitBeamLayer(
            ItemBeaconRenderData data,
            double cameraX,
            double cameraY,
            double cameraZ,
            boolean outer,
            boolean aspectTiled,
            double textureWidthToHeightRatio,
            VertexSink sink
    ) {
        double width = outer ? data.outerWidth() : data.innerWidth();
        double baseAlpha = outer ? data.outerAlpha() : data.innerAlpha();
        // A non-positive width, alpha or beam length emits no vertices for this layer.
        if (width <= 0.0 || baseAlpha <= 0.0 || data.beamLength() <= 0.0) {
            return;
        }

        // A NaN, infinite or non-positive ratio falls back to 1, so the UVs never become NaN.
        double safeAspectRatio = Double.isFinite(textureWidthToHeightRatio) && textureWidthToHeightRatio > 0.0
                ? textureWidthToHeightRatio
                : 1.0;
        // When tiled, V per block is ratio / width, so the texture keeps its aspect across a face.
        // For example, ratio 1 on a 0.1-wide beam repeats 10 times per block.
        double verticalUvPerBlock = aspectTiled ? safeAspectRatio / width : 1.0;
        double radius = width * 0.5;
        for (ItemBeaconRenderData.Target target : data.targets()) {
            double x = target.x() - cameraX;
            // The beam base sits 0.1 above the target's y.
            double y = target.y() - cameraY + 0.1;
            double z = target.z() - cameraZ;
            for (int segment = 0; segment < BEAM_SEGMENTS; segment++) {
                double t0 = segment / (double) BEAM_SEGMENTS;
                double t1 = (segment + 1.0) / BEAM_SEGMENTS;
                double y0 = y + data.beamLength() * t0;
                double y1 = y + data.beamLength() * t1;
                // Bottom and top edges get their own faded colours, so alpha changes along the
                // column slice by slice.
                int c0 = withAlpha(target.color(), baseAlpha * tipFade(t0, data.fadeFraction()));
                int c1 = withAlpha(target.color(), baseAlpha * tipFade(t1, data.fadeFraction()));
                // The time term scrolls V by 0.2 per second, and the height term maps position to
                // V. With beamLength 2 untiled, segment 0 spans V 0 to 0.125 plus the scroll.
                double v0 = data.timeSeconds() * 0.2 + t0 * data.beamLength() * verticalUvPerBlock;
                double v1 = data.timeSeconds() * 0.2 + t1 * data.beamLength() * verticalUvPerBlock;

                // The four faces sit at z - radius, x + radius, z + radius and x - radius, walked
                // in order around the square so that their edges meet at the corners.
                quad(
                        sink,
                        x - radius, y0, z - radius,
                        x + radius, y0, z - radius,
                        x + radius, y1, z - radius,
                        x - radius, y1, z - radius,
                        c0, c1, v0, v1
                );
                quad(
                        sink,
                        x + radius, y0, z - radius,
                        x + radius, y0, z + radius,
                        x + radius, y1, z + radius,
                        x + radius, y1, z - radius,
                        c0, c1, v0, v1
                );
                quad(
                        sink,
                        x + radius, y0, z + radius,
                        x - radius, y0, z + radius,
                        x - radius, y1, z + radius,
                        x + radius, y1, z + radius,
                        c0, c1, v0, v1
                );
                quad(
                        sink,
                        x - radius, y0, z + radius,
                        x - radius, y0, z - radius,
                        x - radius, y1, z - radius,
                        x - radius, y1, z + radius,
                        c0, c1, v0, v1
                );
            }
        }
    }

    public static void emitRisingParticles(
            ItemBeaconRenderData data,
            double cameraX,
            double cameraY,
            double cameraZ,
            VertexSink sink
    ) {
        if (!data.renderRising() || data.risingAmount() <= 0 || data.risingSize() <= 0.0) {
            return;
        }

        // The budget is used up target by target, so targets earlier in the list get particles
        // first.
        int remaining = particleBudget(data, true);
        // Per-target count is risingAmount × 0.24 rounded up, capped at 24. Amount 10 gives
        // ceil(2.4) = 3, and amount 100 or more hits the cap.
        int perTarget = Math.min(24, (int) Math.ceil(data.risingAmount() * 0.24));
        for (ItemBeaconRenderData.Target target : data.targets()) {
            int count = Math.min(perTarget, remaining);
            remaining -= count;
            for (int index = 0; index < count; index++) {
                // Hashing the seed plus a scaled index gives each particle its own stable
                // pseudo-random values.
                long seed = mix(target.seed() + index * -7046029254386353131L);
                double offset = unit(seed);
                // phase wraps through [0, 1) over time. At risingSpeed 1 a particle repeats its
                // rise every 1 / 0.16 = 6.25 seconds.
                double phase = fract(offset + data.timeSeconds() * data.risingSpeed() * 0.16);
                double angle = unit(mix(seed ^ 0xa0761d6478bd642fL)) * Math.PI * 2.0 + phase * 1.35;
                // Radius grows from 0.08 to 0.5 as phase rises, so the spiral widens on the way
                // up.
                double radius = 0.08 + phase * 0.42;
                double x = target.x() - cameraX + Math.cos(angle) * radius;
                // Rise height follows beamLength clamped to [0.4, 3.0].
                double y = target.y() - cameraY + 0.04 + phase * Math.max(0.4, Math.min(3.0, data.beamLength()));
                double z = target.z() - cameraZ + Math.sin(angle) * radius;
                // sin(π·phase) is 0 at spawn and at the top and peaks midway, so each particle
                // fades in and out. The result is scaled by 0.9 at most.
                double lifeAlpha = Math.sin(Math.PI * phase);
                int color = withAlpha(multiplyRgb(target.color(), data.risingColor()), lifeAlpha * 0.9);
                emitCrossedParticle(sink, x, y, z, data.risingSize() * 0.08, color);
            }
            // Once the budget is spent, the remaining targets are skipped.
            if (remaining <= 0) {
                return;
            }
        }
    }

    public static void emitWispParticles(
            ItemBeaconRenderData data,
            double cameraX,
            double cameraY,
            double cameraZ,
            VertexSink sink
    ) {
        if (!data.renderWisp() || data.wispAmount() <= 0 || data.wispSize() <= 0.0) {
            return;
        }

        int remaining = particleBudget(data, false);
        // Same scheme as the rising particles with 0.16 and a cap of 16: amount 10 gives ceil(1.6)
        // = 2.
        int perTarget = Math.min(16, (int) Math.ceil(data.wispAmount() * 0.16));
        for (ItemBeaconRenderData.Target target : data.targets()) {
            int count = Math.min(perTarget, remaining);
            remaining -= count;
            for (int index = 0; index < count; index++) {
                long seed = mix(target.seed() + index * -3372029247567499371L);
                // fixedPhase shifts each wisp's orbit. The frequencies differ on x, y and z (1.1,
                // 0.73, 0.91), so the path is not a closed circle.
                double fixedPhase = unit(seed) * Math.PI * 2.0;
                double time = data.timeSeconds() * data.wispSpeed();
                // Orbit radius falls between 0.18 and 0.6 per particle.
                double radius = 0.18 + unit(mix(seed ^ 0xe7037ed1a0b428dbL)) * 0.42;
                double x = target.x() - cameraX + Math.sin(time * 1.1 + fixedPhase) * radius;
                double y = target.y() - cameraY + 0.18 + Math.sin(time * 0.73 + fixedPhase * 1.7) * 0.22;
                double z = target.z() - cameraZ + Math.cos(time * 0.91 + fixedPhase) * radius;
                // Alpha multiplier pulses between 0.3 and 0.8.
                double pulse = 0.55 + Math.sin(time * 0.6 + fixedPhase) * 0.25;
                int color = withAlpha(multiplyRgb(target.color(), data.wispColor()), pulse);
                emitCrossedParticle(sink, x, y, z, data.wispSize() * 0.08, color);
            }
            if (remaining <= 0) {
                return;
            }
        }
    }

    public static double tipFade(double normalizedHeight) {
        return tipFade(normalizedHeight, 0.3);
    }

    /**
     * Callers pass segment fractions in 0..1, and the 1.0 passed here sets that same full-height
     * scale for FadeMath.
     */
    public static double tipFade(double normalizedHeight, double fadeFraction) {
        return FadeMath.tipAlpha(normalizedHeight, 1.0, fadeFraction);
    }

    /**
     * Splits the capped budget by amount, and a kind that is alone takes the whole cap. For
     * example, with cap 512, rising 30 and wisp 10, rising gets round(512 × 0.75) = 384 and wisp
     * gets the remaining 128, so the two always add up to cap.
     */
    private static int particleBudget(ItemBeaconRenderData data, boolean rising) {
        int cap = Math.max(0, Math.min(MAX_PARTICLES_PER_FRAME, data.maxParticles()));
        if (!data.renderRising()) {
            return rising ? 0 : cap;
        }
        if (!data.renderWisp()) {
            return rising ? cap : 0;
        }
        // max(1, …) avoids dividing by zero when both amounts are 0.
        int totalWeight = Math.max(1, data.risingAmount() + data.wispAmount());
        int risingBudget = (int) Math.round(cap * (data.risingAmount() / (double) totalWeight));
        return rising ? risingBudget : cap - risingBudget;
    }

    /**
     * Two perpendicular quads, one in the XY plane and one in the ZY plane, cross at the centre,
     * so the particle has width from any horizontal view without facing the camera.
     */
    private static void emitCrossedParticle(
            VertexSink sink,
            double x,
            double y,
            double z,
            double halfSize,
            int color
    ) {
        // A zero-size or fully transparent particle emits nothing.
        if (halfSize <= 0.0 || ((color >>> 24) & 0xFF) == 0) {
            return;
        }
        quadUniform(
                sink,
                x - halfSize, y - halfSize, z,
                x + halfSize, y - halfSize, z,
                x + halfSize, y + halfSize, z,
                x - halfSize, y + halfSize, z,
                color
        );
        quadUniform(
                sink,
                x, y - halfSize, z - halfSize,
                x, y - halfSize, z + halfSize,
                x, y + halfSize, z + halfSize,
                x, y + halfSize, z - halfSize,
                color
        );
    }

    private static void quadUniform(
            VertexSink sink,
            double x0,
            double y0,
            double z0,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            double x3,
            double y3,
            double z3,
            int color
    ) {
        // U and V cover the whole texture, with V = 1 on the lower edge and V = 0 on the upper
        // edge.
        sink.vertex(x0, y0, z0, 0.0f, 1.0f, color);
        sink.vertex(x1, y1, z1, 1.0f, 1.0f, color);
        sink.vertex(x2, y2, z2, 1.0f, 0.0f, color);
        sink.vertex(x3, y3, z3, 0.0f, 0.0f, color);
    }

    private static void quad(
            VertexSink sink,
            double x0,
            double y0,
            double z0,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            double x3,
            double y3,
            double z3,
            int bottomColor,
            int topColor,
            double v0,
            double v1
    ) {
        // The lower edge carries v0 and bottomColor, the upper edge v1 and topColor, and U runs
        // from 0 to 1 across the face.
        sink.vertex(x0, y0, z0, 0.0f, (float) v0, bottomColor);
        sink.vertex(x1, y1, z1, 1.0f, (float) v0, bottomColor);
        sink.vertex(x2, y2, z2, 1.0f, (float) v1, topColor);
        sink.vertex(x3, y3, z3, 0.0f, (float) v1, topColor);
    }

    /**
     * Scales the existing alpha instead of replacing it. Alpha 0xFF with multiplier 0.5 gives
     * round(127.5) = 128, and the RGB bits are kept.
     */
    private static int withAlpha(int argb, double multiplier) {
        int sourceAlpha = (argb >>> 24) & 0xFF;
        int alpha = (int) Math.round(sourceAlpha * clamp(multiplier, 0.0, 1.0));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Each channel is multiplied and divided by 255, so a 0xFF channel leaves the other unchanged.
     * Alpha takes the smaller of the two.
     */
    private static int multiplyRgb(int first, int second) {
        int r = ((first >> 16) & 0xFF) * ((second >> 16) & 0xFF) / 255;
        int g = ((first >> 8) & 0xFF) * ((second >> 8) & 0xFF) / 255;
        int b = (first & 0xFF) * (second & 0xFF) / 255;
        int alpha = Math.min((first >>> 24) & 0xFF, (second >>> 24) & 0xFF);
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Shift-xor and multiply rounds spread every input bit over the output, so nearby inputs such
     * as seed + index give unrelated values.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales them into [0, 1).
     */
    private static double unit(long value) {
        return (value >>> 11) * 1.1102230246251565e-16;
    }

    /**
     * Fractional part, which stays in [0, 1) for negative input too because floor rounds down.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @FunctionalInterface
    public interface VertexSink {
        void vertex(double x, double y, double z, float u, float v, int color);
    }
}
