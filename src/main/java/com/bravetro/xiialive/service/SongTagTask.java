package com.bravetro.xiialive.service;

import android.os.Bundle;
import android.os.Message;

import com.bravetro.xiialive.provider.UserDataContract;

/**
 * Adds a song to the favorite songs off the service's thread, then reports to the service
 * (MSG_TAG_SONG_RESULT) with favtrackstate 1 when it was stored, -1 when it failed.
 */
final class SongTagTask implements Runnable {

    private final MediaService service;

    private final String track;

    private final String artist;

    /** The station the song was heard on. */
    private final String album;

    SongTagTask(MediaService service, String track, String artist, String album) {
        this.service = service;
        this.track = track;
        this.artist = artist;
        this.album = album;
    }

    @Override
    public void run() {
        boolean added = UserDataContract.FavoriteSongs.addFavorite(service.getContentResolver(), track, artist, album);

        Bundle data = new Bundle();
        data.putString("track", track);
        data.putString("artist", artist);
        data.putInt("favtrackstate", added ? 1 : -1);

        Message message = service.handler.obtainMessage(MediaService.MSG_TAG_SONG_RESULT);
        message.setData(data);
        service.handler.sendMessage(message);
    }
}
