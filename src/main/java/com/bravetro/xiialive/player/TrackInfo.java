/*
 * Mutable holder for a track's title, artist and artwork URL, with a helper that joins artist and
 * title into one display string.
 */
package com.bravetro.xiialive.player;

public final class TrackInfo {
	public String title;
	public String artist;
	public String artworkUrl;

	public TrackInfo() {
	}

	public TrackInfo(String title, String artist) {
		this(title, artist, null);
	}

	public TrackInfo(String title, String artist, String artworkUrl) {
		this.title = title;
		this.artist = artist;
		this.artworkUrl = artworkUrl;
	}

	public final String toDisplayString() {
		return joinNonEmpty(this.artist, this.title, null);
	}

	/**
	 * Null and empty strings count as absent. ("A","T") gives "A - T", ("","T") gives "T", and
	 * ("A",null) gives "A". If both are absent it returns defaultString, which toDisplayString
	 * passes as null.
	 */
	public static String joinNonEmpty(String artist, String title, String defaultString) {
		String result = defaultString;

		if (artist != null && 0 < artist.length()) {
			result = artist;
			if (title != null && 0 < title.length()) {
				result += " - " + title;
			}
		} else {
			if (title != null && 0 < title.length()) {
				result = title;
			}
		}

		return result;
	}
}
