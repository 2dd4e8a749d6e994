package com.galdanix.virtualpad.utils;

public class MathHelper {
    static float EPSILON = 0.000001f;

    /**
     * Near-vertical vectors return ±PI/2 directly, so (0, 0) gives PI/2. Otherwise the ratio is
     * folded into [0, 1], approximated, then mirrored by octant, x sign and y sign.
     */
    public static float fastAtan2(float dy, float dx) {
        if (Math.abs(dx) < EPSILON) {
            return dy >= 0 ? (float) Math.PI / 2 : -(float) Math.PI / 2;
        }
        float absX = Math.abs(dx);
        float absY = Math.abs(dy);
        float min = Math.min(absX, absY) / Math.max(absX, absY);
        float min2 = min * min;

        // Use a precomputed polynomial approximation
        float atan = ((((-0.046496473f * min2 + 0.15931422f) * min2 - 0.32762277f) * min2 + 1.0f) * min);
        if (absY > absX) {
            atan = (float) (M_PI_2 - atan);
        }
        if (dx < 0) {
            atan = (float) (M_PI - atan);
        }
        if (dy < 0) {
            return -atan;
        }
        return atan;
    }


    private static final double M_PI = 3.141592653589793;
    private static final double M_PI_2 = 1.5707963267948966;
    private static final double[] SIN_COEFFS = {
            1.0,
            -0.16666666666666666,
            0.008333333333333333,
            -0.0001984126984126984,
            2.755731922398589e-06
    };

    /**
     * Folds any angle into [0, PI/2] so the series stays accurate. For example, -PI/2 becomes
     * 3PI/2, then PI/2 with the sign flipped, which gives about -1.
     */
    public static double sine(double x) {
        // Normalize x to be within the range of 0 to 2*PI
        x = x % (2 * M_PI);
        if (x < 0) {
            x += 2 * M_PI;
        }

        // Reduce x to be within 0 to PI by subtracting PI and flipping the sign if needed
        boolean negative = false;
        if (x > M_PI) {
            x -= M_PI;
            negative = true;
        }

        // Further reduce x to be within 0 to PI/2 by symmetry
        if (x > M_PI_2) {
            x = M_PI - x;
        }

        // Now, x is in the range [0, PI/2]
        double x2 = x * x;

        // Use a Taylor series around 0 for approximation
        double result = x * (SIN_COEFFS[0] + x2 * (SIN_COEFFS[1] +
                x2 * (SIN_COEFFS[2] + x2 * (SIN_COEFFS[3] + x2 * SIN_COEFFS[4]))));

        if (negative) {
            result = -result;
        }
        return result;
    }

    /**
     * Uses the identity cos(x) = sin(x + PI/2).
     */
    public static double cose(double x) {
        return sine(x + M_PI_2);
    }

    /**
     * Zero and negative inputs return 0. For x = 4, y is about 0.5 after one Newton step, so the
     * result is about 2.
     */
    public static float fastSqrt(float x) {
        if (x <= 0) return 0;
        // Approximate the inverse sqrt with a bit manipulation trick and one iteration of Newton's method, then invert it
        int i = Float.floatToIntBits(x);
        i = 0x5f375a86 - (i >> 1); // Initial guess
        float y = Float.intBitsToFloat(i);
        y = y * (1.5f - 0.5f * x * y * y); // One iteration of Newton's method
        return 1.0f / y;
    }
}
