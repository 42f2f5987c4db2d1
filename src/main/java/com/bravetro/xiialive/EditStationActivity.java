/*
 * Edits one favorite station as a settings-style list. The station arrives either as a parcelable
 * extra or, given an id, is read from the favorites content provider by LoadStationTask.
 * originalStation keeps the loaded values while stationModified, a copy, takes every edit from the
 * dialogs, the cache switch, the encoding list and the auth dialog. The title, genre, encoding,
 * authentication and cache rows are list header views; the editable stream urls live in
 * PlaylistUrlAdapter, and an "add" footer sits below them. On save, the adapter's urls are copied
 * into the station's tags and SaveStationTask either writes only the changed columns or inserts a
 * new favorite, then closes the editor. onSave and onSaveInstanceState read urlAdapter, which
 * bindStation creates, so they rely on a station having been bound.
 */
package com.bravetro.xiialive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.media.text.CharsetDetector;
import com.bravetro.xiialive.db.type.LicenseToken;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.dialog.AuthDialog;
import com.bravetro.xiialive.dialog.EditTextDialog;
import com.bravetro.xiialive.dialog.ListDialog;
import com.bravetro.xiialive.popup.HelpPopup;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.SwitchView;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class EditStationActivity extends EditBaseActivity implements AuthDialog.AuthListener {

    /**
     * Baseline for SaveStationTask, which compares each of its fields with stationModified to
     * decide which columns to write; only onCreate and replaceStation assign it.
     */
    private Station originalStation;

    /**
     * Working copy made with the Station copy constructor. It is package-private so that
     * EditValueDialog and the listeners below can write confirmed values straight into it.
     */
    Station stationModified;

    private TextView encodingView;
    TextView titleView;
    TextView genreView;
    private SwitchView cacheSwitch;

    /**
     * Holds the editable stream url list. The station's tags only seed it in bindStation and are
     * overwritten from it when saving and when saving instance state.
     */
    PlaylistUrlAdapter urlAdapter;

    /**
     * Logs an analytics event, then opens the editor with the station parcelled under "station".
     * onCreate uses that extra only when no positive "station_id" extra is present.
     */
    public static void start(Activity context, Station station) {
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("edit_station_open", null);

        final Intent intent = new Intent(context, EditStationActivity.class);
        intent.putExtra("station", station);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation both stations come from the bundle that onSaveInstanceState wrote. Only
        // the modified copy is needed to rebuild the views, so the activity closes only when that
        // copy is missing.
        if (savedInstanceState != null) {
            // restore original station
            originalStation = savedInstanceState.getParcelable("station_original");
            // restore modified station
            stationModified = savedInstanceState.getParcelable("station_modified");
            if (stationModified != null) {
                bindStation(stationModified);
            } else {
                Toast.makeText(this, R.string.toast_station_load_failed, Toast.LENGTH_SHORT).show();

                finish();
            }
        } else {
            // check for station ID in case we're opening the editor with just an ID
            final Intent intent = getIntent();
            // A missing extra reads as 0, so only a positive id starts a database load. In that
            // case the views are built later, when LoadStationTask calls replaceStation.
            final long stationId = intent.getLongExtra("station_id", 0);
            if (0l < stationId) {
                new LoadStationTask(this).execute(stationId);
            } else {
                // intent station must exist
                originalStation = intent.getParcelableExtra("station");
                if (originalStation != null) {
                    // prepare modified station
                    stationModified = new Station(originalStation);

                    // bind station info
                    bindStation(stationModified);
                } else {
                    Toast.makeText(this, R.string.toast_station_load_failed, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (stationModified != null) {
            // The url list lives in the adapter while editing; copying it back first keeps added
            // or removed urls across recreation. Darfm and Pls stations have no url list in the
            // adapter, so their tags stay as loaded.
            if (!MediaTypes.isDarfmMime(stationModified.playlistMime) && !MediaTypes.isPlsMime(stationModified.playlistMime)) {
                stationModified.setTags(urlAdapter.urls);
            }

            outState.putParcelable("station_modified", stationModified);
        }
        if (originalStation != null) {
            outState.putParcelable("station_original", originalStation);
        }
    }

    private HelpPopup popup;

    @Override
    protected void onPause() {
        super.onPause();

        // the popup only exists once a station has been bound
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Returns true on every path, whether or not a save starts. Example: with an empty playlist
     * url and no urls left in the adapter, only the no-urls toast is shown, no task runs and the
     * editor stays open, because only SaveStationTask's onPostExecute finishes it.
     */
    @Override
    protected final boolean onSave() {
        if (null != stationModified) {
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.logEvent("edit_station_save", null);

            // Tags are copied from the adapter before the check below, so urls added in this
            // session count toward it. Darfm and Pls stations have no url list in the adapter, so
            // their tags stay as loaded.
            if (!MediaTypes.isDarfmMime(stationModified.playlistMime) && !MediaTypes.isPlsMime(stationModified.playlistMime)) {
                stationModified.setTags(urlAdapter.urls);
            }

            // The task is created before the url check, and its activity field supplies the
            // context for the error toast; a rejected task is simply never executed.
            final SaveStationTask task = new SaveStationTask(this);
            task.original = originalStation;
            task.modified = stationModified;
            // a station needs either a playlist url or at least one stream url
            if (CsvUtil.isNullOrEmpty(stationModified.playlistUrl)
                    && (stationModified.tags == null || stationModified.tags.isEmpty())) {
                Toast.makeText(task.activity, R.string.toast_error_save_fav_station_no_urls_availabe, Toast.LENGTH_SHORT).show();
            } else {
                task.execute();
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called from LoadStationTask.onPostExecute on the UI thread. The loaded station becomes the
     * baseline, and a fresh copy becomes the working state before the views are built.
     */
    final void replaceStation(Station station) {
        // replace fields
        originalStation = station;
        stationModified = new Station(station);

        bindStation(stationModified);
    }

    /**
     * Builds the whole list in this order: the general section (title, genre), the advanced
     * section (encoding, authentication), then, for stations whose playlist mime is neither Darfm
     * nor Pls, a playlist section with the cache switch and playlist url row (only when a playlist
     * url exists), the add-url footer and the url rows. Each clickable view gets an id that
     * settingClickListener branches on. Each help button gets a string resource id as its view id,
     * which helpClickListener passes to the popup. setAdapter runs last, after every header and
     * footer has been added.
     */
    private void bindStation(Station station) {
        final ListView listView = this.listView;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView.setOnItemClickListener(onItemClickListener);
        setHeaderTitle(R.string.edit_station_header);

        // help popup
        popup = new HelpPopup(this);
        // playlist urls
        urlAdapter = new PlaylistUrlAdapter(this);

        addSectionHeader(inflater, listView, R.string.common_general);

        titleView = addItem(
                inflater, listView,
                R.id.edit_station_title,
                R.string.edit_station_title_name, R.string.edit_hint_unknown,
                null,
                settingClickListener);
        genreView = addItem(
                inflater, listView,
                R.id.edit_station_genre,
                R.string.edit_station_title_genre, R.string.edit_hint_unknown,
                null,
                settingClickListener);

        addSectionHeader(inflater, listView, R.string.common_advanced);

        // encoding
        final View encodingItem = inflater.inflate(R.layout.setting_list_item, listView, false);
        final View encodingHelp = encodingItem.findViewById(R.id.help);
        encodingHelp.setOnClickListener(helpClickListener);
        final TextView encodingTitle = (TextView) encodingItem.findViewById(R.id.title);
        final TextView encodingSelector = (TextView) encodingItem.findViewById(R.id.selector);
        encodingSelector.setSingleLine();
        encodingSelector.setOnClickListener(settingClickListener);
        encodingSelector.setVisibility(View.VISIBLE);
        // The help button's id is replaced by the help text's string resource, which
        // helpClickListener reads back through getId.
        encodingHelp.setId(R.string.help_034_station_encoding);
        encodingHelp.setVisibility(View.VISIBLE);
        encodingTitle.setText(R.string.edit_station_title_encoding);
        // Giving the selector this id makes the shared settingClickListener open the encoding list
        // when it is clicked.
        encodingSelector.setId(R.id.edit_station_encoding);
        encodingSelector.setText(null);
        listView.addHeaderView(encodingItem);
        encodingView = encodingSelector;

        // authentication
        final View authItem = inflater.inflate(R.layout.setting_list_item, listView, false);
        // Here the whole row carries the id and the click listener, unlike the encoding row, where
        // only the selector does.
        authItem.setId(R.id.edit_station_authentication);
        authItem.setOnClickListener(settingClickListener);
        final View authHelp = authItem.findViewById(R.id.help);
        authHelp.setOnClickListener(helpClickListener);
        authHelp.setFocusable(false);
        final TextView authTitle = (TextView) authItem.findViewById(R.id.title);
        authItem.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        authHelp.setId(R.string.help_037_authentication);
        authHelp.setVisibility(View.VISIBLE);
        authTitle.setText(R.string.edit_station_title_auth);
        listView.addHeaderView(authItem);

        // populate views
        titleView.setText(station.title);
        genreView.setText(station.genre);
        // A null or empty encoding shows the localized AUTO label; EncodingClickListener stores ""
        // when AUTO is chosen.
        encodingView.setText(CsvUtil.isNullOrEmpty(station.encoding)
                ? getString(R.string.AUTO) : station.encoding);

        // playlist urls
        if (!MediaTypes.isDarfmMime(station.playlistMime) && !MediaTypes.isPlsMime(station.playlistMime)) {
            addSectionHeader(inflater, listView, R.string.edit_station_header_playlist);
            // playlist url - display for non empty playlist url
            if (!CsvUtil.isNullOrEmpty(station.playlistUrl)) {
                // This repeats the enclosing condition, so the cache row appears whenever the
                // playlist url is non-empty.
                if (!MediaTypes.isDarfmMime(station.playlistMime) && !MediaTypes.isPlsMime(station.playlistMime)) {
                    // sampleRate carries the cache flag: 1 means playlist contents are cached, and
                    // any other value means off. SaveStationTask writes it to the
                    // cacheSourceContent column.
                    final boolean cacheEnabled = 1 == station.sampleRate;
                    final SwitchView.OnToggleListener toggleListener = new SwitchView.OnToggleListener() {
                        @Override
                        public final void onToggle(View view, boolean on, boolean viaUserInteraction) {
                            // Only toggles flagged as user interaction change stationModified;
                            // toggles without that flag leave sampleRate as loaded.
                            if (viaUserInteraction && stationModified != null) {
                                stationModified.sampleRate = on ? 1 : 0;
                            }
                        }
                    };

                    final View cacheItem = inflater.inflate(R.layout.setting_list_item, listView, false);
                    final View cacheHelp = cacheItem.findViewById(R.id.help);
                    cacheHelp.setId(R.string.help_cache_playlist);
                    cacheHelp.setVisibility(View.VISIBLE);
                    cacheHelp.setOnClickListener(helpClickListener);
                    ((TextView) cacheItem.findViewById(R.id.title))
                            .setText(R.string.edit_station_title_cache_playlist);
                    // The switch is inflated from a ViewStub in the shared row layout, and the
                    // inflated view is what gets the id and the listener.
                    final SwitchView switchView = (SwitchView) ((ViewStub) cacheItem.findViewById(R.id.switcher)).inflate();
                    switchView.setId(R.id.edit_station_cache_playlist);
                    switchView.setChecked(cacheEnabled);
                    switchView.setOnToggleListener(toggleListener);
                    switchView.setVisibility(View.VISIBLE);
                    listView.addHeaderView(cacheItem);
                    cacheSwitch = switchView;
                    cacheSwitch.setChecked(1 == station.sampleRate);
                }

                playlistUrlView = addItem(
                        inflater, listView,
                        R.id.edit_station_playlist_url,
                        R.string.edit_station_title_playlist_url, R.string.edit_hint_unknown,
                        null,
                        settingClickListener);
                playlistUrlView.setText(station.playlistUrl);

                addSectionHeader(inflater, listView, 0);
            }

            // Added as a footer, so it stays below all url rows. Its id opens the add-url dialog
            // in settingClickListener.
            final View addItem = inflater.inflate(R.layout.list_playlist_add_item, listView, false);
            addItem.setId(R.id.edit_station_add_playlist_url);
            addItem.setOnClickListener(settingClickListener);
            listView.addFooterView(addItem);

            // add the station's playlist urls
            if (null != station.tags && !station.tags.isEmpty()) {
                // The urls are copied into the adapter's own list, so removing or editing rows
                // leaves station.tags unchanged until setTags copies the list back.
                urlAdapter.urls.addAll(station.tags);
                urlAdapter.notifyDataSetChanged();
            }
        }
        // The adapter is set even for Darfm and Pls stations; it is then empty, and only the
        // header rows are shown.
        listView.setAdapter(urlAdapter);
    }

    /**
     * Assigned only when the playlist url row is built. EditValueDialog writes to it only after a
     * playlist url dialog, which only that row opens.
     */
    TextView playlistUrlView;

    /**
     * A help button's view id is the string resource of its help text. The popup is sized to the
     * list's current width.
     */
    private final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final int helpId = v.getId();

            // Views that were never given an id report View.NO_ID (-1), so only views with a
            // positive id open the popup.
            if (0 < helpId) {
                EditStationActivity.this.popup.showHelp(v, EditStationActivity.this.listView.getWidth(), helpId);
            }
        }
    };

    /**
     * Branches on the clicked view's id. Each text dialog gets that same id as dialogId, which is
     * how EditValueDialog.onConfirm later knows which field to update. Title and added urls reject
     * empty input, while genre and playlist url may be cleared.
     */
    private final View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final int id = v.getId();
            if (R.id.edit_station_title == id) { // station title
                EditTextDialog dialog = new EditValueDialog();
                dialog.dialogId = R.id.edit_station_title;
                dialog.titleText = getString(R.string.edit_station_title_name);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                dialog.inputText = stationModified.title;
                dialog.allowEmptyInput = false;
                EditStationActivity.this.showDialog(dialog);
            } else if (R.id.edit_station_genre == id) { // station genre
                EditTextDialog dialog = new EditValueDialog();
                dialog.dialogId = R.id.edit_station_genre;
                dialog.titleText = getString(R.string.edit_station_title_genre);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                dialog.inputText = stationModified.genre;
                dialog.allowEmptyInput = true;
                EditStationActivity.this.showDialog(dialog);
            } else if (R.id.edit_station_playlist_url == id) { // playlist url
                EditTextDialog dialog = new EditValueDialog();
                dialog.dialogId = R.id.edit_station_playlist_url;
                dialog.titleText = getString(R.string.edit_station_title_playlist_url);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                dialog.inputText = stationModified.playlistUrl;
                dialog.allowEmptyInput = true;
                EditStationActivity.this.showDialog(dialog);
            } else if (R.id.edit_station_encoding == id) { // show encoding menu
                // Entry 0 of the list is AUTO, and entry i shows CHARSET_TABLE[i-1];
                // EncodingClickListener undoes this one-place offset. Example: a table of 3 rows
                // gives 4 entries, and picking entry 2 stores CHARSET_TABLE[1][0].
                final String[][] encodingTable = CharsetDetector.CHARSET_TABLE;
                final int listLength = encodingTable.length + 1;
                final String[] list = new String[listLength];

                // Stays 0 (AUTO) when the current encoding matches no table name, which includes
                // null and "".
                int selected = 0;
                final String currentEncoding = stationModified.encoding;

                list[0] = EditStationActivity.this.getString(R.string.AUTO);

                for (int i=1; i<listLength; i++) {
                    // check if we have a match (case sensitive)
                    if (encodingTable[i-1][0].equals(currentEncoding)) {
                        selected = i;
                    }
                    final CharSequence value1 = encodingTable[i-1][0];
                    final CharSequence value2 = encodingTable[i-1][1];

                    // format a friendlier name
                    final String name;
                    // The label is "name - description" when both are present, otherwise whichever
                    // one exists; a row with both null becomes a null entry.
                    if (null != value1) {
                        final StringBuilder nameBuilder;
                        if (null != value2 && value2.length() > 0) {
                            nameBuilder = new StringBuilder(value1);
                            nameBuilder.append(" - ");
                            nameBuilder.append(value2);
                            name = nameBuilder.toString();
                        } else {
                            name = value1.toString();
                        }
                    } else if (null != value2) {
                        name = value2.toString();
                    } else {
                        name = null;
                    }

                    list[i] = name;
                }

                final ListDialog dialog = new ListDialog(EditStationActivity.this);
                dialog.setTitle(R.string.edit_station_title_encoding);
                // The listener receives the view id, not a list position, and checks it again
                // before applying the choice.
                dialog.showSingleChoice(list, selected, new EncodingClickListener(id));
                dialog.show();
            } else if (R.id.edit_station_authentication == id) { // show authentication dialog
                final AuthDialog dialog = new AuthDialog();
                // Credentials are kept encoded in the station's homepage field, which maps to the
                // authInfo column. A null token means nothing is stored, so the dialog starts
                // blank; the result comes back through onCredentials or onCancel.
                final LicenseToken token = LicenseToken.decodeToken(stationModified.homepage);

                if (null == token) {
                    dialog.setCredentials(null, null);
                } else {
                    dialog.setCredentials(token.keyPart, token.valuePart);
                }

                EditStationActivity.this.showDialog(dialog);
            } else if (R.id.edit_station_add_playlist_url == id) { // add playlist url
                EditTextDialog dialog = new EditValueDialog();
                dialog.dialogId = R.id.edit_station_add_playlist_url;
                dialog.titleText = getString(R.string.dialog_title_add_url);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                // The dialog starts with no text; on confirm, onConfirm appends the text to the
                // url list.
                dialog.inputText = null;
                dialog.positiveButtonTextRes = R.string.dialog_action_add;
                dialog.allowEmptyInput = false;
                EditStationActivity.this.showDialog(dialog);
            }
        }
    };

    /**
     * Adapter rows report their position in urls as their id, while header and footer rows report
     * a negative id, so only url rows open the edit dialog.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (0l <= id) {
                final EditValueDialog dialog = new EditValueDialog();
                // eventId -100 marks an edit of an existing url. onConfirm checks it before the
                // dialogId branches, so a url index can never be mistaken for a field resource id.
                dialog.eventId = -100;
                // the row's index in urls, which onConfirm replaces
                dialog.dialogId = (int) id;
                dialog.titleText = EditStationActivity.this.getString(R.string.dialog_title_edit_url);
                dialog.inputHintText = EditStationActivity.this.getString(R.string.edit_hint_unknown);
                // getItemAtPosition accounts for the header rows and returns the url string at
                // that row.
                dialog.inputText = (String) parent.getItemAtPosition(position);
                dialog.allowEmptyInput = false;
                EditStationActivity.this.showDialog(dialog);
            }
        }
    };

    /**
     * encodingIndex holds the encoding selector's view id, not a position. Choice 0 stores "" for
     * AUTO, and choice n stores CHARSET_TABLE[n-1][0]. The dialog is dismissed after any click.
     */
    final class EncodingClickListener implements DialogInterface.OnClickListener {

        int encodingIndex;

        public EncodingClickListener(int index) {
            super();

            encodingIndex = index;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (R.id.edit_station_encoding == encodingIndex) {
                if (which == 0) {
                    stationModified.encoding = "";
                    encodingView.setText(R.string.AUTO);
                } else {
                    final String encoding = CharsetDetector.CHARSET_TABLE[which-1][0];
                    stationModified.encoding = encoding;
                    encodingView.setText(encoding);
                }
            }

            dialog.dismiss();
        }

    }

    /**
     * The urls list is the live data: the "-" button removes from it, and EditValueDialog adds to
     * it or replaces items in it. Because an item's id equals its position, onItemClickListener
     * can pass the id as the index to replace.
     */
    final class PlaylistUrlAdapter extends BaseAdapter {
        ArrayList<String> urls;

        private LayoutInflater inflater;
        private View.OnClickListener removeListener;

        public PlaylistUrlAdapter(Context context) {
            super();

            urls = new ArrayList<>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each getView sets the button's tag to the row's current position, so the listener
            // removes that index. Example: removing position 1 of [a, b, c] leaves [a, c], and
            // after notifyDataSetChanged row 1 shows c with tag 1.
            removeListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final int position = (Integer) v.getTag();

                    urls.remove(position);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public final int getCount() {
            return urls.size();
        }

        @Override
        public final Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder viewHolder;

            if (null == convertView) {
                view = inflater.inflate(R.layout.list_playlist_edit_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.actionButton = (Button) view.findViewById(R.id.action);
                viewHolder.actionButton.setText("-");
                viewHolder.actionButton.setOnClickListener(removeListener);
                // Keeping the button non-focusable lets taps on the rest of the row still reach
                // the list's item click listener.
                viewHolder.actionButton.setFocusable(false);

                viewHolder.itemText = (TextView) view.findViewById(R.id.item);
                viewHolder.itemText.setHint(R.string.edit_hint_unknown);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                // Recycled rows already carry their ViewHolder from the first inflation.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // set position tag
            viewHolder.actionButton.setTag(position);
            // set text value
            viewHolder.itemText.setText(urls.get(position));

            return view;
        }

        final class ViewHolder {
            public Button actionButton;
            public TextView itemText;
        }

    }

    /**
     * Cancelling the auth dialog leaves the homepage field as it was.
     */
    @Override
    public final void onCancel() {

    }

    /**
     * Clears the stored credentials only when both parts are null or empty. Example: user "a" with
     * an empty password is still encoded into homepage.
     */
    @Override
    public final void onCredentials(String user, String password) {
        if (CsvUtil.isNullOrEmpty(user) && CsvUtil.isNullOrEmpty(password)) {
            stationModified.homepage = "";
        } else {
            stationModified.homepage = LicenseToken.encodeToken(user, password);
        }
    }

    /**
     * Reads one favorite row on a background thread. It returns 0 when a row is found and -1 for a
     * null cursor, an empty result or a non-positive id; onPostExecute then either calls
     * replaceStation or shows a toast and closes the editor.
     */
    private static final class LoadStationTask extends AsyncTask<Long, Void, Integer> {
        private EditStationActivity activity;
        private ProgressDialog progressDialog;

        private Station loadedStation;

        public LoadStationTask(EditStationActivity activity) {
            super();

            this.activity = activity;

            // The progress dialog cannot be cancelled. It is shown in onPreExecute and dismissed
            // in onPostExecute or onCancelled.
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setMessage(this.activity.getString(R.string.dialog_progress_loading));
            progressDialog.setCancelable(false);
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected final void onCancelled(Integer ret) {
            progressDialog.dismiss();
        }

        @Override
        protected final Integer doInBackground(Long... params) {
            final long stationId = params[0];
            int ret = -1;

            // try loading from favorite table
            Station station = new Station();
            if (0l < stationId) {
                final Uri itemUri = ContentUris.withAppendedId(
                        UserDataContract.FavoriteStations.favoritesUri,
                        stationId);
                // The cursor getters below read these columns by index, so the two must stay in
                // the same order. authInfo fills homepage, sourceContent fills tags, and
                // cacheSourceContent fills sampleRate.
                final String[] projection = {
                        "title",
                        "genre",
                        "encoding",
                        "authInfo",
                        "sourceUrl",
                        "sourceMime",
                        "sourceContent",
                        "cacheSourceContent"
                };
                final Cursor cursor = activity.getContentResolver().query(
                        itemUri,
                        projection,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        station.stationId = stationId;
                        station.title = cursor.getString(0);
                        station.genre = cursor.getString(1);
                        station.encoding = cursor.getString(2);
                        station.homepage = cursor.getString(3);
                        station.playlistUrl = cursor.getString(4);
                        station.playlistMime = cursor.getString(5);
                        // sourceContent holds the url list as comma-separated text, which is split
                        // into the tag list here.
                        station.setTags(CsvUtil.splitCsv(cursor.getString(6)));
                        station.sampleRate = cursor.getInt(7);

                        loadedStation = station;

                        ret = 0;
                    } else {
                        ret = -1;
                    }
                    cursor.close();
                }
            }

            return ret;
        }

        @Override
        protected final void onPostExecute(Integer ret) {
            progressDialog.dismiss();

            // Runs on the UI thread, so replaceStation can build the views directly.
            if (0 == ret) {
                // replace station data
                activity.replaceStation(loadedStation);
            } else {
                Toast.makeText(activity, R.string.toast_station_load_failed, Toast.LENGTH_LONG).show();

                activity.finish();
            }
        }

    }

    /**
     * A positive stationId means an update that writes only the changed columns; otherwise the
     * station is inserted as a new favorite. It returns 0 on success, 1 when nothing changed and
     * -1 on failure. onPostExecute stays silent for 1 and closes the editor in all cases.
     */
    private static final class SaveStationTask extends AsyncTask<Void, Void, Integer> {
        EditStationActivity activity;
        private ProgressDialog progressDialog;

        Station original;
        Station modified;

        public SaveStationTask(EditStationActivity activity) {
            super();

            this.activity = activity;

            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setMessage(this.activity.getString(R.string.dialog_progress_saving));
            progressDialog.setCancelable(false);
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected final void onCancelled(Integer ret) {
            progressDialog.dismiss();
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            final Station original = this.original;
            final Station modified = this.modified;
            int ret = -1;

            if (0l < modified.stationId) {
                final Uri itemUri = ContentUris.withAppendedId(
                        UserDataContract.FavoriteStations.favoritesUri,
                        modified.stationId);

                final ContentValues cv = new ContentValues();
                // TextUtils.equals treats two nulls as equal, but null and "" count as a change.
                if (!TextUtils.equals(original.title, modified.title)) {
                    cv.put("title", modified.title);
                }
                if (!TextUtils.equals(original.genre, modified.genre)) {
                    cv.put("genre", modified.genre);
                }
                if (!TextUtils.equals(original.encoding, modified.encoding)) {
                    cv.put("encoding", modified.encoding);
                }
                if (!TextUtils.equals(original.homepage, modified.homepage)) {
                    cv.put("authInfo", modified.homepage);
                }
                if (!TextUtils.equals(original.playlistUrl, modified.playlistUrl)) {
                    cv.put("sourceUrl", modified.playlistUrl);
                }
                // List equality compares elements in order, so reordering the urls also rewrites
                // the whole comma-joined sourceContent.
                if (!modified.tags.equals(original.tags)) {
                    cv.put("sourceContent", CsvUtil.joinWithComma(modified.tags));
                }
                // ContentValues.put replaces an existing key, so turning the cache off while a
                // playlist url exists overrides any tag value put just above with "". Example:
                // sampleRate going from 1 to 0 writes cacheSourceContent 0 and sourceContent "".
                if (original.sampleRate != modified.sampleRate) {
                    cv.put("cacheSourceContent", modified.sampleRate);
                    // clear cached playlist contents if cache is disabled
                    if (1 != modified.sampleRate && !TextUtils.isEmpty(modified.playlistUrl)) {
                        cv.put("sourceContent", "");
                    }
                }

                // With no changed columns the provider is not called, and ret 1 suppresses both
                // toasts. An update that touches no rows leaves ret at -1.
                if (cv.size() > 0) {
                    if (activity.getContentResolver().update(
                            itemUri,
                            cv,
                            null,
                            null) > 0) {
                        ret = 0;
                    }
                } else {
                    ret = 1;
                }

            } else {
                // try to add the modified station
                if (0l < UserDataContract.FavoriteStations.addFavoriteStation(activity.getContentResolver(), modified)) {
                    ret = 0;
                }
            }

            return ret;
        }

        @Override
        protected final void onPostExecute(Integer ret) {
            progressDialog.dismiss();

            if (0 == ret) {
                Toast.makeText(activity, R.string.toast_station_edit_saved, Toast.LENGTH_SHORT).show();
            } else if (1 != ret) {
                Toast.makeText(activity, R.string.toast_station_edit_save_failed, Toast.LENGTH_LONG).show();
            }

            // The editor closes even after a failed save, and the unsaved edits are dropped.
            activity.finish();
        }

    }

    /**
     * Reaches the activity through getActivity rather than a stored reference and saves eventId
     * itself, so a recreated dialog still knows whether it was editing an existing url.
     */
    public static final class EditValueDialog extends EditTextDialog implements EditTextDialog.TextConfirmListener {

        int eventId;

        public EditValueDialog() {
            super();
            // The dialog is its own confirm listener, so every confirmation lands in onConfirm
            // below.
            confirmListener = this;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (null != savedInstanceState) {
                eventId = savedInstanceState.getInt("mEventId");
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("mEventId", eventId);
        }

        /**
         * Routes the confirmed text either by eventId -100 (replace urls[dialogId]) or by dialogId
         * matching a field's view id. When the dialog is no longer attached to the activity, the
         * input is dropped.
         */
        @Override
        public final void onConfirm(int dialogId, String text) {
            final EditStationActivity activity = (EditStationActivity) getActivity();
            if (null != activity) {
                // check for specific event
                if (-100 == eventId) {
                    // modify existing url
                    final PlaylistUrlAdapter adapter = activity.urlAdapter;
                    adapter.urls.set(dialogId, text);
                    adapter.notifyDataSetChanged();
                } else if (R.id.edit_station_title == dialogId) { // station title
                    activity.stationModified.title = text;
                    activity.titleView.setText(text);
                } else if (R.id.edit_station_genre == dialogId) { // station genre
                    activity.stationModified.genre = text;
                    activity.genreView.setText(text);
                } else if (R.id.edit_station_playlist_url == dialogId) { // playlist url
                    activity.stationModified.playlistUrl = text;
                    activity.playlistUrlView.setText(text);
                } else if (R.id.edit_station_add_playlist_url == dialogId) { // add playlist url
                    // The new url goes to the end of the list, so it appears as the last row above
                    // the add footer.
                    activity.urlAdapter.urls.add(text);
                    activity.urlAdapter.notifyDataSetChanged();
                }
            }
        }

    }

}
