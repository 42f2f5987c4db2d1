// Stand-in for org.libsdl.SDL, the Java side of the app's own libSDL2 glue (not served here). Its
// methods are native and live in libSDL2, which can't be had: a call without the library throws
// UnsatisfiedLinkError, which the player's fallback to its Java engine catches.
package org.libsdl;

public final class SDL {
    private SDL() {
    }

    public static native void nativeInit();

    public static native void setAndroidAudioSessionId(int id);

    public static native void setVolume(float volume);
}
