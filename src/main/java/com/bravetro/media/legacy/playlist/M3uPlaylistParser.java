/*
 * Parses M3U text into playlist items and appends them to the caller's list. The first line
 * decides the mode. Without an #EXTM3U header (in any case), every non-empty line, the first one
 * included, is taken as a url. With the header, each #EXTINF line yields one item, and its url is
 * the line right after it. An empty stream, or a header with nothing after it, returns -30;
 * otherwise the result is 0.
 */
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
 * M3uPlaylistParser
 *
 **************************************************************************************************/

public final class M3uPlaylistParser extends PlaylistParser {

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
			
			if(!line.toUpperCase().startsWith("#EXTM3U")) {
				
				do {
					if(line.length() > 0) {
						output.add(new PlaylistItem(null, line, MimeTypeChecker.guessMimeType(line, null)));	
					}
					
					line = reader.readLine();
				} while(null != line);
				
			}
			else {

				line = reader.readLine();
				if(null == line) {
					status = -30;
				}

				while((0 == status) && (null != line)) {
	
					if(line.toUpperCase().startsWith("#EXTINF")) {
						PlaylistItem item = new PlaylistItem();
	
						// Skips the eight characters of "#EXTINF:", so "#EXTINF:123,Radio One"
						// leaves "123,Radio One" and the title becomes "Radio One". Math.min keeps
						// a bare "#EXTINF" line from throwing.
						String temp = line.substring(Math.min(8, line.length()));
						
						final int index = temp.indexOf(",");
						if(-1 == index) {
							item.title = temp;
						}
						else {
							item.title = temp.substring(index+1);
						}
	
	
						// Read the next line..
						item.url = reader.readLine();
						item.mime = MimeTypeChecker.guessMimeType(item.url, null);

						// Add this item to playlist.
						output.add(item);
					}
					
					// Lines that are neither #EXTINF nor taken as a url are ignored.
					line = reader.readLine();
				}
			}
		}

		return status;
	}
}
