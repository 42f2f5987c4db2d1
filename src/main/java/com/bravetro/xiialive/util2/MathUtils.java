/*
 * Integer helper: clamp(-3, 10) gives 0 and clamp(12, 10) gives 10.
 */
package com.bravetro.xiialive.util2;

public final class MathUtils {

    /**
     * value limited to 0..max.
     */
    public static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
