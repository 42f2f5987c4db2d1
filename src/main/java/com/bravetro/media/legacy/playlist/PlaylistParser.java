/*
 * Base of the playlist parsers. Each parser fills the given list and returns a status; this
 * default parse only throws IOException.
 */
package com.bravetro.media.legacy.playlist;

import com.bravetro.media.PlayerConstants;
import com.bravetro.media.PlaylistItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PlaylistParser extends PlayerConstants {
	
	public int parse(InputStream input, ArrayList<PlaylistItem> output) throws IllegalArgumentException, IOException {
		throw new IOException("function not implemented!");
	}
}
