/*
 * Builds the playback notification from two custom RemoteViews layouts. The collapsed layout is
 * the notification content and the expanded one is attached as bigContentView. Both are wired to
 * service intents for play/pause, next and close, and the expanded layout also has a previous
 * button. updateViews creates the builder, the pending intents and both views fresh, so any
 * artwork or play-state icon set earlier returns to its default. setPlayState and setArtwork
 * change the views directly. buildNotification copies the text fields into a ContentText, applies
 * it to both layouts and builds the notification.
 */
package com.bravetro.xiialive.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.CsvUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class RemoteViewsNotification extends NotificationController {

    /**
     * Holds the three text lines; applyTo places them differently in the collapsed and expanded
     * layouts.
     */
    static final class ContentText {
        String title;
        String text;
        String subText;

        public final void applyTo(RemoteViews views, boolean isExpanded) {
            // Set only when the second line has text; it decides whether the line3 row is shown.
            boolean textVisible = false;

            if (title != null) {
                views.setTextViewText(R.id.title, title);
            }

            if (text != null) {
                views.setTextViewText(R.id.text, text);
                textVisible = true;
            }

            // In the expanded layout, a subText takes over R.id.text and the artist text moves
            // down to text2. For example, with artist "A" and album "B", the collapsed view shows
            // "A", while the expanded view shows "B" with "A" beneath it.
            if(isExpanded && subText != null) {
                views.setTextViewText(R.id.text, subText);

                if (text != null) {
                    views.setTextViewText(R.id.text2, text);
                    views.setViewVisibility(R.id.text2, View.VISIBLE);
                }
                else {
                    views.setViewVisibility(R.id.text2, View.GONE);
                }
            }
            else {
                views.setViewVisibility(R.id.text2, View.GONE);
            }
            // line3 is shown only when text is non-null, whatever the subText.
            views.setViewVisibility(R.id.line3, textVisible ? View.VISIBLE : View.GONE);
        }
    }

    private NotificationCompat.Builder builder;
    private RemoteViews collapsedViews;
    private RemoteViews expandedViews;
    private ContentText contentText = new ContentText();
    private PendingIntent closeIntent;
    private PendingIntent playPauseIntent;
    private PendingIntent prevIntent;
    private PendingIntent nextIntent;

    public RemoteViewsNotification(Service service) {
        super(service);
        updateViews();
    }

    @Override
    public final void setPlayState(int playState) {
        // playState 1 shows the pause icon on both layouts; any other value shows play.
        if (1 == playState) {
            collapsedViews.setImageViewResource(R.id.btnPlayPause, R.drawable.ic_action_pause);
            expandedViews.setImageViewResource(R.id.btnPlayPause, R.drawable.ic_action_pause);
        }
        else {
            collapsedViews.setImageViewResource(R.id.btnPlayPause, R.drawable.ic_action_play);
            expandedViews.setImageViewResource(R.id.btnPlayPause, R.drawable.ic_action_play);
        }
    }

    @Override
    public final boolean setArtwork(Bitmap largeIcon) {
        // A null bitmap restores the default artwork instead of leaving the previous image in
        // place.
        if (largeIcon != null) {
            collapsedViews.setImageViewBitmap(R.id.icon, largeIcon);
            expandedViews.setImageViewBitmap(R.id.icon, largeIcon);
        }
        else {
            collapsedViews.setImageViewResource(R.id.icon, R.drawable.ic_notification_default_artwork);
            expandedViews.setImageViewResource(R.id.icon, R.drawable.ic_notification_default_artwork);
        }
        return true;
    }

    @Override
    public final void setPlayingState(boolean playing) {
        builder.setOngoing(playing);
    }

    @Override
    protected final void updateViews() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_notify_now_playing);
        builder.setContentIntent(NotificationController.createContentIntent(service));
        builder.setWhen(0L);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        this.builder = builder;

        // All these intents use request code 1, but their actions differ, so each remains a
        // separate PendingIntent.
        closeIntent = createServiceIntent(
                "com.bravetro.xiialive.intent.action.CLOSE_MEDIA_SERVICE");
        playPauseIntent = createServiceIntent(
                "com.bravetro.xiialive.intent.action.PLAYBACK_PLAY_PAUSE");
        // Source 0 gives FAVORITE_PREV, any other source PLAYLIST_PREV; nextActionName follows the
        // same rule for next.
        prevIntent = createServiceIntent(
                source == 0 ? "com.bravetro.xiialive.intent.action.FAVORITE_PREV" : "com.bravetro.xiialive.intent.action.PLAYLIST_PREV");
        nextIntent = createServiceIntent(nextActionName());

        RemoteViews notificationBaseView = new RemoteViews(service.getPackageName(), R.layout.notification_template_base);
        notificationBaseView.setOnClickPendingIntent(R.id.btnPlayPause, playPauseIntent);
        notificationBaseView.setOnClickPendingIntent(R.id.btnNext, nextIntent);
        notificationBaseView.setOnClickPendingIntent(R.id.btnClose, closeIntent);
        this.collapsedViews = notificationBaseView;

        RemoteViews notificationBaseExpandedView = new RemoteViews(service.getPackageName(), R.layout.notification_template_big_base);
        notificationBaseExpandedView.setOnClickPendingIntent(R.id.btnClose, closeIntent);
        notificationBaseExpandedView.setOnClickPendingIntent(R.id.btnPlayPause, playPauseIntent);
        notificationBaseExpandedView.setOnClickPendingIntent(R.id.btnPrev, prevIntent);
        notificationBaseExpandedView.setOnClickPendingIntent(R.id.btnNext, nextIntent);
        this.expandedViews = notificationBaseExpandedView;

        // Fresh views start with the default artwork until setArtwork supplies an image.
        collapsedViews.setImageViewResource(R.id.icon, R.drawable.ic_notification_default_artwork);
        expandedViews.setImageViewResource(R.id.icon, R.drawable.ic_notification_default_artwork);
        // Only the collapsed layout becomes the builder content; the expanded layout is attached
        // to each built notification.
        this.builder.setContent(this.collapsedViews);
    }

    @Override
    public final Notification buildNotification() {
        // Each of the three slots falls back to the unknown label, so title, text and subText are
        // never null here.
        if (CsvUtil.isNullOrEmpty(title)) {
            contentText.title = unknownText;
        } else {
            contentText.title = title;
        }

        if (CsvUtil.isNullOrEmpty(artist)) {
            contentText.text = unknownText;
        } else {
            contentText.text = artist;
        }

        if (CsvUtil.isNullOrEmpty(album)) {
            if (CsvUtil.isNullOrEmpty(subText)) {
                contentText.subText = unknownText;
            }
            else {
                contentText.subText = subText;
            }
        } else {
            contentText.subText = album;
        }

        contentText.applyTo(collapsedViews, false);
        contentText.applyTo(expandedViews, true);

        final Notification n = builder.build();
        // Set on the built notification each time, because the builder is given only the collapsed
        // content.
        n.bigContentView = expandedViews;

        return n;
    }
}
