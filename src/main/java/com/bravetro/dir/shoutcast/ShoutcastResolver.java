package com.bravetro.dir.shoutcast;

/**
 * Turns a station id of this directory (mime application/pls-id) into the url of its PLS playlist.
 */
public final class ShoutcastResolver {

	/**
	 * The system property dir.shoutcast.tunein points the playlist host at another server, such as
	 * the stand-in directory server of the tests.
	 */
	public static String resolveAsync(String id) {
		return System.getProperty("dir.shoutcast.tunein", "http://yp.shoutcast.com") + "/sbin/tunein-station.pls?id=" + id;
	}
}
