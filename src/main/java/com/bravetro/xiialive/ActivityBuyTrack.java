/*
 * Shows a purchase dialog for one track. start() passes the artist and track names as extras, and
 * onCreate reads them back. Tapping the store item sends a search intent to an external store app,
 * with a query built by TextFormat.concatWithSeparator from the two names and "-". If no app
 * handles that intent, a toast is shown and the app store listing opens instead. The screen closes
 * after any click handled by the listener.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.market.MarketLinks;
import com.bravetro.xiialive.util.TextFormat;

public class ActivityBuyTrack extends Activity {

	/**
	 * Display the store purchase buttons for the given artist name and
	 * track name
	 */
	public static void start(Activity activity, String artistName,
			String trackName) {
		// The extras set here are read back by onCreate under the same keys.
		Intent intent = new Intent(activity, ActivityBuyTrack.class);
		intent.putExtra("artist_name", artistName);
		intent.putExtra("track_name", trackName);

		activity.startActivity(intent);
	}

	private String store = "none";
	private String artistName;
	private String trackName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_buy_track);

		// Only this one view gets the click listener, so it is the only way to start a search from
		// this layout.
		findViewById(R.id.item_7digital).setOnClickListener(buyClickListener);

		// These are null when the activity is started without these extras.
		artistName = getIntent().getStringExtra("artist_name");
		trackName = getIntent().getStringExtra("track_name");
	}

	private View.OnClickListener buyClickListener = new View.OnClickListener() {
		public final void onClick(View v) {
			final int id = v.getId();
			if (R.id.item_7digital == id) {
				ActivityBuyTrack.this.store = "7digital";

				// The action string targets the store app directly, so the call fails when that
				// app is not installed.
				Intent intent = new Intent(
						"uk.co.sevendigital.android.intent.action.SEARCH");
				intent.putExtra("query", TextFormat.concatWithSeparator(
						artistName, trackName, "-"));
				intent.putExtra(
						"uk.co.sevendigital.android.intent.extra.PARTNER_CODE",
						"YOUR_PARTNER_CODE");

				try {
					ActivityBuyTrack.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Send user to market
					Toast.makeText(
							ActivityBuyTrack.this,
							"Oops! 7Digital Music Store is not installed on your device.",
							Toast.LENGTH_LONG).show();
					// ActivityNotFoundException means no installed activity handles the action, so
					// the user is sent to the store listing for that package.
					MarketLinks.openAppStore(ActivityBuyTrack.this,
							"uk.co.sevendigital.android");

				}
			}

			// This runs for any view using this listener, so the screen closes whether or not the
			// intent started.
			ActivityBuyTrack.this.finish();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.isFinishing()) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
}
