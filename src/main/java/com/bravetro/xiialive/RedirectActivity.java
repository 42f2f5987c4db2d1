/*
 * Activity with no layout of its own that finishes immediately after forwarding its intent. For
 * the play-shortcut action it starts playback in MediaService from the intent's extras, then opens
 * the main activity unless a preference says otherwise. Any other intent just opens the main
 * activity.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravetro.xiialive.service.MediaService;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.List;

public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            if ("com.bravetro.xiialive.intent.action.PLAY_SHORTCUT".equals(intent.getAction())) {
                final String title = intent.getStringExtra("title");
                final String uri = intent.getStringExtra("uri");
                final String mime = intent.getStringExtra("mime");
                final String encoding = intent.getStringExtra("char_encoding");

                // playlist_cache holds urls as comma-separated text. A missing or empty list
                // passes null tags to the playback intent.
                final String playlistCache = intent.getStringExtra("playlist_cache");
                String[] tags;

                if (playlistCache != null) {
                    List<String> playlistTags = CsvUtil.splitCsv(playlistCache);
                    if (!playlistTags.isEmpty()) {
                        tags = playlistTags.toArray(new String[playlistTags.size()]);
                    } else {
                        tags = null;
                    }
                } else {
                    tags = null;
                }

                startService(MediaService.createPlaybackIntent(this, title, uri, mime, encoding, tags));

                // The preference defaults to 0, which brings the main activity forward with
                // request_type 2; any other value leaves playback running without showing it.
                final boolean openMain = AppConfig.getPrefs().getInt("station_shortcut_action", 0) == 0;
                if (openMain) {
                    final Intent i = new Intent(this, ActivityMain.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("request_type", 2);
                    startActivity(i);
                }
            } else {
                // Any other action opens the main activity with request_type 1.
                final Intent i = new Intent(this, ActivityMain.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("request_type", 1);
                startActivity(i);
            }
        }
        // Reached on every path, including a null intent.
        finish();
    }

}
