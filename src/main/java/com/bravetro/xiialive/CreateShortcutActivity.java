/*
 * Lets the user pick a station and type a name, then returns a launcher shortcut result that wraps
 * a PLAY_SHORTCUT intent. Two lists sit in a ViewFlipper: child 0 shows favorites grouped by
 * category, and child 1 shows the stations of one category. The same number is the loader id, the
 * index into listViews and listStates, and the value of activeListId, so these must stay in step.
 * Clicking a category row switches to list 1, and clicking a station starts a FavoriteTask. The
 * selection, list positions, name field and shortcut fields survive recreation through the
 * saved-state bundle.
 */
package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravetro.xiialive.db.loader.StationCursorLoader;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.ListHeader;
import com.bravetro.xiialive.widget.MsgListView;
import com.bravetro.xiialive.widget.adapter.CategoriesAdapter;
import com.bravetro.xiialive.widget.adapter.FavoritesAdapter;

import java.util.Locale;

public class CreateShortcutActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	private FavoritesAdapter favoritesAdapter;
	private CategoriesAdapter categoriesAdapter;

	// Parameters
	private ViewFlipper listFlipper;
	private ListHeader favsHeader;
	/**
	 * Scroll states restored from a saved bundle, one per list. Each is applied once, after its
	 * loader first delivers, and is then cleared.
	 */
	private Parcelable[] listStates;

	private MsgListView[] listViews;
	EditText nameEdit;
	View shortcutView;
	Button acceptButton;

	// Cache
	private int activeListId;
	/**
	 * Category whose stations list 1 shows, where null means all stations. onCreateLoader reads
	 * it, so it must be set before loader 1 is restarted.
	 */
	private String selectedKey;

	/**
	 * Fields of the shortcut being built. Accept produces a result only when uri or playlist is
	 * set and title is not null.
	 */
	ShortcutData shortcutData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after BaseActivity has applied the user's skin, so this dark theme replaces it for
		// the layout inflated next.
		setTheme(R.style.Theme_Skin_Dark);
		setContentView(R.layout.activity_create_shortcut);

		final Locale l = Locale.getDefault();

		// Bindings
		listFlipper = (ViewFlipper) findViewById(R.id.vfLists);

		favsHeader = (ListHeader) findViewById(R.id.listHeaderFavs);
		favsHeader.setOnClickListener(clickListener);

		// Adapters
		FavoritesAdapter fAdapter = new FavoritesAdapter(this);
		favoritesAdapter = fAdapter;

		CategoriesAdapter cAdapter = new CategoriesAdapter(this);
		cAdapter.prepare();
		cAdapter.setMode(0);
		categoriesAdapter = cAdapter;

		// Indexed by loader id: 0 is favorites, 1 is category stations.
		listViews = new MsgListView[2];

		final MsgListView lv0 = (MsgListView) findViewById(R.id.lv0);
		lv0.setAdapter(fAdapter);
		lv0.setOnItemClickListener(this);
		listViews[0] = lv0;

		final MsgListView lv1 = (MsgListView) findViewById(R.id.lv1);
		lv1.setAdapter(cAdapter);
		lv1.setOnItemClickListener(this);
		listViews[1] = lv1;

		// Inner views
		((TextView) findViewById(R.id.tvHeaderTitle)).setText(getString(
				R.string.edit_shortcut_header).toUpperCase(l));

		((TextView) findViewById(R.id.tvInputTitle)).setText(getString(
				R.string.edit_shortcut_title_name).toUpperCase(l));

		final EditText nameInput = (EditText) findViewById(R.id.shortcutName);
		nameInput.addTextChangedListener(nameWatcher);
		this.nameEdit = nameInput;

		final Button acceptBtn = (Button) findViewById(R.id.button2);
		acceptBtn.setText(R.string.dialog_action_accept);
		acceptBtn.setOnClickListener(clickListener);
		acceptBtn.setEnabled(false);
		this.acceptButton = acceptBtn;

		final Button cancelBtn = (Button) findViewById(R.id.button1);
		cancelBtn.setText(R.string.dialog_action_cancel);
		cancelBtn.setOnClickListener(clickListener);

		shortcutView = findViewById(R.id.editShortcut);

		// Cache
		listStates = new Parcelable[2];
		ShortcutData sd = new ShortcutData();
		shortcutData = sd;

		//
		// Restore its state
		//

		if (null != savedInstanceState) {
			// Restored states wait in listStates until onLoadFinished can apply them to lists that
			// hold data again.
			listStates[0] = savedInstanceState.getParcelable("fav_list_state_0");
			listStates[1] = savedInstanceState.getParcelable("fav_list_state_1");

			activeListId = savedInstanceState.getInt("mActiveListId", 0);
			selectedKey = savedInstanceState.getString("mSelectedKey");
			acceptBtn.onRestoreInstanceState(savedInstanceState
					.getParcelable("mBtnAccept"));
			nameInput
					.onRestoreInstanceState(savedInstanceState
							.getParcelable("mEditShortcutName"));
			shortcutView.setVisibility(savedInstanceState.getInt(
					"mEditShortcutLayout_visibility", View.GONE));

			sd.uri = savedInstanceState.getString("ShortcutData_data");
			sd.mime = savedInstanceState.getString("ShortcutData_mime");
			sd.playlist = savedInstanceState
					.getString("ShortcutData_playlist");
			sd.encoding = savedInstanceState
					.getString("ShortcutData_encoding");
			// Fields that were null are never written to the bundle, so getString returns null for
			// them here.
			sd.title = savedInstanceState.getString("ShortcutData_name");
		}

		// Use restored data
		if (sd.uri != null) {
			// Setting the text fires nameWatcher, which checks again whether accept may be
			// enabled.
			nameInput.setText(sd.title);
		}

		// Reopens whichever list was active, and both paths restart that list's loader.
		if (0 == activeListId) {
			showFavorites();
		} else {
			showCategory(selectedKey);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("fav_list_state_0",
				listViews[0].saveState());
		outState.putParcelable("fav_list_state_1",
				listViews[1].saveState());

		outState.putInt("mActiveListId", activeListId);
		outState.putString("mSelectedKey", selectedKey);
		outState.putParcelable("mBtnAccept",
				acceptButton.onSaveInstanceState());
		outState.putParcelable("mEditShortcutName",
				nameEdit.onSaveInstanceState());
		outState.putInt("mEditShortcutLayout_visibility",
				shortcutView.getVisibility());

		// Copies the typed name into shortcutData first, so the saved title matches the field.
		shortcutData.title = nameEdit.getText().toString();
		final ShortcutData sd = shortcutData;

		if (sd.uri != null) {
			outState.putString("ShortcutData_data", sd.uri);
		}
		if (sd.mime != null) {
			outState.putString("ShortcutData_mime", sd.mime);
		}
		if (sd.playlist != null) {
			outState.putString("ShortcutData_playlist", sd.playlist);
		}
		if (sd.encoding != null) {
			outState.putString("ShortcutData_encoding", sd.encoding);
		}
		if (sd.title != null) {
			outState.putString("ShortcutData_name", sd.title);
		}
	}

	@Override
	public final boolean handleBackKey() {
		boolean ret = true;

		// In the category list, back returns to favorites and consumes the key. In favorites it
		// returns false, so BaseActivity passes the key to the default handling.
		if (1 == activeListId) {
			showFavorites();
		} else {
			ret = false;
		}

		return ret;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Transitions and state controls
	// ////////////////////////////////////////////////////////////////////////

	final void showFavorites() {
		// Drops the category cursor so the hidden list holds no data while favorites reload.
		categoriesAdapter.swapCursor(null);

		activeListId = 0;
		selectedKey = null;

		// Restart favorites
		favsHeader.resetTitle();
		// restartLoader discards any earlier favorites load and queries again, so favorites are
		// fresh each time this list is shown.
		getSupportLoaderManager().restartLoader(0, null, this);
		listFlipper.setDisplayedChild(0);
	}

	private void showCategory(String categoryName) {
		activeListId = 1;
		selectedKey = categoryName;

		// A null or empty name shows the all-categories title. For example, the first favorites
		// row passes null and gets that title.
		if (CsvUtil.isNullOrEmpty(categoryName)) {
			favsHeader.setTitle(R.string.list_category_all);
		} else {
			favsHeader.setTitle(categoryName);
		}
		// selectedKey is already set above, so the new loader filters on the chosen category.
		getSupportLoaderManager().restartLoader(1, null, this);
		listFlipper.setDisplayedChild(1);
	}

	// ////////////////////////////////////////////////////////////////////////
	// List item clicks
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		switch (activeListId) {
		case 0:
			final Cursor cursor = (Cursor) av.getItemAtPosition(position);

			if (null != cursor && 0 < cursor.getCount()) {

				// Row 0 of the favorites list stands for all stations. Other rows take the
				// category from column 1, and a null name becomes an empty string, so null stays
				// reserved for the all-stations row.
				if (0 == position) {
					// All stations query.
					this.showCategory((String) null);
				} else {
					final String category = cursor.getString(1);
					this.showCategory(CsvUtil.isNullOrEmpty(category) ? "" : category);
				}
			}

			break;
		case 1:
			// In the category list, the clicked row id is handed to a FavoriteTask.
			new FavoriteTask(this).execute(id);
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Loader callbacks
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		final int id = loader.getId();
		final MsgListView listView = listViews[id];
		// -1 marks a null cursor, kept apart from a cursor with zero rows. For example, null gives
		// -1 and the -201 error text, while zero rows give the no-favorites text.
		final int count = cursor != null ? cursor.getCount() : -1;

		switch (id) {
		case 0: // Favorites
			if (count > 0) {
				int total = 0;

				if (cursor.moveToFirst()) {
					// Column 2 of the first row is read as a total. A cursor that has rows but a
					// total of 0 is still reported as having no favorites.
					total = cursor.getInt(2);
				}

				if (total > 0) {
					listView.hideMessage();
				} else {
					// Report no favorites and drop the empty cursor
					cursor.close();
					// Closed and set to null so the adapter below is given no cursor rather than
					// an empty one.
					cursor = null;
					listView.showMessage(null,
							getString(R.string.list_error_no_favorites));
				}
			} else if (-1 == count) {
				listView.showMessage(null, ErrorMessages.getErrorMessage(
						getBaseContext(), -201));
			} else {
				// Report no favorites ...
				listView.showMessage(null,
						getString(R.string.list_error_no_favorites));
			}

			// Runs on every branch, so the adapter may receive null.
			favoritesAdapter.swapCursor(cursor);

			// Restore state if necessary
			final Parcelable state0 = listStates[0];
			if (null != state0) {
				listView.restoreState(state0);
				// Cleared so later reloads keep the user's current scroll position.
				listStates[0] = null;
			}
			break;

		case 1: // Stations of the selected category
			if (count > 0) {
				// A non-null cursor with zero rows leaves the message view as it was.
				listView.hideMessage();
			} else if (-1 == count) {
				listView.showMessage(null, ErrorMessages.getErrorMessage(
						getBaseContext(), -201));
			}
			categoriesAdapter.swapCursor(cursor);

			// Restore state if necessary
			final Parcelable state1 = listStates[1];
			if (null != state1) {
				listView.restoreState(state1);
				listStates[1] = null;
			}
			break;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		Context context = getBaseContext();
		// Any id other than 0 or 1 leaves this null, and null is returned.
		StationCursorLoader stationCursorLoader = null;
		SQLiteDatabase db = AppConfig.getDatabase();

		switch (id) {
		case 0:
			stationCursorLoader = new StationCursorLoader(context, db);
			break;
		case 1:
			// Category stations are sorted by title, ignoring case.
			stationCursorLoader = new StationCursorLoader(context, db, false,
					selectedKey, null, "title COLLATE NOCASE");
			break;
		}

		return stationCursorLoader;
	}

	@Override
	public void onLoaderReset(Loader loader) {

		final int id = loader.getId();

		// Clears the adapter of the reset loader so its old cursor is no longer used.
		switch (id) {
		case 0:
			favoritesAdapter.swapCursor(null);
			break;
		case 1:
			categoriesAdapter.swapCursor(null);
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Pressed controls
	// ////////////////////////////////////////////////////////////////////////

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();

			if (id == R.id.listHeaderFavs) {
				showFavorites();

			} else if (id == R.id.button2) {
				shortcutData.title = nameEdit.getText().toString();
				ShortcutData sd = shortcutData;

				// A result needs a name and either a URI or a cached playlist. Otherwise only a
				// warning is logged and the screen stays open.
				if ((sd.uri == null && sd.playlist == null) || sd.title == null) {
					Log.w("CreateShortcutActivity",
							"createShortcut() -> Invalid data or name!");
				} else {
					// The inner intent is what the shortcut fires. Its extras carry every
					// ShortcutData field, including any that are null.
					final Intent intent = new Intent(
							"com.bravetro.xiialive.intent.action.PLAY_SHORTCUT");
					intent.putExtra("title", sd.title);
					intent.putExtra("uri", sd.uri);
					intent.putExtra("mime", sd.mime);
					intent.putExtra("char_encoding",
							sd.encoding);
					intent.putExtra("playlist_cache",
							sd.playlist);

					// The outer intent is the shortcut-creation result and holds the launch
					// intent, the label and the icon.
					Intent ret = new Intent();
					ret.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
					ret.putExtra(Intent.EXTRA_SHORTCUT_NAME, sd.title);
					ret.putExtra(
							Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									CreateShortcutActivity.this,
									R.drawable.ic_launcher_shortcut));

					setResult(RESULT_OK, ret);
					finish();
				}

			} else if (id == R.id.button1) {
				finish();
			}
		}
	};

	// ////////////////////////////////////////////////////////////////////////
	// Name input watcher
	// ////////////////////////////////////////////////////////////////////////
	private TextWatcher nameWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String debug = "afterTextChanged() -> L: " + s.length()
					+ ", data: " + shortcutData.uri;

			// Accept is enabled only with a non-empty name and a non-null URI. For example, typing
			// a name while uri is still null keeps it disabled.
			if (s.length() > 0 && shortcutData.uri != null) {
				acceptButton.setEnabled(true);
			} else {
				acceptButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
}
