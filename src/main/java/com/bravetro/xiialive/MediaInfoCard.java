package com.bravetro.xiialive;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.widget.AutoScaleTextView;
import com.bravetro.xiialive.widget.ExTextView;
import com.bravetro.xiialive.widget.TickerView;

import java.lang.ref.WeakReference;

/**
 * The player card that shows the station, the song and the stream format (PlayerFragment2). The
 * values are kept here, so a card that is inflated again gets them back; the views are those of
 * the card inflated last.
 */
public final class MediaInfoCard {
    public WeakReference<Context> contextRef;
    public TickerView tickerView;
    public AutoScaleTextView titleView;
    public AutoScaleTextView subTitleView;
    public TextView mediaInfoView;

    public String mediaTitle;
    public String artist;
    public String track;
    public String contentFormat;
    public int contentBitrate;
    public int contentSampleRate;
    public int contentChannels;

    /**
     * Touching the title or the song line turns its scrolling on or off; the choice is kept.
     */
    public final ExTextView.OnMarqueeToggleListener marqueeToggleListener = new ExTextView.OnMarqueeToggleListener() {
        @Override
        public void onMarqueeToggled(View view, boolean state) {
            if (view == titleView) {
                AppPrefs.setTitleMarquee(state);
            } else if (view == subTitleView) {
                AppPrefs.setSubTitleMarquee(state);
            }
        }
    };

    public void setMediaTitle(String title) {
        mediaTitle = title;
        if (tickerView != null) {
            tickerView.setStationName(title);
        } else if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTrackInfo(String artist, String track) {
        this.artist = artist;
        this.track = track;
        final String nowPlaying = TrackInfo.joinNonEmpty(artist, track, "");
        if (tickerView != null) {
            tickerView.setNowPlaying(nowPlaying);
        } else if (subTitleView != null) {
            subTitleView.setText(nowPlaying);
        }
    }

    /**
     * format is the stream's mime type; a missing part (null or not positive) is left out.
     */
    public void setContentDetail(String format, int bitrate, int sampleRate, int channels) {
        contentFormat = format;
        contentBitrate = bitrate;
        contentSampleRate = sampleRate;
        contentChannels = channels;
        if (mediaInfoView != null) {
            mediaInfoView.setText(TextFormat.joinNonEmpty(new String[] {
                    bitrate > 0 ? bitrate + "kbps" : null,
                    format != null ? MediaTypes.formatName(format) : null,
                    sampleRate > 0 ? sampleRate + "Hz" : null,
                    channels > 0 ? channels + "ch" : null
            }));
        }
    }
}
