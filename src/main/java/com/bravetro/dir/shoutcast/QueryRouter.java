package com.bravetro.dir.shoutcast;

import android.net.Uri;

/**
 * Ties each query id to its results uri, list type and table: 0 top hits, 1 search, 2 genres,
 * 8 genre search.
 */
public final class QueryRouter {

	public static final Uri BASE_URI = Uri.parse("content://com.bravetro.dir.shoutcast.provider.DirectoryProvider");

	private static String pathOf(int queryId) {
		switch (queryId) {
		case 0: return "tophits";
		case 1: return "search";
		case 2: return "genres";
		case 8: return "genre_search";
		}
		return null;
	}

	/**
	 * -1 for a uri of another authority or an unknown path.
	 */
	public static int getQueryId(Uri uri) {
		if (uri != null && BASE_URI.getAuthority().equals(uri.getAuthority())) {
			for (int id : new int[] {0, 1, 2, 8}) {
				if (pathOf(id).equals(uri.getLastPathSegment())) {
					return id;
				}
			}
		}
		return -1;
	}

	/**
	 * 1 for the genre list, 2 for station lists, 0 for an unknown id.
	 */
	public static int getResultsType(int queryId) {
		return (2 == queryId) ? 1 : (null == pathOf(queryId) ? 0 : 2);
	}

	public static Uri getResultsUri(int queryId) {
		final String path = pathOf(queryId);
		return (path == null) ? null : Uri.withAppendedPath(BASE_URI, path);
	}

	/**
	 * The station table of a query id; null for the genre list and unknown ids.
	 */
	public static String getTableName(int queryId) {
		switch (queryId) {
		case 0: return "tableTophits";
		case 1: return "tableSearch";
		case 8: return "tableGenreSearch";
		}
		return null;
	}
}
