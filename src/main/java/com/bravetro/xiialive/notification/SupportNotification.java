package com.bravetro.xiialive.notification;

import android.app.Notification;
import android.app.Service;
import android.graphics.Bitmap;
import android.support.v4.app.x;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.util.CsvUtil;

/**
 * Text-only compatibility notification. Play state, artwork and view updates are ignored, and
 * setArtwork returns false to report that.
 */
public final class SupportNotification extends NotificationController {

    private x.c_2 builder;

    public SupportNotification(Service service) {
        super(service);
        final x.c_2 builder = new x.c_2(service);
        builder.a(R.drawable.ic_stat_notify_now_playing);
        builder.d = NotificationController.createContentIntent(service);
        builder.a(0L);
        builder.C = 1;
        this.builder = builder;
    }

    @Override
    public final void setPlayState(int playState) {
    }

    @Override
    public final boolean setArtwork(Bitmap largeIcon) {
        return false;
    }

    @Override
    public final Notification buildNotification() {
        builder.a(TrackInfo.joinNonEmpty(artist, title, unknownText));
        // Album takes priority over subText for the second line.
        if (CsvUtil.isNullOrEmpty(album)) {
            builder.b(subText);
        } else {
            builder.b(album);
        }
        return builder.a();
    }

    @Override
    protected final void updateViews() {
    }

    @Override
    public final void setPlayingState(boolean playing) {
        builder.a(Notification.FLAG_ONGOING_EVENT, playing);
    }
}
