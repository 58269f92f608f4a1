/*
 * Samples three generators on the same grid. Two are built with the same seed and one with another
 * seed. Every value must lie in -1..1, the two same-seed generators must match exactly, the other
 * seed must differ at least somewhere, and the sampled spread must exceed 0.3.
 */
package eu.valvavia.officemanagement101.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The outdoor floor of MapRenderer depends on the noise staying within -1..1 and on the same map
 * coming back for the same seed.
 */
public class SimplexNoiseTest {
    @Test
    public void noiseStaysInRangeAndRepeatsForSeed() {
        // Only the third argument, the seed, differs between the generators.
        SimplexNoise noise = new SimplexNoise(100, 0.5, 2000);
        SimplexNoise sameSeed = new SimplexNoise(100, 0.5, 2000);
        SimplexNoise otherSeed = new SimplexNoise(100, 0.5, 2001);
        double min = 1;
        double max = -1;
        boolean seedMatters = false;
        // Steps of 3 from -50 to 247 give 100 × 100 samples, negative coordinates included.
        for (int x = -50; x < 250; x += 3) {
            for (int y = -50; y < 250; y += 3) {
                double value = noise.getNoise(x, y);
                assertTrue(value + " at " + x + "," + y, value >= -1 && value <= 1);
                // A delta of 0 demands bit-for-bit equal values for the same seed.
                assertEquals(value, sameSeed.getNoise(x, y), 0);
                seedMatters |= value != otherSeed.getNoise(x, y);
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        // The largest minus the smallest sample must exceed 0.3, which rules out output that is
        // nearly flat.
        assertTrue("noise barely varies: " + min + ".." + max, max - min > 0.3);
        assertTrue(seedMatters);
    }
}
