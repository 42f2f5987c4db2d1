/*
 * Loads the three native libraries once, in fixed order; loaded turns true only after all of them
 * succeed.
 */
package com.bravetro.media;

final class NativeLibLoader {
    static boolean loaded = false;

    public static void loadLibraries() {
        if (!loaded) {
            System.loadLibrary("SDL2");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("xl");

            loaded = true;
        }
    }
}
