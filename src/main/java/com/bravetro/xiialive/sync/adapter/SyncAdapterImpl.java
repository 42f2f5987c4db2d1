/*
 * Runs as the account's sync adapter. onPerformSync reads the token pair from the account's user
 * data and the stored revisions, then calls syncFavorites once for stations and once for songs.
 * Each call builds a request through SyncHelper with the tokens, the type, the revision and one
 * child element per pending row, posts it to /sync, applies the answer's children to the provider,
 * and stores the new revision and date under keys built from the type. Failures are logged and
 * recorded in the SyncResult rather than thrown.
 */
package com.bravetro.xiialive.sync.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongsSync;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStationsSync;
import com.bravetro.xiialive.sync.SyncCredentials;
import com.bravetro.xiialive.sync.SyncHelper;
import com.bravetro.xiialive.util2.EncryptedPreferences;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Syncs favorite stations, then favorite songs, with the sync server. Each sync sends the rows
 * waiting under the provider's sync uri (serverLocalState 1 changed, 2 added, 3 removed) with the
 * last revision seen; the answer acknowledges each sent row with its server id, and lists every
 * favorite changed on the server since that revision, which is stored by server id.
 */
public final class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

    /**
     * The order matters: the first three columns are bookkeeping, and syncFavorites copies only
     * the columns from index 3 on out of the server's changes.
     */
    private static final String[] STATION_COLUMNS = {
            "_id", "serverId", "serverLocalState", "title", "genre", "encoding", "sourceUrl", "sourceMime",
            "sourceContent", "sourceContentMime", "sourceContentBr", "cacheSourceContent"
    };

    private static final String[] SONG_COLUMNS = {
            "_id", "serverId", "serverLocalState", "title", "artist"
    };

    public SyncAdapterImpl(Context context) {
        // Passing true lets the framework mark the account syncable on its initialization sync,
        // without calling onPerformSync for that sync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        final AccountManager accountManager = AccountManager.get(getContext());
        final SyncCredentials credentials = new SyncCredentials();
        credentials.tokenId = accountManager.getUserData(account, "TokenID");
        credentials.tokenSecret = accountManager.getUserData(account, "TokenSecret");

        final EncryptedPreferences userInfo = SyncHelper.getUserInfo();
        try {
            // Stations go first. An exception there skips the song sync for this run, and the
            // SyncResult carries the failure.
            syncFavorites(provider, credentials, "station", userInfo.getLong("stationsRevision", 0),
                    FavoriteStationsSync.syncUri, FavoriteStationsSync.serverSyncUri, STATION_COLUMNS, syncResult);
            syncFavorites(provider, credentials, "song", userInfo.getLong("songsRevision", 0),
                    FavoriteSongsSync.syncUri, FavoriteSongsSync.serverSyncUri, SONG_COLUMNS, syncResult);
        } catch (IOException | XmlPullParserException e) {
            Log.e("SyncAdapterImpl", "onPerformSync()", e);
            syncResult.stats.numIoExceptions++;
        } catch (RemoteException | RuntimeException e) {
            Log.e("SyncAdapterImpl", "onPerformSync()", e);
            syncResult.databaseError = true;
        }
    }

    private void syncFavorites(ContentProviderClient provider, SyncCredentials credentials, String type,
            long revision, Uri syncUri, Uri serverSyncUri, String[] columns, SyncResult syncResult)
            throws IOException, XmlPullParserException, RemoteException {
        final StringWriter body = new StringWriter();
        final XmlSerializer xml = SyncHelper.newRequest(body);
        xml.attribute(null, "tokenId", String.valueOf(credentials.tokenId));
        xml.attribute(null, "tokenSecret", String.valueOf(credentials.tokenSecret));
        xml.attribute(null, "type", type);
        xml.attribute(null, "revision", Long.toString(revision));
        // The sync uri yields only the rows waiting to be sent. Each becomes a child element named
        // by type, with every column as an attribute and a null column written as an empty string;
        // for example a new song is sent as a song element with serverLocalState 2 and an empty
        // serverId.
        final Cursor pending = provider.query(syncUri, columns, null, null, null);
        while (pending.moveToNext()) {
            xml.startTag(null, type);
            for (int i = 0; i < columns.length; i++) {
                xml.attribute(null, columns[i], pending.isNull(i) ? "" : pending.getString(i));
            }
            xml.endTag(null, type);
        }
        pending.close();

        // post closes the root after the children, so all row elements must be written before this
        // call.
        final XmlPullParser answer = SyncHelper.post("/sync", xml, body);
        final String newRevision = answer.getAttributeValue(null, "revision");
        final String date = answer.getAttributeValue(null, "date");
        // nextTag returns each child's start tag in turn, and the loop ends when it returns the
        // root's end tag instead. The nextTag at the end of the loop body skips the child's end
        // tag, which assumes each child is an empty element.
        while (XmlPullParser.START_TAG == answer.nextTag()) {
            // State 3 means removed, both in acknowledgements and in server changes.
            final boolean removed = "3".equals(answer.getAttributeValue(null, "serverLocalState"));
            final String serverId = answer.getAttributeValue(null, "serverId");
            // Shared by both cases: the row is tied to its server id, marked settled with state 0,
            // and its pending change text is cleared.
            final ContentValues values = new ContentValues();
            values.put("serverId", serverId);
            values.put("serverLocalState", 0);
            values.put("serverLocalChanges", "");
            if ("ack".equals(answer.getName())) {
                // a row sent above: now known to the server by its id, or gone from it
                final Uri row = ContentUris.withAppendedId(syncUri, Long.parseLong(answer.getAttributeValue(null, "_id")));
                if (removed) {
                    provider.delete(row, null, null);
                } else {
                    provider.update(row, values, null, null);
                }
            } else {
                // A server change is looked up by its server id under serverSyncUri, not by a
                // local _id.
                final Uri row = Uri.withAppendedPath(serverSyncUri, serverId);
                if (removed) {
                    provider.delete(row, null, null);
                    syncResult.stats.numDeletes++;
                } else {
                    // Starting at 3 skips _id, serverId and serverLocalState. Only attributes the
                    // server actually sent are copied, so an absent one leaves the local value as
                    // it was.
                    for (int i = 3; i < columns.length; i++) {
                        final String value = answer.getAttributeValue(null, columns[i]);
                        if (null != value) {
                            values.put(columns[i], value);
                        }
                    }
                    // typeFavorite 1 is set on every row the server sends.
                    values.put("typeFavorite", 1);
                    provider.update(row, values, null, null);
                    // Only changes that come from the server are counted here; acknowledgements of
                    // sent rows are not.
                    syncResult.stats.numUpdates++;
                }
            }
            answer.nextTag();
        }

        // The revision is stored only after all children are applied, so a failure part way
        // through keeps the old revision and the next sync asks again from it. For type station
        // the keys are stationsRevision and stationsLastUpdatedDate, the same revision key that
        // onPerformSync reads.
        SyncHelper.getUserInfo().newEditor()
                .putEncryptedLong(type + "sRevision", Long.parseLong(newRevision))
                .putEncryptedString(type + "sLastUpdatedDate", date)
                .commit();
    }
}
