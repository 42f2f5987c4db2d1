package com.bravetro.xiialive.remotecontrol;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

import java.lang.reflect.Method;

/**
 * Lock-screen and remote controls before the media session (API 14 to 20): wraps the platform
 * RemoteControlClient. The transport flags setter is looked up once, as the service calls it
 * through reflection.
 */
@SuppressWarnings("deprecation")
public final class RemoteControlClientCompat {

    public static Method setTransportControlFlagsMethod;

    public static boolean transportFlagsSupported;

    static {
        try {
            setTransportControlFlagsMethod = RemoteControlClient.class.getMethod("setTransportControlFlags", int.class);
            transportFlagsSupported = true;
        } catch (NoSuchMethodException e) {
            transportFlagsSupported = false;
        }
    }

    /** The platform client, registered with the AudioManager by RemoteControlRegistry. */
    public final RemoteControlClient actualClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        actualClient = new RemoteControlClient(mediaButtonIntent);
    }

    public final void setPlaybackState(int state) {
        actualClient.setPlaybackState(state);
    }

    public final void setPlaybackState(int state, long timeInMs, float playbackSpeed) {
        actualClient.setPlaybackState(state, timeInMs, playbackSpeed);
    }

    public final MetadataEditor editMetadata(boolean startEmpty) {
        return new MetadataEditor(actualClient.editMetadata(startEmpty));
    }

    /** Collects the metadata for the lock screen; apply() hands it to the client. */
    public static final class MetadataEditor {

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditor(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public final MetadataEditor putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public final MetadataEditor putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public final MetadataEditor putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public final void apply() {
            editor.apply();
        }
    }
}
