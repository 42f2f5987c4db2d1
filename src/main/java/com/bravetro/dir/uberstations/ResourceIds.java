package com.bravetro.dir.uberstations;

import com.android.DroidLiveLite.R;

/**
 * Holds the XML resource ids for the genre lists that DirService passes to
 * GenreTable.updateGenreList.
 */
public final class ResourceIds {
	public static final class GenreListIds {
		public static final int darfm_music_genre_list = R.xml.darfm_music_genre_list;
		public static final int darfm_talk_genre_list = R.xml.darfm_talk_genre_list;
	}
}
