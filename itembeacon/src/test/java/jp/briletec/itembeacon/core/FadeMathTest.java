package jp.briletec.itembeacon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FadeMathTest {
    @Test
    void fullUntilTheFadeThenSmoothlyToZeroAtTheTip() {
        assertEquals(1.0, FadeMath.tipAlpha(0.0, 2.0, 0.3));
        assertEquals(1.0, FadeMath.tipAlpha(1.4, 2.0, 0.3), 1e-9);
        // Halfway through the fade, smoothstep gives 0.5; a quarter from the tip it gives 0.15625.
        assertEquals(0.5, FadeMath.tipAlpha(1.7, 2.0, 0.3), 1e-9);
        assertEquals(0.15625, FadeMath.tipAlpha(1.85, 2.0, 0.3), 1e-9);
        assertEquals(0.0, FadeMath.tipAlpha(2.5, 2.0, 0.3));
    }
}
