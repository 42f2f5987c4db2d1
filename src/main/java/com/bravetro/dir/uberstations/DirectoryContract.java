/*
 * Maps the directory content provider's uris to integer query ids, and those ids to table names,
 * result uris and result types. DirService uses tableForMatch to choose which table to clear
 * before a download. An id that is not listed, including UriMatcher.NO_MATCH, has no table, no uri
 * and is not remote.
 */
package com.bravetro.dir.uberstations;

import android.content.UriMatcher;
import android.net.Uri;

import com.bravetro.dir.DirBaseStub;

public final class DirectoryContract extends DirBaseStub {
	// Content provider uri base
	public static final Uri BASE_URI = Uri.parse("content://com.bravetro.dir.darfm.provider.DirectoryProvider");
	public static final Uri TALK_URI = Uri.withAppendedPath(BASE_URI, "talk");
	public static final Uri SEARCH_URI = Uri.withAppendedPath(BASE_URI, "search");
	public static final Uri GENRE_URI = Uri.withAppendedPath(BASE_URI, "genre");
	public static final Uri LOCAL_URI = Uri.withAppendedPath(BASE_URI, "local");

	public static final Uri MUSIC_GENRE_SEARCH_URI = Uri.withAppendedPath(BASE_URI, "music_genre_search");
	public static final Uri TALK_GENRE_SEARCH_URI = Uri.withAppendedPath(BASE_URI, "talk_genre_search");
	public static final Uri GENRE_TOP_SONGS_SEARCH_URI = Uri.withAppendedPath(BASE_URI, "genre_top_songs_search");
	
	/**
	 * The ids are not contiguous; tableForMatch and uriOf list each one explicitly, so a new id
	 * must be added to both and to the matcher.
	 */
	public static final int MATCH_SEARCH = 1;
	public static final int MATCH_GENRE = 2;
	public static final int MATCH_TALK = 3;
	public static final int MATCH_LOCAL = 4;

	public static final int MATCH_MUSIC_GENRE_SEARCH = 8;
	public static final int MATCH_TALK_GENRE_SEARCH = 9;
	public static final int MATCH_GENRE_TOP_SONGS_SEARCH = 11;
	
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", TALK_URI.getLastPathSegment(), MATCH_TALK);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", SEARCH_URI.getLastPathSegment(), MATCH_SEARCH);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", GENRE_URI.getLastPathSegment(), MATCH_GENRE);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", LOCAL_URI.getLastPathSegment(), MATCH_LOCAL);
		
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", MUSIC_GENRE_SEARCH_URI.getLastPathSegment(), MATCH_MUSIC_GENRE_SEARCH);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", TALK_GENRE_SEARCH_URI.getLastPathSegment(), MATCH_TALK_GENRE_SEARCH);
		URI_MATCHER.addURI("com.bravetro.dir.darfm.provider.DirectoryProvider", GENRE_TOP_SONGS_SEARCH_URI.getLastPathSegment(), MATCH_GENRE_TOP_SONGS_SEARCH);
	}
	
	public static int matchUri(Uri contentUri) {
		// Returns UriMatcher.NO_MATCH, which is -1, for any uri not registered above.
		return URI_MATCHER.match(contentUri);
	}
	
	/**
	 * Returns null for an id with no case, e.g. 4 gives "tableLocal" but 5 gives null.
	 */
	public static String tableForMatch(int match) {
		String result = null;
		
		switch (match) {
		case MATCH_TALK:
			result = "tableTalkGenre";
			break;
		case MATCH_GENRE:
			result = "tableMusicGenre";
			break;
		case MATCH_SEARCH:
			result = "tableSearch";
			break;
		case MATCH_LOCAL:
			result = "tableLocal";
			break;
		case MATCH_MUSIC_GENRE_SEARCH:
			result = "tableMusicGenreSearch";
			break;
		case MATCH_TALK_GENRE_SEARCH:
			result = "tableTalkGenreSearch";
			break;
		case MATCH_GENRE_TOP_SONGS_SEARCH:
			result = "tableGenreTopSongs";
			break;
		}
		
		return result;
	}

	/**
	 * The results uri of a query id, or null for an id with no uri.
	 */
	public static Uri uriOf(int match) {
		switch (match) {
		case MATCH_SEARCH: return SEARCH_URI;
		case MATCH_GENRE: return GENRE_URI;
		case MATCH_TALK: return TALK_URI;
		case MATCH_LOCAL: return LOCAL_URI;
		case MATCH_MUSIC_GENRE_SEARCH: return MUSIC_GENRE_SEARCH_URI;
		case MATCH_TALK_GENRE_SEARCH: return TALK_GENRE_SEARCH_URI;
		case MATCH_GENRE_TOP_SONGS_SEARCH: return GENRE_TOP_SONGS_SEARCH_URI;
		}
		// Unknown ids fall through the switch to null, so isRemote is false for them.
		return null;
	}

	/**
	 * 1 for the genre lists, 2 for station lists.
	 */
	public static int resultsTypeOf(int match) {
		// Any id other than 2 or 3, including an unknown one, counts as a station list.
		return (MATCH_GENRE == match || MATCH_TALK == match) ? 1 : 2;
	}

	/**
	 * True for the query ids that DownloadService answers: those with a results uri.
	 */
	public static boolean isRemote(int match) {
		return null != uriOf(match);
	}

}
