package com.bravetro.xiialive;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;
import android.widget.ArrayAdapter;

import com.bravetro.xiialive.db.type.Song;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util.TextFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a shared list into the request screen's caches and lists it. A list is the app's XML
 * (&lt;data sender=".."&gt; with &lt;station .../&gt; and &lt;song .../&gt; entries, the attributes
 * the backup writes). A backup (sender "backup") is not a shared list: it is imported through the
 * main screen.
 */
final class ShareRequestParser {

	private final ActivityShareRequest activity;

	ShareRequestParser(ActivityShareRequest activity) {
		this.activity = activity;
	}

	void parse(Uri uri) {
		final ArrayList<String> items = new ArrayList<String>();
		// A request without data lists nothing, and nothing can be saved.
		if (null != uri) {
			read(uri, items);
		}
		activity.listView.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, items));
	}

	private void read(Uri uri, ArrayList<String> items) {
		try {
			final InputStream in = activity.getContentResolver().openInputStream(uri);
			try {
				final XmlPullParser xml = Xml.newPullParser();
				xml.setInput(in, null);
				boolean shared = false;
				for (int event = xml.getEventType(); XmlPullParser.END_DOCUMENT != event; event = xml.next()) {
					if (XmlPullParser.START_TAG != event) {
						continue;
					}
					final String tag = xml.getName();
					if ("data".equals(tag)) {
						shared = !"backup".equals(xml.getAttributeValue(null, "sender"));
					} else if (shared && "station".equals(tag)) {
						final Station station = new Station();
						station.title = xml.getAttributeValue(null, "title");
						station.genre = xml.getAttributeValue(null, "genre");
						station.encoding = xml.getAttributeValue(null, "encoding");
						station.playlistUrl = xml.getAttributeValue(null, "sourceUrl");
						station.playlistMime = xml.getAttributeValue(null, "sourceMime");
						station.setTags(CsvUtil.splitCsv(xml.getAttributeValue(null, "sourceContent")));
						// 1: the stream urls are kept as the station's cached playlist.
						station.sampleRate = "1".equals(xml.getAttributeValue(null, "cacheSourceContent")) ? 1 : 0;
						activity.stations.add(station);
						items.add(station.title);
					} else if (shared && "song".equals(tag)) {
						final Song song = new Song();
						song.track = xml.getAttributeValue(null, "title");
						song.artist = xml.getAttributeValue(null, "artist");
						activity.songs.add(song);
						items.add(TextFormat.concatWithSeparator(song.artist, song.track, "-"));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException | XmlPullParserException e) {
			// What was read before the error stays listed.
			Log.w("ShareRequestParser", "read() -> " + uri, e);
		}
	}
}
