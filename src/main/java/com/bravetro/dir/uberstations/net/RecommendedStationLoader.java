/*
 * Downloads a list of stations for a directory request and stores them in the table that matches
 * the request's query type. fetchRecommended builds a URL with buildQueryUrl and parses the
 * playlist reply. When a search or nearby query returns nothing, it retries with a fallback:
 * recommendation queries built from artist and title fields for a search, or an IP-based lookup
 * for nearby stations. The stations are then inserted through StationTable, and the request's
 * extras record whether the fallback produced them.
 */
package com.bravetro.dir.uberstations.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.bravetro.dir.DirRequest;
import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.DirectoryContract;
import com.bravetro.dir.uberstations.ExternalIpFetcher;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.GenreTable;
import com.bravetro.dir.uberstations.database.StationTable;
import com.bravetro.dir.uberstations.model.PlaylistItem2;
import com.bravetro.dir.uberstations.parser.PlaylistParser;
import com.bravetro.xiialive.util.CsvUtil;

public final class RecommendedStationLoader extends AbstractDownloader {

    /**
     * Used to open the database on each call.
     */
    private Context context;

    public RecommendedStationLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 after storing stations; -5 when no URL can be built; -7 when no IP is found for
     * the nearby fallback; -12 when the final list is empty; otherwise the code from parseXml or
     * from StationTable.insertStations.
     */
    public final int fetchRecommended(DirRequest request) {

        int err;

        // The table follows the caller's query type even when the data comes from a fallback query
        // of another type.
        final String table = DirectoryContract.tableForMatch(request.queryId);
        boolean fallback = false;

        // get db
        final SQLiteDatabase db = Database.getDatabase(context);

        // get songs
        final PlaylistParser parserTool = new PlaylistParser();

        // Only query type 10 reads the attempt number, so 0 here is the single attempt for the
        // primary query.
        String queryUrl = buildQueryUrl(db, request, 0);
        if (queryUrl == null) {
            err = -5;
        } else {
            err = 0;    // proceed
        }

        ArrayList<PlaylistItem2> stations = null;

        if (err == 0) {
            // try to download playlist
            err = parseXml(queryUrl, parserTool);

            if (err == 0) {

                // An empty list leads to a fallback only for query types 1 and 4; for other types
                // the empty check below gives -12.
                stations = parserTool.items;

                if (stations.isEmpty()) {
                    // no stations found, try fallback query
                    final DirRequest fallbackRequest = new DirRequest(request);

                    switch (request.queryId) {

                        case 1: {

                            // Type 10 turns the search text into recommendation queries. Attempts
                            // 0 and 1 can build a URL and attempt 2 returns null, so the loop
                            // downloads at most twice. If no URL is built at all, err stays 0 and
                            // the empty list gives -12.
                            fallbackRequest.queryId = 10;
                            int queryAttempt = 0;

                            while (true) {
                                // build query url
                                queryUrl = buildQueryUrl(db, fallbackRequest, queryAttempt);

                                if (queryUrl == null) {
                                    // reached the last query
                                    // no more attempts
                                    break;
                                }

                                // download
                                stations = parserTool.items;
                                err = parseXml(queryUrl, parserTool);

                                // The first download that succeeds ends the loop and marks the
                                // result as a fallback; the empty check below still applies. If
                                // both attempts fail, the code from the last download is kept.
                                if (err == 0) {
                                    fallback = true;
                                    break;
                                }

                                queryAttempt++;
                            }
                        }
                        break;
                        case 4: {
                            // Acquire user's IP
                            String ipAddress = ExternalIpFetcher.fetchJsonValue("https://api.ipify.org?format=json", "ip");

                            if (TextUtils.isEmpty(ipAddress)) {
                                Log.w("IpUtils", "1. Failed to acquire IP");

                                // try another service
                                ipAddress = ExternalIpFetcher.fetchJsonValue("http://geoip.nekudo.com/api", "ip");

                                if (TextUtils.isEmpty(ipAddress)) {
                                    Log.w("IpUtils", "2. Failed to acquire IP");

                                    // try another service
                                    ipAddress = ExternalIpFetcher.fetchJsonValue("http://ip.pycox.com/json", "q");

                                    if (TextUtils.isEmpty(ipAddress)) {
                                        Log.w("IpUtils", "3. Failed to acquire IP");

                                        // try another service
                                        ipAddress = ExternalIpFetcher.fetchJsonValue("http://ip2country.sourceforge.net/ip2c.php?format=JSON", "ip");

                                        if (TextUtils.isEmpty(ipAddress)) {
                                            Log.w("IpUtils", "4. Failed to acquire IP");
                                        }
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(ipAddress)) {
                                fallbackRequest.queryParam = ipAddress;
                                // A non-null queryParam makes the type 4 branch of buildQueryUrl
                                // build the IP form of the nearby URL; the attempt number is
                                // ignored there.
                                queryUrl = buildQueryUrl(db, fallbackRequest, 1);

                                // download
                                err = parseXml(queryUrl, parserTool);

                            } else {
                                // No lookup gave an IP, so no fallback download is made.
                                err = -7;
                            }
                        }
                        break;
                    }
                }
            }

        } else {
			/* failed to build a url */
        }

        if (err == 0) {
            if (stations.isEmpty()) {
                // api returned an empty list of stations
                err = -12;
            } else {
                err = StationTable.insertStations(db, table, stations);
            }
        }

        if (err == 0) {
            if (fallback) {
                // Tells the caller whether the stored stations came from a fallback query; extras
                // is written only on success.
                request.extras.putBoolean("recommended_search", true);
            } else {
                request.extras.putBoolean("recommended_search", false);
            }
        }

        return err;
    }

    /**
     * Returns the URL for the request's query type and attempt number, or null for an unlisted
     * type, a missing or empty parameter, an unknown genre key, an attempt number past the last
     * one, or an encoding failure.
     */
    private String buildQueryUrl(final SQLiteDatabase db, final DirRequest request,
                                 int queryAttempt) {

        String queryUrl = null;

        try {
            switch (request.queryId) {

                case 1: {
                    // playlist search, podcasts excluded
                    if (!CsvUtil.isNullOrEmpty(request.queryParam)) {
                        // For example queryParam abc is wrapped as -podcast *abc* and encoded as
                        // -podcast+*abc*, since the encoder turns spaces into plus signs and
                        // leaves * and - as they are.
                        final String encodedQuery = URLEncoder.encode("-podcast *" + request.queryParam + "*", "UTF-8");
                        queryUrl = DarFmUrls.apiBase() + "/playlist.php?partner_token=YOUR_PARTNER_TOKEN&q=" + encodedQuery +
                                "&index=now&order=time&pagesize=100";
                    }
                }
                break;
                case 4: {
                    // nearby/local
                    if (request.queryParam == null) {
                        // Coordinates are appended in Java's default double form without URL
                        // encoding.
                        final String latStr = "" + request.latitude;
                        final String lonStr = "" + request.longitude;
                        queryUrl = DarFmUrls.apiBase() + "/darstations.php?partner_token=YOUR_PARTNER_TOKEN&latitude=" +
                                latStr + "&longitude=" + lonStr;
                        break;
                    }
                    // user's ip
                    queryUrl = DarFmUrls.apiBase() + "/darstations.php?partner_token=YOUR_PARTNER_TOKEN&ip=" + request.queryParam;
                }
                break;
                case 8: {
                    // station genre - music
                    // we need a genre value to continue
                    if (request.queryParam != null) {
                        // queryParam is a key into the genre table; the genre name found there
                        // goes into the URL, and an unknown key leaves the URL null.
                        final String genre = GenreTable.getGenreName(db, "tableMusicGenre", request.queryParam);

                        if (null != genre) {
                            queryUrl = DarFmUrls.playlistUrl(genre);
                        }
                    }
                }
                break;
                case 9: {
                    // station genre - talk
                    // we need a genre value to continue
                    if (request.queryParam != null) {
                        final String genre = GenreTable.getGenreName(db,
                                "tableTalkGenre",
                                request.queryParam);

                        if (null != genre) {
                            queryUrl = DarFmUrls.playlistUrl(genre);
                        }
                    }
                }
                break;
                case 10: {
                    // check the parameter list
                    if (!CsvUtil.isNullOrEmpty(request.queryParam)) {
                        // queryParam can carry tagged fields such as @artist Foo @title Bar, which
                        // extractField splits out.
                        String artist = extractField("artist", request.queryParam);
                        String title = extractField("title", request.queryParam);

                        if (artist == null && title == null) {
                            // no artist or title, use the whole parameter
                            if (queryAttempt == 0) {
                                queryUrl = DarFmUrls.recommendationsUrl(null, request.queryParam, null);
                            } else if (1 == queryAttempt) {
                                queryUrl = DarFmUrls.recommendationsUrl(request.queryParam, null, null);
                            }
                        } else {
                            // at least one artist or title found
                            if (queryAttempt == 0) {
                                // query with artist and title
                                queryUrl = DarFmUrls.recommendationsUrl(null, artist, title);
                            } else if (1 == queryAttempt) {
                                // query with only the artist
                                queryUrl = DarFmUrls.recommendationsUrl(null, artist, null);
                            }
                        }
                    }
                }
                break;
            }
        } catch (UnsupportedEncodingException e) {
            // URLEncoder.encode() error
            e.printStackTrace();
        }

        new StringBuilder("queryUrl: ").append(queryUrl);

        return queryUrl;
    }

    private static String extractField(String id, String str) {

        String fieldValue = null;

        String marker = "@" + id;
        int startPos = str.indexOf(marker);
        if (startPos >= 0) {
            startPos += marker.length();

            int endPos = str.indexOf("@", startPos);
            if (endPos < 0) {
                endPos = str.length();
            }
            fieldValue = str.substring(startPos, endPos).trim();
        }

        return fieldValue;
    }
}
