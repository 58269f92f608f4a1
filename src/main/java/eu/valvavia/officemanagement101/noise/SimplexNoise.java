package eu.valvavia.officemanagement101.noise;

import java.util.Random;

/**
 * Two-dimensional simplex noise summed over ceil(log2(largestFeature)) octaves. Octave i samples
 * the plane shrunk by 2^i; the coarsest octave has weight 1 and each finer one persistence times
 * the weight of the next coarser. The sum is divided by the total weight, so getNoise stays
 * within -1..1. The same seed always gives the same values.
 */
public class SimplexNoise {
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final int[][] GRADIENTS = {
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};

    /**
     * One shuffled permutation of 0..255 per octave, stored twice so lookups need no wrapping.
     */
    private final int[][] permutations;
    private final double[] frequencies;
    private final double[] amplitudes;
    private final double totalAmplitude;

    public SimplexNoise(int largestFeature, double persistence, int seed) {
        int octaves = Math.max(1, (int) Math.ceil(Math.log(largestFeature) / Math.log(2)));
        Random random = new Random(seed);
        permutations = new int[octaves][512];
        frequencies = new double[octaves];
        amplitudes = new double[octaves];
        double total = 0;
        for (int i = 0; i < octaves; i++) {
            int[] permutation = permutations[i];
            for (int j = 0; j < 256; j++) {
                permutation[j] = j;
            }
            for (int j = 255; j > 0; j--) {
                int k = random.nextInt(j + 1);
                int swap = permutation[j];
                permutation[j] = permutation[k];
                permutation[k] = swap;
            }
            System.arraycopy(permutation, 0, permutation, 256, 256);
            frequencies[i] = Math.pow(2, i);
            amplitudes[i] = Math.pow(persistence, octaves - i - 1);
            total += amplitudes[i];
        }
        totalAmplitude = total;
    }

    public double getNoise(int x, int y) {
        double result = 0;
        for (int i = 0; i < permutations.length; i++) {
            result += noise(permutations[i], x / frequencies[i], y / frequencies[i]) * amplitudes[i];
        }
        return result / totalAmplitude;
    }

    /**
     * Simplex noise of one octave: the sum of the three corner contributions of the skewed
     * triangle that holds the point, scaled to about -1..1.
     */
    private static double noise(int[] permutation, double xin, double yin) {
        double skew = (xin + yin) * F2;
        int i = (int) Math.floor(xin + skew);
        int j = (int) Math.floor(yin + skew);
        double unskew = (i + j) * G2;
        double x0 = xin - (i - unskew);
        double y0 = yin - (j - unskew);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2;
        double y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2;
        double y2 = y0 - 1.0 + 2.0 * G2;
        int ii = i & 255;
        int jj = j & 255;
        return 70.0 * (corner(permutation[ii + permutation[jj]], x0, y0)
                + corner(permutation[ii + i1 + permutation[jj + j1]], x1, y1)
                + corner(permutation[ii + 1 + permutation[jj + 1]], x2, y2));
    }

    private static double corner(int hash, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0) {
            return 0;
        }
        int[] gradient = GRADIENTS[hash % 12];
        t *= t;
        return t * t * (gradient[0] * x + gradient[1] * y);
    }
}
