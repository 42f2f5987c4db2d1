/*
 * One topsongs entry, filled field by field by TopSongsParser.
 */
package com.bravetro.dir.uberstations.parser;

public final class TopSong {
	public String songTitle;
	public String songArtist;
	public String stationName;
	public String stationId;
}
