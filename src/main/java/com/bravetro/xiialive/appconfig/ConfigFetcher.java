/*
 * Sends one GET with the config type and the URL-encoded version name. Each "key=value" line of
 * the response is staged and stored in a single commit. A status other than 200, an I/O error or a
 * failed commit all give false. The connection is disconnected whenever it was opened. If the
 * context is a Service, that service is stopped when the task ends, whatever the result.
 */
package com.bravetro.xiialive.appconfig;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the app config of one type for this version from the config server: "key=value" lines,
 * kept in the "app_config" prefs. Run by ConfigService, which it stops when done.
 */
final class ConfigFetcher extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final byte type;

    ConfigFetcher(Context context, byte type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Base URL of the config server; the system property config.server.base points it at another one.
     */
    static String serverBase() {
        return System.getProperty("config.server.base", "https://config.radioapp.example");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverBase() + "/config?type=" + type + "&version="
                    + URLEncoder.encode(AppConfig.getVersionName(), "UTF-8")).openConnection();
            // Any status other than 200 returns here, leaving the stored config as it was.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                return false;
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            final SharedPreferences.Editor editor = context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit();
            for (String line; null != (line = reader.readLine()); ) {
                final int eq = line.indexOf('=');
                // eq > 0 skips lines that have no '=' or that start with one. The value is
                // everything after the first '=', so "a=b=c" stores key a with value "b=c".
                if (eq > 0) {
                    editor.putString(line.substring(0, eq), line.substring(eq + 1));
                }
            }
            reader.close();
            // Nothing reaches the prefs unless the whole body is read and this commit succeeds.
            return editor.commit();
        } catch (IOException e) {
            Log.w("ConfigFetcher", "doInBackground()", e);
            return false;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        if (context instanceof Service) {
            ((Service) context).stopSelf();
        }
    }
}
