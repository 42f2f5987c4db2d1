/*
 * Base for pages that show the current station and song. It keeps the last station and song it was
 * given and passes them to the subclass's updateStation and updateSong only while active and
 * added; going inactive sends 0 and null instead. onActivityCreated seeds these values from
 * ActivityMain's trackExtras and playbackState. Subclasses persist extra state through saveState
 * and restoreState, backed by the private "list_base_states" preferences, which are read in
 * onCreate and committed in onDestroy. playSong starts playback through the activity, moving to
 * the playback page first unless quick play is on.
 */
package com.bravetro.xiialive.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.source.AbstractCursorSource;

public abstract class PlaybackFragment extends PageFragment
{
    private long stationId;
    private long songId;
    private String stationData;
    private String songTitle;
    private String songArtist;
    private boolean active;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Mode 0 is MODE_PRIVATE, and restoreState runs before any view of the subclass exists.
        SharedPreferences stateReader = getActivity().getSharedPreferences("list_base_states", 0);
        restoreState(stateReader);
    }

    protected void saveState(SharedPreferences.Editor stateWriter)
    {
    }

    protected void restoreState(SharedPreferences stateReader)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ActivityMain activity = (ActivityMain) getActivity();

        Bundle extras = activity.trackExtras;
        int state = activity.playbackState;
        // trackExtras must be non-null; absent keys read as 0 for ids and null for strings.
        setStation(extras.getLong("stationId"),
                extras.getString("stationData"));
        setSong(extras.getLong("songId"),
                extras.getString("songTitle"),
                extras.getString("songArtist"));
        // This is called after the station and song are stored, so if it makes the page active,
        // the updates carry the values just read.
        setActive(ErrorMessages.isErrorCode(state));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        SharedPreferences stateStore = getActivity().getSharedPreferences("list_base_states", 0);
        SharedPreferences.Editor stateWriter = stateStore.edit();
        saveState(stateWriter);
        // commit writes synchronously, so the state is on disk before onDestroy returns.
        stateWriter.commit();
    }

    abstract public void updateStation(long stationId, String stationData);

    abstract public void updateSong(long songId, String songTitle, String songArtist);

    public final void setActive(boolean active)
    {
        // Repeating the current value does nothing; only a real change pushes the stored values,
        // or the empty ones, to the subclass.
        if (this.active != active)
        {
            this.active = active;
            if (isAdded())
            {
                if (active)
                {
                    updateStation(this.stationId, this.stationData);
                    updateSong(this.songId, this.songTitle, this.songArtist);
                }
                else
                {
                    updateStation(0, null);
                    updateSong(0, null, null);
                }
            }
        }
    }

    public final void setStation(long stationId, String stationData)
    {
        // TextUtils.equals treats two nulls as equal, so unchanged input causes no update. While
        // the page is inactive, values are still stored and are delivered when it becomes active.
        if (this.stationId != stationId || !TextUtils.equals(stationData, this.stationData))
        {
            this.stationId = stationId;
            this.stationData = stationData;
            if (isAdded() && this.active)
            {
                updateStation(this.stationId, this.stationData);
            }
        }
    }

    public final void setSong(long songId, String title, String artist)
    {
        if (this.songId != songId || !TextUtils.equals(title, this.songTitle) || !TextUtils.equals(artist, this.songArtist))
        {
            this.songId = songId;
            this.songTitle = title;
            this.songArtist = artist;
            if (isAdded() && this.active)
            {
                updateSong(this.songId, this.songTitle, this.songArtist);
            }
        }
    }

    public AbstractCursorSource getMediaController()
    {
        return null;
    }

    protected final void playSong(final String station, final String song, final String artist)
    {
        final ActivityMain activity = (ActivityMain) getActivity();
        if (activity != null)
        {
            if (!activity.quickPlayEnabled)
            {
                // The page switch happens only for a non-empty song and only when another page is
                // showing; playback is then posted so that it starts after the switch is
                // processed.
                int playbackPage = activity.pagerAdapter.getPlaybackPage();
                if (!CsvUtil.isNullOrEmpty((CharSequence) song) && activity.activePage != playbackPage)
                {
                    activity.showPage2(playbackPage, null, false);
                }
                // start playback on a later pass of the main loop
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.startPlayback2(station, song, artist, null, null);
                    }
                };
                activity.handler.post(r);
            }
            else
            {
                // With quick play, playback starts at once and the current page is left as it is.
                activity.startPlayback2(station, song, artist, null, null);
            }
        }
    }
}
