/*
 * Builds each request as an XML document whose root element, named request, is opened by
 * newRequest, filled in by the caller, then closed, sent and parsed by post, which returns a
 * parser on the reply's root. authenticate uses this pair for sign-in and sign-up and turns the
 * root's attributes into an AuthResponse; any I/O or parse failure becomes status Error. The sync
 * adapter uses the same pair. onAccountAdded copies the first account of the app's type into the
 * encrypted user info, resets the local favorites' sync state and starts syncing.
 */
package com.bravetro.xiialive.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.UserInfo;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongsSync;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStationsSync;
import com.bravetro.xiialive.util2.EncryptedPreferences;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the sync server: every request is one XML element &lt;request&gt; posted to a path,
 * every answer one XML element. Also records a newly added account in the encrypted "UserInfo" prefs (the fields
 * SignOutTask clears) and starts its first sync.
 */
public final class SyncHelper {

    /**
     * Content authority of the sync adapter; the user data provider answers under it too.
     */
    public static final String AUTHORITY = "com.bravetro.xiialive.sync.adapter.XiiaContentProvider";

    /**
     * Base URL of the sync server; the system property sync.server.base points it at another one.
     */
    static String serverBase() {
        // The property is read on every call, so a value set at run time applies to the next
        // request.
        return System.getProperty("sync.server.base", "https://sync.radioapp.example");
    }

    public static AuthResponse signIn(SignUpRequest request) {
        return authenticate("/login", request);
    }

    public static AuthResponse signUp(SignUpRequest request) {
        return authenticate("/signup", request);
    }

    /**
     * A non-null gender is what marks a sign-up: only then are the name, age and gender sent, so a
     * sign-in carries just email and password. These attributes go on the open root before post
     * closes it.
     */
    private static AuthResponse authenticate(String path, SignUpRequest request) {
        final AuthResponse response = new AuthResponse();
        try {
            final StringWriter body = new StringWriter();
            final XmlSerializer xml = newRequest(body);
            xml.attribute(null, "email", request.email);
            xml.attribute(null, "password", request.password);
            if (null != request.gender) {
                xml.attribute(null, "firstName", request.firstName);
                xml.attribute(null, "lastName", request.lastName);
                xml.attribute(null, "age", Integer.toString(request.age));
                xml.attribute(null, "gender", request.gender);
            }
            final XmlPullParser answer = post(path, xml, body);
            response.status = answer.getAttributeValue(null, "status");
            response.message = answer.getAttributeValue(null, "message");
            response.tokenId = answer.getAttributeValue(null, "tokenId");
            response.tokenSecret = answer.getAttributeValue(null, "tokenSecret");
        } catch (IOException | XmlPullParserException e) {
            response.status = "Error";
            response.message = e.toString();
        }
        return response;
    }

    /**
     * Leaves the root element open. Callers add its attributes first, then any child elements, and
     * must finish with post, which writes the closing tag and ends the document.
     */
    public static XmlSerializer newRequest(StringWriter body) throws IOException {
        final XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(body);
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "request");
        return xml;
    }

    /**
     * Closes the request's root, posts it, and returns the answer positioned on its root element.
     */
    public static XmlPullParser post(String path, XmlSerializer xml, StringWriter body)
            throws IOException, XmlPullParserException {
        xml.endTag(null, "request");
        xml.endDocument();
        final HttpURLConnection connection = (HttpURLConnection) new URL(serverBase() + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Any status other than 200 is turned into an IOException that carries the code, so
            // callers handle transport errors and server errors the same way.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final XmlPullParser parser = Xml.newPullParser();
            // The whole reply is read into a string before the finally block disconnects, so the
            // returned parser does not depend on the closed connection.
            parser.setInput(new StringReader(readText(connection.getInputStream())));
            // Moves onto the root element's start tag, so callers can read its attributes directly
            // and step through its children with nextTag.
            parser.nextTag();
            return parser;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 4 KB chunks until read reports no more bytes, closes it, and decodes
     * all the collected bytes as UTF-8 at once, so a multi-byte character split across two chunks
     * stays intact.
     */
    static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Returns a new wrapper over the same prefs on each call, so an edit committed through one is
     * seen by the others.
     */
    public static EncryptedPreferences getUserInfo() {
        return new EncryptedPreferences(AppConfig.getAppContext(), UserInfo.getPrefs());
    }

    /**
     * Records the account (type 1, an email account) with fresh sync counters, marks every
     * favorite to be sent, and turns on and requests its sync.
     */
    public static void onAccountAdded() {
        final Context context = AppConfig.getContext();
        final AccountManager accountManager = AccountManager.get(context);
        final Account account = accountManager.getAccountsByType(context.getString(R.string.account_type))[0];

        // Stores account type 1, the account's password and its TokenID user data. Both revisions
        // start at 0, so the first sync asks the server for every favorite.
        getUserInfo().newEditor()
                .putEncryptedInt("accountType", 1)
                .putEncryptedString("email", account.name)
                .putEncryptedString("psw", accountManager.getPassword(account))
                .putEncryptedString("token", accountManager.getUserData(account, "TokenID"))
                .putEncryptedLong("songsRevision", 0)
                .putEncryptedLong("stationsRevision", 0)
                .commit();

        // serverId 0 drops any link to server rows, and state 2 is the added state the adapter
        // sends. The null selection applies this to every row under each sync uri.
        final ContentValues values = new ContentValues();
        values.put("serverId", 0);
        values.put("serverLocalState", 2);
        context.getContentResolver().update(FavoriteStationsSync.syncUri, values, null, null);
        context.getContentResolver().update(FavoriteSongsSync.syncUri, values, null, null);

        // Sync is enabled before the request, so later automatic syncs run as well; the empty
        // Bundle asks for a plain sync.
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        ContentResolver.requestSync(account, AUTHORITY, new Bundle());
    }
}
