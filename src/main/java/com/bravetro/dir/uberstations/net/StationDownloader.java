/*
 * Downloads information for one station id, and keeps the parsed text in stationResult for
 * getStationInfo to return after queryStation.
 */
package com.bravetro.dir.uberstations.net;

import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.parser.StationInfoParser;

public final class StationDownloader extends AbstractDownloader {

    private StationInfoParser stationResult = new StationInfoParser();

    public final int queryStation(String stationId) {

        // build query url
        final String url = DarFmUrls.apiBase() + "/darstations.php?partner_token=YOUR_PARTNER_TOKEN&station_id=" + stationId;

        // download station info
        return parseXml(url, stationResult);
    }

    public final String getStationInfo() {
        return stationResult.info;
    }
}
