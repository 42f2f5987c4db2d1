package com.bravetro.dir.uberstations.model;

/**
 * One station of a directory answer with its now-playing song. Filled by parser.PlaylistParser.
 */
public final class PlaylistItem2 {

	public String stationId;
	public String callsign;
	public String format;
	public String genre;
	public String band;
	public String dial;
	public String imageUrl;
	public String title;
	public String artist;
	public String city;
	public String state;
	public String country;
	public int expirationSeconds;

	/**
	 * Display name built in str: the callsign, then dial and band when given, e.g. "KROK 98.5 FM".
	 */
	public final String getName(final StringBuilder str) {
		str.setLength(0);
		str.append(callsign == null ? "" : callsign);
		if (dial != null && dial.length() > 0) {
			str.append(' ').append(dial);
		}
		if (band != null && band.length() > 0) {
			str.append(' ').append(band);
		}
		return str.toString();
	}
}
