/*
 * Parses the whole backup into lists of stations and songs before calling the listener, so a file
 * that fails to parse reports no items. The root element must be data. After it, every station or
 * song start tag at any depth becomes an item, and other tags, such as the section wrappers, are
 * skipped. Numeric attributes are parsed as longs and dates with the writer's UTC format, and a
 * missing attribute gives 0. The stream is closed in every outcome, and the callbacks run on the
 * calling thread in document order, stations first.
 */
package com.bravetro.xiialive.backup;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a backup file written through BackupWriter and hands each station, then each song, to the
 * listener with the count of its kind. Results: 0 done, 1 file not found, 2 read error, 4 not a
 * backup (malformed), 7 no stations and no songs.
 */
public final class BackupImporter {

    /**
     * Each item arrives with max, the total of its kind, and currentCount, its 1-based position;
     * for example, three stations arrive as (s1,3,1), (s2,3,2), (s3,3,3).
     */
    public interface ImportListener {
        void onStationParsed(Station2 station, int max, int currentCount);

        void onSongParsed(Song song, int max, int currentCount);
    }

    /**
     * A missing file gives 1 without calling the listener; every other result comes from
     * importFromStream.
     */
    public Integer importFromFile(File file, ImportListener listener) {
        try {
            return importFromStream(new FileInputStream(file), listener);
        } catch (FileNotFoundException e) {
            return 1;
        }
    }

    public Integer importFromStream(InputStream in, ImportListener listener) {
        final List<Station2> stations = new ArrayList<Station2>();
        final List<Song> songs = new ArrayList<Song>();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace; a different first element, or text before
            // it, ends the import with 4.
            if (XmlPullParser.START_TAG != parser.nextTag() || !"data".equals(parser.getName())) {
                return 4;
            }
            for (int event = parser.next(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {
                if (XmlPullParser.START_TAG != event) {
                    continue;
                }
                if ("station".equals(parser.getName())) {
                    final Station2 station = new Station2();
                    station.title = parser.getAttributeValue(null, "title");
                    station.genre = parser.getAttributeValue(null, "genre");
                    station.encoding = parser.getAttributeValue(null, "encoding");
                    station.sourceUrl = parser.getAttributeValue(null, "sourceUrl");
                    station.sourceMime = parser.getAttributeValue(null, "sourceMime");
                    station.sourceContent = parser.getAttributeValue(null, "sourceContent");
                    station.sourceContentMime = parser.getAttributeValue(null, "sourceContentMime");
                    // A non-numeric attribute throws NumberFormatException, which aborts the whole
                    // import with 4.
                    station.sourceContentBr = (int) number(parser, "sourceContentBr");
                    station.cacheSourceContent = (int) number(parser, "cacheSourceContent");
                    station.playCount = (int) number(parser, "playCount");
                    station.dateLastPlayed = date(parser, "dateLastPlayed");
                    station.dateCreated = date(parser, "dateCreated");
                    stations.add(station);
                } else if ("song".equals(parser.getName())) {
                    final Song song = new Song();
                    song.title = parser.getAttributeValue(null, "title");
                    song.artist = parser.getAttributeValue(null, "artist");
                    song.dateLastPlayed = date(parser, "dateLastPlayed");
                    song.dateCreated = date(parser, "dateCreated");
                    songs.add(song);
                }
            }
        } catch (XmlPullParserException | ParseException | NumberFormatException e) {
            // Malformed XML, a bad date or a bad number all count as malformed (4), while a stream
            // read error gives 2; in both cases nothing reaches the listener.
            return 4;
        } catch (IOException e) {
            return 2;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }

        // A well-formed data element with neither kind of item ends with 7.
        if (stations.isEmpty() && songs.isEmpty()) {
            return 7;
        }
        for (int i = 0; i < stations.size(); i++) {
            listener.onStationParsed(stations.get(i), stations.size(), i + 1);
        }
        for (int i = 0; i < songs.size(); i++) {
            listener.onSongParsed(songs.get(i), songs.size(), i + 1);
        }
        return 0;
    }

    private static long number(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        return (null == value) ? 0 : Long.parseLong(value);
    }

    private static long date(XmlPullParser parser, String name) throws ParseException {
        final String value = parser.getAttributeValue(null, name);
        // Each call gets a fresh format from BackupWriter, so the value must match its pattern
        // read as UTC; a ParseException turns the result into 4.
        return (null == value) ? 0 : BackupWriter.dateFormat().parse(value).getTime();
    }
}
