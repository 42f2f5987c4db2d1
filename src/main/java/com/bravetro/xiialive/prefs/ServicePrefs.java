/*
 * Keeps media-player service state in the versioned "service_state" preferences: internal volume,
 * the last request and playlist, resolved media details and equalizer settings. A single lazily
 * created instance opens the store in its constructor, where the base class calls migrate to bring
 * older data to version 2 before the prefs field is assigned. getMediaInfo rebuilds a MediaInfo
 * from the stored keys.
 */
package com.bravetro.xiialive.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bravetro.media.MediaInfo;

public final class ServicePrefs extends VersionedPrefs {

    private static ServicePrefs instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ServicePrefs getInstance() {
        if (null == instance) {
            instance = new ServicePrefs();
        }
        return instance;
    }

    private ServicePrefs() {
        // prefs is assigned only after getVersionedPrefs returns, so migrate must work on its pref
        // argument, because this field is still null during migration.
        prefs = getVersionedPrefs("service_state", 2);
    }

    public SharedPreferences prefs;

    @Override
    public final boolean migrate(SharedPreferences pref, int from, int to) {

        boolean success = true;
        // Nothing to do when the store is already at or past the target version.
        if (to<=from) {
            return success;
        }

        // Runs one step per version. For example, from -1 the steps are 0, 1 and 2, and only step
        // 2 matches a case; any other step leaves the data unchanged.
        while (from<to) {
            switch(from+1) {
                case 2: {
                    // Get previous values
                    float previousVolume = pref.getFloat("master_volume", 1.0f);
                    String prevSongTitle = pref.getString("media_player_played_song_title", null);
                    String prevSongArtist = pref.getString("media_player_played_song_artist", null);
                    // The old request title has no key of its own after migration; it serves only
                    // as the fallback resolved title below.
                    String originalReqUri = pref.getString("session_req_data", null);
                    String originalReqMime = pref.getString("session_req_mime", null);
                    String originalTItle = pref.getString("session_req_title", null);
                    String playlistUri = pref.getString("session_playlist_data", null);
                    String playlistMime = pref.getString("session_playlist_mime", null);
                    int playlistSel = pref.getInt("session_playlist_selected_item", 0);
                    String playlistUris = pref.getString("session_playlist_datas", null);
                    String mediaUrl = pref.getString("session_media_url", null);
                    String mediaMime = pref.getString("session_media_mime", null);
                    String mediaTitle = pref.getString("session_media_title", null);
                    String mediaGenre = pref.getString("session_media_genre", null);
                    int mediaBitrate = pref.getInt("session_media_bitrate", 0);
                    int mediaSampleRate = pref.getInt("session_media_sample_rate", 0);
                    int mediaChannel = pref.getInt("session_media_channels", 0);

                    boolean bEqEnabled = pref.getBoolean("extra_eq_enabled", false);
                    int eqPreset = pref.getInt("extra_eq_preset", 0);
                    String eqCustom = pref.getString("extra_eq_custom_band_levels", null);

                    // An Editor applies clear before its puts when committed, so all old keys are
                    // dropped and only the renamed values read above remain.
                    Editor e = pref.edit();
                    e.clear();

                    // Save migrated values
                    e.putFloat("mp_internal_volume", previousVolume);
                    e.putString("mp_song_title", prevSongTitle);
                    e.putString("mp_song_artist", prevSongArtist);
                    e.putString("mp_org_req_uri", originalReqUri);
                    e.putString("mp_org_req_mime", originalReqMime);
                    e.putString("mp_playlist_uri", playlistUri);
                    e.putString("mp_playlist_mime", playlistMime);
                    e.putInt("mp_playlist_pos", playlistSel);
                    e.putString("mp_playlist_uris", playlistUris);
                    // A non-empty media title wins; otherwise the original request title is
                    // stored, which may itself be null.
                    if (null!=mediaTitle && 0<mediaTitle.length()) {
                        e.putString("mp_resolved_title", mediaTitle);
                    } else {
                        e.putString("mp_resolved_title", originalTItle);
                    }
                    // Media details and the mp_has_media_data marker are written only when a media
                    // URL was stored, so getMediaInfo builds a MediaItemInfo only in that case.
                    if (null!=mediaUrl && 0<mediaUrl.length()) {
                        e.putInt("mp_has_media_data", 1);
                        e.putString("mp_media_uri", mediaUrl);
                        e.putString("mp_media_mime", mediaMime);
                        e.putString("mp_media_title", mediaTitle);
                        e.putString("mp_media_genre", mediaGenre);
                        e.putInt("mp_media_br", mediaBitrate);
                        e.putInt("mp_media_sr", mediaSampleRate);
                        e.putInt("mp_media_ch", mediaChannel);
                    }

                    e.putBoolean("audio_eq_enabled", bEqEnabled);
                    e.putInt("audio_eq_preset", eqPreset);
                    e.putString("audio_eq_custom_band_levels", eqCustom);

                    // commit writes synchronously, so the migrated data is on disk before
                    // getVersionedPrefs records the new version.
                    e.commit();

                    break;
                }
            }

            ++from;
        }

        // Always true in this code, so getVersionedPrefs goes on to record version 2.
        return success;
    }

    // Helpers
    public final SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * Uses commit, so the volume is written before the method returns.
     */
    public final void setInternalVolume(float volume) {
        Editor e = prefs.edit();
        e.putFloat("mp_internal_volume", volume);
        e.commit();
    }

    public final float getInternalVolume() {
        return prefs.getFloat("mp_internal_volume", 1.0f);
    }

    /**
     * bOriginal chooses between the original request keys and the mp_req_* keys; all other fields
     * are shared. Unset strings come back null and unset numbers 0.
     */
    public final MediaInfo getMediaInfo(boolean bOriginal) {
        MediaInfo mediaInfo = new MediaInfo();
        final SharedPreferences pref = prefs;

        if (bOriginal) {
            mediaInfo.reqUri = pref.getString("mp_org_req_uri", null);
            mediaInfo.reqMime = pref.getString("mp_org_req_mime", null);
        } else {
            mediaInfo.reqUri = pref.getString("mp_req_uri", null);
            mediaInfo.reqMime = pref.getString("mp_req_mime", null);
        }

        mediaInfo.resolvedMediaTitle = pref.getString("mp_resolved_title", null);

        mediaInfo.playlistUri = pref.getString("mp_playlist_uri", null);
        mediaInfo.playlistMime = pref.getString("mp_playlist_mime", null);
        mediaInfo.playlistPosition = pref.getInt("mp_playlist_pos", 0);

        // Only whether the marker exists is checked, not its value.
        if (pref.contains("mp_has_media_data")) {
            mediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            mediaInfo.mediaItemInfo.uri = pref.getString("mp_media_uri", null);
            mediaInfo.mediaItemInfo.mime = pref.getString("mp_media_mime", null);
            mediaInfo.mediaItemInfo.title = pref.getString("mp_media_title", null);
            mediaInfo.mediaItemInfo.genre = pref.getString("mp_media_genre", null);
            mediaInfo.mediaItemInfo.bitrate = pref.getInt("mp_media_br", 0);
            mediaInfo.mediaItemInfo.sampleRate = pref.getInt("mp_media_sr", 0);
            mediaInfo.mediaItemInfo.channels = pref.getInt("mp_media_ch", 0);
        }

        return mediaInfo;
    }
}
