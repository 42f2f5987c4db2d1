/*
 * Builds the playback notification on the platform MediaStyle template, with Stop, Play and Next
 * actions that are all shown in the compact view. updateViews builds a new builder from scratch,
 * both at construction and whenever the source changes. buildNotification fills in the title, text
 * and subtext, using the shared unknown label for empty values, then swaps the middle action for
 * Pause or Play according to playState. Artwork, the ongoing flag and visibility are set on the
 * current builder only, so a builder rebuilt by updateViews starts without them.
 */
package com.bravetro.xiialive.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.graphics.Bitmap;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.CsvUtil;

@SuppressLint("NewApi")
public final class MediaStyleNotification extends NotificationController {

    private Notification.Builder builder;

    public MediaStyleNotification(Service service) {
            super(service);
            updateViews();
        }

        @Override
        public final void setPlayState(int playState) {
        }

        @Override
        public final boolean setArtwork(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return true;
        }

        @Override
        public final void setPlayingState(boolean playing) {
            builder.setOngoing(playing);
        }

        @Override
        protected final void updateViews() {
            final Notification.Builder b = new Notification.Builder(service);
            b.setSmallIcon(R.drawable.ic_stat_notify_now_playing);
            b.setWhen(0);
            b.setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2));
            b.setCategory(null);
            b.setContentIntent(NotificationController.createContentIntent(service));
            b.setVisibility(Notification.VISIBILITY_PUBLIC);

            b.addAction(createAction(R.drawable.ic_action_stop, "Stop", "com.bravetro.xiialive.intent.action.PLAYBACK_STOP"));
            b.addAction(createAction(R.drawable.ic_action_play, "Play", "com.bravetro.xiialive.intent.action.PLAYBACK_PLAY_PAUSE"));
            // The Next action follows the source; source 0 gives FAVORITE_NEXT, any other source
            // PLAYLIST_NEXT.
            b.addAction(createAction(R.drawable.ic_action_next, "Next", nextActionName()));

            // The field is assigned only after the new builder is fully configured.
            this.builder = b;
        }

        @Override
        public final boolean setSecret(boolean secret) {
            builder.setVisibility(secret ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PUBLIC);
            return true;
        }

        @Override
        public final Notification buildNotification() {
            if (!CsvUtil.isNullOrEmpty(title)) {
                builder.setContentTitle(title);
            }
            else {
                builder.setContentTitle(unknownText);
            }

            if (!CsvUtil.isNullOrEmpty(artist)) {
                builder.setContentText(artist);
            } else {
                builder.setContentText(unknownText);
            }

            // The album is preferred; without one the subText is used, and when both are empty the
            // unknown label is shown.
            if (CsvUtil.isNullOrEmpty(album)) {
                if (!CsvUtil.isNullOrEmpty(subText)) {
                    builder.setSubText(subText);
                }
                else {
                    builder.setSubText(unknownText);
                }
            } else {
                builder.setSubText(album);
            }

            final Notification n = builder.build();
            // Slot 1 is the Play action added second in updateViews. It is replaced on the built
            // notification rather than on the builder, so the builder always keeps Play and each
            // build picks the icon afresh. For example, playState 1 shows Pause.
            if (1 == playState) {
                n.actions[1] = createAction(R.drawable.ic_action_pause, "Pause", "com.bravetro.xiialive.intent.action.PLAYBACK_PLAY_PAUSE");
            }
            else {
                n.actions[1] = createAction(R.drawable.ic_action_play, "Play", "com.bravetro.xiialive.intent.action.PLAYBACK_PLAY_PAUSE");
            }

            return n;
        }

        private Notification.Action createAction(int resId, String label, String action) {
            // Every service intent uses request code 1, but the action is part of Intent equality,
            // so each action still gets its own PendingIntent.
            final PendingIntent brc = createServiceIntent(action);
            final Notification.Action.Builder builderAction = new Notification.Action.Builder(resId, label, brc);
            return builderAction.build();
        }
    }
