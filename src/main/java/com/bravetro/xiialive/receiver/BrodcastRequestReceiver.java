/*
 * Answers broadcast queries about playback. The sender lists the actions it wants in the
 * "request_actions" string array and may supply a "destination" intent to shape the replies, and
 * one broadcast goes back for each recognised action. State and metadata requests are filled from
 * the live MediaService when getInstance returns one, and otherwise from values saved in
 * ServicePrefs. A stats request reads lifetime totals from StreamStatsPrefs.
 */
package com.bravetro.xiialive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bravetro.media.MediaInfo;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.ServicePrefs;
import com.bravetro.xiialive.prefs.StreamStatsPrefs;
import com.bravetro.xiialive.service.MediaService;

public class BrodcastRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a request_actions array, no reply is sent.
        final String[] actions = intent.getStringArrayExtra("request_actions");
        if (actions != null) {
            Intent toIntent = intent.getParcelableExtra("destination");
            final String category = AppConfig.getCategory();
            
            // With no destination supplied, each reply is a bare intent carrying only the app
            // category plus the action set below.
            if (toIntent == null) {
                toIntent = new Intent();
                toIntent.addCategory(category);
            }
            
            for (final String action : actions) {
                // Each action gets its own copy of the destination, so the action and extras of
                // one reply do not carry over into the next.
                final Intent replyIntent = new Intent(toIntent);
                
                // Both actions get the same state bundle; only the reply action differs.
                if ("com.bravetro.xiialive.playstatechanged".equals(action) ||
                        "com.bravetro.xiialive.metachanged".equals(action)) {
                    
                    replyIntent.setAction(action);
                    
                    final MediaService service = MediaService.getInstance();
                    final Bundle bundle;
                    
                    if (service != null) {
                        // The live service bundle is extended with the raw playback state, extra
                        // and message fields.
                        bundle = service.buildStateBundle();
                        
                        bundle.putInt("playback_state", service.playbackState);
                        bundle.putInt("playback_extra", service.playbackExtra);
                        bundle.putString("playback_state_msg", service.playbackStateMessage);
                    } else {
                        // Fallback when no service instance exists: every activity flag is false,
                        // duration and position are -1, and favtrack is -1. Stream fields are
                        // added only if mediaItemInfo is non-null, and track and artist come from
                        // the saved mp_song_* prefs, or null if those are unset.
                        bundle = new Bundle();
                        
                        final ServicePrefs servicePrefs = ServicePrefs.getInstance();
                        final SharedPreferences prefs = servicePrefs.prefs;
                        final MediaInfo mediaInfo = servicePrefs.getMediaInfo(true);
                        
                        bundle.putBoolean("active", false);
                        bundle.putBoolean("preparing", false);
                        bundle.putBoolean("streaming", false);
                        bundle.putBoolean("playing", false);
                        bundle.putLong("duration", -1);
                        bundle.putLong("position", -1);
                        
                        bundle.putString("album", mediaInfo.resolvedMediaTitle);
                        
                        if (mediaInfo.mediaItemInfo != null) {
                            bundle.putString("uri", mediaInfo.mediaItemInfo.uri);
                            bundle.putString("mime", mediaInfo.mediaItemInfo.mime);
                            bundle.putString("genre", mediaInfo.mediaItemInfo.genre);
                            bundle.putInt("bitrate", mediaInfo.mediaItemInfo.bitrate);
                            bundle.putInt("channels", mediaInfo.mediaItemInfo.channels);
                            bundle.putInt("samplerate", mediaInfo.mediaItemInfo.sampleRate);
                        }
                        
                        bundle.putString("track", prefs.getString("mp_song_title", null));
                        bundle.putString("artist", prefs.getString("mp_song_artist", null));
                        bundle.putInt("favtrack", -1);
                    }
                    
                    replyIntent.putExtras(bundle);
                    
                    context.sendBroadcast(replyIntent);
                } else if ("com.bravetro.xiialive.playbackstats".equals(action)) {
                    replyIntent.setAction(action);
                    replyIntent.putExtra("lifetime_downloaded", StreamStatsPrefs.getDownloadedBytes());
                    replyIntent.putExtra("lifetime_playback", StreamStatsPrefs.getPlayedTime());
                    
                    context.sendBroadcast(replyIntent);
                }
            }
        }
    }
}
