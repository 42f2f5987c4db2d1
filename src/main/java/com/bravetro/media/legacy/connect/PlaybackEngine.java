package com.bravetro.media.legacy.connect;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlayerConstants;
import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.listeners.TrackInfoListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

// this is the base class we use for our engines
// (i.e. different engine types)
public abstract class PlaybackEngine extends PlayerConstants
{
    //volume, global to all playback engines
    protected float volume;

    // the listener to notify about media info
    protected TrackInfoListener listener;

    // the current cue sequence played
    protected int cueSequence;

    // context of application
    protected MediaOptions context;

    // this field is responsible for keeping the last value for status notification
    // (prevent notify repeated status changes)
    private int lastStatus;

    // cue points utils
    protected CuePointTracker cueTracker;

    /**
     * Calls MediaPlayer.setAudioSessionId through reflection. Below SDK 9, or when the lookup or
     * call fails, it silently does nothing.
     */
    static public void setAudioSession(MediaPlayer mediaPlayer,int audioSessionId) {
        if (9 <= android.os.Build.VERSION.SDK_INT) {
            try {
                Method mSetAudioSessionIdMethod;
                mSetAudioSessionIdMethod = android.media.MediaPlayer.class.getMethod(
                        "setAudioSessionId", new Class[] {Integer.TYPE});
                if (null != mSetAudioSessionIdMethod) {
                    mSetAudioSessionIdMethod.invoke(mediaPlayer,
                            audioSessionId);
                }
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }
    static public int getAudioSession(MediaPlayer mediaPlayer) {
        if (9 <= android.os.Build.VERSION.SDK_INT) {
            try {
                Method mGetAudioSessionIdMethod;
                mGetAudioSessionIdMethod = android.media.MediaPlayer.class.getMethod("getAudioSessionId");
                if (null != mGetAudioSessionIdMethod) {
                    // Unboxes the Integer returned by the reflective call.
                    return (Integer) mGetAudioSessionIdMethod.invoke(mediaPlayer);
                }
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        // -1 means the session id could not be obtained.
        return -1;
    }

    // create a playback engine instance
    public PlaybackEngine(MediaOptions context) {
        this.context = context;
        volume = 1.0f;
        cueSequence = 0;
        // Starting at -1 lets the first status 2 or 3 through unless its data is itself -1.
        lastStatus = -1;
        cueTracker = new CuePointTracker();
    }



    /** ENGINE INTERFACE :: start */
    abstract public int prepare();
    abstract public void start();
    abstract public void pause();
    abstract public void resume();
    abstract public void stop();
    abstract public void release();
    abstract public boolean isPlaying();
    abstract public boolean isPaused();
    abstract public long getDuration();
    abstract public long getPosition();
    abstract public void seekTo(int seekTime);
    /** ENGINE INTERFACE :: end */

    public void setNetworkAccessValid(boolean networkAccessValid) {
        // Default does nothing beyond logging. Engines that support network state override it.
        Log.w("Streamer","setNetworkAccessValid() -> NOT SUPPORTED");
    }
    public void setVolume(float volume) {
        this.volume = volume;
    }
    /**
     * The base class only ever sets cueSequence to 0.
     */
    public long getLastCueId() {
        return cueSequence;
    }
    public ArrayList<CuePoint> getCuePoints() {
        return cueTracker.getCuePoints();
    }
    /**
     * Ids above 0 are looked up in the tracker list, 0 yields a fresh empty CuePoint, and -1
     * yields the current cue, which may be null. Any other id gives null.
     */
    public CuePoint getCuePoint(int cueId) {
        final CuePointTracker tracker = cueTracker;
        if (0 < cueId) {
            for (CuePoint i: tracker.cuePoints)
                if (i.id == cueId)
                    return i;
        } else if (0 == cueId) {
            return new CuePoint();  // return a zero cue info
        } else if (-1 == cueId) {
            // the current cue
            return tracker.currentCue;
        }
        // invalid Id
        return null;
    }
    final public void setListener(TrackInfoListener listener) {
        this.listener = listener;
    }
    /**
     * Clears tracked cues. Status 40 is sent only if the cue list was not already empty.
     */
    final protected void reset() {
        cueSequence = 0;
        lastStatus = -1;
        cueTracker.clear();
    }

    // notify listener about media info things
    final protected void notifyMediaInfo(MediaInfo.MediaItemInfo item) {
        if (null != listener)
            listener.setListener(item);
    }

    // notify listener about things
    final protected void notifyStatus(int msg, int data) {

        // prevent multiple notification of the same stream exception/info event
        if (2 == msg ||
            3 == msg) {
            // Messages 2 and 3 share one lastStatus, so a 3 carrying the same data as the
            // preceding 2 is also dropped.
            if (lastStatus == data)
                return;
            else
                lastStatus = data;
        }

        // notify the listener if we have a non-null instance
        if (null != listener)
            listener.setIntValue(msg,data);
    }
    final protected void notifyProgress(int msg, long data) {

        // notify the listener if we have a non-null instance
        if (null != listener)
            listener.setLongValue(msg, data);
    }
    // share cue point tracking functionality
    final class CuePointTracker {
        /**
         * Nothing shown changes timeOffset from 0, so the prune threshold is the new cue's own
         * pts.
         */
        private long timeOffset = 0l;
        private int cueCounter = 0;
        CuePoint currentCue = null;

        LinkedList<CuePoint> cuePoints = new LinkedList<CuePoint>();

        public void clear() {
            synchronized(this) {
                if (!cuePoints.isEmpty()) {
                    cuePoints.clear();
                    // Ids restart at 1 after a clear.
                    cueCounter = 0;
                    currentCue = null;
                    // cue list changed
                    PlaybackEngine.this.notifyStatus(40, 0);
                }
            }
        }

        public ArrayList<CuePoint> getCuePoints() {
            synchronized(this) {
                // Returns a copy taken under the tracker lock, so callers may iterate it freely.
                return new ArrayList<CuePoint>(cuePoints);
            }
        }

        public void addSongInfo(long pts, String title, String artist) {
            CuePoint item = new CuePoint();
            // song info cue
            item.type = 1;
            item.pts = pts;
            item.data = new Bundle(2);
            item.data.putString("song_title", title);
            item.data.putString("song_artist", artist);
            addCue(item);
        }

        public void addMarker(long pts, int flags) {
            CuePoint item = new CuePoint();
            // marker cue
            item.type = 2;
            item.pts = pts;
            item.flags = flags;
            addCue(item);
        }

        private synchronized void addCue(CuePoint cp) {
            // Ids start at 1, leaving 0 and -1 for the special meanings in getCuePoint.
            cp.id = ++cueCounter;
            cuePoints.add(cp);

            // get some information for the next step
            long pts = cp.pts - timeOffset;

            // prune buffer:
            // drop the cue that follows a song info cue when both are older than pts
            LinkedList<CuePoint> cueList = this.cuePoints;
            if (1 < cueList.size()) {
                ListIterator<CuePoint> iterator = cueList.listIterator();
                CuePoint item;
                // Walks from the oldest cue while cues are older than the new one. Example:
                // [song@10, marker@20] plus a new marker@30 becomes [song@10, marker@30]; the
                // marker at 20 is removed and the walk stops at 30.
                while (iterator.hasNext() && ((item = iterator.next()).pts < pts)) {
                    if (1 == item.type && iterator.hasNext() && iterator.next().pts < pts) {
                        iterator.previous();
                        iterator.remove();
                    }
                }
            }

            // notify the engine that state of tracker has changed
            PlaybackEngine.this.notifyStatus(40, 0);
        }
        /**
         * Picks the newest song info cue whose pts is not after the given pts, and sends 41 with
         * its id only when that cue differs from the current one.
         */
        public void updateCurrentCue(int pts) {
            if (!cuePoints.isEmpty()){
                boolean found = false;
                ListIterator<CuePoint> li = cuePoints.listIterator(cuePoints.size());
                while (li.hasPrevious()) {
                    CuePoint item = li.previous();
                    if ((1 == item.type) && (item.pts <= pts)) {
                        found = true;
                        if (null == currentCue || (currentCue.id != item.id)) {
                            currentCue = item;
                            // current cue changed
                            PlaybackEngine.this.notifyStatus(41, (int) currentCue.id);
                        }
                        break;
                    }
                }
                // report that no song info cue is current
                if (!found && null != currentCue) {
                    currentCue = null;
                    PlaybackEngine.this.notifyStatus(41, 0);
                }
            }
        }
    }
}
