/*
 * Plain holder for one station, mirroring the station table columns except _id and timeStamp.
 */
package com.bravetro.dir.shoutcast.database;

public final class StationRecord {

    public String stationName;
    public String mimeType;
    public String stationId;
    public int bitrate;
    public String genre;
    public String nowPlaying;
    public int listeners;
    public String bottomText;

}
