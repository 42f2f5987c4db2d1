package com.bravetro.xiialive.directory;

/**
 * One station row read from a directory cursor. The legacy list (StationsAdapter) fills name,
 * url, mimeType, streamType, bitrate, location and streamTitle; the new list (StationAdapter)
 * fills title, genre, bitrate, logoUrl, sourceData, sourceMime, songTitle and songArtist.
 */
public final class StationItem {
    public String name;
    public String url;
    public String mimeType;
    public String streamType;
    public String location;
    public String streamTitle;

    public String title;
    public String genre;
    public int bitrate;
    public String logoUrl;
    public String sourceData;
    public String sourceMime;
    public String songTitle;
    public String songArtist;
}
