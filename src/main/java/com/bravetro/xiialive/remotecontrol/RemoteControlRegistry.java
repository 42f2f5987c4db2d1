package com.bravetro.xiialive.remotecontrol;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the audio manager, so the lock screen shows it.
 */
@SuppressWarnings("deprecation")
public final class RemoteControlRegistry {

    public static void register(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.actualClient);
    }

    public static void unregister(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.unregisterRemoteControlClient(client.actualClient);
    }
}
