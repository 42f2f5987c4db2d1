/*
 * Parses PLS text into playlist items. After a "[playlist]" first line, TitleN= and FileN= lines
 * set the title, url and guessed mime of entry N, and lines that fail to parse are logged and
 * skipped. Without that header, every line becomes a url item, blank lines included. An empty
 * stream returns -30.
 */
package com.bravetro.media.legacy.playlist;

import android.util.Log;

import com.bravetro.media.PlaylistItem;
import com.bravetro.media.legacy.MimeTypeChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class PlsPlaylistParser extends PlaylistParser {

	@Override
	public final int parse(InputStream stream, ArrayList<PlaylistItem> output) throws IllegalArgumentException, IOException {
		int status = 0;

		if(null == stream) {
			throw new IllegalArgumentException("InputStream can't be null!");
		}

		if(null == output) {
			throw new IllegalArgumentException("Playlist can't be null!");
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = reader.readLine();
		if(null == line) {
			status = -30;
		}

		if(0 == status) {

			if(line.toLowerCase().startsWith("[playlist]")) {
				line = reader.readLine();

				while(null != line) {
					try {

						if(line.toLowerCase().startsWith("title")) {
							final int index = line.indexOf("=");

							if(-1 != index) {
								// The number sits between "Title" and "=". "Title2=Radio" gives
								// index 1, "Title=Radio" fails parseInt, and "Title0=x" makes
								// get(-1) throw; both failures are caught below.
								final int playlist_index = Integer.parseInt(line.substring(5, index)) - 1;

								PlaylistItem item;
								// A missing entry is appended rather than placed at its index.
								// With one item present, "Title5=x" fills the second item. The
								// File branch below follows the same rule.
								if(output.size() < (playlist_index+1)) {
									item = new PlaylistItem();
									output.add(item);
								}
								else {
									item = output.get(playlist_index);
								}
								
								item.title = line.substring(index+1);
							}
						}
						else if(line.toLowerCase().startsWith("file")) {
							final int index = line.indexOf("=");

							if(-1 != index) {
								final int playlist_index = Integer.parseInt(line.substring(4, index)) - 1;

								PlaylistItem item;
								if(output.size() < (playlist_index+1)) {
									item = new PlaylistItem();
									output.add(item);
								}
								else {
									item = output.get(playlist_index);
								}
								
								item.url = line.substring(index+1);
								item.mime = MimeTypeChecker.guessMimeType(item.url, null);
							}
						}

					}
					catch(NumberFormatException e) {
						Log.e("Parser", "[ParserPLS]", e);
					}
					catch(IndexOutOfBoundsException e) {
						Log.e("Parser", "[ParserPLS]", e);
					}

					line = reader.readLine();
				}
			}
			else {
				// Crappy file
				Log.w("Parser", "[ParserPLS] -> Crappy playlist format.");

				do {
					if(null != line) {
						output.add(new PlaylistItem(null, line, MimeTypeChecker.guessMimeType(line, null)));
					}
					
					line = reader.readLine();
				} while(null != line);
			}
		}
		
		return status;
	}
}
