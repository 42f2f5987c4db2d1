package com.bravetro.media.legacy.playlist;

import com.bravetro.media.PlaylistItem;
import com.bravetro.media.legacy.MimeTypeChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/***************************************************************************************************
 * 
 * RefPlaylistParser
 *
 **************************************************************************************************/

public final class RefPlaylistParser extends PlaylistParser {
	
	/**
	 * Kept in fields, so a title carries over to every later entry, and both values persist across
	 * parse calls on the same instance.
	 */
	private String title = null;
	private String url = null;

	@Override
	public final int parse(InputStream input, ArrayList<PlaylistItem> output) throws IllegalArgumentException, IOException {
		int status = 0;

		if(null == input) {
			throw new IllegalArgumentException("InputStream can't be null!");
		}
		
		if(null == output) {
			throw new IllegalArgumentException("Playlist can't be null!");
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = reader.readLine();
		if(null == line) {
			status = -30;
		}
		
		
		if(0 == status) {

			if(line.equalsIgnoreCase("[Reference]")) {

				int index_start;
				line = reader.readLine();

				while(null != line) {

					index_start = line.indexOf("http://");
					if(-1 == index_start) {
						index_start = line.indexOf("https://");
					}
					if(-1 != index_start) {
						url = line.substring(index_start);
						output.add(new PlaylistItem(title, url, MimeTypeChecker.guessMimeType(url, null)));
					}

					line = reader.readLine();
				}
			}
			else {

				int index_attrib;
				int index_start; 
				int index_end;
				boolean found;

				while(null != line) {
					found = false;

					if(null != line) {
						// Any line containing "title" in any case counts; "<Title> Jazz FM
						// </Title>" sets the title to "Jazz FM". Once a title matches, the line is
						// not checked for a ref.
						index_attrib = line.toLowerCase().indexOf("title");
						if(-1 != index_attrib) {
							index_start = line.toLowerCase().indexOf(">", index_attrib);
							if(-1 != index_start) {
								++index_start;
								index_end = line.toLowerCase().indexOf("</", index_start);
								if(-1 != index_end) {
									title = line.substring(index_start, index_end).trim();
									found = true;
								}
							}
						}
					}


					if(!found) {
						if(null != line) {
							index_attrib = line.toLowerCase().indexOf("ref href");
							if(-1 != index_attrib) {
								index_start = line.toLowerCase().indexOf("\"", index_attrib);
								if(-1 != index_start) {
									++index_start;
									index_end = line.toLowerCase().indexOf("\"", index_start);
									if(-1 != index_end) {
										url = line.substring(index_start, index_end).trim();									
										found = true;
									}
								}
							}
						}

						// Only a reference line adds an item; a title line just updates the title.
						if(found) {
							output.add(new PlaylistItem(title, url, MimeTypeChecker.guessMimeType(url, null)));
						}
					}

					line = reader.readLine();
				}
			}
		}
		
		return status;
	}
}
