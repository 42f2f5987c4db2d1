/*
 * Works like PlaylistParser for song elements: onStart opens a TopSong, its child tags fill it,
 * and the closing song tag appends it to songs.
 */
package com.bravetro.dir.uberstations.parser;

import java.util.ArrayList;

/**
 * Reads a topsongs answer: one &lt;song&gt; with title, artist, callsign and station_id per entry.
 */
public final class TopSongsParser extends TextHandler {

	public final ArrayList<TopSong> songs = new ArrayList<TopSong>();

	private TopSong song;

	@Override
	void onStart(String name) {
		if ("song".equals(name)) {
			song = new TopSong();
		}
	}

	@Override
	void onElement(String name, String value) {
		if ("song".equals(name)) {
			songs.add(song);
			song = null;
		} else if (song == null) {
			return;
		} else if ("title".equals(name)) {
			song.songTitle = value;
		} else if ("artist".equals(name)) {
			song.songArtist = value;
		} else if ("callsign".equals(name)) {
			song.stationName = value;
		} else if ("station_id".equals(name)) {
			song.stationId = value;
		}
	}
}
