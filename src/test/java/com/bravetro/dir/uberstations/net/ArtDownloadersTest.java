/*
 * Looks up station art and song art against a DirectoryServer and checks that the returned URLs
 * are built on server.base. The server is stopped in finally so that a failed assertion does not
 * leave it running.
 */
package com.bravetro.dir.uberstations.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import dirserver.DirectoryServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station and song art look-ups as MediaService and ArtImageDownloader make them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArtDownloadersTest {

    @Test
    public void stationInfoAndSongArtGiveArtUrls() throws Exception {
        final DirectoryServer server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        try {
            final StationDownloader station = new StationDownloader();
            assertEquals(0, station.queryStation("5"));
            // getStationInfo gives the station's image URL after a successful queryStation.
            assertEquals(server.base + "/images/5.png", station.getStationInfo());

            final SongArtDownloader song = new SongArtDownloader();
            // The third argument shows up as the "_hi" suffix of the art file name.
            assertEquals(0, song.querySongArt("Jolene", "Dolly Parton", "hi"));
            assertEquals(server.base + "/art/5_hi.png", song.getSongArtUrl());
            // the result object is shared between calls: an answer without art clears it
            assertEquals(0, song.querySongArt("Unknown Song", null, "hi"));
            // A song with a null artist still returns 0, and the art URL from the Jolene answer is
            // cleared.
            assertNull(song.getSongArtUrl());
        } finally {
            server.stop();
        }
    }
}
