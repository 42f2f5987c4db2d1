package com.bravetro.dir.uberstations;

/**
 * Holds the array resource ids for the genre lists that DirService passes to
 * GenreTable.updateGenreList.
 */
public final class ResourceIds {
	public static final class GenreListIds {
		public static final int darfm_music_genre_list = R.array.darfm_music_genre_list;
		public static final int darfm_talk_genre_list = R.array.darfm_talk_genre_list;
	}
}
