package jp.briletec.itembeacon.core;

/** Alpha curve for the fading tip of a beam. */
public final class FadeMath {
    private FadeMath() {}

    /**
     * 1 along the beam until the last fadeFraction of its length, then a smoothstep fall to 0 at
     * the tip. Example: length 1, fraction 0.3 gives 1 at 0.7, 0.5 at 0.85 and 0 at 1. The result
     * is always within 0..1; a fraction of 0 or less means no fade.
     */
    public static double tipAlpha(double height, double length, double fadeFraction) {
        if (!(length > 0.0) || Double.isNaN(height)) {
            return 0.0;
        }
        // Distance below the tip as a share of the length, 0 at the tip and 1 at the base.
        double remaining = 1.0 - Math.max(0.0, Math.min(1.0, height / length));
        double fade = Math.min(1.0, fadeFraction);
        if (!(remaining < fade)) {
            return 1.0;
        }
        double x = remaining / fade;
        return x * x * (3.0 - 2.0 * x);
    }
}
