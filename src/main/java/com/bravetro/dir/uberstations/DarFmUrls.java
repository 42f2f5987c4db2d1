/*
 * Builds the directory API urls from apiBase(), encoding text values as UTF-8 for use in a query
 * string.
 */
package com.bravetro.dir.uberstations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class DarFmUrls {

	/**
	 * Base of every directory API url. The system property dir.api.base points it at another server,
	 * such as the stand-in directory server of the tests.
	 */
	public static String apiBase() {
		return System.getProperty("dir.api.base", "http://api.dar.fm");
	}

	@Deprecated
	public static String stationUrlByCallsign(final String callSign) throws UnsupportedEncodingException {
		
		// The callsign is encoded, so a value such as "K ABC" is sent as callsign=K+ABC.
		return apiBase() + "/uberstationurlxml.php?partner_token=PARTNER_TOKEN&callsign=" + URLEncoder.encode(callSign, "UTF-8"); 
	}
	
	public static String stationUrlById(final String id) {
		
		return apiBase() + "/uberstationurlxml.php?partner_token=PARTNER_TOKEN&station_id=" + id; 
	}
	
	public static String playlistUrl(String searchQuery) throws UnsupportedEncodingException {
		// Every search is prefixed with the term -podcast before encoding, so "jazz" is sent as
		// q=-podcast+jazz.
		searchQuery = "-podcast " + searchQuery;
		return apiBase() + "/playlist.php?partner_token=PARTNER_TOKEN&q=" + URLEncoder.encode(searchQuery, "UTF-8") +
				"&index=now&order=best,&pagesize=100";
	}
	
	public static String recommendationsUrl(String callsign, String songArtist, String songTitle) throws UnsupportedEncodingException {
		// A null argument stays null so its parameter is left out entirely instead of being sent
		// empty.
		callsign = (callsign != null) ? URLEncoder.encode(callsign, "UTF-8") : null;
		songArtist = (songArtist != null) ? URLEncoder.encode(songArtist, "UTF-8") : null;
		songTitle = (songTitle != null) ? URLEncoder.encode(songTitle, "UTF-8") : null;
		
		final StringBuilder sb =  new StringBuilder();
		// header
		sb.append(apiBase() + "/reco.php?partner_token=PARTNER_TOKEN");
		sb.append("&");
		
		// separator is only needed after a preceding parameter
		boolean hasParam = false;
		
		// Each later parameter adds its own separator, so a callsign WXYZ and a title with no
		// artist gives callsign=WXYZ&songtitle=..., never a doubled separator between them.
		if ((callsign != null)) {
			sb.append("callsign=").append(callsign);
			hasParam = true;
		}
		
		if ((songArtist != null)) {
			if (hasParam) {
				sb.append("&");
			}
			sb.append("songartist=").append(songArtist);
			hasParam = true;
		}
		
		if ((songTitle != null)) {
			if (hasParam) {
				sb.append("&");
			}
			sb.append("songtitle=").append(songTitle);
		}
		
		// The result count is always appended last, whatever parameters were given.
		sb.append("&howmany=40");
		
		return sb.toString();
	}

}
