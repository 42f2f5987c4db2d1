/*
 * Shared download-and-parse step for the network classes. parseXml opens an HTTP connection to a
 * URL, streams the body through a SAX parser into the caller's ContentHandler, and turns each
 * failure into a negative integer code, with 0 meaning success. connect2 leaves the open response
 * stream in a field for parseXml to read and close, so the two run in that order, and one instance
 * shouldn't run two downloads at once. Results stay in the handler, which subclasses read
 * afterwards.
 */
package com.bravetro.dir.uberstations.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class AbstractDownloader {
    
    /**
     * Set only by a successful connect2, and closed and cleared at the end of each parseXml.
     */
    private InputStream stream;
    
    /**
     * Returns the connection code unchanged when connecting fails, -13 when no parser can be
     * created, -6 for malformed XML, -7 for other parse errors, else 0. The handler is filled as
     * parsing proceeds, so after an error it may hold partial data.
     */
    protected final int parseXml(String url, ContentHandler handler) {
        
        int err;
        
        if ((err = connect2(url)) == 0) {
            XMLReader reader = null;
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                reader = sp.getXMLReader();
                try {
                    // do not resolve external entities of downloaded documents
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // feature not supported by this parser
                }
            } catch (ParserConfigurationException err0) {
                // The reader stays null after any of these errors, so the parse below is skipped
                // and -13 is returned.
                Log.e("AbstractDownloader", "getStations()" + err0.getMessage());
                err = -13;

            } catch (SAXException err0) {
                Log.e("AbstractDownloader", "getStations()" + err0.getMessage());
                err = -13;

            } catch (FactoryConfigurationError err0) {
                Log.e("AbstractDownloader", "getStations()" + err0.getMessage());
                err = -13;
            }

            // This block runs even when parser setup failed, so the stream opened by connect2 is
            // always closed in finally.
            try {
                if (reader != null) {
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(stream));
                }

            } catch (SAXException err0) {
                Log.e("AbstractDownloader", "query()", err0);
                err = -6;

            } catch (NullPointerException err0) {
                Log.e("AbstractDownloader", "query()", err0);
                err = -7;

            } catch (Exception err0) {
                Log.e("AbstractDownloader", "query()", err0);
                err = -7;
            } finally {
                try {
                    // stream is non-null here, because connect2 returns 0 only after assigning a
                    // non-null stream.
                    stream.close();
                } catch (IOException ignored) {
                    // nothing more to release
                }
                stream = null;
            }
            // all handlers should have been called by now, parser should have what it needs
        }
        return err;
    }
    
    /**
     * Returns 0 with stream set, or a negative code: -8 on timeout, -9 for a bad URL, an illegal
     * argument or a non-HTTP connection, -10 for other socket errors, and -7 for a status other
     * than 200 or -1, an unknown host or any other exception.
     */
    private int connect2(String url) {

        int err = -7;
        
        HttpURLConnection conn = null;

        try {
            URL targetUrl = new URL(url);
            conn = (HttpURLConnection) targetUrl.openConnection();
            // Each 8000 ms limit applies separately to connecting and to reads, so a stalled
            // server ends in -8 instead of blocking the thread.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            
            // Reading the status code sends the request; only 200 or -1 lead to the body being
            // opened.
            switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
            case -1: {
                // -1 is returned when no valid HTTP status line was received
                stream = conn.getInputStream();
                if (stream != null) {
                    err = 0;
                }
            }
            break;
            default: {
                err = -7;
            }
            break;
            }
            
        } catch (SocketTimeoutException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            err = -8;
            
        } catch (MalformedURLException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            err = -9;
            
        } catch (IllegalArgumentException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            err = -9;
            
        } catch (UnknownHostException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            
        } catch (SocketException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            err = -10;
            
        } catch (ClassCastException err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
            err = -9;
            
        } catch (Exception err0) {
            Log.e("AbstractDownloader", "connect() -> " + err0.getMessage());
        }
        // On success the connection stays open, because parseXml still has to read its stream.
        if (err != 0 && conn != null) {
            conn.disconnect();
        }
        
        return err;
    }
}
