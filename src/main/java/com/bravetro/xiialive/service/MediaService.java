/*
 * Runs the app's audio playback as an Android service: one PlaybackHandler plays the audio, and
 * this class turns outside events into player calls and turns player events back into user-visible
 * state. Binder calls, start intents, broadcast receivers, player callbacks and timers mostly post
 * messages to the main-thread handler, so shared fields such as track, artist, playbackState and
 * the alarm state are changed on one thread. From the handler, each state or metadata change is
 * copied to the notification, the media session on SDK 21+ or a remote control client on older
 * SDKs, binder callbacks and app broadcasts. A separate looper thread fetches station and song
 * artwork, and the results come back to the main thread. onCreate must build the player,
 * notification and handler targets before receivers are registered and before instance is
 * published, and onDestroy undoes these steps.
 */
package com.bravetro.xiialive.service;

import com.android.DroidLiveLite.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.bravetro.dir.uberstations.net.SongArtDownloader;
import com.bravetro.dir.uberstations.net.StationDownloader;
import com.bravetro.media.CuePoint;
import com.bravetro.media.Credentials;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.ActivityLicenseFail;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.playstate.TrialPolicy;
import com.bravetro.xiialive.media.audio.PlaybackHandler;
import com.bravetro.xiialive.media.audiofx.AudioFxController;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;
import com.bravetro.xiialive.media.audiofx.EqualizerWrapper;
import com.bravetro.xiialive.notification.MediaStyleNotification;
import com.bravetro.xiialive.notification.NotificationController;
import com.bravetro.xiialive.notification.RemoteViewsNotification;
import com.bravetro.xiialive.notification.SupportNotification;
import com.bravetro.xiialive.platform.SdkVersion;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.prefs.ServicePrefs;
import com.bravetro.xiialive.prefs.StreamStatsPrefs;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.receiver.RemoteControlReceiver;
import com.bravetro.xiialive.remotecontrol.RemoteControlClientCompat;
import com.bravetro.xiialive.remotecontrol.RemoteControlRegistry;
import com.bravetro.xiialive.sleeptimer.SleepTimer;
import com.bravetro.xiialive.sleeptimer.SleepTimerState;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.grandcentrix.tray.core.TrayItem;

/**
 * The anonymous Handler subclasses below are inner classes that keep a reference to the service.
 * The static instance and running fields describe the one live service object between the end of
 * onCreate and onDestroy.
 */
@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaService";

    // Compared with the "caller" extra of FAVORITE_NEXT and FAVORITE_PREV; in the free build a
    // request that carries this value is refused and shows the locked-feature toast.
    private static final String CALLER_NOTIFICATION = "notification";

    // When the requested or playlist mime equals this value, the matching uri is taken as a
    // station URL, and station artwork is looked up for it in MSG_UPDATE_MEDIAPLAYERINFO.
    private static final String MIME_DARFM_STATION_ID = "application/darfm-station-id";

    // Mime passed with alarm playback, where the uri is the decimal station id taken from the
    // alarm intent.
    private static final String MIME_DB_FAVORITE = "application/db-fav";

    // Sent by broadcastState after title, media info, artwork or favourite changes; it also
    // selects the optional vendor and scrobble copies of the broadcast.
    private static final String ACTION_METACHANGED = "com.bravetro.xiialive.metachanged";

    // Sent by the play-state handler while the player reports active; the broadcast carries the
    // playback_state, playback_extra and playback_state_msg extras.
    private static final String ACTION_PLAYSTATE_CHANGED = "com.bravetro.xiialive.playstatechanged";

    // Sent when a play-state change finds the player inactive; at the same time the streaming flag
    // is cleared.
    private static final String ACTION_PLAYBACK_COMPLETE = "com.bravetro.xiialive.playbackcomplete";

    /**
     * Watchdog poll time.
     */
    private static final int WATCHDOG_IDLE_TIME = 120000;

    /**
     * Inactivity grace period before releasing audio focus.
     */
    private static final int FOCUS_RELEASE_TIMEOUT = 5000;

    /**
     * Delay before restoring audio after it became noisy.
     */
    private static final int AUDIO_RECOVER_TIMEOUT = 1500;

    /**
     * Same as {@link #AUDIO_RECOVER_TIMEOUT} but used when others are expected
     * to recover the audio.
     */
    private static final int AUDIO_RECOVER_RELAXED_TIMEOUT = 30000;

    /**
     * Stops the service when nothing is bound or playing.
     */
    private static final int MSG_WATCHDOG = 1;

    /**
     * Will stop media playback.
     */
    private static final int MSG_STOP_PLAYBACK = 2;

    /**
     * Will restore internal audio setting after a pause.
     */
    private static final int MSG_RECOVER_AUDIO = 3;

    /**
     * Will process any intent sent to the service using
     * startService(Intent serviceIntent) or the action receiver.
     */
    private static final int MSG_ACTION_REQUEST = 4;

    /**
     * Will update artist/title.
     */
    private static final int MSG_NOTIFY_TITLE = 5;

    /**
     * Will notify callbacks about MediaInfo.
     */
    private static final int MSG_UPDATE_MEDIAPLAYERINFO = 6;

    /**
     * Will update PlaybackStats broadcasts.
     */
    private static final int MSG_UPDATE_PLAYBACKSTATS = 7;

    /**
     * Will notify callbacks about changed cue points.
     */
    private static final int MSG_NOTIFY_CUEPOINTS = 8;

    /**
     * Will broadcast the sleep timer state.
     */
    private static final int MSG_UPDATE_SLEEPTIMER_STATE = 9;

    /**
     * Will notify about a changed play state.
     */
    private static final int MSG_NOTIFY_PLAYSTATE_CHANGE = 10;

    /**
     * Will adjust the volume.
     */
    private static final int MSG_ADJUST_VOLUME = 11;

    /**
     * Will play default Ringtone if Alarm timeout elapses.
     */
    private static final int MSG_TIMEOUT_ALARM = 12;

    /**
     * Result of tagging a song.
     */
    static final int MSG_TAG_SONG_RESULT = 13;

    /**
     * Will check license if necessary.
     */
    private static final int MSG_LICENCE_CHECK = 15;

    /**
     * Will notify callbacks about a changed playlist.
     */
    private static final int MSG_NOTIFY_PLAYLIST = 16;

    /**
     * Will stop active alarm after alarm timeout elapses.
     */
    private static final int MSG_STOP_ALARM = 17;

    /**
     * Will request audio focus.
     */
    private static final int MSG_REQUEST_AUDIO_FOCUS = 18;

    /**
     * Will release audio focus.
     */
    private static final int MSG_FORCE_AUDIO_FOCUS_RELEASE = 19;

    // Set as the last step of onCreate and cleared first in onDestroy, so getInstance returns null
    // outside that window.
    private static MediaService instance;

    // True from the end of onCreate to the end of onDestroy; it is a plain static field read and
    // written without locking.
    public static boolean running;

    // Song artwork from the artwork thread. When non-null it takes precedence over station artwork
    // in the notification and metadata. Each new title resets it to null.
    private ArtworkInfo streamArtwork;

    // When true, onAudioFocusChange ignores all focus changes; turning it on through settings also
    // unmutes the player at once.
    private boolean ignoreAudioFocus;

    // When true, broadcastState sends an extra copy of each state broadcast under a scrobbling
    // action name, with the same bundle.
    private boolean lastfmScrobbling;

    // On SDK 21+ this controls the notification's secret flag; on SDK 14 to 20 it decides whether
    // the remote control client exists and receives updates.
    private boolean lockScreenControls;

    // When true, broadcastState repeats each broadcast under the com.android.music action names,
    // with no app category.
    private boolean btMetadataHack;

    // Gates all artwork requests; switching it off clears both the song and the station artwork.
    private boolean globalAlbumArt;

    // When true, unplugging a headset schedules a stop of playback one second later.
    private boolean headsetUnplug;

    // Read only in onDestroy: before SDK 21, when this is true the media button receiver is left
    // registered after the service dies.
    private boolean mediaControlEnabled;

    // True between onBind or onRebind and onUnbind. The watchdog never stops a bound service, and
    // onPlaybackStarted only clears the notification's stopped flag when nothing is bound.
    private boolean bound;

    // Tracks screen state from onCreate and the screen receiver; playback stats are only broadcast
    // while it is true.
    private boolean screenOn;

    // Set by the network receiver to 2 for Wi-Fi, Bluetooth or Ethernet, 1 for other types and -1
    // with no active network; it stays 0 until the first broadcast. The license check is skipped
    // only at -1.
    private int networkType;

    // Holds the alarm state machine. The handler, the stop paths and the player status callback
    // all read and change it.
    private AlarmController alarmController;

    // Acquired when a playback session starts and released when it ends; the isHeld checks avoid
    // releasing it twice.
    private WifiManager.WifiLock wifiLock;

    // A partial wake lock created without reference counting, so a single release undoes any
    // number of acquires.
    private PowerManager.WakeLock wakeLock;

    // The concrete type is chosen by SDK level in onCreate. Handler cases update its artist,
    // title, album, ticker and play-state fields and call updateNotification only when something
    // changed.
    private NotificationController notificationController;

    // Component of RemoteControlReceiver. It is used for the media session, for media button
    // registration before SDK 21 and for the remote control client's pending intent.
    private ComponentName mediaButtonReceiver;

    private UserSettings settings;

    // Created only on SDK 21+, so every use sits behind an SDK check; it is released in onDestroy.
    private MediaSessionCompat mediaSession;

    // Exists on SDK 21+ only. Its action mask is set once in onCreate, and each play-state change
    // rewrites the state before building.
    private PlaybackStateCompat.Builder playbackStateBuilder;

    // Exists on SDK 21+ only. It keeps fields across updates: title and artist, album, genre and
    // duration, and artwork are set by different paths. Every build sends the full accumulated set
    // to the session.
    private MediaMetadataCompat.Builder metadataBuilder;

    // The lock-screen client used on SDK 14 to 20; it is null whenever lock-screen controls are
    // off or the service runs on SDK 21+.
    private RemoteControlClientCompat remoteControlClient;

    // Created lazily at the first license check message and torn down in onDestroy if it was ever
    // created.
    private com.google.android.vending.licensing.LicenseChecker licenseChecker;

    // Runs on its own "ArtworkLoader" looper thread. Its results come back through a handler bound
    // to the thread that built it, which is the main thread in onCreate.
    private ArtworkHandler artworkHandler;

    // Kept so that repeated refused skips reuse one toast and only update its text.
    private Toast lockedFeatureToast;

    /**
     * Current playback state.
     */
    public int playbackState;

    /**
     * Buffering percentage or error code.
     */
    public int playbackExtra;

    /**
     * Playback state message.
     */
    public String playbackStateMessage;

    // Favourite state of the current song: -1 until known, and 1 when the song is already a
    // favourite, which blocks duplicate tagging. It is updated from player titles and from tag
    // results.
    int favTrack;

    // Artist of the current song. It is set on each title update and compared against tag requests
    // and tag results.
    String artist;

    // Title of the current song, kept with artist; both are initially read from the player's
    // extras in onCreate.
    String track;

    // When true, volume changes act on the player's master volume and the saved internal volume;
    // when false they act on the system music stream and master stays at 1.
    boolean internalVolumeControl;

    // While it runs, its ticks fade volume channel two and its expiry stops the player. It is
    // stopped by stopPlayback and by error states while inactive.
    SleepTimer sleepTimer;

    /**
     * Active playback info and controller.
     */
    PlaybackHandler player;

    /**
     * System audio service.
     */
    AudioManager audioManager;

    // Guards onPlaybackStarted and onPlaybackStopped so that the locks, focus, stats loop and
    // watchdog are set up and torn down once per session, however many status reports arrive.
    private boolean started;

    /**
     * {@code true} while the player is preparing.
     */
    private boolean preparing;

    /**
     * {@code true} only when playback is in progress.
     */
    private boolean streaming;

    /**
     * Whether the player was active at the last state change.
     */
    private boolean playing;

    /**
     * Current media uri.
     */
    private String uri;

    /**
     * Current mime type.
     */
    private String mime;

    /**
     * Optional album name.
     */
    private String album;

    /**
     * Optional genre name.
     */
    private String genre;

    /**
     * Stream bitrate.
     */
    private int bitrate;

    /**
     * Stream channels.
     */
    private int channels;

    /**
     * Stream sample rate.
     */
    private int sampleRate;

    // Artwork for the current station URL. It is shown only when no song artwork is set, and
    // compared by artwork URL to avoid redundant updates.
    private ArtworkInfo stationArtwork;

    // Clients registered through the binder. Each broadcast loop must pair beginBroadcast with
    // finishBroadcast, and dead clients are dropped by the list itself.
    final RemoteCallbackList<RemoteServiceCallback> callbacks = new RemoteCallbackList<RemoteServiceCallback>();

    // Binder interface for clients. Its methods run on binder threads: reads go straight to the
    // player and to fields, while setVolume is posted to the handler.
    private final RemoteService.Stub binder = new RemoteService.Stub() {

        @Override
        public void registerCallback(RemoteServiceCallback cb) throws RemoteException {
            // A null callback is ignored, so registering or unregistering null is harmless.
            if (null != cb) {
                callbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(RemoteServiceCallback cb) throws RemoteException {
            if (null != cb) {
                callbacks.unregister(cb);
            }
        }

        @Override
        public void killProcess() throws RemoteException {
            // Ends the whole process at once, so onDestroy and every release step in it do not
            // run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Override
        public MediaInfo getMediaInfo() throws RemoteException {
            // Reads the player's media info directly on the binder thread, without going through
            // the handler.
            return player.getMediaInfo();
        }

        @Override
        public void seekTo(int msec) throws RemoteException {
            // The seek goes directly to the inner player rather than through the handler, so it is
            // not ordered with queued commands.
            player.player.seek(msec);
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            // Returns the player's own active flag, which the watchdog and the play-state handler
            // also use.
            return player.isPlaying();
        }

        @Override
        public boolean isPaused() throws RemoteException {
            return player.isPaused();
        }

        @Override
        public float getVolume() throws RemoteException {
            final float result;
            // With internal control the master volume is returned as is. Otherwise it is the
            // stream index divided by its maximum, e.g. index 7 of 15 gives about 0.467.
            if (internalVolumeControl) {
                result = player.getMasterVolume();
            } else {
                // The float cast on the next line avoids integer division, which would return 0
                // for any index below the maximum.
                final int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                result = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / streamMax;
            }
            return result;
        }

        @Override
        public void setVolume(float volume) throws RemoteException {

            // Send over handler for proper synchronization with other
            // commands.
            Message cmd = handler.obtainMessage();
            // arg1 of 0 tells applyVolume not to raise the system stream to its maximum; the alarm
            // path passes true directly instead.
            cmd.what = MSG_ADJUST_VOLUME;
            cmd.obj = Float.valueOf(volume);
            cmd.arg1 = 0;
            handler.sendMessage(cmd);
        }

        @Override
        public long getPosition() throws RemoteException {
            return player.getPlaybackPosition();
        }

        @Override
        public long getBufferPosition() throws RemoteException {
            return player.getDownloadedLength();
        }

        @Override
        public long getCacheDuration() throws RemoteException {
            return player.player.getCacheDuration();
        }

        @Override
        public Bundle getState() throws RemoteException {
            Bundle result = new Bundle();
            // Uses the same keys that broadcastState adds to play-state and completion broadcasts,
            // so clients can read either source.
            result.putInt("playback_state", playbackState);
            result.putInt("playback_extra", playbackExtra);
            result.putString("playback_state_msg", playbackStateMessage);
            return result;
        }

        @Override
        public Bundle getMetadata() throws RemoteException {
            // Returns a freshly built snapshot; the caller gets a new bundle on each call.
            return buildStateBundle();
        }

        @Override
        public boolean isSleepTimerEnabled() throws RemoteException {
            // Asks the timer directly on the binder thread.
            return sleepTimer.isRunning();
        }

        @Override
        public int startSleepTimer(int timer, int fader) throws RemoteException {
            // Delegates to the service method, which returns -1 without starting anything when the
            // player is not active.
            return MediaService.this.startSleepTimer(timer, fader);
        }

        @Override
        public void stopSleepTimer() throws RemoteException {
            // Stops the timer directly; the timer's onStopped callback then queues a state
            // broadcast.
            sleepTimer.stop();
        }

        @Override
        public Bundle getSleepTimerInfo() throws RemoteException {
            // Copies the timer state into a bundle with the same keys as the SLEEPTIMER_UPDATE
            // broadcast extras.
            SleepTimerState sleepTimerState = sleepTimer.getState();
            Bundle bundle = new Bundle();
            bundle.putBoolean("sleeptimer_running", sleepTimerState.running);
            bundle.putInt("sleeptimer_set_timer", sleepTimerState.setTimer);
            bundle.putInt("sleeptimer_set_fader", sleepTimerState.setFader);
            bundle.putInt("sleeptimer_current_timer", sleepTimerState.currentTimer);
            bundle.putInt("sleeptimer_current_fader", sleepTimerState.currentFader);
            return bundle;
        }

        @Override
        public void setAuthInfo(String user, String pass) throws RemoteException {
            PlaybackHandler playback = player;
            // When both user and password are null or empty, stored credentials are cleared. If
            // either has text, a new Credentials pair is stored, and in both cases the inner
            // player is told of the result.
            if (CsvUtil.isNullOrEmpty(user) && CsvUtil.isNullOrEmpty(pass)) {
                playback.requestInfo.streamCredentials = null;
            } else {
                playback.requestInfo.streamCredentials = new Credentials(user, pass);
            }
            playback.player.notifyCredentials(playback.requestInfo.streamCredentials);
        }

        @Override
        public boolean isAudioFxsEnabled() throws RemoteException {
            // False when the player has no effects info; otherwise true if any of equalizer, bass
            // boost or virtualizer is enabled.
            AudioFxInfo audioFxInfo = player.getAudioFxInfo();
            return null != audioFxInfo
                    && (audioFxInfo.eqEnabled || audioFxInfo.bassEnabled || audioFxInfo.virtEnabled);
        }

        @Override
        public AudioFxInfo getAudioFxInfo() throws RemoteException {
            return player.getAudioFxInfo();
        }

        @Override
        public void setEqualizerEnabled(boolean enabled) throws RemoteException {
            PlaybackHandler playback = player;
            // Every effect setter below does nothing when the player has no effects controller.
            if (null != playback.audioFx) {
                playback.audioFx.setEqEnabled(enabled);
            }
        }

        @Override
        public void setEqualizerBandLevel(int band, int level) throws RemoteException {
            // Walks the saved band levels when they are joined into the preference string further
            // down.
            int index = 0;
            PlaybackHandler playback = player;
            // Both values are narrowed to short, so out-of-range ints wrap. A band index outside
            // the band array throws when it is stored.
            short bandIndex = (short) band;
            short bandLevel = (short) level;
            if (null != playback.audioFx) {
                AudioFxController audioFx = playback.audioFx;
                EqualizerWrapper eq = audioFx.equalizerWrapper;
                Equalizer equalizer = eq.equalizer;

                // switching from a preset to custom levels
                if (eq.currentPreset >= 0) {
                    eq.currentPreset = -1;
                    audioFx.getInfo().presetIndex = -1;
                    // Leaving a preset first copies every band's current hardware level into
                    // bandLevels, so the other bands keep the preset's values once the list is
                    // marked custom.
                    for (short i = 0; i < eq.bandCount; i++) {
                        eq.bandLevels[i] = equalizer.getBandLevel(i);
                    }
                }
                // The cached level and the hardware level are set together so that the persisted
                // string matches what is heard.
                eq.bandLevels[bandIndex] = bandLevel;
                equalizer.setBandLevel(bandIndex, bandLevel);

                // Persists the custom state: the preset index, now -1, and the levels as a
                // comma-joined string, e.g. levels 300, -150 and 0 are saved as "300,-150,0".
                SharedPreferences.Editor editor = ServicePrefs.getInstance().getEditor();
                editor.putInt("audio_eq_preset", audioFx.equalizerWrapper.currentPreset);
                int[] levels = audioFx.equalizerWrapper.bandLevels;
                int length = levels.length;
                StringBuilder builder = new StringBuilder();
                // The first value has no comma before it; every later value is prefixed with one.
                for (; index < length; index++) {
                    if (index == 0) {
                        builder.append("" + levels[index]);
                    } else {
                        builder.append("," + levels[index]);
                    }
                }
                editor.putString("audio_eq_custom_band_levels", builder.toString());
                editor.apply();
            }
        }

        @Override
        public void setEqualizerPreset(int preset) throws RemoteException {
            PlaybackHandler playback = player;
            // The narrowing keeps only the low 16 bits, e.g. 65537 becomes preset 1 before it is
            // widened back to int.
            short presetIndex = (short) preset;
            if (null != playback.audioFx) {
                playback.audioFx.setEqPreset((int) presetIndex);
            }
        }

        @Override
        public void setBassBoostEnabled(boolean enabled) throws RemoteException {
            PlaybackHandler playback = player;
            if (null != playback.audioFx) {
                playback.audioFx.setBassEnabled(enabled);
            }
        }

        @Override
        public void setBassBoostStrength(int strength) throws RemoteException {
            PlaybackHandler playback = player;
            // Strength is narrowed to short the same way; the virtualizer setter below does the
            // same.
            short value = (short) strength;
            if (null != playback.audioFx) {
                playback.audioFx.setBassStrength(value);
            }
        }

        @Override
        public void setVirtualizerEnabled(boolean enabled) throws RemoteException {
            PlaybackHandler playback = player;
            if (null != playback.audioFx) {
                playback.audioFx.setVirtEnabled(enabled);
            }
        }

        @Override
        public void setVirtualizerStrength(int strength) throws RemoteException {
            PlaybackHandler playback = player;
            short value = (short) strength;
            if (null != playback.audioFx) {
                playback.audioFx.setVirtStrength(value);
            }
        }

        @Override
        public List<CuePoint> getCuePoints() throws RemoteException {
            // Returns the player's current list; the cue point and playlist callbacks tell clients
            // when these lists change.
            return player.getCuePoints();
        }

        @Override
        public List<PlaylistItem> getPlaylist() throws RemoteException {
            return player.getPlaylistItems();
        }

    };

    // Receives events from the player. Each event except the authentication request is packed into
    // a handler message, so all state it touches changes on the main thread.
    final PlaybackHandler.PlaybackListener playerListener = new PlaybackHandler.PlaybackListener() {

        @Override
        public void onSongUpdated(String title, String artist2, String artworkUrl, int favTrack) {
            // These keys are read back in the MSG_NOTIFY_TITLE case.
            Bundle data = new Bundle();
            data.putString("track", title);
            data.putString("artist", artist2);
            data.putString("song_artwork_url", artworkUrl);
            data.putInt("favtrack", favTrack);

            Message message = handler.obtainMessage();
            message.what = MSG_NOTIFY_TITLE;
            message.setData(data);
            handler.sendMessage(message);
        }

        @Override
        public void onMediaInfo(MediaInfo mediaInfo) {
            Message message = handler.obtainMessage();
            message.what = MSG_UPDATE_MEDIAPLAYERINFO;
            // The MediaInfo object itself is handed to the handler; no copy is made here.
            message.obj = mediaInfo;
            handler.sendMessage(message);
        }

        @Override
        public void onCuePointsChanged() {
            handler.sendEmptyMessage(MSG_NOTIFY_CUEPOINTS);
        }

        @Override
        public void onPlaylistChanged() {
            handler.sendEmptyMessage(MSG_NOTIFY_PLAYLIST);
        }

        @Override
        public void onStatus(int status, int extra) {
            // Status 1 with extra 0 starts a session (a non-zero extra is a reconnect), and status
            // 8 ends one. Status 10 moves a triggered alarm to station-playing: the 60 s
            // backup-ringtone timeout is cancelled and alarm state 1 is announced.
            if (1 == status) {
                // first connection attempt
                if (extra == 0) {
                    onPlaybackStarted();
                }
            } else if (8 == status) {
                onPlaybackStopped();
            } else if (10 == status) {
                AlarmController alarm = alarmController;
                MediaService service = MediaService.this;
                if (AlarmController.AlarmState.ALARM_TRIGGERED == alarm.state) {
                    service.handler.removeMessages(MSG_TIMEOUT_ALARM);
                    AlarmController.broadcastAlarmState(service, alarm.alarmId, alarm.alarmName, 1);
                    alarm.state = AlarmController.AlarmState.ALARM_STATION_PLAYING;
                }
            }

            // Drops any queued play-state message first, so a burst of status updates, such as
            // buffering percentages, collapses to the latest one.
            handler.removeMessages(MSG_NOTIFY_PLAYSTATE_CHANGE);

            Message message = handler.obtainMessage();
            message.what = MSG_NOTIFY_PLAYSTATE_CHANGE;
            message.arg1 = status;
            message.arg2 = extra;
            handler.sendMessage(message);
        }

        @Override
        public void onAuthenticationRequired(String msg) {
            // Opens the main activity with the AUTHENTICATE action and the player's message.
            // NEW_TASK is required because the start comes from a service context.
            Intent authIntent = new Intent(getApplicationContext(), ActivityMain.class);
            authIntent.setAction("com.bravetro.xiialive.intent.action.AUTHENTICATE");
            authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            authIntent.putExtra("data_string", msg);

            startActivity(authIntent);
        }
    };

    // Sleep timer callbacks; state updates are forwarded through sendSleepTimerState so the
    // broadcast is sent from the handler.
    private final SleepTimer.Listener sleepTimerListener = new SleepTimer.Listener() {

        @Override
        public void onTick(SleepTimerState state) {
            // Fades channel two in proportion to the remaining fade time, e.g. setFader 30 and
            // currentFader 12 give volume 0.4. Until the fade begins the two are equal, and the
            // volume is left alone.
            if (state.setFader > state.currentFader) {
                player.setChannelTwoVolume((float) state.currentFader / state.setFader);
            }
            sendSleepTimerState(state);
        }

        @Override
        public void onTimerExpired() {
            Log.v(TAG, "OnSleepTimerListener->onEnded()");
            // Calls player.stop directly rather than stopPlayback, so alarm state and channel one
            // are not touched.
            player.stop();
        }

        @Override
        public void onStopped(SleepTimerState state) {
            Log.v(TAG, "OnSleepTimerListener->onStopped()");
            sendSleepTimerState(state);
        }
    };

    // Fades volume channel 0 for calls and tells the player whether the phone is in use.
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook keep this true and fade out; idle and any unknown state set it
            // false and fade back in.
            boolean transitionToPause = true;

            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.v(TAG, "CALL_STATE_IDLE");
                    transitionToPause = false;
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    Log.v(TAG, "CALL_STATE_RINGING");
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Log.v(TAG, "CALL_STATE_OFFHOOK");
                    break;
                }
                default: {
                    Log.w(TAG, "CALL_STATE_UNKNOWN -> state: " + state);
                    transitionToPause = false;
                    break;
                }
            }

            PlaybackHandler playback = player;
            if (transitionToPause) {
                // fade out while a call is active
                playback.volumeMixer.fadeChannelVolume(0, 0.0f, 500L);
            } else {
                // restore volume after 2sec
                playback.volumeMixer.fadeChannelVolume(0, 1.0f, 2000L);
            }

            // The same flag is passed on so the player itself knows a call is in progress.
            playback.player.notifyPhoneInUse(transitionToPause);

            super.onCallStateChanged(state, incomingNumber);
        }

    };

    // Registered in onCreate for PLAYBACK_STOP and PLAYBACK_PAUSE with the app's category. Intents
    // arrive with message arg1 left at 0, unlike onStartCommand, which sets it to 1.
    private BroadcastReceiver actionLogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {

                Log.v(TAG, "BroadcastReceiver -> ACTION: " + intent.getAction() + " EXTRAS: " + intent.getExtras());

                Message message = handler.obtainMessage();
                message.what = MSG_ACTION_REQUEST;
                message.obj = intent;
                handler.sendMessage(message);
            }
        }
    };

    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state at
    // once; firstRun swallows that first delivery so it is not treated as a plug change.
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        // Lives in the receiver object, so it is reset only when the receiver is created, once per
        // service instance.
        boolean firstRun = true;

        private final int unpluggedState;

        private final int pluggedState;

        {
            unpluggedState = 0;
            pluggedState = 1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (firstRun) {
                Log.v(TAG, "HEADSET: first run");
                firstRun = false;
            } else {

                // 0 means unplugged and any positive value means plugged; a missing extra gives
                // -1, which matches neither branch and is ignored.
                int state = intent.getIntExtra("state", -1);
                Log.v(TAG, "HEADSET: state->" + state);

                if (unpluggedState == state) {
                    if (firstRun) {
                        firstRun = false;
                    } else {
                        onHeadsetPlugged(false);
                    }
                } else if (state > 0) {
                    onHeadsetPlugged(true);
                }
            }
        }
    };

    // Registered for all three Bluetooth actions on every SDK. Below HONEYCOMB only the ACL and
    // adapter actions are handled; from HONEYCOMB on only A2DP connection changes are handled.
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT) {
                Log.v(TAG, "BLUE: Action: " + action);

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // BluetoothDevice.toString gives the hardware address, and that string is
                    // matched against the user's auto-stop device set.
                    String btAdress = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE).toString();

                    Log.v(TAG, "Bluetooth device: " + btAdress + " disconnected...");
                    Set<String> btAutoStopDevices = settings.getAutoStopDevices();
                    if ((null != btAutoStopDevices) && btAutoStopDevices.contains(btAdress)) {

                        Log.v(TAG, "Disconnected device is part of BtAutoStopEnabledDevices!");

                        // stopPlayback(false) also ends an active alarm. Both branches then unmute
                        // 10 ms later, so routing falls back to the speaker without staying muted.
                        stopPlayback(false);
                        handler.removeMessages(MSG_RECOVER_AUDIO);
                        handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 10);
                    } else {

                        Log.v(TAG, "Disconnected device is not part of BtAutoStopEnabledDevices!");

                        handler.removeMessages(MSG_RECOVER_AUDIO);
                        handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 10);
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing state extra defaults to STATE_OFF, so it also schedules the
                    // unmute.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    Log.v(TAG, "BLUE: state: " + state);

                    if ((BluetoothAdapter.STATE_OFF == state) || (BluetoothAdapter.STATE_TURNING_OFF == state)) {
                        handler.removeMessages(MSG_RECOVER_AUDIO);
                        handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 10);
                    }
                }

            } else {
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                    int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, 0);
                    BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.v(TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> btDevice=" + btDevice + " state=" + state
                            + " prevState=" + prevState);
                    // Only a direct change from connected to disconnected counts; other
                    // transitions, such as a failed connect, are ignored.
                    if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                        if (BluetoothA2dp.STATE_CONNECTED == prevState) {
                            Log.v(TAG, "BT has disconnected!");

                            Set<String> btAutoStopDevices = settings.getAutoStopDevices();
                            // The device address is matched against the same auto-stop set as in
                            // the pre-HONEYCOMB branch.
                            if ((null != btAutoStopDevices) && btAutoStopDevices.contains(btDevice.toString())) {

                                Log.v(TAG, "Disconnected device is part of BtAutoStopEnabledDevices!");

                                stopPlayback(false);
                                handler.removeMessages(MSG_RECOVER_AUDIO);
                                handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 10);
                            } else {

                                Log.v(TAG, "Disconnected device is not part of BtAutoStopEnabledDevices!");

                                handler.removeMessages(MSG_RECOVER_AUDIO);
                                handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 10);
                            }
                        }
                    }
                }
            }
        }
    };

    // Recomputes the network class on each connectivity change and pushes it to the player.
    // lastNetworkType is what the player gets; the service's own networkType uses -1 for no
    // network where the player gets 3.
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        int lastNetworkType = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Network state changed! reason=" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkInfo.getState();
                // Wi-Fi, Bluetooth and Ethernet give class 2, every other type such as mobile
                // gives class 1.
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        lastNetworkType = 2;
                        networkType = 2;
                        break;
                    default:
                        lastNetworkType = 1;
                        networkType = 1;
                        break;
                }
            } else {
                // With no active network, the license check in the handler is skipped until a
                // network appears.
                Log.w(TAG, "Network state not available!");
                lastNetworkType = 3;
                networkType = -1;
            }

            player.player.notifyNetworkState(lastNetworkType);
        }
    };

    // Handles screen on and off, which pause artwork loading and stats broadcasts, and audio
    // becoming noisy, which mutes the player and schedules recovery.
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            new StringBuilder("mGenericReceiver() -> action: ").append(action);

            if (null != action) {
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    onScreenOn();
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    onScreenOff();
                } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    new StringBuilder("onAudioBecomingNoicy() -> extras: ").append(intent.getExtras())
                            .append(" bt=").append(audioManager.isBluetoothA2dpOn());
                    onAudioBecomingNoicy();
                }

            }
        }
    };

    // Only media button events are overridden; they go to RemoteControlReceiver.handleMediaKey,
    // whose return value tells the session whether the key was used.
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            new StringBuilder("onMediaButtonEvent() -> mediaButtonEvent").append(mediaButtonEvent);
            KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            return RemoteControlReceiver.handleMediaKey(MediaService.this, event);
        }
    };

    // Applies each changed preference at once, without restarting the service. Values arrive as
    // strings and are parsed per key; malformed numbers are ignored and leave the old value in
    // place.
    private net.grandcentrix.tray.core.OnTrayPreferenceChangeListener settingsListener = new net.grandcentrix.tray.core.OnTrayPreferenceChangeListener() {

        @Override
        public void onTrayPreferenceChanged(Collection<TrayItem> values) {

            // these settings can be changed at any moment
            for (TrayItem pref : values) {

                final String key = pref.key();

                // Switching modes keeps volumes separate. Turning internal control on restores the
                // saved master volume; turning it off saves the current master and resets master
                // to 1, so only the system stream controls loudness.
                if (TextUtils.equals(key, "internal_volume_control_enabled")) {

                    // Saves the live master volume before the flag changes, because after the
                    // switch there is no way to tell which value was current.
                    if (internalVolumeControl) {
                        ServicePrefs.getInstance().setInternalVolume(player.getMasterVolume());
                    }

                    internalVolumeControl = Boolean.parseBoolean(pref.value());

                    if (internalVolumeControl) {

                        player.setMasterVolume(ServicePrefs.getInstance().getInternalVolume());

                    } else {

                        ServicePrefs.getInstance().setInternalVolume(player.getMasterVolume());
                        player.setMasterVolume(1f);
                    }
                } else if (TextUtils.equals(key, "headset_unplug_enabled")) {

                    headsetUnplug = Boolean.parseBoolean(pref.value());

                } else if (TextUtils.equals(key, "ignore_audio_focus_enabled")) {

                    // Enabling the ignore option also unmutes, so a mute caused by an earlier
                    // focus loss does not stay.
                    ignoreAudioFocus = Boolean.parseBoolean(pref.value());

                    if (ignoreAudioFocus) {
                        player.setMuted(false, true);
                    }
                } else if (TextUtils.equals(key, "mute_app_notifications_enabled")) {

                    // Read by the notification controller when it decides whether to show ticker
                    // text.
                    notificationController.tickerDisabled = Boolean.parseBoolean(pref.value());

                } else if (TextUtils.equals(key, "lastfm_scrobbling_enabled")) {

                    lastfmScrobbling = Boolean.parseBoolean(pref.value());

                } else if (TextUtils.equals(key, "bt_metadata_hack_enabled")) {

                    btMetadataHack = Boolean.parseBoolean(pref.value());

                } else if (TextUtils.equals(key, "lock_screen_ctrls_enabled")) {

                    // The notification's secret flag is the opposite of this setting on SDK 21+.
                    // On SDK 14 to 20 the remote control client is created or torn down instead.
                    lockScreenControls = Boolean.parseBoolean(pref.value());

                    /* Lollipop (SDK 21+) Setup */
                    if (21 <= Build.VERSION.SDK_INT) {
                        notificationController.setSecret(!lockScreenControls);
                    }
                    /* SDK 14 -> 20 Setup */
                    else if (14 <= Build.VERSION.SDK_INT) {

                        if (lockScreenControls) {

                            // start remote and update state & metadata.
                            startRemoteControl();

                            // A new client starts blank, so the current play state, media info and
                            // title are pushed into it at once.
                            remoteControlClient.setPlaybackState(
                                    toRemoteControlState(playbackState, playbackExtra, playing),
                                    player.getPlaybackPosition(), 1f);
                            updateRemoteControlMediaInfo(player.getMediaInfo());
                            updateRemoteControlTitle(track, artist);

                        } else {

                            stopRemoteControl();
                        }
                    }

                } else if (TextUtils.equals(key, "global_album_art_enabled")) {

                    // Clearing song artwork first makes setStreamArtwork fall back to the station
                    // artwork, which is then cleared too, so the notification ends with no
                    // artwork.
                    globalAlbumArt = Boolean.parseBoolean(pref.value());

                    if (!globalAlbumArt) {
                        setStreamArtwork(null);
                        setStationArtwork(null);
                    }

                } else if (TextUtils.equals(key, "player_nextprev_ctrl_action")) {
                    try {
                        // Sets what the notification's next and previous buttons act on; a
                        // non-numeric value keeps the previous source.
                        notificationController.setSource(Integer.parseInt(pref.value()));
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }
                } else if (TextUtils.equals(key, "media_control_enabled")) {

                    mediaControlEnabled = Boolean.parseBoolean(pref.value());

                } else if (TextUtils.equals(key, "stream_engine_type")) {

                    // Playback is stopped before switching engines, even if the new value then
                    // fails to parse.
                    stopPlayback(false);

                    try {
                        player.setPlayerType(Integer.parseInt(pref.value()));
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }
                } else if (TextUtils.equals(key, "icy_metadata_enabled")) {

                    // Each playback setting below is written to the shared settings first, so a
                    // player created later picks it up, and then pushed to the live player if
                    // there is one.
                    PlaybackHandler playback = player;
                    boolean icyEnabled = Boolean.parseBoolean(pref.value());
                    playback.settings.icyEnabled = icyEnabled;
                    if (null != playback.player) {
                        playback.player.setIcyEnabled(icyEnabled);
                    }

                } else if (TextUtils.equals(key, "unlimited_retries_enabled")) {

                    PlaybackHandler playback = player;
                    boolean repeatEnabled = Boolean.parseBoolean(pref.value());
                    playback.settings.repeatEnabled = repeatEnabled;
                    if (null != playback.player) {
                        // Enabled maps to a repeat count of 0 and disabled to 5.
                        playback.player.setRepeatCount(repeatEnabled ? 0 : 5);
                    }

                } else if (TextUtils.equals(key, "playback_smart_recovery_enabled")) {

                    PlaybackHandler playback = player;
                    boolean smartRecover = Boolean.parseBoolean(pref.value());
                    playback.settings.smartRecover = smartRecover;
                    if (null != playback.player) {
                        // Enabled maps to 10 smart-recover retries and disabled to 0.
                        playback.player.setSmartRecoverRetries(smartRecover ? 10 : 0);
                    }

                } else if (TextUtils.equals(key, "stream_cache_length")) {

                    // The value is stored only after it parses, so a bad string leaves both the
                    // settings and the player unchanged.
                    try {
                        PlaybackHandler playback = player;
                        int cacheLength = Integer.parseInt(pref.value());
                        playback.settings.cacheLength = cacheLength;
                        if (null != playback.player) {
                            playback.player.setCacheLength(cacheLength);
                        }
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_prebuffer_length")) {

                    try {
                        PlaybackHandler playback = player;
                        int prebufferLength = Integer.parseInt(pref.value());
                        playback.settings.prebufferLength = prebufferLength;
                        if (null != playback.player) {
                            playback.player.setPrebufferLength(prebufferLength);
                        }
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_rebuffer_length")) {

                    try {
                        PlaybackHandler playback = player;
                        int rebufferLength = Integer.parseInt(pref.value());
                        playback.settings.rebufferLength = rebufferLength;
                        if (null != playback.player) {
                            playback.player.setRebufferLength(rebufferLength);
                        }
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_connect_timeout")) {

                    try {
                        PlaybackHandler playback = player;
                        int connectTimeout = Integer.parseInt(pref.value());
                        playback.settings.connectTimeout = connectTimeout;
                        if (null != playback.player) {
                            playback.player.setConnectTimeout(connectTimeout);
                        }
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_read_timeout")) {

                    try {
                        PlaybackHandler playback = player;
                        int readTimeout = Integer.parseInt(pref.value());
                        playback.settings.readTimeout = readTimeout;
                        if (null != playback.player) {
                            playback.player.setReadTimeout(readTimeout);
                        }
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_data_guard_enabled")) {

                    PlaybackHandler playback = player;
                    boolean dataGuardEnabled = Boolean.parseBoolean(pref.value());
                    playback.settings.dataGuardEnabled = dataGuardEnabled;
                    if (null != playback.player) {
                        playback.player.setDataGuardEnabled(dataGuardEnabled);
                    }

                } else if (TextUtils.equals(key, "playlist_preload_enabled")) {

                    PlaybackHandler playback = player;
                    boolean playlistPreload = Boolean.parseBoolean(pref.value());
                    playback.settings.playlistPreloadEnabled = playlistPreload;
                    if (null != playback.player) {
                        playback.player.setPlaylistPreloadEnabled(playlistPreload);
                    }

                } else if (TextUtils.equals(key, "sound_notification_theme")) {
                    // Both fade players get the new theme so their sounds match.
                    try {
                        PlaybackHandler playback = player;
                        int soundTheme = Integer.parseInt(pref.value());
                        playback.settings.soundTheme = soundTheme;

                        // now update the sound themes
                        playback.primaryFade.setTheme(AppConfig.getContext(), soundTheme);
                        playback.secondaryFade.setTheme(AppConfig.getContext(), soundTheme);
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "sound_notification_volume")) {
                    try {
                        // Primary and secondary volumes are given straight to the player as
                        // floats; nothing is stored in settings here.
                        player.setPrimaryVolume(Float.parseFloat(pref.value()));
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "sound_notification_recover_volume")) {

                    try {
                        player.setSecondaryVolume(Float.parseFloat(pref.value()));
                    } catch (NumberFormatException e) {
                        // ignore malformed values
                    }

                } else if (TextUtils.equals(key, "stream_user_agent")) {

                    // The user agent string is stored as given, with no validation, and used by
                    // the live player if present.
                    PlaybackHandler playback = player;
                    String userAgent = pref.value();
                    playback.settings.userAgent = userAgent;
                    if (null != playback.player) {
                        playback.player.setUserAgent(userAgent);
                    }
                }
            }
        }
    };

    private final Random random = new Random();

    /**
     * Processes all requests. All operations are executed on messages that
     * are sent over this Handler.
     */
    Handler handler = new Handler() {

        @Override
        @SuppressLint("InlinedApi")
        public void handleMessage(Message message) {
            // Every command and event funnels through this switch on the main thread. That orders
            // binder calls, intents, receivers and player callbacks against each other and lets
            // the fields below be used without locks.
            switch (message.what) {
                // Stops the service only when it is unbound, not playing and has no active alarm.
                // Otherwise it re-posts itself every 120 s; onPlaybackStopped restarts the chain
                // so there is one pending watchdog.
                case MSG_WATCHDOG: {
                    if (!bound && !player.isPlaying() && !alarmController.isActive()) {
                        Log.w(TAG, "WATCHDOG :: Kill!");
                        MediaService.this.stopSelf();
                        break;
                    }
                    // WATCHDOG_IDLE_TIME is in milliseconds, so the check repeats every two
                    // minutes.
                    sendEmptyMessageDelayed(MSG_WATCHDOG, WATCHDOG_IDLE_TIME);
                    break;
                }
                case MSG_STOP_PLAYBACK:
                    stopPlayback(false);
                    break;
                // Shared unmute used after headset, Bluetooth and noisy-audio events; each poster
                // removes any pending one first so only the latest delay counts.
                case MSG_RECOVER_AUDIO:
                    player.setMuted(false, true);
                    break;
                // Intents come from onStartCommand with arg1 1 or from the action receiver with
                // arg1 0. Actions are tested one after another and each handled case breaks out.
                case MSG_ACTION_REQUEST: {
                    Intent intent = (Intent) message.obj;
                    String action = intent.getAction();
                    new StringBuilder("MSG_ACTION_REQ: action=").append(action);

                    // Toggle stops when active; otherwise channels are restored and play resumes.
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_TOGGLE".equals(action)) {
                        if (player.isPlaying()) {
                            player.stop();
                            break;
                        }
                        resetVolumes();
                        player.play();
                        break;
                    }
                    // A user start cancels any active alarm before restoring volume channels, so
                    // an alarm's fade and timeouts do not carry over.
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_START".equals(action)) {
                        alarmController.deactivate(MediaService.this);
                        resetVolumes();
                        // The extras used here are the ones written by createPlaybackIntent.
                        startPlayback(intent.getStringExtra("media_title"), intent.getStringExtra("uri"),
                                intent.getStringExtra("mime"), intent.getStringExtra("char_encoding"),
                                intent.getStringArrayExtra("playlist_cache"));
                        break;
                    }
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_RESUME".equals(action)) {
                        resetVolumes();
                        player.play();
                        break;
                    }
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_STOP".equals(action)) {
                        stopPlayback(false);
                        break;
                    }
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_PAUSE".equals(action)) {
                        player.pause();
                        break;
                    }
                    // A missing position extra passes -1 to the player.
                    if ("com.bravetro.xiialive.intent.action.PLAYLIST_PLAY".equals(action)) {
                        resetVolumes();
                        PlaybackHandler playback = player;
                        int position = intent.getIntExtra("playlist_position", -1);
                        playback.player.startPlaylistItem(position);
                        break;
                    }
                    // Pauses only when active and not already paused; in every other case it
                    // resumes, so a paused player is resumed rather than paused again.
                    if ("com.bravetro.xiialive.intent.action.PLAYBACK_PLAY_PAUSE".equals(action)) {
                        if (player.isPlaying() && !player.isPaused()) {
                            player.pause();
                            break;
                        }
                        resetVolumes();
                        player.play();
                        break;
                    }
                    // Next and previous playlist items go to the inner player after volumes are
                    // reset.
                    if ("com.bravetro.xiialive.intent.action.PLAYLIST_NEXT".equals(action)) {
                        resetVolumes();
                        player.player.nextPlaylistItem();
                        break;
                    }
                    if ("com.bravetro.xiialive.intent.action.PLAYLIST_PREV".equals(action)) {
                        resetVolumes();
                        player.player.prevPlaylistItem();
                        break;
                    }
                    // Full builds always skip to the next favourite. Free builds allow it only for
                    // intents from onStartCommand (arg1 1) whose caller is not the notification;
                    // e.g. the notification button in a free build shows the locked toast.
                    if ("com.bravetro.xiialive.intent.action.FAVORITE_NEXT".equals(action)) {
                        boolean fromNotification = CsvUtil.equalsNullSafe(CALLER_NOTIFICATION,
                                intent.getStringExtra("caller"));
                        if (AppConfig.isFullVersion()) {
                            resetVolumes();
                            player.playNextFavorite();
                            break;
                        }
                        // Receiver-delivered intents have arg1 0 and fall through to the toast.
                        if (!fromNotification && 1 == message.arg1) {
                            resetVolumes();
                            player.playNextFavorite();
                            break;
                        }
                        Log.w(TAG, "playNextFavorite() - NOT SUPPORTED BY FREE VERSION!");
                        showLockedFeatureToast();
                        break;
                    }
                    if ("com.bravetro.xiialive.intent.action.FAVORITE_PREV".equals(action)) {
                        boolean fromNotification = CsvUtil.equalsNullSafe(CALLER_NOTIFICATION,
                                intent.getStringExtra("caller"));
                        if (AppConfig.isFullVersion()) {
                            resetVolumes();
                            player.playPrevFavorite();
                            break;
                        }
                        if (!fromNotification && 1 == message.arg1) {
                            resetVolumes();
                            player.playPrevFavorite();
                            break;
                        }
                        Log.w(TAG, "playPrevFavorite() - NOT SUPPORTED BY FREE VERSION!");
                        showLockedFeatureToast();
                        break;
                    }
                    // Needs a track or an artist, and refuses a song that is already the current
                    // favourite (favTrack 1). The tag runs on a new thread, and the result returns
                    // as MSG_TAG_SONG_RESULT.
                    if ("com.bravetro.xiialive.intent.action.TAG_SONG".equals(action)) {
                        MediaService service = MediaService.this;
                        String tagTrack = intent.getStringExtra("track");
                        String tagArtist = intent.getStringExtra("artist");
                        String tagAlbum = intent.getStringExtra("album");
                        if (CsvUtil.isNullOrEmpty(tagTrack) && CsvUtil.isNullOrEmpty(tagArtist)) {
                            Log.w(TAG, "tagSong() -> Invalid song info!");
                            break;
                        }
                        // Duplicate check against the current song; a different song or an unknown
                        // favourite state goes ahead.
                        if (CsvUtil.equalsNullSafe(tagTrack, service.track)
                                && CsvUtil.equalsNullSafe(tagArtist, service.artist) && 1 == service.favTrack) {
                            Log.w(TAG, "tagSong() -> Track already a favority!");
                            break;
                        }
                        AnalyticsEvents.logAddSong(service, "intent");
                        // SongTagTask gets the service so it can post its result to this handler,
                        // hence the package-visible message constant.
                        SongTagTask task = new SongTagTask(service, tagTrack, tagArtist, tagAlbum);
                        new Thread(task).start();
                        break;
                    }
                    // Defaults: volume 0.8, fade 60000 ms and timeout 0, where 0 schedules no
                    // automatic stop. Stopping first deactivates any earlier alarm, so the state
                    // check below normally finds it inactive.
                    if ("com.bravetro.xiialive.intent.action.ALARM_TRIGGERED".equals(action)) {
                        long alarmId = intent.getLongExtra("alarm_id", 0L);
                        String alarmName = intent.getStringExtra("alarm_name");
                        float alarmVolume = intent.getFloatExtra("alarm_volume", 0.8F);
                        int alarmTimeout = intent.getIntExtra("alarm_timeout", 0);
                        int alarmFadeLength = intent.getIntExtra("alarm_fade_length", 60000);
                        long stationId = intent.getLongExtra("station_id", 0L);
                        // stopPlayback(false) deactivates the previous alarm and removes its
                        // pending timeout and stop messages before new ones are posted.
                        stopPlayback(false);
                        // Passing true raises the system stream to maximum when internal volume
                        // control is on, so the alarm level depends only on alarmVolume.
                        applyVolume(alarmVolume, true);
                        AlarmController alarm = alarmController;
                        MediaService service = MediaService.this;
                        // Arms the alarm: a backup ringtone check in 60 s and an optional
                        // auto-stop after alarmTimeout ms, then TRIGGERED until the stream reports
                        // playing.
                        synchronized (alarm.state) {
                            if (AlarmController.AlarmState.ALARM_INACTIVE == alarm.state) {
                                alarm.alarmId = alarmId;
                                alarm.alarmName = alarmName;
                                service.handler.sendEmptyMessageDelayed(MSG_TIMEOUT_ALARM, 60000L);
                                if (alarmTimeout > 0) {
                                    service.handler.sendEmptyMessageDelayed(MSG_STOP_ALARM, alarmTimeout);
                                }
                                alarm.state = AlarmController.AlarmState.ALARM_TRIGGERED;
                            }
                        }
                        // Channel one is set before resetVolumes and startPlayback. resetVolumes
                        // leaves it alone while the alarm is active, so a fading alarm starts
                        // silent.
                        if (alarmFadeLength > 0) {
                            player.setChannelOneVolume(0.0F);
                        } else {
                            player.setChannelOneVolume(1.0F);
                        }
                        resetVolumes();
                        // The station id becomes the uri as a decimal string, e.g. id 42 plays
                        // "42" with the favourite mime.
                        startPlayback(null, "" + stationId, MIME_DB_FAVORITE, null, null);
                        // Fades channel one from 0 to full over the fade length, e.g. 60000 ms
                        // ramps up over one minute.
                        if (alarmFadeLength > 0) {
                            player.volumeMixer.fadeChannelVolume(1, 1.0F, alarmFadeLength);
                        }
                        break;
                    }
                    // Accepted only while the station or backup ringtone is playing. It cancels
                    // the auto-stop and marks the alarm inactive; the stream keeps playing.
                    if ("com.bravetro.xiialive.intent.action.ALARM_HANDLED".equals(action)) {
                        AlarmController alarm = alarmController;
                        MediaService service = MediaService.this;
                        synchronized (alarm.state) {
                            if (AlarmController.AlarmState.ALARM_STATION_PLAYING == alarm.state
                                    || AlarmController.AlarmState.ALARM_BACKUP_PLAYING == alarm.state) {
                                service.handler.removeMessages(MSG_STOP_ALARM);
                                alarm.state = AlarmController.AlarmState.ALARM_INACTIVE;
                            }
                        }
                        break;
                    }
                    // Stops playback and removes the foreground notification. The service keeps
                    // running until the watchdog sees it unbound and idle.
                    if ("com.bravetro.xiialive.intent.action.CLOSE_MEDIA_SERVICE".equals(action)) {
                        stopPlayback(false);
                        NotificationController notification = notificationController;
                        notification.suspended = true;
                        notification.service.stopForeground(true);
                        notification.notificationManager.cancel(com.android.DroidLiveLite.R.string.service_notification);
                    }
                    break;
                }
                // Stores the new song, refreshes the notification only if artist or title changed,
                // updates session or remote-control metadata, then drops old song artwork and
                // requests new artwork.
                case MSG_NOTIFY_TITLE: {
                    Bundle data = message.getData();
                    String newTrack = data.getString("track");
                    String newArtist = data.getString("artist");
                    String songArtworkUrl = data.getString("song_artwork_url");
                    int newFavTrack = data.getInt("favtrack");
                    track = newTrack;
                    artist = newArtist;
                    favTrack = newFavTrack;
                    NotificationController notification = notificationController;
                    // Null-safe compare, so a change from null to text also counts.
                    if (!CsvUtil.equalsNullSafe(newArtist, notification.artist)
                            || !CsvUtil.equalsNullSafe(newTrack, notification.title)) {
                        notification.artist = newArtist;
                        notification.title = newTrack;
                        notification.tickerText = TrackInfo.joinNonEmpty(newArtist, newTrack, null);
                        notification.updateNotification();
                    }
                    // SDK 21+ uses the media session; older SDKs go through the remote control
                    // client, which does nothing unless it exists and lock-screen controls are on.
                    if (21 <= Build.VERSION.SDK_INT) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, newTrack);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, newArtist);
                        mediaSession.setMetadata(metadataBuilder.build());
                    } else {
                        updateRemoteControlTitle(newTrack, newArtist);
                    }
                    // Clearing first shows station artwork while the song's artwork loads, and
                    // keeps the previous song's art from staying up.
                    setStreamArtwork(null);
                    // While the artwork thread is paused, the request is parked in one slot,
                    // replacing any older one, so only the latest song loads when the screen comes
                    // on.
                    if (globalAlbumArt) {
                        ArtworkHandler artwork = artworkHandler;
                        Message artworkMessage = artwork.obtainMessage(ArtworkHandler.MSG_SONG_ARTWORK);
                        artworkMessage.obj = new TrackInfo(newTrack, newArtist, songArtworkUrl);
                        if (!artwork.paused) {
                            artwork.sendMessage(artworkMessage);
                        } else {
                            artwork.pendingStreamMessage = artworkMessage;
                        }
                    }
                    broadcastState(ACTION_METACHANGED);
                    break;
                }
                // Tells clients first, then copies the stream details into fields. Missing item
                // info clears uri, mime, genre and the numeric fields to null or 0.
                case MSG_UPDATE_MEDIAPLAYERINFO: {
                    MediaInfo mediaInfo = (MediaInfo) message.obj;
                    RemoteCallbackList<RemoteServiceCallback> list = callbacks;
                    // beginBroadcast returns the client count and the loop runs from count-1 down
                    // to 0; finishBroadcast must follow every begin or later broadcasts fail.
                    int count = list.beginBroadcast();
                    while (count > 0) {
                        count--;
                        try {
                            list.getBroadcastItem(count).onMediaInfo(mediaInfo);
                        } catch (RemoteException e) {
                            // the callback died; the list removes it
                        }
                    }
                    list.finishBroadcast();
                    // Media info means data is flowing, so streaming stays true until a play-state
                    // change finds the player inactive.
                    streaming = true;
                    album = mediaInfo.resolvedMediaTitle;
                    if (mediaInfo.mediaItemInfo != null) {
                        genre = mediaInfo.mediaItemInfo.genre;
                        uri = mediaInfo.mediaItemInfo.uri;
                        mime = mediaInfo.mediaItemInfo.mime;
                        bitrate = mediaInfo.mediaItemInfo.bitrate;
                        channels = mediaInfo.mediaItemInfo.channels;
                        sampleRate = mediaInfo.mediaItemInfo.sampleRate;
                    } else {
                        genre = null;
                        uri = null;
                        mime = null;
                        bitrate = 0;
                        channels = 0;
                        sampleRate = 0;
                    }
                    NotificationController notification = notificationController;
                    String title = mediaInfo.resolvedMediaTitle;
                    // The resolved title is shown as the notification's album and also becomes the
                    // ticker unless it is empty.
                    if (!CsvUtil.equalsNullSafe(title, notification.album)) {
                        notification.album = title;
                        if (!CsvUtil.isNullOrEmpty(title)) {
                            notification.tickerText = title;
                        }
                        notification.updateNotification();
                    }
                    if (21 <= Build.VERSION.SDK_INT) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaInfo.resolvedMediaTitle);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                                mediaInfo.mediaItemInfo != null ? mediaInfo.mediaItemInfo.genre : null);
                        // Duration -1 marks the media as having no known length.
                        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L);
                        mediaSession.setMetadata(metadataBuilder.build());
                    } else {
                        updateRemoteControlMediaInfo(mediaInfo);
                    }
                    String stationUrl;
                    // The request uri wins over the playlist uri when both carry the station mime;
                    // otherwise there is no station URL and station artwork is cleared.
                    if (MIME_DARFM_STATION_ID.equals(mediaInfo.reqMime)) {
                        stationUrl = mediaInfo.reqUri;
                    } else if (MIME_DARFM_STATION_ID.equals(mediaInfo.playlistMime)) {
                        stationUrl = mediaInfo.playlistUri;
                    } else {
                        stationUrl = null;
                    }
                    if (stationUrl != null) {
                        // A lookup runs only when the station URL differs from the current
                        // artwork's URL, so repeated media info for the same station does not
                        // fetch again.
                        if (stationArtwork == null || !CsvUtil.equalsNullSafe(stationArtwork.stationUrl, stationUrl)) {
                            setStationArtwork(null);
                            if (globalAlbumArt) {
                                ArtworkHandler artwork = artworkHandler;
                                Message artworkMessage = artwork.obtainMessage(ArtworkHandler.MSG_STATION_ARTWORK);
                                artworkMessage.obj = stationUrl;
                                if (!artwork.paused) {
                                    artwork.sendMessage(artworkMessage);
                                } else {
                                    artwork.pendingStationMessage = artworkMessage;
                                }
                            }
                        }
                    } else {
                        setStationArtwork(null);
                    }
                    broadcastState(ACTION_METACHANGED);
                    break;
                }
                // Re-posts itself every 5 s from session start until onPlaybackStopped removes it,
                // but broadcasts only while the screen is on.
                case MSG_UPDATE_PLAYBACKSTATS: {
                    if (screenOn) {
                        long downloaded = player.getDownloadedLength();
                        long lifetimeDownloaded = StreamStatsPrefs.getDownloadedBytes();
                        long position = player.getPlaybackPosition();
                        long lifetimePlayback = StreamStatsPrefs.getPlayedTime();
                        Intent statsIntent = new Intent("com.bravetro.xiialive.playbackstats");
                        statsIntent.addCategory(AppConfig.getIntentCategory());
                        statsIntent.putExtra("baudrate", 0);
                        statsIntent.putExtra("downloaded", downloaded);
                        statsIntent.putExtra("position", position);
                        // Lifetime totals add the current session to stored totals, e.g. 2 MB now
                        // plus 500 MB stored gives 502 MB; baudrate is always sent as 0.
                        statsIntent.putExtra("lifetime_downloaded", downloaded + lifetimeDownloaded);
                        statsIntent.putExtra("lifetime_playback", lifetimePlayback + position);
                        sendBroadcast(statsIntent);
                    }
                    // The next tick is scheduled whether or not this one broadcast.
                    sendEmptyMessageDelayed(MSG_UPDATE_PLAYBACKSTATS, 5000L);
                    break;
                }
                case MSG_NOTIFY_CUEPOINTS: {
                    List<CuePoint> cuePoints = player.getCuePoints();
                    RemoteCallbackList<RemoteServiceCallback> list = callbacks;
                    int count = list.beginBroadcast();
                    while (count > 0) {
                        count--;
                        try {
                            list.getBroadcastItem(count).onCuePoints(cuePoints);
                        } catch (RemoteException e) {
                            // the callback died; the list removes it
                        }
                    }
                    list.finishBroadcast();
                    break;
                }
                // Broadcasts the state snapshot handed in by sendSleepTimerState, with the same
                // keys as the binder's getSleepTimerInfo.
                case MSG_UPDATE_SLEEPTIMER_STATE: {
                    SleepTimerState state = (SleepTimerState) message.obj;
                    Intent timerIntent = new Intent("com.bravetro.xiialive.intent.action.SLEEPTIMER_UPDATE");
                    timerIntent.addCategory(AppConfig.getIntentCategory());
                    timerIntent.putExtra("sleeptimer_running", state.running);
                    timerIntent.putExtra("sleeptimer_set_timer", state.setTimer);
                    timerIntent.putExtra("sleeptimer_set_fader", state.setFader);
                    timerIntent.putExtra("sleeptimer_current_timer", state.currentTimer);
                    timerIntent.putExtra("sleeptimer_current_fader", state.currentFader);
                    sendBroadcast(timerIntent);
                    break;
                }
                // Converts one player status into display text, notification state, session or
                // remote-control state and the stored playback fields, then broadcasts. It uses
                // the player's current active flag, not the reported status alone.
                case MSG_NOTIFY_PLAYSTATE_CHANGE: {
                    int state = message.arg1;
                    int extra = message.arg2;
                    // The live active flag can differ from the reported state, e.g. an error
                    // reported while the player still counts as active.
                    boolean active = player.isPlaying();
                    int notificationState = 0;
                    String notificationMessage = null;
                    Context context = MediaService.this;
                    String stateMessage;
                    // Status 1 shows connecting or reconnecting depending on extra, 2 and 3 show
                    // the buffering percentage from extra, and 8 with a non-zero extra or 12 shows
                    // the error text for extra. Unknown codes show "unknown=" and the code.
                    switch (state) {
                        case 0:
                            stateMessage = "idle";
                            break;
                        case 1:
                            if (extra == 0) {
                                stateMessage = context.getString(R.string.state_connecting);
                                break;
                            }
                            stateMessage = context.getString(R.string.state_reconnecting);
                            break;
                        case 2:
                            stateMessage = context.getString(R.string.state_buffering_percent,
                                    Integer.valueOf(extra));
                            break;
                        case 3:
                            stateMessage = context.getString(R.string.state_buffering_percent,
                                    Integer.valueOf(extra));
                            break;
                        case 6:
                            stateMessage = context.getString(R.string.state_paused);
                            break;
                        case 7:
                            stateMessage = context.getString(R.string.state_stopping);
                            break;
                        case 8:
                            if (extra == 0) {
                                stateMessage = context.getString(R.string.state_stopped);
                                break;
                            }
                            stateMessage = ErrorMessages.getErrorMessage(context, extra);
                            break;
                        case 10:
                            stateMessage = context.getString(R.string.state_playing);
                            break;
                        case 11:
                            stateMessage = context.getString(R.string.state_preparing);
                            break;
                        case 12:
                            stateMessage = ErrorMessages.getErrorMessage(context, extra);
                            break;
                        default:
                            stateMessage = "unknown=" + state;
                            break;
                    }
                    // Notification state is 0 when inactive, 1 when active and not paused, and 2
                    // when paused.
                    if (active) {
                        if (player.isPaused()) {
                            notificationState = 2;
                        } else {
                            notificationState = 1;
                        }
                    }
                    // States 0 and 8 with extra 0 clear the subtext. With an error extra they show
                    // the error, and the sleep timer is stopped if the player is inactive.
                    // Playing, state 10, clears the subtext; the other listed states show their
                    // text.
                    switch (state) {
                        case 0:
                        case 8:
                            if (extra == 0) {
                                notificationMessage = null;
                                break;
                            }
                            // Only the error branch stops the timer; a normal stop with extra 0
                            // leaves it running.
                            if (!active) {
                                sleepTimer.stop();
                            }
                            notificationMessage = stateMessage;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            notificationMessage = stateMessage;
                            break;
                        case 10:
                            notificationMessage = null;
                            break;
                        default:
                            break;
                    }
                    NotificationController notification = notificationController;
                    if (notificationMessage != null) {
                        // Upper-cased with the default locale before comparing, so an unchanged
                        // message does not force a notification update.
                        notificationMessage = notificationMessage.toUpperCase(Locale.getDefault());
                    }
                    // The notification is rebuilt only when the play state or subtext actually
                    // changed.
                    if (notification.playState != notificationState
                            || !CsvUtil.equalsNullSafe(notificationMessage, notification.subText)) {
                        notification.playState = notificationState;
                        notification.subText = notificationMessage;
                        if (!CsvUtil.isNullOrEmpty(notificationMessage)) {
                            notification.tickerText = notificationMessage;
                        }
                        notification.setPlayState(notificationState);
                        notification.updateNotification();
                    }
                    // Session states are PlaybackStateCompat codes: 3 playing, 6 buffering, 1
                    // stopped, 7 error and 2 paused. Position is always -1, and speed is 0 only
                    // while paused.
                    if (21 <= Build.VERSION.SDK_INT) {
                        if (6 == state) {
                            // paused
                            playbackStateBuilder.setState(2, -1L, 0.0F);
                        } else {
                            int sessionState;
                            // Connecting, playing and preparing count as playing; buffering and
                            // state 12 count as buffering; an error under state 8 becomes error
                            // unless the player is still active.
                            switch (state) {
                                case 1:
                                case 10:
                                case 11:
                                    sessionState = 3;
                                    break;
                                case 2:
                                case 3:
                                case 12:
                                    sessionState = 6;
                                    break;
                                case 7:
                                    sessionState = 1;
                                    break;
                                case 8:
                                    if (extra == 0) {
                                        sessionState = 1;
                                        break;
                                    }
                                    // Example: state 8 with extra 5 while inactive gives 7, error;
                                    // while still active it gives 3, playing.
                                    sessionState = active ? 3 : 7;
                                    break;
                                default:
                                    if (active) {
                                        sessionState = 3;
                                        break;
                                    }
                                    sessionState = 1;
                                    break;
                            }
                            playbackStateBuilder.setState(sessionState, -1L, 1.0F);
                        }
                        mediaSession.setPlaybackState(playbackStateBuilder.build());
                    } else if (14 <= Build.VERSION.SDK_INT && remoteControlClient != null && lockScreenControls) {
                        remoteControlClient.setPlaybackState(toRemoteControlState(state, extra, active),
                                player.getPlaybackPosition(), 1.0F);
                    }
                    // These fields feed getState and the state bundles. preparing is true only for
                    // state 11, and playing keeps the active flag read above.
                    playbackState = state;
                    playbackExtra = extra;
                    playbackStateMessage = stateMessage;
                    preparing = 11 == state;
                    playing = active;
                    // Active players broadcast a play-state change. Otherwise streaming is cleared
                    // and a playback-complete broadcast is sent instead.
                    if (active) {
                        broadcastState(ACTION_PLAYSTATE_CHANGED);
                        break;
                    }
                    streaming = false;
                    broadcastState(ACTION_PLAYBACK_COMPLETE);
                    break;
                }
                // arg1 1 means also raise the system stream to maximum; the binder's setVolume
                // always sends 0.
                case MSG_ADJUST_VOLUME:
                    applyVolume(((Float) message.obj).floatValue(), 1 == message.arg1);
                    break;
                // Runs 60 s after an alarm triggers. If the stream never reported playing,
                // playback is stopped with the alarm kept, the default alarm ringtone plays and
                // alarm state 2 is announced.
                case MSG_TIMEOUT_ALARM: {
                    AlarmController alarm = alarmController;
                    MediaService service = MediaService.this;
                    synchronized (alarm.state) {
                        if (AlarmController.AlarmState.ALARM_TRIGGERED == alarm.state) {
                            // stopPlayback(true) keeps the alarm state, so the backup ringtone can
                            // take over.
                            service.stopPlayback(true);
                            alarm.alarmRingtone = RingtoneManager.getRingtone(service,
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                            if (alarm.alarmRingtone != null) {
                                alarm.alarmRingtone.play();
                            } else {
                                Log.e(TAG, "Unable to get a valid default alarm to play!");
                            }
                            AlarmController.broadcastAlarmState(service, alarm.alarmId, alarm.alarmName, 2);
                            alarm.state = AlarmController.AlarmState.ALARM_BACKUP_PLAYING;
                        }
                    }
                    break;
                }
                // A tag result updates favTrack only if it is for the song still playing and the
                // state is not -1. A state of 1 also shows the added toast and broadcasts new
                // metadata.
                case MSG_TAG_SONG_RESULT: {
                    Bundle data = message.getData();
                    String taggedTrack = data.getString("track");
                    String taggedArtist = data.getString("artist");
                    int favTrackState = data.getInt("favtrackstate");
                    // The song check drops results that arrive after the track has already
                    // changed.
                    if (CsvUtil.equalsNullSafe(taggedTrack, track) && CsvUtil.equalsNullSafe(taggedArtist, artist)
                            && -1 != favTrackState) {
                        favTrack = favTrackState;
                    }
                    if (1 == favTrackState) {
                        Toast.makeText(MediaService.this, com.android.DroidLiveLite.R.string.toast_tag_added,
                                Toast.LENGTH_SHORT).show();
                        broadcastState(ACTION_METACHANGED);
                    }
                    break;
                }
                // Posted by every startPlayback. The checker is built on first use and reused, and
                // no check runs while there is no network.
                case MSG_LICENCE_CHECK:
                    if (AppConfig.isLicenseCheckEnabled()) {
                        if (licenseChecker == null) {
                            licenseChecker = new com.google.android.vending.licensing.LicenseChecker(MediaService.this,
                                    new TrialPolicy(MediaService.this), "YOUR_LICENSE_PUBLIC_KEY");
                        }
                        // networkType is -1 only after the network receiver saw no active network;
                        // the initial 0 still allows a check.
                        if (-1 != networkType) {
                            licenseChecker.checkAccess(licenseCallback);
                        }
                    }
                    break;
                case MSG_NOTIFY_PLAYLIST: {
                    List<PlaylistItem> items = player.getPlaylistItems();
                    RemoteCallbackList<RemoteServiceCallback> list = callbacks;
                    int count = list.beginBroadcast();
                    while (count > 0) {
                        count--;
                        try {
                            list.getBroadcastItem(count).onPlaylist(items);
                        } catch (RemoteException e) {
                            // the callback died; the list removes it
                        }
                    }
                    list.finishBroadcast();
                    break;
                }
                // Ends an alarm in any active state: cancels its messages, stops the backup
                // ringtone, stops playback, announces alarm state 3 and marks it inactive.
                case MSG_STOP_ALARM: {
                    AlarmController alarm = alarmController;
                    MediaService service = MediaService.this;
                    synchronized (alarm.state) {
                        if (AlarmController.AlarmState.ALARM_INACTIVE != alarm.state) {
                            service.handler.removeMessages(MSG_TIMEOUT_ALARM);
                            service.handler.removeMessages(MSG_STOP_ALARM);
                            if (alarm.alarmRingtone != null) {
                                alarm.alarmRingtone.stop();
                                alarm.alarmRingtone = null;
                            }
                            // true keeps the alarm state for the explicit reset and broadcast
                            // below, instead of deactivate clearing it first.
                            service.stopPlayback(true);
                            AlarmController.broadcastAlarmState(service, alarm.alarmId, alarm.alarmName, 3);
                            alarm.state = AlarmController.AlarmState.ALARM_INACTIVE;
                        }
                    }
                    break;
                }
                // Unmutes before asking for focus; a failed request is only logged and playback
                // goes on.
                case MSG_REQUEST_AUDIO_FOCUS:
                    player.setMuted(false, true);
                    if (audioManager.requestAudioFocus(MediaService.this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.w(TAG, "Audio focus request failed!");
                    }
                    break;
                // Posted 5 s after a session ends by scheduleFocusRelease; onPlaybackStarted
                // removes it when playback resumes in time.
                case MSG_FORCE_AUDIO_FOCUS_RELEASE:
                    player.setMuted(false, true);
                    if (audioManager.abandonAudioFocus(MediaService.this) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.w(TAG, "Audio focus release failed!");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Both failure callbacks open the license-failure activity with an encoded reason and stop
    // playback.
    private final com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback = new com.google.android.vending.licensing.LicenseCheckerCallback() {

        @Override
        public void dontAllow(int reason) {
            Intent errorIntent = new Intent(MediaService.this, ActivityLicenseFail.class);
            errorIntent.putExtra("error", reason * 1234);
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(errorIntent);

            stopPlayback(false);
        }

        @Override
        public void applicationError(int reason) {
            Intent errorIntent = new Intent(MediaService.this, ActivityLicenseFail.class);
            errorIntent.putExtra("error", reason * 1234);
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(errorIntent);

            stopPlayback(false);
        }
    };

    // Reuses one toast instance; the first call creates it with long duration, and later calls
    // reset its text and show it again.
    private void showLockedFeatureToast() {
        if (lockedFeatureToast != null) {
            lockedFeatureToast.setText(com.android.DroidLiveLite.R.string.toast_locked_feature);
        } else {
            lockedFeatureToast = Toast.makeText(MediaService.this, com.android.DroidLiveLite.R.string.toast_locked_feature,
                    Toast.LENGTH_LONG);
        }
        lockedFeatureToast.show();
    }

    // Always resets channel one to full. Internal control sets master to the value and may raise
    // the system stream to maximum; otherwise the system stream index is set and master is 1.
    private void applyVolume(float volume, boolean maximize) {
        final AudioManager audio = audioManager;

        // Channel one is the alarm fade channel; resetting it here ends any fade in progress.
        player.setChannelOneVolume(1f);
        if (internalVolumeControl) {
            player.setMasterVolume(volume);
            if (maximize) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        } else {
            final int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The index is truncated, e.g. max 15 and volume 0.8 give 12, and volume 0.05 gives 0.
            int newVolume = (int) (maxVolume * volume);
            new StringBuilder("setMasterVolume() -> newVolume: ").append(newVolume).append(", maxVol: ").append(maxVolume)
                    .append(", volume: ").append(volume);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            player.setMasterVolume(1f);
        }
    }

    // Hands a new request to the player's background handler and queues a license check.
    private void startPlayback(String title, String uri, String mime, String charEncoding, String[] playlistCache) {

        // Cancels a pending delayed stop, e.g. from a headset unplug, so it cannot end the new
        // stream.
        handler.removeMessages(MSG_STOP_PLAYBACK);

        PlaybackHandler playback = player;
        // Each request carries a new id as arg1, which lets the background handler recognise
        // requests that have been replaced.
        playback.requestId++;

        PlaybackHandler.PlaybackRequest request = new PlaybackHandler.PlaybackRequest();
        request.configure(title, uri, mime, charEncoding, playlistCache);

        PlaybackHandler.RequestHandler bgHandler = playback.bgHandler;
        bgHandler.sendMessage(bgHandler.obtainMessage(1, playback.requestId, 0, request));

        // Queued after the request, so the check runs on the main thread once the current message
        // finishes.
        handler.sendEmptyMessageDelayed(MSG_LICENCE_CHECK, 0L);
    }

    /**
     * Restores the alarm and sleep timer volume channels unless they are in
     * use.
     */
    private void resetVolumes() {
        // Channel one belongs to the alarm and channel two to the sleep timer; each is reset only
        // when its owner is idle, so their fades survive user play commands.
        if (!alarmController.isActive()) {
            player.setChannelOneVolume(1.0F);
        }
        if (!sleepTimer.isRunning()) {
            player.setChannelTwoVolume(1.0F);
        }
    }

    /**
     * Maps a player state to a remote control client play state.
     */
    private static int toRemoteControlState(int state, int extra, boolean playing) {
        // Returns RemoteControlClient play-state codes: 3 playing, 8 buffering, 2 paused, 1
        // stopped and 9 error. E.g. state 8 with extra 0 gives 1; with a non-zero extra it gives 9
        // when not playing and 3 when playing.
        int rcState = 3;
        switch (state) {
            case 1:
            case 10:
            case 11:
                return rcState;
            case 2:
            case 3:
            case 12:
                return 8;
            case 6:
                return 2;
            case 7:
                return 1;
            // A normal stop breaks out to the final return of 1.
            case 8:
                if (extra == 0) {
                    break;
                }
                if (!playing) {
                    rcState = 9;
                }
                return rcState;
            default:
                if (playing) {
                    return rcState;
                }
                break;
        }
        return 1;
    }

    // Does nothing unless the client exists and lock-screen controls are on. editMetadata(false)
    // keeps the existing fields, so the title survives album updates.
    private void updateRemoteControlMediaInfo(MediaInfo mediaInfo) {
        if (null != remoteControlClient && lockScreenControls) {
            RemoteControlClientCompat.MetadataEditor editor = remoteControlClient.editMetadata(false);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mediaInfo.resolvedMediaTitle);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_GENRE,
                    (null != mediaInfo.mediaItemInfo) ? mediaInfo.mediaItemInfo.genre : null);
            // Duration is only set from SDK 18 on, with -1 marking unknown length.
            if (18 <= Build.VERSION.SDK_INT) {
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1L);
            }
            editor.apply();
        }
    }

    // Compares by artwork URL only. Setting new song art applies and broadcasts it; clearing it
    // falls back to station art without a broadcast.
    private void setStreamArtwork(ArtworkInfo artwork) {
        if (!ArtworkInfo.isSameArtwork(artwork, streamArtwork)) {
            streamArtwork = artwork;
            if (null == artwork) {
                applyArtwork(stationArtwork);
            } else {
                applyArtwork(artwork);
                broadcastState(ACTION_METACHANGED);
            }
        }
    }

    // Same guard as the media-info update. From SDK 18 title and artist are separate; older SDKs
    // get one title string joined as artist, separator and title.
    private void updateRemoteControlTitle(String title, String artistName) {
        if (null != remoteControlClient && lockScreenControls) {
            RemoteControlClientCompat.MetadataEditor editor = remoteControlClient.editMetadata(false);
            if (18 <= Build.VERSION.SDK_INT) {
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artistName);
            } else {
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                        TextFormat.concatWithSeparator(artistName, title, "-"));
            }
            editor.apply();
        }
    }

    // Runs once per session: takes both locks, cancels any pending focus release and requests
    // focus, marks the notification playing and starts the stats loop.
    private void onPlaybackStarted() {
        if (!started) {
            wakeLock.acquire();
            wifiLock.acquire();
            // Removing the pending release first keeps a quick restart within the 5 s grace period
            // from losing focus.
            handler.removeMessages(MSG_FORCE_AUDIO_FOCUS_RELEASE);
            handler.sendEmptyMessage(MSG_REQUEST_AUDIO_FOCUS);
            // When unbound, the notification's stopped flag is cleared for background playback;
            // onBind sets it again.
            if (!bound) {
                notificationController.setStopped(false);
            }
            notificationController.setPlaying(true);
            handler.sendEmptyMessage(MSG_UPDATE_PLAYBACKSTATS);
            FirebaseAnalytics.getInstance(this).logEvent("play_media", null);
            started = true;
        }
    }

    // Undoes onPlaybackStarted once per session. Focus is released 5 s later rather than at once,
    // and the watchdog chain is restarted from now.
    private void onPlaybackStopped() {
        if (started) {
            scheduleFocusRelease();
            // The wake lock is not reference counted, so it is released without an isHeld check;
            // the Wi-Fi lock is checked first.
            wakeLock.release();
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            notificationController.setPlaying(false);
            handler.removeMessages(MSG_UPDATE_PLAYBACKSTATS);
            started = false;
            // Restarting the chain gives two minutes from the stop before the service can shut
            // itself down.
            handler.removeMessages(MSG_WATCHDOG);
            handler.sendEmptyMessageDelayed(MSG_WATCHDOG, WATCHDOG_IDLE_TIME);
        }
    }

    /**
     * Creates the intent that starts playback in the service.
     * 
     * @param context A valid context.
     * @param mediaTitle Optional media title.
     * @param uri The media uri, or {@code null}.
     * @param mime The media mime type; ignored when no uri is given.
     * @param charEncoding The character encoding.
     * @param playlistCache Cached playlist items or {@code null}.
     * @return The intent used to communicate with the service.
     */
    public static Intent createPlaybackIntent(Context context, String mediaTitle, String uri, String mime, String charEncoding,
            String[] playlistCache) {

        // An empty uri is sent as null, and its mime with it, so the player sees no uri rather
        // than an empty one.
        if (CsvUtil.isNullOrEmpty(uri)) {
            uri = null;
            mime = null;
        }

        Intent mediaIntent = new Intent(context, MediaService.class);
        mediaIntent.setAction("com.bravetro.xiialive.intent.action.PLAYBACK_START");
        mediaIntent.putExtra("media_title", mediaTitle);
        mediaIntent.putExtra("uri", uri);
        mediaIntent.putExtra("mime", mime);
        mediaIntent.putExtra("char_encoding", charEncoding);
        mediaIntent.putExtra("playlist_cache", playlistCache);

        return mediaIntent;
    }

    /**
     * Gets a reference to the running service.
     * 
     * @return A reference to the running service, or {@code null}.
     */
    public static MediaService getInstance() {
        // Null outside onCreate to onDestroy; callers must check.
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding marks the notification as stopped and resumes it; the watchdog then leaves the
        // service alone while bound.
        bound = true;
        notificationController.setStopped(true);
        notificationController.resume();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        notificationController.setStopped(true);
        notificationController.resume();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // If still playing, the notification's stopped flag is cleared so playback continues in
        // the background.
        if (player.isPlaying()) {
            notificationController.setStopped(false);
        }
        bound = false;
        // Returning true makes the system call onRebind, not onBind, on the next bind.
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // Order matters: settings, image loader and notification first, then locks, audio, player,
        // session or remote control, and screen state. Receivers are registered only once
        // everything they use exists, and instance and the watchdog come last.
        super.onCreate();

        UserSettings userSettings = new UserSettings(this);
        settings = userSettings;
        userSettings.registerOnTrayPreferenceChangeListener(settingsListener);

        mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);

        // Turns off logging inside the image loader library.
        L.writeLogs(false);

        // Display defaults: memory and disk caching, EXIF orientation, RGB_565 bitmaps and exact
        // stretched scaling.
        DisplayImageOptions.Builder defaultConfigBuilder = new DisplayImageOptions.Builder();
        defaultConfigBuilder.resetViewBeforeLoading(true);
        defaultConfigBuilder.cacheInMemory(true);
        defaultConfigBuilder.cacheOnDisk(true);
        defaultConfigBuilder.considerExifParams(true);

        defaultConfigBuilder = defaultConfigBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        defaultConfigBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

        DisplayImageOptions displayOptions = defaultConfigBuilder.build();
        // Loader threads run at priority 3; only one size of each image is kept in memory.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this).threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by MD5 of the URL and capped at 52428800 bytes, i.e. 50 MiB.
        // LIFO order loads the newest request first.
        configBuilder = configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(52428800)
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.defaultDisplayImageOptions(displayOptions);

        ImageLoaderConfiguration imageLoaderConfig = configBuilder.build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        // SDK 21+ gets the media-style notification, SDK 16 to 20 the remote-views notification
        // except on three listed device models, and the rest the support notification.
        notificationController = 21 <= Build.VERSION.SDK_INT ? new MediaStyleNotification(this)
                : (16 <= Build.VERSION.SDK_INT && !Build.MODEL.equals("Lenovo S820_ROW")
                        && !Build.MODEL.equals("Lenovo P780_ROW") && !Build.MODEL.equals("thl T100S")) ? new RemoteViewsNotification(this)
                        : new SupportNotification(this);

        // Ticker muting and button source are read from settings here; later changes come through
        // the settings listener.
        notificationController.tickerDisabled = settings.getBoolean("mute_app_notifications_enabled", false);

        notificationController.setSource(settings.getInt("player_nextprev_ctrl_action", 0));

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if ((21 <= Build.VERSION.SDK_INT) && powerManager.isPowerSaveMode()) {
            Log.w(TAG, "Device has power save mode ON!!!");
        }

        // Not reference counted, matching the single release in onPlaybackStopped and the isHeld
        // check in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Xiialive");
        wakeLock.setReferenceCounted(false);

        // High-performance Wi-Fi mode keeps the radio fully active while the lock is held during
        // playback.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "Xiialive");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Defaults used here must match the settings screen; the listener only reacts to later
        // changes.
        internalVolumeControl = userSettings.getBoolean("internal_volume_control_enabled", false);
        ignoreAudioFocus = userSettings.getBoolean("ignore_audio_focus_enabled", false);
        lockScreenControls = userSettings.getBoolean("lock_screen_ctrls_enabled", true);
        lastfmScrobbling = userSettings.getBoolean("lastfm_scrobbling_enabled", false);
        btMetadataHack = userSettings.getBoolean("bt_metadata_hack_enabled", false);
        globalAlbumArt = userSettings.getBoolean("global_album_art_enabled", true);
        headsetUnplug = userSettings.getBoolean("headset_unplug_enabled", true);
        mediaControlEnabled = userSettings.getBoolean("media_control_enabled", false);

        // Snapshot of every playback setting for the player's constructor; the listener keeps
        // these same fields in sync afterwards.
        PlaybackHandler.PlaybackSettings playbackSettings = new PlaybackHandler.PlaybackSettings();
        playbackSettings.playerType = userSettings.getInt("stream_engine_type", 1);
        playbackSettings.icyEnabled = userSettings.getBoolean("icy_metadata_enabled", true);
        playbackSettings.repeatEnabled = userSettings.getBoolean("unlimited_retries_enabled", false);
        playbackSettings.smartRecover = userSettings.getBoolean("playback_smart_recovery_enabled", true);
        playbackSettings.cacheLength = userSettings.getStreamCacheLength();
        playbackSettings.prebufferLength = userSettings.getStreamPrebufferLength();
        playbackSettings.rebufferLength = userSettings.getStreamRebufferLength();
        playbackSettings.connectTimeout = userSettings.getStreamConnectTimeout();
        playbackSettings.readTimeout = userSettings.getStreamReadTimeout();
        playbackSettings.dataGuardEnabled = userSettings.getBoolean("stream_data_guard_enabled", false);
        playbackSettings.playlistPreloadEnabled = userSettings.getBoolean("playlist_preload_enabled", true);
        playbackSettings.soundTheme = userSettings.getInt("sound_notification_theme", 0);
        playbackSettings.userAgent = userSettings.getUserAgent();

        // Background priority and a non-daemon thread; its looper is quit in onDestroy.
        HandlerThread artThread = new HandlerThread("ArtworkLoader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        artThread.setDaemon(false);
        artThread.start();

        // Built on the main thread, so its result handler posts back to the main looper.
        artworkHandler = new ArtworkHandler(artThread.getLooper());
        alarmController = new AlarmController();

        sleepTimer = new SleepTimer(sleepTimerListener);

        PlaybackHandler playback = new PlaybackHandler(this, playbackSettings);

        // Internal control restores the last saved master volume; otherwise master stays at 1 and
        // only the system stream matters.
        if (internalVolumeControl) {
            playback.setMasterVolume(ServicePrefs.getInstance().getInternalVolume());
        } else {
            playback.setMasterVolume(1f);
        }

        // Primary and secondary volumes come from the notification sound settings.
        playback.setPrimaryVolume(userSettings.getNotificationVolume());
        playback.setSecondaryVolume(userSettings.getNotificationRecoverVolume());

        playback.listener = playerListener;
        player = playback;

        // Initialize properties...

        MediaInfo mediaInfo = playback.getMediaInfo();

        // Fields start from whatever media info the new player already reports, so state bundles
        // are filled before the first callback.
        this.album = mediaInfo.resolvedMediaTitle;

        if (null != mediaInfo.mediaItemInfo) {

            this.genre = mediaInfo.mediaItemInfo.genre;
            this.uri = mediaInfo.mediaItemInfo.uri;
            this.mime = mediaInfo.mediaItemInfo.mime;
            this.bitrate = mediaInfo.mediaItemInfo.bitrate;
            this.channels = mediaInfo.mediaItemInfo.channels;
            this.sampleRate = mediaInfo.mediaItemInfo.sampleRate;
        }

        // The player's extras give the initial track, artist and favourite state, with -1 when
        // favtrack is missing.
        Bundle extras = playback.extras;

        this.track = extras.getString("track");
        this.artist = extras.getString("artist");
        this.favTrack = extras.getInt("favtrack", -1);

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager) {
            // The call listener is registered only when a telephony service exists; onDestroy
            // unregisters it the same way.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        /* Lollipop (SDK 21+) Setup */
        if (21 <= Build.VERSION.SDK_INT) {

            // On SDK 21+ media buttons go through a session whose pending intent targets
            // RemoteControlReceiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, RemoteControlReceiver.class), 0);

            mediaSession = new MediaSessionCompat(this, "XiiaLiveMediaSession", mediaButtonReceiver, pendingIntent);
            // The session handles media buttons and transport controls and routes them to
            // mediaSessionCallback.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(mediaSessionCallback);

            playbackStateBuilder = new PlaybackStateCompat.Builder();
            // stop, pause, play, previous, next and play/pause
            playbackStateBuilder.setActions(567L);
            // The session starts out stopped until the first play-state message arrives.
            playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, -1L, 1.0F);

            metadataBuilder = new MediaMetadataCompat.Builder();

            mediaSession.setActive(true);

            // The lock-screen setting is applied to the notification on SDK 21+ in place of a
            // remote control client.
            notificationController.setSecret(!lockScreenControls);

        } else {

            // Before SDK 21 the receiver is registered with AudioManager, and a remote control
            // client is started only when lock-screen controls are on.
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

            if (lockScreenControls) {
                startRemoteControl();
            }
        }

        // Sets screenOn and the artwork pause from the current screen state, since no screen
        // broadcast arrives until the next change.
        if (20 <= Build.VERSION.SDK_INT) {
            if (powerManager.isInteractive()) {
                onScreenOn();
            } else {
                onScreenOff();
            }
        } else if (powerManager.isScreenOn()) {
            onScreenOn();
        } else {
            onScreenOff();
        }

        // Only PLAYBACK_STOP and PLAYBACK_PAUSE with the app category are received here; other
        // actions reach the service through onStartCommand.
        IntentFilter log = new IntentFilter();
        log.addCategory(AppConfig.getIntentCategory());
        log.addAction("com.bravetro.xiialive.intent.action.PLAYBACK_STOP");
        log.addAction("com.bravetro.xiialive.intent.action.PLAYBACK_PAUSE");
        registerReceiver(actionLogReceiver, log);

        IntentFilter blueOne = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter blueTwo = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter blueThree = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // One receiver for three filters; its onReceive picks the branch by SDK level and action.
        registerReceiver(bluetoothReceiver, blueOne);
        registerReceiver(bluetoothReceiver, blueTwo);
        registerReceiver(bluetoothReceiver, blueThree);

        // Registration delivers the sticky headset state at once, which the receiver's firstRun
        // flag skips.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(screenReceiver, filter);

        // Published only after setup, so getInstance never returns a half-built service.
        instance = this;
        running = true;

        // Launch watchdog.
        handler.sendEmptyMessageDelayed(MSG_WATCHDOG, WATCHDOG_IDLE_TIME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // arg1 1 marks intents started through the service, which free builds need for favourite
        // skipping.
        if (null != intent) {
            Message message = handler.obtainMessage();
            message.what = MSG_ACTION_REQUEST;
            message.arg1 = 1;
            message.obj = intent;
            handler.sendMessage(message);
        } else {
            Log.w(TAG, "onStartCommand() -> Intent is null! flags=" + flags + " startId=" + startId);
        }

        // Sticky: if the process is killed the system recreates the service and may call this with
        // a null intent, which is only logged.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order: listeners and receivers first, then session or media buttons, timers and
        // alarm, clients, license checker, volume save, player and effects, locks and the artwork
        // thread.
        super.onDestroy();

        // Cleared early so static callers stop seeing the service while it is torn down.
        instance = null;

        settings.unregisterOnTrayPreferenceChangeListener(settingsListener);

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        try {
            unregisterReceiver(actionLogReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }

        // Releases the remote control client if one exists; otherwise nothing happens.
        stopRemoteControl();

        /* Lollipop (SDK 21+) Setup */
        if (21 <= Build.VERSION.SDK_INT) {
            // The session is made inactive and then released. Before SDK 21 the media button
            // receiver is unregistered unless media control is enabled.
            mediaSession.setActive(false);

            // Releases resources used by the media session.
            mediaSession.release();
        } else if (!mediaControlEnabled) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }

        // Posts the delayed focus release to the main-thread handler.
        scheduleFocusRelease();
        this.sleepTimer.stop();
        alarmController.deactivate(this);

        // clear out any references to callbacks to prevent leaks
        callbacks.kill();

        // Only present if a license check ever ran.
        if (null != licenseChecker) {
            licenseChecker.onDestroy();
        }

        // Saves the master volume so the next onCreate can restore it.
        if (internalVolumeControl) {
            ServicePrefs.getInstance().setInternalVolume(this.player.getMasterVolume());
        }

        // The request looper is quit first, then the player is stopped and released along with
        // both fade sets, the audio effects and any media player.
        PlaybackHandler playback = this.player;
        playback.bgHandler.getLooper().quit();
        playback.player.stop();
        playback.primaryFade.releaseAll();
        playback.secondaryFade.releaseAll();
        playback.player.release();
        // Equalizer, virtualizer and bass boost are released only when effects were created.
        if (playback.audioFx != null) {
            AudioFxController audioFx = playback.audioFx;
            audioFx.equalizerWrapper.equalizer.release();
            audioFx.virtualizer.release();
            audioFx.bassBoost.release();
        }
        if (playback.mediaPlayer != null) {
            playback.mediaPlayer.release();
        }

        // Both locks are released only if held.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Setting stopped makes the result handler drop results still in flight before the artwork
        // looper is quit.
        ArtworkHandler artwork = artworkHandler;
        artwork.stopped = true;
        artwork.getLooper().quit();

        running = false;
    }

    /**
     * Starts the remote control client if not already running.
     */
    @TargetApi(14)
    private void startRemoteControl() {

        // Creates the client once. It is registered with AudioManager, starts in the stopped state
        // and gets transport flags through reflection when supported; any reflection failure is
        // rethrown unchecked.
        if (null == remoteControlClient) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            // Media buttons from the lock screen are delivered as broadcasts to
            // mediaButtonReceiver.
            remoteControlClient = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0));
            RemoteControlRegistry.register(audioManager, remoteControlClient);

            remoteControlClient.setPlaybackState(1);

            // play | stop
            int flags = 36;

            if (AppConfig.isFullVersion()) {
                // previous | play | stop | next
                flags = 165;
            }

            RemoteControlClientCompat client = remoteControlClient;
            // Flags are set only where the compat class reports transport flag support.
            if (RemoteControlClientCompat.transportFlagsSupported) {
                try {
                    RemoteControlClientCompat.setTransportControlFlagsMethod.invoke(client.actualClient, flags);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Unregisters and releases remote control.
     */
    @TargetApi(14)
    private void stopRemoteControl() {
        // Marks the client stopped before unregistering it, then drops it so startRemoteControl
        // can build a new one.
        if (null != remoteControlClient) {
            remoteControlClient.setPlaybackState(1);
            RemoteControlRegistry.unregister(audioManager, remoteControlClient);
            remoteControlClient = null;
        }
    }

    /**
     * Schedules releasing the audio focus.
     */
    private void scheduleFocusRelease() {
        // Restarts the 5 s grace period, so only one release is pending and a new session can
        // cancel it.
        handler.removeMessages(MSG_FORCE_AUDIO_FOCUS_RELEASE);
        handler.sendEmptyMessageDelayed(MSG_FORCE_AUDIO_FOCUS_RELEASE, FOCUS_RELEASE_TIMEOUT);
    }

    /**
     * Suspends artwork loading while the screen is off.
     */
    private void onScreenOff() {
        // Artwork requests made while the screen is off are parked in the handler's pending slots.
        screenOn = false;
        artworkHandler.setPaused(true);
    }

    /**
     * Resumes artwork loading when the screen turns on.
     */
    private void onScreenOn() {
        // Resuming flushes the parked station and song artwork requests.
        screenOn = true;
        artworkHandler.setPaused(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain and may-duck gain unmute; permanent and transient loss mute. Can-duck loss fades
        // channel 3 to 0.25 over 250 ms.
        if (!ignoreAudioFocus) {

            Log.v(TAG, "onAudioFocusChange() -> focusChange=" + focusChange);

            if ((AudioManager.AUDIOFOCUS_GAIN == focusChange)
                    || (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK == focusChange)) {
                player.setMuted(false, true);
            } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                player.setMuted(true, true);
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {
                // Ducking uses channel 3, so it does not fight with the call, alarm or sleep timer
                // channels.
                player.volumeMixer.fadeChannelVolume(3, 0.25F, 250L);
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                player.setMuted(true, true);
            }
        }

    }

    /**
     * When a headset is unplugged optionally stops the player.
     * 
     * @param plugged {@code true} if headset is plugged in or {@code false} if
     *            it is unplugged.
     */
    public final void onHeadsetPlugged(boolean plugged) {

        // Example: an unplug with auto-stop schedules a stop at 1 s and an unmute at 1.5 s;
        // plugging back within the second removes the pending stop.
        Handler handler = this.handler;

        Log.v(TAG, "onHeadsetPlugged() -> plugged: " + plugged + " bt ad2p=" + audioManager.isBluetoothA2dpOn());

        // Removing first means any plug event cancels a stop scheduled by an earlier unplug.
        handler.removeMessages(MSG_STOP_PLAYBACK);

        if (!plugged && headsetUnplug) {
            handler.removeMessages(MSG_STOP_PLAYBACK);
            handler.sendEmptyMessageDelayed(MSG_STOP_PLAYBACK, 1000L);
        }

        // Schedule playback recovery.
        handler.removeMessages(MSG_RECOVER_AUDIO);
        // Recovery is scheduled for plug and unplug alike, replacing any earlier pending recovery.
        handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, 1500L);

    }

    /**
     * Mutes the player and schedules the audio recovery.
     */
    private void onAudioBecomingNoicy() {

        // Mutes at once and schedules an unmute, 1.5 s later on older SDKs and 30 s later on
        // modern ones, replacing any pending recovery.
        final Handler handler = this.handler;

        handler.removeMessages(MSG_RECOVER_AUDIO);
        player.setMuted(true, false);

        if (!SdkVersion.isModern()) {

            Log.v(TAG, "onAudioBecomingNoicy() -> recover fast");
            handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, AUDIO_RECOVER_TIMEOUT);

        } else {

            Log.v(TAG, "onAudioBecomingNoicy() -> recover relaxed... others will do it");
            handler.sendEmptyMessageDelayed(MSG_RECOVER_AUDIO, AUDIO_RECOVER_RELAXED_TIMEOUT);

        }

    }

    /**
     * Stops playback.
     * 
     * @param keepAlarm {@code true} to leave an active alarm untouched.
     */
    private void stopPlayback(boolean keepAlarm) {

        // Cancels a pending delayed stop and the sleep timer, optionally ends the alarm, restores
        // channel one and stops the player.
        handler.removeMessages(MSG_STOP_PLAYBACK);
        sleepTimer.stop();

        // The alarm timeout and stop paths pass true because they manage alarm state themselves.
        if (!keepAlarm) {
            alarmController.deactivate(this);
        }

        // Channel one goes back to full so an unfinished alarm fade does not leave the next stream
        // quiet.
        player.setChannelOneVolume(1f);
        player.stop();
    }

    /**
     * Build the state bundle.
     * 
     * @return A valid Bundle.
     */
    public final Bundle buildStateBundle() {

        // The active flag is read live from the player; the other fields are the values stored by
        // the handler.
        Bundle bundle = new Bundle();
        bundle.putBoolean("active", player.isPlaying());
        bundle.putBoolean("preparing", preparing);
        bundle.putBoolean("streaming", streaming);
        bundle.putBoolean("playing", playing);
        bundle.putString("uri", uri);
        bundle.putString("mime", mime);
        bundle.putString("track", track);
        bundle.putString("artist", artist);
        bundle.putString("album", album);
        bundle.putString("genre", genre);
        bundle.putString("station_artwork_url", (null == stationArtwork) ? null : stationArtwork.artworkUrl);
        bundle.putString("song_artwork_url", (null == streamArtwork) ? null : streamArtwork.artworkUrl);
        bundle.putInt("bitrate", bitrate);
        bundle.putInt("channels", channels);
        bundle.putInt("samplerate", sampleRate);
        bundle.putInt("favtrack", favTrack);
        return bundle;
    }

    /**
     * Starts/Restarts the sleep timer while playing.
     * 
     * @param time The sleep timer length.
     * @param fadingTime The fading time.
     * @return {@code 0} on success or {@code -1} if nothing is playing.
     */
    public final int startSleepTimer(int time, int fadingTime) {

        // Returns -1 and does nothing unless the player is active. Otherwise any running timer is
        // stopped and a new thread starts with fresh timer and fader values.
        int result = 0;

        if (player.isPlaying()) {
            SleepTimer timer = this.sleepTimer;
            new StringBuilder("SleepTimer -> startSleepTimer() timer: ").append(time).append(" fader: ").append(fadingTime);
            // The timer's lock keeps the state reset and thread start together, apart from the
            // timer thread itself.
            synchronized (timer.lock) {
                timer.stopTimer(false);
                SleepTimerState state = timer.state;
                state.setTimer = time;
                state.currentTimer = time;
                state.setFader = fadingTime;
                state.currentFader = fadingTime;
                state.running = true;
                // A new thread is created on every start; the old one was stopped just above.
                timer.thread = new Thread(timer, "SleepTimer");
                timer.thread.start();
            }
        } else {
            result = -1;
        }

        return result;
    }

    // Always sends the app broadcast with the app category. Metadata, play-state and completion
    // actions may also send vendor and scrobble copies without the category, and the play-state
    // and completion broadcasts add state fields.
    final void broadcastState(String action) {
        new Bundle();
        Bundle bundle = buildStateBundle();

        String vendorAction;
        String lastFmAction = null;

        // Metadata changes carry only the state bundle, with no playback_state fields.
        if (ACTION_METACHANGED.equals(action)) {

            if (btMetadataHack) {
                vendorAction = "com.android.music.metachanged";
            } else {
                vendorAction = null;
            }
            if (lastfmScrobbling) {
                lastFmAction = "fm.last.android.metachanged";
            }

        } else if (ACTION_PLAYSTATE_CHANGED.equals(action)) {

            bundle.putInt("playback_state", playbackState);
            bundle.putInt("playback_extra", playbackExtra);
            bundle.putString("playback_state_msg", playbackStateMessage);

            if (btMetadataHack) {
                vendorAction = "com.android.music.playstatechanged";
            } else {
                vendorAction = null;
            }
            if (lastfmScrobbling) {
                lastFmAction = "fm.last.android.playstatechanged";
            }

        } else if (ACTION_PLAYBACK_COMPLETE.equals(action)) {

            bundle.putInt("playback_state", playbackState);
            bundle.putInt("playback_extra", playbackExtra);
            bundle.putString("playback_state_msg", playbackStateMessage);

            if (btMetadataHack) {
                vendorAction = "com.android.music.playbackcomplete";
            } else {
                vendorAction = null;
            }
            if (lastfmScrobbling) {
                lastFmAction = "fm.last.android.playbackcomplete";
            }

        } else {
            vendorAction = null;
        }

        // The app broadcast is limited by category, so only receivers that declare it get the
        // state.
        Intent intent = new Intent(action);
        intent.addCategory(AppConfig.getIntentCategory());
        intent.putExtras(bundle);
        sendBroadcast(intent);

        if (null != vendorAction) {

            Intent vendorIntent = new Intent(vendorAction);
            vendorIntent.putExtras(bundle);
            sendBroadcast(vendorIntent);

        }

        // The scrobble copy uses the same bundle, without any "position" extra.
        if (null != lastFmAction) {

            Intent lastFmIntent = new Intent(lastFmAction);
            lastFmIntent.putExtras(bundle);
            lastFmIntent.removeExtra("position");
            sendBroadcast(lastFmIntent);

        }
    }

    public final void sendSleepTimerState(SleepTimerState state) {
        // The state object is handed to the handler, which builds and sends the broadcast.
        Message cmd = handler.obtainMessage();
        cmd.what = MSG_UPDATE_SLEEPTIMER_STATE;
        cmd.obj = state;
        handler.sendMessage(cmd);
    }

    final void setStationArtwork(ArtworkInfo artwork) {

        // Changes are detected by artwork URL. The bitmap is shown only when no song artwork
        // overrides it, but every change is broadcast.
        if (!ArtworkInfo.isSameArtwork(artwork, stationArtwork)) {

            stationArtwork = artwork;

            if (null == streamArtwork) {
                applyArtwork(artwork);
            }

            broadcastState(ACTION_METACHANGED);
        }
    }

    // Null artwork clears the image. The notification is redrawn only when setArtwork reports a
    // change.
    private void applyArtwork(ArtworkInfo artwork) {
        Bitmap bitmap;
        if (null == artwork) {
            bitmap = null;
        } else {
            bitmap = artwork.bitmap;
        }

        NotificationController notification = notificationController;
        if (notification.setArtwork(bitmap)) {
            notification.updateNotification();
        }

        /* Lollipop (SDK 21+) Setup */
        if (21 <= Build.VERSION.SDK_INT) {

            // On SDK 21+ the bitmap goes into the shared metadata builder, so title and album stay
            // in the session metadata.
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            mediaSession.setMetadata(metadataBuilder.build());

        } else if ((14 <= Build.VERSION.SDK_INT) && (null != remoteControlClient)) {

            RemoteControlClientCompat.MetadataEditor editor = remoteControlClient.editMetadata(false);

            // 100 is the artwork bitmap key
            if (null != bitmap) {
                // The remote control client gets its own mutable copy of the bitmap; null clears
                // the artwork.
                editor.putBitmap(100, bitmap.copy(bitmap.getConfig(), true));
            } else {
                editor.putBitmap(100, (Bitmap) null);
            }

            editor.apply();

        }
    }

    // Works on the artwork looper thread. It queries artwork URLs and loads bitmaps synchronously,
    // retries network failures with increasing delays and posts results to resultHandler on the
    // main thread.
    final class ArtworkHandler extends Handler {

        static final int MSG_STATION_ARTWORK = 1;

        static final int MSG_SONG_ARTWORK = 2;

        /**
         * {@code true} when artwork loading has been stopped.
         */
        boolean stopped;

        /**
         * Suppresses artwork loads while the screen is off.
         */
        boolean paused;

        /**
         * One slot each for song and station; a newer request replaces an older one while paused.
         */
        Message pendingStreamMessage;

        Message pendingStationMessage;

        /**
         * Created during ArtworkHandler construction on the main thread, so it runs
         * setStreamArtwork and setStationArtwork there.
         */
        private Handler resultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                final ArtworkInfo artworkInfo = (ArtworkInfo) msg.obj;

                // After onDestroy sets stopped, late results are dropped.
                if (!stopped) {

                    if (MSG_SONG_ARTWORK == msg.what) {
                        setStreamArtwork(artworkInfo);
                    } else if (MSG_STATION_ARTWORK == msg.what) {
                        setStationArtwork(artworkInfo);
                    } else {
                        super.handleMessage(msg);
                    }
                }
            }
        };

        public ArtworkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only a real change does anything; resuming sends the station request, then the song
         * request, and empties both slots.
         */
        public void setPaused(boolean p) {

            if (paused != p) {

                paused = p;

                if (!p) {

                    // flush pending station art load
                    if (null != pendingStationMessage) {
                        sendMessage(pendingStationMessage);
                        pendingStationMessage = null;
                    }

                    // flush pending stream art load
                    if (null != pendingStreamMessage) {
                        sendMessage(pendingStreamMessage);
                        pendingStreamMessage = null;
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // Stream-provided artwork URLs skip the query. Codes -10, -8 and -7 retry with arg1 as
            // the attempt count and a delay of arg1 seconds: 1 s, 2 s, 3 s, then give up, so a URL
            // is queried at most four times.
            if (MSG_SONG_ARTWORK == msg.what) {

                int artworkResult = 0;

                TrackInfo ti = (TrackInfo) msg.obj;
                SongArtDownloader downloader = new SongArtDownloader();

                // A non-empty artwork URL from the stream leaves the result at 0, and the image is
                // loaded straight from it.
                if (TextUtils.isEmpty(ti.artworkUrl)) {

                    artworkResult = downloader.querySongArt(ti.title, ti.artist, "hi");

                    switch (artworkResult) {

                        case -10:
                        case -8:
                        case -7:
                            // After three retries an empty result is sent, which clears song
                            // artwork to fall back on the station art.
                            if (3 > msg.arg1) {
                                Message retryMessage = obtainMessage(MSG_SONG_ARTWORK);
                                retryMessage.arg1 = msg.arg1 + 1;
                                retryMessage.obj = ti;
                                sendMessageDelayed(retryMessage, retryMessage.arg1 * 1000);
                                break;
                            }
                            // no more retries
                            resultHandler.sendEmptyMessage(MSG_SONG_ARTWORK);
                            break;

                        case 0:

                            // On success the looked-up URL is stored back into the TrackInfo, and
                            // the load below uses it.
                            ti.artworkUrl = downloader.getSongArtUrl();
                            break;

                        default:
                            // no art; no retry...
                            resultHandler.sendEmptyMessage(MSG_SONG_ARTWORK);
                            break;
                    }
                } else {
                    Log.w(TAG, "Using stream provided artwork!");
                }

                // Only a result of 0 loads an image; a null URL sends nothing, so the song artwork
                // stays cleared.
                if (0 == artworkResult) {

                    ArtworkInfo artworkInfo = new ArtworkInfo();
                    artworkInfo.artworkUrl = ti.artworkUrl;

                    if (null != artworkInfo.artworkUrl) {

                        // Decodes at a target size of 500 by 500; a failed load sends an empty
                        // result.
                        ImageSize targetSize = new ImageSize(500, 500);
                        artworkInfo.bitmap = ImageLoader.getInstance().loadImageSync(artworkInfo.artworkUrl, targetSize);

                        if (null == artworkInfo.bitmap) {

                            resultHandler.sendEmptyMessage(MSG_SONG_ARTWORK);

                        } else {

                            resultHandler.sendMessage(resultHandler.obtainMessage(MSG_SONG_ARTWORK, artworkInfo));
                        }
                    }
                }

            } else if (MSG_STATION_ARTWORK == msg.what) {

                // Station artwork follows the same retry rule, with the station URL as message
                // object.
                String stationUrl = (String) msg.obj;
                StationDownloader downloader = new StationDownloader();

                switch (downloader.queryStation(stationUrl)) {

                    case -10:
                    case -8:
                    case -7:
                        if (3 > msg.arg1) {
                            Message retryMessage = obtainMessage(MSG_STATION_ARTWORK);
                            retryMessage.arg1 = msg.arg1 + 1;
                            retryMessage.obj = stationUrl;
                            sendMessageDelayed(retryMessage, retryMessage.arg1 * 1000);
                            break;
                        }
                        // no more retries
                        resultHandler.sendEmptyMessage(MSG_STATION_ARTWORK);
                        break;

                    case 0: {

                        ArtworkInfo artworkInfo = new ArtworkInfo();
                        artworkInfo.stationUrl = stationUrl;
                        // A null artwork URL sends nothing. A loaded bitmap, even a null one, is
                        // sent with its URLs so the station is remembered.
                        artworkInfo.artworkUrl = downloader.getStationInfo();

                        if (null != artworkInfo.artworkUrl) {

                            ImageSize targetSize = new ImageSize(500, 500);
                            artworkInfo.bitmap = ImageLoader.getInstance().loadImageSync(artworkInfo.artworkUrl, targetSize);
                            resultHandler.sendMessage(resultHandler.obtainMessage(MSG_STATION_ARTWORK, artworkInfo));
                        }

                        break;
                    }

                    default:
                        resultHandler.sendEmptyMessage(MSG_STATION_ARTWORK);
                        break;

                }

            }
        }
    }

    // Carries one artwork result to the main thread. stationUrl is set only for station artwork
    // and lets later media info skip repeat lookups.
    static final class ArtworkInfo {

        public String stationUrl;

        public String artworkUrl;

        public Bitmap bitmap;

        /**
         * Both null are the same and one null is not. Otherwise only artworkUrl is compared, so a
         * different bitmap or station with the same URL counts as the same.
         */
        public static boolean isSameArtwork(ArtworkInfo a, ArtworkInfo b) {

            boolean result = false;

            if (null == a) {
                if (null == b) {
                    result = true;
                }
            } else if (null != b) {
                result = CsvUtil.equalsNullSafe(a.artworkUrl, b.artworkUrl);
            }

            return result;
        }
    }

    // Tracks one alarm at a time. The handler and the player status callback change its state,
    // with each change made while synchronized on the current state value.
    static final class AlarmController {

        enum AlarmState {
            /**
             * INACTIVE goes to TRIGGERED on an alarm intent, then to STATION_PLAYING when the
             * stream plays or BACKUP_PLAYING after 60 s. It returns to INACTIVE on handled, stop,
             * deactivate or timeout stop.
             */
            ALARM_INACTIVE, ALARM_TRIGGERED, ALARM_STATION_PLAYING, ALARM_BACKUP_PLAYING
        }

        /**
         * Set only for the backup ringtone; stop and deactivate stop it and clear it.
         */
        Ringtone alarmRingtone;

        AlarmState state;

        long alarmId;

        String alarmName;

        /**
         * Starts inactive with id 0 and no name.
         */
        public AlarmController() {

            state = AlarmState.ALARM_INACTIVE;
            alarmId = 0L;
            alarmName = null;
        }

        /**
         * @return {@code true} while an alarm is triggered or playing.
         */
        public final boolean isActive() {

            // Any state other than inactive counts as active. That keeps the watchdog from
            // stopping the service and resetVolumes from resetting channel one.
            synchronized (state) {
                return AlarmState.ALARM_INACTIVE != state;
            }
        }

        /**
         * Cancels pending alarm messages, stops the backup ringtone and
         * resets the alarm state.
         */
        public final void deactivate(MediaService mediaService) {

            // Removes both alarm messages, stops any backup ringtone and resets to inactive; it
            // does nothing when already inactive and never touches playback.
            synchronized (state) {
                if (AlarmState.ALARM_INACTIVE != state) {
                    mediaService.handler.removeMessages(MediaService.MSG_TIMEOUT_ALARM);
                    mediaService.handler.removeMessages(MediaService.MSG_STOP_ALARM);

                    if (null != alarmRingtone) {
                        alarmRingtone.stop();
                        alarmRingtone = null;
                    }

                    state = AlarmState.ALARM_INACTIVE;
                }
            }
        }

        /**
         * Reports alarm progress by starting the main activity with an ALARM_STATE intent rather
         * than sending a broadcast. Callers pass 1 for station playing, 2 for the backup ringtone
         * and 3 for a stopped alarm.
         */
        static void broadcastAlarmState(Context context, long alarmId2, String alarmName2, int alarmState) {

            Intent alarmStateIntent = new Intent(context, ActivityMain.class);
            alarmStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            alarmStateIntent.setAction("com.bravetro.xiialive.intent.action.ALARM_STATE");
            alarmStateIntent.putExtra("alarm_id", alarmId2);
            alarmStateIntent.putExtra("alarm_name", alarmName2);
            alarmStateIntent.putExtra("alarm_state", alarmState);
            context.startActivity(alarmStateIntent);
        }
    }
}
