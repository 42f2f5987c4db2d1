/*
 * Receives a shared item. On creation it binds the item list, starts empty song and station
 * caches, and hands the intent's data URI to a ShareRequestParser created with this activity.
 * Cancel closes the screen, while Save starts a SaveShareTask on this activity and leaves closing
 * to it.
 */
package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravetro.xiialive.db.type.Song;
import com.bravetro.xiialive.db.type.Station;

import java.util.ArrayList;

public class ActivityShareRequest extends BaseActivity {

	// Parameters
	ListView listView;

	// Cache
	ArrayList<Song> songs;
	ArrayList<Station> stations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_request);

		// Binding
		listView = (ListView) findViewById(R.id.lvItems);

		findViewById(R.id.bCancel).setOnClickListener(clickListener);
		findViewById(R.id.bSave).setOnClickListener(clickListener);

		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		final String type = intent.getType();

		// New lists are made on every creation, before the parser is started.
		songs = new ArrayList<Song>();
		stations = new ArrayList<Station>();

		// Start parsing
		new ShareRequestParser(ActivityShareRequest.this).parse(uri);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Save user selection
	// ////////////////////////////////////////////////////////////////////////

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			final int id = v.getId();

			// Clicks are told apart by view id, and any other id does nothing.
			if (R.id.bCancel == id) {
				finish();
			} else if (R.id.bSave == id) {
				// Perform save
				new SaveShareTask(ActivityShareRequest.this).execute();
			}
		}
	};

}
