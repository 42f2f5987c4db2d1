/*
 * Holds the shared state and lifecycle of the media service's foreground notification, which is
 * always posted under the id R.string.service_notification. Subclasses supply the layout through
 * updateViews and buildNotification. Callers set the public text fields and playState. The
 * stopped, playing and suspended flags then decide whether a change posts, updates or removes the
 * notification, and whether the service stays in the foreground. Every post goes through
 * prepareNotification, which attaches the pending ticker text once and then clears it.
 */
package com.bravetro.xiialive.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.service.MediaService;

public abstract class NotificationController {

    public String title;
    public String artist;
    public String album;
    public String subText;
    public String tickerText;

    /**
     * 0 selects the favorites next and previous actions; any other value selects the playlist
     * actions.
     */
    int source;
    public Service service;
    public NotificationManager notificationManager;

    public int  playState;
    boolean  playing;
    /**
     * While suspended, setStopped, setPlaying and updateNotification only record state and leave
     * the notification alone; resume brings it back into line.
     */
    public boolean  suspended;
    boolean  stopped;
    public boolean  tickerDisabled;

    final String unknownText;

    /**
     * This constructor does not call updateViews; each subclass does so in its own constructor.
     */
    NotificationController(Service service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        source = 0;

        this.unknownText = service.getString(R.string.common_unknown);
    }

    public final void setSource(int source) {
        if (this.source != source) {
            this.source = source;

            // The views are rebuilt so the next and previous actions point at the new source.
            updateViews();
        }
    }

    /**
     * Subclasses that do not override this report that secret visibility is unsupported.
     */
    public boolean setSecret(boolean secret) { return false; }
    public abstract boolean setArtwork(Bitmap largeIcon);
    public abstract Notification buildNotification();
    public abstract void setPlayState(int playState);
    public abstract void setPlayingState(boolean playing);
    protected abstract void updateViews();

    public final void setStopped(boolean stopped) {
        if (this.stopped != stopped) {
            this.stopped = stopped;

            if (!suspended) {
                if (stopped) {
                    // stopForeground(true) removes the notification, and the cancel also removes
                    // it in case the service was no longer in the foreground.
                    service.stopForeground(true);
                    notificationManager.cancel(R.string.service_notification);
                }
                else {
                    // Cleared so that a restart does not repeat an old ticker.
                    tickerText = null;
                    Notification n = prepareNotification();
                    service.startForeground(R.string.service_notification, n);
                    notificationManager.notify(R.string.service_notification, n);
                }
            }
        }
    }

    public final void setPlaying(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;

            // Runs even while suspended or stopped, so the builder's ongoing flag is already
            // current at the next build.
            setPlayingState(playing);

            if (!suspended && !stopped) {
                tickerText = null;
                if (playing) {
                    service.startForeground(R.string.service_notification, prepareNotification());
                } else {
                    // The service leaves the foreground but the notification stays. It is then
                    // re-posted with the ongoing flag that setPlayingState has just cleared.
                    service.stopForeground(false);
                    notificationManager.notify(R.string.service_notification, prepareNotification());
                }
            }
        }
    }

    public final void resume() {
        if (suspended) {
            suspended = false;

            if (!stopped) {
                // When not playing, the service only leaves the foreground and nothing is
                // re-posted.
                if (playing) {
                    tickerText = null;
                    service.startForeground(R.string.service_notification, prepareNotification());
                }
                else {
                    service.stopForeground(false);
                }
            }
        }
    }

    public void updateNotification() {
        if (!suspended && !stopped) {
            try {
                // Any RuntimeException from posting is printed and swallowed, so a failed update
                // does not reach the caller.
                notificationManager.notify(R.string.service_notification, prepareNotification());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    protected final String nextActionName() {
        if (source == 0) {
            return "com.bravetro.xiialive.intent.action.FAVORITE_NEXT";
        }
        return "com.bravetro.xiialive.intent.action.PLAYLIST_NEXT";
    }

    public static PendingIntent createContentIntent(Context context) {
        final Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra("request_type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "request_type" extra of 2 tells ActivityMain that it was opened from here.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public final PendingIntent createServiceIntent(String action) {
        final Intent intent = new Intent(service, MediaService.class);
        intent.setAction(action);
        // The "caller" extra lets MediaService tell these taps apart from other callers.
        intent.putExtra("caller", "notification");

        final PendingIntent pendingIntent = PendingIntent.getService(service, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private Notification prepareNotification() {
        final Notification n = buildNotification();

        // The ticker is shown at most once: it is cleared after every build, whether or not it was
        // used.
        if (tickerDisabled) {
            n.tickerText = null;
        } else {
            n.tickerText = tickerText;
        }
        tickerText = null;
        return n;
    }
}
