/*
 * Makes a GET request, reads the whole body as text, parses it as one JSON object and returns the
 * string stored under the given key. Every failure is logged and gives null.
 */
package com.bravetro.dir.uberstations;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class ExternalIpFetcher {

	public static String fetchJsonValue(final String jsonUrl, final String jsonKeyName) {
		
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		
		String result = null;
		
		try {
		    // The system property dir.ip.base replaces the lookup service's host, e.g. with a stand-in.
		    final String ipBase = System.getProperty("dir.ip.base");
		    URL url = new URL(ipBase == null ? jsonUrl : jsonUrl.replaceFirst("^https?://[^/?]+/?", ipBase + "/"));
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
		    connection.connect();

		    in = new InputStreamReader(connection.getInputStream());
		    br = new BufferedReader(in);
		    StringBuffer buffer = new StringBuffer();
		    String line = "";
		    while ((line = br.readLine()) != null)
		        buffer.append(line).append(((char) 13));
		    br.close();
		    in.close();

		    // convert returned stream (json) to a String
		    JSONObject jsonObject = new JSONObject(buffer.toString());

		    // getString throws when the key is absent, and that is caught below, so the method
		    // returns null.
		    result = jsonObject.getString(jsonKeyName);
		    
		} catch (Exception e) {
		    Log.e("ExternalIP", "error: " + e.toString());
		} finally {
		    // Runs on both paths; a failure while releasing is only logged, so the method still
		    // returns its result.
		    try {
		        if (connection != null) {
		            connection.disconnect();
		        }
		        if (br != null) {
		            br.close();
		        }
		        if (in != null) {
		            in.close();
		        }
		    } catch (Exception e) {
		        Log.e("ExternalIP", "error: " + e.toString());
		    }
		}
		
		return result;
	}

}
