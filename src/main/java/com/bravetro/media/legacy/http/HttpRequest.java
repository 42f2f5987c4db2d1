/*
 * Parses one HTTP request from a stream: the request line gives the method and URI, and the lines
 * up to the first blank line become a header map keyed by lower-cased name. A few headers are then
 * turned into typed fields. Callers create an instance, call parse once, then read package fields
 * such as uri, rangeStart and keepAlive, while toString replays the raw lines that were read. I/O
 * errors are printed and leave the defaults in place.
 */
package com.bravetro.media.legacy.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class HttpRequest {
    /**
     * Each default stays in place for anything the request does not supply; a rangeStart of 0
     * makes the session stream from the first byte.
     */
    String method = "";
    String uri = "";
    String userAgent = null;
    int rangeStart = 0;
    boolean acceptAll = false;
    boolean keepAlive = true;
    StringBuilder rawHeaders = new StringBuilder();
    HashMap<String, String> headers = new HashMap<>();

    public final void parse(InputStream inputstream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream), 8192);
        try {
            String line = reader.readLine();
            if (line != null) {
                rawHeaders.append(line + "\n");
                StringTokenizer tokenizer = new StringTokenizer(line);
                method = tokenizer.nextToken();
                uri = tokenizer.nextToken();
                
                line = reader.readLine();
                // Header lines run until end of stream or the first empty line, which ends the
                // HTTP header block.
                while (line != null && line.length() > 0) {
                    rawHeaders.append(line + "\n");
                    try {
                        // Keys and values are lower-cased, so the lookups below use lower-case
                        // names; a repeated header keeps its last value, and a line such as "X:"
                        // has no second token and is dropped by the catch.
                        tokenizer = new StringTokenizer(line, ":");
                        String key = tokenizer.nextToken();
                        String value = tokenizer.nextToken().trim().toLowerCase();
                        headers.put(key.toLowerCase(), value);
                        
                    } catch (NoSuchElementException e) {
                    }
                    
                    line = reader.readLine();
                }
                
                // user agent
                if (headers.containsKey("user-agent")) {
                    userAgent = headers.get("user-agent");
                }
                
                // connection
                if (headers.containsKey("connection")) {
                    final String connection = headers.get("connection");
                    // Because values were lower-cased, "Close" also turns keep-alive off; with no
                    // Connection header it stays true.
                    keepAlive = !connection.contains("close");
                }
                
                // content range (bytes=0-65536) or (bytes=0-)
                if (headers.containsKey("range")) {
                    String range = headers.get("range");
                    // Worked example: "bytes=500-999" loses its prefix to become "500-999", the
                    // dash sits at index 3, and rangeStart becomes 500.
                    int token = range.indexOf("=");
                    if (token >= 0)
                        range = range.substring(token+1);
                    
                    if (range != null && range.length() > 0) {
                        // start offset precedes the '-'
                        token = range.indexOf("-");
                        // A dash at index 0, as in the suffix form "-500", leaves rangeStart at 0,
                        // and so does a start that is not a number.
                        if (token > 0) {
                            try {
                                rangeStart = Integer.parseInt(range.substring(0, token));
                            } catch (NumberFormatException e) {
                                rangeStart = 0;
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                if (headers.containsKey("accept")) {
                    // client accepts any content type
                    acceptAll = headers.get("accept").equals("*/*");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return rawHeaders.toString();
    }
}
