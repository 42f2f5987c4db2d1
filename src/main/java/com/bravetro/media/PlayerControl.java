/*
 * Declares the contract for a player: tuning setters, a start, stop, pause, resume and release
 * lifecycle, seeking and playlist navigation, position and cache queries, cue point lookup,
 * listener registration and credential hand-off. It names behaviour only; every effect comes from
 * the implementing class.
 */
package com.bravetro.media;

import java.util.ArrayList;

public interface PlayerControl {
    void setRepeatCount(int value);
    void setRebufferLength(long value);
    void setPrebufferLength(long value);
    void setConnectTimeout(long value);
    void setReadTimeout(long value);
    void setIcyEnabled(boolean enabled);
    void setDataGuardEnabled(boolean enabled);
    void setPlaylistPreloadEnabled(boolean enabled);
    void setCacheLength(long value);
    void setSmartRecoverRetries(int count);
    void setUserAgent(String userAgent);

    void start(String title, String contentUri, String contentType, String connHeaders, String[] connUrls, Credentials credentials);

    void stop();

    void pause();

    void resume();

    void release();

    void notifyPhoneInUse(boolean phoneInUse);

    void notifyNetworkState(int value);

    boolean isPlaying();

    boolean isPaused();

    void setVolume(float volume);

    void seek(long seekTo);

    void nextPlaylistItem();

    void prevPlaylistItem();

    void startPlaylistItem(int playId);

    void setAndroidAudioSessionId(int sessionId);

    long getPlaybackPosition();

    long getBufferPosition();

    long getCacheDuration();

    ArrayList<CuePoint> getCuePoints();

    CuePoint getCuePoint(int time);

    ArrayList<PlaylistItem> getPlaylistItems();

    void setOnMediaPlayerListener(MediaPlayer.PlayerListener listener);

    /**
     * Takes a MediaInfo of the kind MediaProbe.getMediaInfo returns and the connection URLs as a
     * list, whereas start takes them as an array.
     */
    void restore(MediaInfo mediaInfo, String streamTitle, ArrayList<String> connUrls, Credentials credentials);

    void notifyCredentials(Credentials credentials);
}
