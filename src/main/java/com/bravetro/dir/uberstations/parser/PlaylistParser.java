/*
 * Builds one PlaylistItem2 per station element from the trimmed text of its child elements, as
 * TextHandler delivers them. onStart opens an item, the closing station tag appends it to items,
 * and the child tags in between fill the open item.
 */
package com.bravetro.dir.uberstations.parser;

import com.bravetro.dir.uberstations.model.PlaylistItem2;

import java.util.ArrayList;

/**
 * Reads station lists (playlist, darstations and reco answers): one &lt;station&gt; element per item.
 * Items are appended, so a second parse with the same parser adds to the list.
 */
public final class PlaylistParser extends TextHandler {

	public final ArrayList<PlaylistItem2> items = new ArrayList<PlaylistItem2>();

	private PlaylistItem2 item;

	@Override
	void onStart(String name) {
		if ("station".equals(name)) {
			item = new PlaylistItem2();
		}
	}

	@Override
	void onElement(String name, String value) {
		if ("station".equals(name)) {
			items.add(item);
			item = null;
		} else if (item == null) {
			return;
		} else if ("station_id".equals(name)) {
			item.stationId = value;
		} else if ("callsign".equals(name)) {
			item.callsign = value;
		} else if ("encoding".equals(name)) {
			item.format = value;
		} else if ("genre".equals(name)) {
			item.genre = value;
		} else if ("band".equals(name)) {
			item.band = value;
		} else if ("dial".equals(name)) {
			item.dial = value;
		} else if ("imageurl".equals(name)) {
			item.imageUrl = value;
		} else if ("title".equals(name)) {
			item.title = value;
		} else if ("artist".equals(name)) {
			item.artist = value;
		} else if ("city".equals(name)) {
			item.city = value;
		} else if ("state".equals(name)) {
			item.state = value;
		} else if ("country".equals(name)) {
			item.country = value;
		} else if ("seconds_remaining".equals(name)) {
			// An empty or non-numeric value gives 0 rather than failing the parse.
			try {
				item.expirationSeconds = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				item.expirationSeconds = 0;
			}
		}
	}
}
