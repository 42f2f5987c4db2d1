/*
 * Builds query strings for hotspot, cluster, tile and location requests, fetches them over HTTP
 * and parses the text replies into Hotspot, Cluster, TileCounts and Location objects. Every
 * request goes through get, which keeps its connection in mRunning while it runs, so a cancel call
 * from another thread can disconnect whatever is in progress. Base URLs come from url, which
 * prefers the configured function control and falls back to the built-in default. records splits a
 * reply into tab-separated rows and rejects short ones; hotspots and getMapViewClusters then
 * convert those rows field by field.
 */
package com.telnedex.lib.maps;

import com.telnedex.common.Cluster;
import com.telnedex.common.Hotspot;
import com.telnedex.common.Location;
import com.telnedex.common.MappingExceptions;
import com.telnedex.common.TileCounts;
import com.telnedex.lib.common.CommonConstants;
import com.telnedex.lib.engine.BWUpdater;
import com.telnedex.lib.util.Conversions;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Client of the hotspot map server. The server URLs are the FC_* function controls (with the
 * CommonConstants defaults). Answers are text: one record a line, fields tab-separated, in the
 * order of the Hotspot / Cluster constructors; tile counts are "certified trusted unverified";
 * a location search answers "latitude longitude". Overlay tiles are the bytes of the image.
 */
public final class HotspotMapping
{
    /**
     * Vector's methods are synchronized, so get can add and remove entries while cancelAll copies
     * the list from another thread.
     */
    private final Vector<HttpURLConnection> mRunning = new Vector<HttpURLConnection>();

    public HotspotMapping()
    {
    }

    @Deprecated
    public void cancelGetClosestHotspots()
    {
        cancelAll();
    }

    /**
     * Only one operation runs per caller thread, so any id cancels what is running.
     */
    public void cancelOperation(long operationID)
    {
        // operationID is not used; every connection this instance has open is disconnected.
        cancelAll();
    }

    @Deprecated
    public void cancelSearchForLocation()
    {
        cancelAll();
    }

    public Vector getClosestHotspots(double upperRightLat, double upperRightLon, double lowerLeftLat, double lowerLeftLon,
        int hotspotType, int overlayType, String partnerKey, Integer maxResults) throws MappingExceptions.GetClosestHotspotsException
    {
        // partnerKey is URL-encoded, and null becomes an empty value. The numbers are inserted in
        // Java's default text form.
        return hotspots("&north=" + upperRightLat + "&east=" + upperRightLon + "&south=" + lowerLeftLat + "&west=" + lowerLeftLon
            + "&type=" + hotspotType + "&overlay=" + overlayType + "&partner=" + Conversions.urlEncode(partnerKey, true) + "&max=" + maxResults);
    }

    public Vector getClosestHotspots(double latitude, double longitude, Integer maxResults, int hotspotType)
        throws MappingExceptions.GetClosestHotspotsException
    {
        return hotspots("&lat=" + latitude + "&lon=" + longitude + "&type=" + hotspotType + "&max=" + maxResults);
    }

    public Vector getClosestHotspots(String zipOrPostalCode, int searchLimit, int hotspotType, String countryCode, Integer maxResults)
        throws MappingExceptions.GetClosestHotspotsException
    {
        return hotspots("&zip=" + Conversions.urlEncode(zipOrPostalCode, true) + "&limit=" + searchLimit + "&type=" + hotspotType
            + "&country=" + Conversions.urlEncode(countryCode, true) + "&max=" + maxResults);
    }

    public TileCounts getMapTileCounts(String path)
        throws MappingExceptions.GetTileCountsException, MappingExceptions.TileCountsNotFoundException
    {
        String text;
        try
        {
            // The path is appended as given, then "/counts" is added. The reply bytes are decoded
            // as UTF-8.
            text = new String(get(url(CommonConstants.FC_TILE_COUNTS_URL, CommonConstants.FC_DEFAULT_TILE_COUNTS_URL) + path + "/counts"), "UTF-8");
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first.
            // It turns get's 404 into the not-found exception instead of a general failure.
            throw new MappingExceptions.TileCountsNotFoundException();
        }
        catch (IOException e)
        {
            throw new MappingExceptions.GetTileCountsException();
        }
        // Trimming and then splitting on runs of whitespace accepts any spacing; for example, "12
        // 3 40\n" gives the three counts 12, 3 and 40, in order.
        String[] f = text.trim().split("\\s+");
        try
        {
            return new TileCounts(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        }
        catch (RuntimeException e)
        {
            // A reply with fewer than three values or a non-number ends up here. An empty reply
            // splits to [""], and parseInt then throws NumberFormatException.
            throw new MappingExceptions.GetTileCountsException();
        }
    }

    public byte[] getMapTileOverlay(String path, int x, int y)
        throws MappingExceptions.GetTileOverlayException, MappingExceptions.TileOverlayNotFoundException
    {
        try
        {
            // With x 3 and y 7 the URL ends in "/3_7.png". The body is returned as raw bytes,
            // without parsing.
            return get(url(CommonConstants.FC_TILE_OVERLAY_URL, CommonConstants.FC_DEFAULT_TILE_OVERLAY_URL) + path + "/" + x + "_" + y + ".png");
        }
        catch (FileNotFoundException e)
        {
            throw new MappingExceptions.TileOverlayNotFoundException();
        }
        catch (IOException e)
        {
            throw new MappingExceptions.GetTileOverlayException();
        }
    }

    public Vector getMapViewClusters(double upperRightLat, double upperRightLon, double lowerLeftLat, double lowerLeftLon, float mapScale,
        int hotspotType, int overlayType, String partnerKey) throws MappingExceptions.GetClosestHotspotsException
    {
        Vector clusters = new Vector();
        // Uses the same endpoint as the hotspot searches, with clusters=1, and requires at least
        // six fields in each row.
        for (String[] f : records("&clusters=1&north=" + upperRightLat + "&east=" + upperRightLon + "&south=" + lowerLeftLat
            + "&west=" + lowerLeftLon + "&scale=" + mapScale + "&type=" + hotspotType + "&overlay=" + overlayType
            + "&partner=" + Conversions.urlEncode(partnerKey, true), 6))
        {
            // Fields are parsed outside records' try block, so a non-numeric field escapes as an
            // unchecked NumberFormatException.
            clusters.add(new Cluster(Integer.parseInt(f[0]), f[1], Float.parseFloat(f[2]), Integer.parseInt(f[3]),
                Integer.parseInt(f[4]), f[5]));
        }
        return clusters;
    }

    public Location searchForLocation(Location location, String countryCode) throws MappingExceptions.LocationSearchException
    {
        try
        {
            // The first two whitespace-separated values of the reply become latitude and
            // longitude.
            String[] f = new String(get(url(CommonConstants.FC_MAP_SEARCH_URL, CommonConstants.FC_DEFAULT_MAP_SEARCH_URL)
                + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&country=" + Conversions.urlEncode(countryCode, true)), "UTF-8")
                .trim().split("\\s+");
            return new Location(Double.parseDouble(f[0]), Double.parseDouble(f[1]));
        }
        catch (Exception e)
        {
            // Every failure ends here as LocationSearchException, including a null location, an
            // HTTP error, and a short or non-numeric reply.
            throw new MappingExceptions.LocationSearchException();
        }
    }

    private Vector hotspots(String query) throws MappingExceptions.GetClosestHotspotsException
    {
        Vector hotspots = new Vector();
        // Each row needs at least 16 fields. Fields 0, 8 and 9 are parsed as ints and the rest are
        // kept as strings.
        for (String[] f : records(query, 16))
        {
            hotspots.add(new Hotspot(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4], f[5], f[6], f[7],
                Integer.parseInt(f[8]), Integer.parseInt(f[9]), f[10], f[11], f[12], f[13], f[14], f[15]));
        }
        return hotspots;
    }

    private Vector<String[]> records(String query, int fields) throws MappingExceptions.GetClosestHotspotsException
    {
        Vector<String[]> records = new Vector<String[]>();
        try
        {
            String text = new String(get(url(CommonConstants.FC_CLOSEST_HOTSPOTS_URL, CommonConstants.FC_DEFAULT_CLOSEST_HOTSPOTS_URL) + query), "UTF-8");
            // Rows are split on "\n" only, so a "\r\n" line ending leaves "\r" at the end of the
            // last field.
            for (String line : text.split("\n"))
            {
                // Lines that hold only whitespace are skipped rather than treated as short
                // records.
                if (line.trim().length() > 0)
                {
                    // The -1 limit keeps trailing empty fields, so "a\tb\t" gives three fields,
                    // not two, and still counts toward the required total.
                    String[] f = line.split("\t", -1);
                    if (f.length < fields)
                    {
                        // One short row fails the whole request instead of being dropped.
                        throw new IOException("short record");
                    }
                    records.add(f);
                }
            }
        }
        catch (IOException e)
        {
            throw new MappingExceptions.GetClosestHotspotsException(e.toString());
        }
        return records;
    }

    private static String url(String fcid, String def)
    {
        String url = null;
        try
        {
            // Any exception leaves url null, and so does a missing control value; the default is
            // used in both cases.
            url = BWUpdater.instance().functionControl(fcid);
        }
        catch (Exception e)
        {
            // No configuration: the default is used.
        }
        return (url == null) ? def : url;
    }

    private byte[] get(String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        // The connection is registered before getResponseCode sends the request, so a cancel
        // during connect or read can reach it.
        mRunning.add(conn);
        try
        {
            // A 404 is reported as FileNotFoundException so that callers can tell "not found"
            // apart from other failures.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            {
                throw new FileNotFoundException(url);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        finally
        {
            // Runs after success and after failure, so an entry stays in mRunning only while its
            // request is running.
            mRunning.remove(conn);
            conn.disconnect();
        }
    }

    private void cancelAll()
    {
        // Iterates over a copy so that get's finally block can remove entries at the same time
        // without a ConcurrentModificationException.
        for (HttpURLConnection conn : new Vector<HttpURLConnection>(mRunning))
        {
            conn.disconnect();
        }
    }
}
