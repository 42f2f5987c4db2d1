/*
 * Debug screen that shows one database row. The two static starters append an id to the stations
 * or songs content URI and pass it as the extra content_uri. onCreate queries that URI through the
 * ContentResolver and prints the first row with UserDatabaseHelper.dumpCursor, or shows a no-data
 * message.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.UserDatabaseHelper;
import com.bravetro.xiialive.provider.UserDataContract;

public class ActivityDebugDb extends Activity {

	/**
	 * Display the DB row of the given station
	 */
	public static void startForItemUri(Context context, long itemId) {
		Intent intent = new Intent(context, ActivityDebugDb.class);
		// The station id is appended to the stations URI, so the query targets a single row.
		intent.putExtra("content_uri", ContentUris.withAppendedId(
				UserDataContract.Stations.stationsUri, itemId));
		context.startActivity(intent);
	}

	/**
	 * Display the DB row of the given song
	 */
	public static void startForListUri(Context context, long listId) {
		Intent intent = new Intent(context, ActivityDebugDb.class);
		// listId is appended to the songs URI, not to a list URI.
		intent.putExtra("content_uri", ContentUris.withAppendedId(
				UserDataContract.Songs.songsUri, listId));
		context.startActivity(intent);
	}

	private TextView dataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_db);
		dataView = (TextView) findViewById(R.id.tvData);

		// Must be present; a missing extra leaves contentUri null for the query below.
		Uri contentUri = (Uri) getIntent().getParcelableExtra("content_uri");

		ContentResolver resolver = getContentResolver();
		// A null projection asks for all columns of the row.
		Cursor c = resolver.query(contentUri, null, null, null, null);

		// Only the first row is shown; moveToFirst is false for an empty result.
		if (c.moveToFirst()) {
			dataView.setText(UserDatabaseHelper.dumpCursor(c));
		} else {
			dataView.setText("No data for uri" + contentUri.toString());
		}

		// Closed on both paths once the text is set.
		c.close();
	}

}
