/*
 * Builds a minimal text-only notification with the support NotificationCompat builder, configured
 * once in the constructor and given no action buttons. buildNotification sets the title by joining
 * artist and title through TrackInfo.joinNonEmpty, and the text to the album or else the subText.
 * setPlayState and updateViews do nothing, and setArtwork returns false without using the bitmap.
 */
package com.bravetro.xiialive.notification;

import android.app.Notification;
import android.app.Service;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.util.CsvUtil;

public final class SupportNotification extends NotificationController {

    private NotificationCompat.Builder builder;

    public SupportNotification(Service service) {
        super(service);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_notify_now_playing);
        builder.setContentIntent(NotificationController.createContentIntent(service));
        builder.setWhen(0L);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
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
        builder.setContentTitle(TrackInfo.joinNonEmpty(artist, title, unknownText));
        if (CsvUtil.isNullOrEmpty(album)) {
            // Unlike the title, this has no unknown fallback, so an empty subText is passed
            // through as it is.
            builder.setContentText(subText);
        } else {
            builder.setContentText(album);
        }
        return builder.build();
    }

    @Override
    protected final void updateViews() {
    }

    @Override
    public final void setPlayingState(boolean playing) {
        builder.setOngoing(playing);
    }
}
