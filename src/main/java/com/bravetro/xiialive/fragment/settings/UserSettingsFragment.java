/*
 * Shows a multi-level settings list in a single RecyclerView, changing its contents by restarting
 * a loader keyed on the screen id, while two screens are shown as child fragments instead.
 * showScreen records the active screen and either restarts the loader or adds a child fragment
 * under a fixed tag. onLoadFinished puts the loaded items into the adapter, sets the header title
 * and pops the child back stack, so any such fragment goes away once a list screen loads.
 * ListStates keeps the scroll state of each parent screen: onItemClick saves it before descending,
 * and onLoadFinished restores and drops it on the way back. Item clicks and value changes are
 * routed to dialogs, background tasks, intents, analytics events or fields and methods of the host
 * activity.
 */
package com.bravetro.xiialive.fragment.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.tasks.BackupUserDataTask;
import com.bravetro.xiialive.tasks.ImportUserDataTask;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.dialog.SignOutDialog;
import com.bravetro.xiialive.fragment.PageFragment;
import com.bravetro.xiialive.market.MarketLinks;
import com.bravetro.xiialive.service.BugReportService;
import com.bravetro.xiialive.share.TwitterAuthActivity;
import com.bravetro.xiialive.share.TwitterSession;
import com.bravetro.xiialive.util2.FileManager;
import com.bravetro.xiialive.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class UserSettingsFragment extends PageFragment implements
        LoaderManager.LoaderCallbacks<List<SettingItem>>,
        SettingsAdapter.SettingsListener {
    /**
     * Id of the screen being shown. It starts at root, is assigned only in showScreen, and is the
     * key for both the saved bundle and the ListStates entries.
     */
    private int activeListId;
    private RecyclerView recyclerView;
    /**
     * Scroll states of screens to return to. When the view is rebuilt from saved state, this is
     * replaced by the parcelled copy.
     */
    private ListStates listStates;
    /**
     * Receives every loader result and is set as the RecyclerView's adapter. It also reports value
     * changes and clicks back to this fragment.
     */
    private SettingsLoader adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Title above the list. It is hidden on root and on unknown ids, and tapping it acts as a back
     * press.
     */
    private TextView headerView;

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Reacts only to the header view and ignores the flag onBackPressed returns. On root,
            // the back press only drops root's stored state and the screen stays.
            if (R.id.header == view.getId()) {
                onBackPressed();
            }
        }
    };

    @Override
    public final void onLoadFinished(Loader<List<SettingItem>> loader, List<SettingItem> settingItems) {
        // Loader ids are screen ids, so the id picks the header title. Root, and any id not
        // listed, hides the header.
        switch (loader.getId()) {
            case R.id.setting_screen_root:
                headerView.setVisibility(View.GONE);
                break;
            case R.id.setting_screen_accounts:
                headerView.setText(R.string.settings_item_accounts);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_app_control:
                headerView.setText(R.string.settings_item_app_control);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_sound:
                headerView.setText(R.string.settings_item_sound);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_backup_restore:
                headerView.setText(R.string.settings_item_backup_n_restore);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_general:
                headerView.setText(R.string.settings_item_general);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_about:
                headerView.setText(R.string.settings_item_about);
                headerView.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_screen_stream:
                headerView.setText(R.string.settings_item_stream);
                headerView.setVisibility(View.VISIBLE);
                break;
            default:
                headerView.setVisibility(View.GONE);
        }

        // Removes a Bluetooth or alarm child fragment that showScreen added, so returning from one
        // of those screens to a list shows the list again. With an empty back stack this does
        // nothing.
        getChildFragmentManager().popBackStackImmediate();

        // Items are set before the scroll state is restored, so the restored position refers to
        // the new list.
        adapter.setItems(settingItems);

        // Update RecyclerView position
        ListStates states = listStates;
        int id = loader.getId();
        // Looks up this screen in the parallel lists. A result of -1 means it has no stored scroll
        // state.
        int id_index = states.screenIds.indexOf(id);
        Parcelable state = null;
        if (-1 != id_index) {
            state = states.screenStates.get(id_index);
        }

        // A screen reached by going back finds the state its parent stored in onItemClick, or in
        // onSaveInstanceState. The entry is then dropped so a later fresh visit starts at the top.
        // Example: root is scrolled to item 12, the user opens sound and presses back; root's
        // loader finishes, root's entry is found and item 12 comes back into view. A screen
        // entered fresh has no entry and is scrolled to position 0.
        if (state != null) {
            layoutManager.onRestoreInstanceState(state);
            listStates.removeState(loader.getId());
        } else {
            layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_settings, container, false);

        headerView = (TextView) v.findViewById(R.id.header);
        headerView.setOnClickListener(headerClickListener);

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        // Settings from AppConfig feed the adapter, and this fragment is passed in as the listener
        // for its callbacks.
        adapter = new SettingsLoader(getContext(), AppConfig.getSettings(), this);
        layoutManager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                R.drawable.list_divider_skin_dark));
        recyclerView.setAdapter(adapter);

        // After recreation, the active screen and all stored scroll states come back from the
        // bundle under the same keys onSaveInstanceState writes. Otherwise the fragment starts on
        // root with no stored states.
        if (savedInstanceState != null) {
            activeListId = savedInstanceState.getInt("settings_active_list_id",
                    R.id.setting_screen_root);
            listStates = savedInstanceState.getParcelable("settings_list_state");
        } else {
            activeListId = R.id.setting_screen_root;
            listStates = new ListStates();
        }

        // Loads, or for the two child-fragment screens shows, whichever screen was active. For a
        // loader screen, the state stored under its id is applied when its load finishes.
        showScreen(activeListId);

        return v;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current list position under the active screen. The next onLoadFinished for
        // that id after recreation then restores it.
        Parcelable lmState = layoutManager.onSaveInstanceState();
        listStates.putState(activeListId, lmState);

        outState.putInt("settings_active_list_id", activeListId);
        outState.putParcelable("settings_list_state", listStates);
    }

    @Override
    public final boolean onBackPressed() {
        boolean handled = true;

        // Dropping the state of the screen being left means that re-entering it later starts at
        // the top rather than at an old position. The parent's state is left in place for
        // onLoadFinished to consume.
        listStates.removeState(activeListId);

        // Returning false on root lets the host handle back. Bluetooth options step back to app
        // control, and every other screen steps back to root.
        if (R.id.setting_screen_root == activeListId) {
            handled = false;
        } else if (R.id.setting_screen_bt_options == activeListId) {
            showScreen(R.id.setting_screen_app_control);
        } else {
            showScreen(R.id.setting_screen_root);
        }

        return handled;
    }

    private void showScreen(int screenId) {
        // Set first so that later saves, back presses and item clicks all key on the new screen.
        activeListId = screenId;

        // Bluetooth options and alarms are not loader lists: each gets its own header text and a
        // child fragment. The tag lookup keeps a second copy from being added when a fragment with
        // that tag is already present.
        if (R.id.setting_screen_bt_options == screenId) {
            headerView.setText(R.string.settings_item_bluetooth_options);
            headerView.setVisibility(View.VISIBLE);

            Fragment f = getChildFragmentManager().findFragmentByTag("fragment_setting_screen");
            if (f == null) {
                showChildFragment(new BluetoothSettingsFragment());
            }
        } else if (R.id.setting_screen_alarms == screenId) {
            headerView.setText(R.string.settings_item_alarms);
            headerView.setVisibility(View.VISIBLE);

            Fragment f = getChildFragmentManager().findFragmentByTag("fragment_setting_screen");
            if (f == null) {
                showChildFragment(new AlarmSettingsFragment());
            }
        } else {
            // restartLoader discards any earlier loader with this id, so the list is rebuilt every
            // time the screen is shown. onLoadFinished then runs with this id.
            getLoaderManager().restartLoader(screenId, null, this);
        }
    }

    private void showChildFragment(Fragment f) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction data = fm.beginTransaction();
        // Added over the list area under the tag that showScreen checks, and pushed on the back
        // stack that onLoadFinished pops.
        data.add(R.id.frameContent, f, "fragment_setting_screen");
        data.addToBackStack("setting");
        data.commit();
        // Runs the commit at once, so the fragment exists right away and a following tag lookup
        // finds it.
        fm.executePendingTransactions();
    }

    @Override
    public final Loader<List<SettingItem>> onCreateLoader(int id, Bundle args) {
        // The loader id is the screen id, and SettingsListLoader receives it to build that
        // screen's items.
        return new SettingsListLoader(getContext(), id);
    }

    @Override
    public final void onLoaderReset(Loader<List<SettingItem>> loader) {
        // Clears the list when the loader's data is reset, so the adapter keeps no stale items.
        adapter.setItems(null);
    }

    @Override
    public final boolean canChange() {
        // Returns true once AppConfig reports the settings ready. Otherwise it asks the host
        // activity to show its default page and returns false.
        if (AppConfig.isSettingsReady()) {
            return true;
        }

        ((ActivityMain)getActivity()).showDefaultPage();

        return false;
    }

    @Override
    public final void onItemValueChanged(int id, Object newValue) {
        // Pushes a changed value straight into the host activity. The casts assume each item id
        // reports an Integer or Boolean as matching its case. Theme and language changes recreate
        // the activity so the new resources take effect, and unlisted ids are ignored.
        switch (id) {
            case R.id.setting_item_player_nextprev:
                ((ActivityMain)getActivity()).nextPrevAction = (Integer) newValue;
                break;
            case R.id.setting_item_quick_play:
                ((ActivityMain)getActivity()).quickPlayEnabled = (Boolean) newValue;
                break;
            case R.id.setting_item_global_album_art:
                ((ActivityMain)getActivity()).albumArtEnabled = (Boolean) newValue;
                break;
            case R.id.setting_item_app_animation:
                ((ActivityMain)getActivity()).setAnimationEnabled((boolean)newValue);
                break;
            case R.id.setting_item_app_screen_timeout:
                ((ActivityMain)getActivity()).setScreenTimeout((int)newValue);
                break;
            case R.id.setting_item_app_skin_theme:
            case R.id.setting_item_app_language:
                getActivity().recreate();
                break;
            case R.id.setting_item_app_fullscreen:
                ((ActivityMain)getActivity()).setFullscreen((boolean)newValue);
                break;
        }
    }

    @Override
    public final void onItemClick(int id) {
        switch (id) {
            case R.id.setting_screen_general:
            case R.id.setting_screen_app_control:
            case R.id.setting_screen_backup_restore:
            case R.id.setting_screen_about:
            case R.id.setting_screen_sound:
            case R.id.setting_screen_stream:
            case R.id.setting_screen_accounts:
            case R.id.setting_screen_alarms:
            case R.id.setting_screen_bt_options:
                // Descending into a screen first stores the current list position under the
                // current screen, so that going back can restore it in onLoadFinished.
                listStates.putState(activeListId, layoutManager.onSaveInstanceState());
                showScreen(id);
                break;
            case R.id.setting_item_google_account:
                // Both sign-out dialogs reload the accounts screen once sign-out completes, so its
                // items are rebuilt after the sign-out.
                SignOutDialog signOutDialog = SignOutDialog.newSignOutDialog(
                        new SignOutDialog.SignOutListener() {
                            @Override
                            public void onSignedOut() {
                                showScreen(R.id.setting_screen_accounts);
                            }
                        });
                signOutDialog.show(getFragmentManager(), "SignOutDialog");
                break;
            case R.id.setting_item_facebook_account:
                SignOutDialog signOutDialogFB = SignOutDialog.newAccountSignOutDialog(
                        new SignOutDialog.SignOutListener() {
                            @Override
                            public void onSignedOut() {
                                showScreen(R.id.setting_screen_accounts);
                            }
                        });
                signOutDialogFB.show(getFragmentManager(), "SignOutDialog");
                break;
            // Only logs an analytics event; nothing else happens here.
            case R.id.setting_item_xiialive_account:
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_xiia_account_click",
                        null);
                break;
            case R.id.setting_item_twitter_account:
                final TwitterSession session = new TwitterSession(getActivity());
                // The session's login state decides which dialog appears: signed in offers a
                // sign-out, and signed out offers a sign-in that starts the auth activity.
                if (session.isLoggedIn()) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.dialog_message_logout_twitter)
                            .setPositiveButton(R.string.dialog_item_sign_out,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            session.logout();
                                        }
                                    })
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .show();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.dialog_message_login_twitter)
                            .setPositiveButton(R.string.dialog_item_sign_in,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(getActivity(),
                                                    TwitterAuthActivity.class));
                                        }
                                    })
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .show();
                }
                break;
            case R.id.setting_item_app_version:
                // Link items open a page through openUrl and then log an analytics event named
                // after the item. The later link cases follow the same pattern.
                openUrl("http://radioapp.example/releases");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_release_version_click",
                        null);
                break;
            case R.id.setting_item_open_source:
                openUrl("http://www.radioapp.example/opensource");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_open_source_click",
                        null);
                break;
            case R.id.setting_item_help_and_feedback:
                openUrl("http://support.radioapp.example");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_help_feedback_click",
                        null);
                break;
            case R.id.setting_item_help_translate:
                openUrl("http://translate.radioapp.example");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_help_translate_click",
                        null);
                break;
            case R.id.setting_item_privacy_policy:
                openUrl("http://www.radioapp.example/privacy");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_privacy_click",
                        null);
                break;
            case R.id.setting_item_backup:
                // The backup runs as a task, and the event is logged as soon as the task is
                // started.
                new BackupUserDataTask(getActivity()).execute();
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_backup_click",
                        null);
                break;
            case R.id.setting_item_restore:
                // Restore imports the most recently modified file in the backup directory. If the
                // directory is empty or cannot be listed, it falls back to a fixed default file
                // name. The event is logged even when storage is unavailable.
                FileManager.StorageInfo storageInfo = FileManager.getBackupStorageInfo();
                if (storageInfo.available) {
                    File backupFile;
                    String fileName = "backup.xiia";
                    File[] backups = new File(storageInfo.directory, "")
                            .listFiles();
                    if (backups != null && backups.length > 0) {
                        // Newest backup first
                        Arrays.sort(backups, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                long first = ((File)o1).lastModified();
                                long second = ((File)o2).lastModified();
                                // Sorts in descending order of modification time. For example,
                                // times 200 and 100 compare to -1, so the file modified at 200
                                // comes first and is picked.
                                return first > second ? -1 : (first == second ? 0 : 1);
                            }
                        });
                        fileName = backups[0].getName();
                    }

                    backupFile = new File(storageInfo.directory, fileName);

                    new ImportUserDataTask(getActivity()).startImport(Uri.fromFile(backupFile));
                } else {
                    Toast.makeText(getActivity(), "External storage not available!",
                            Toast.LENGTH_LONG).show();
                }
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_restore_click",
                        null);
                break;
            case R.id.setting_item_bug_report:
                // The activity is captured now so the receiver still has it when the result
                // arrives.
                final Activity hostActivity = getActivity();
                final Toast toast = Toast.makeText(hostActivity, "Bug report being created... " +
                        "Please wait...", Toast.LENGTH_LONG);
                toast.show();

                // The Handler is bound to the calling thread's looper, so onReceiveResult runs on
                // that thread and can show toasts and start activities.
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Cancel "pending" toast
                        toast.cancel();

                        // A negative result code means the logs could not be collected, and the
                        // code is shown in the message. Any other code reads the output path and
                        // attaches that file to an email chooser, or reports an empty path.
                        if (resultCode < 0) {
                            Toast.makeText(hostActivity,
                                    "Failed to collect logs... e:" + resultCode,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String outputFile = resultData.getString("output_file");
                            if (!CsvUtil.isNullOrEmpty(outputFile)) {
                                final Activity activity = hostActivity;
                                Uri uri = Uri.fromFile(new File(outputFile));

                                final String to = "support@company.example";
                                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)
                                        + " - Bug Report");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Explain issue:\n");
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                emailIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(emailIntent,
                                        "Send email with"));
                            } else {
                                Toast.makeText(hostActivity, "Log output file is empty!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };

                // Holds the report file's path in device storage. It stays null when storage is
                // unavailable, and then the pending toast is cancelled and an error is shown
                // instead of starting the service.
                File directory = null;
                FileManager.StorageInfo storage = FileManager.getStorageInfo();
                if (storage.available) {
                    directory = new File(storage.directory, "bugreport.txt");
                }

                if (directory != null) {
                    Intent service = new Intent(hostActivity, BugReportService.class);
                    service.putExtra("receiver", BugReportService.copyReceiver(receiver));
                    // The service gets both the receiver, for reporting back, and the file path to
                    // write the report to.
                    service.putExtra("output_file", directory.getAbsolutePath());
                    hostActivity.startService(service);
                } else {
                    toast.cancel();
                    Toast.makeText(hostActivity, "Failed to collect logs... " +
                            "e:Unable to access device storage", Toast.LENGTH_LONG).show();
                }
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_bug_report_click",
                        null);
                break;
            case R.id.setting_item_how_to_videos:
                openUrl("http://www.youtube.com/user/radioapp/videos");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_how_to_video_click",
                        null);
                break;
            case R.id.setting_item_share_app:
                // Plain-text share with a fixed subject and message, offered through a chooser so
                // the user picks the app.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Found this awesome app I want to share with you!");
                share.putExtra(android.content.Intent.EXTRA_TEXT, "Hey,\n" +
                        "I wanted to let you know about this sweet app called RadioApp. " +
                        "You can stream live radio from across the world.\n\nCheck it out!\n" +
                        "[www.radioapp.example]");
                startActivity(Intent.createChooser(share, "RadioApp Share"));
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_share_app_click",
                        null);
                break;
            case R.id.setting_item_rate_app:
                // Opens the app's store listing through MarketLinks, then logs the event.
                MarketLinks.openStore(getActivity());
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_rate_app_click",
                        null);
                break;
            case R.id.setting_item_dir_radioreference:
                // Directory terms pages use the same openUrl and analytics pattern as the other
                // link items.
                openUrl("http://www.radioreference.com/apps/content/?cid=1");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_rr_terms_click",
                        null);
                break;
            case R.id.setting_item_dir_shoutcast:
                openUrl("http://shoutcast.com/TermsOfService");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_shoutcast_terms_click",
                        null);
                break;
            case R.id.setting_item_dir_uberstations:
                openUrl("http://www.dar.fm/terms.php");
                FirebaseAnalytics.getInstance(getContext()).logEvent(
                        "setting_dar_terms_click",
                        null);
                break;
        }
    }

    private void openUrl(String url) {
        Intent site = new Intent(Intent.ACTION_VIEW);
        site.setData(Uri.parse(url));
        // Any exception from startActivity, such as no installed app being able to view the link,
        // becomes a toast instead of a crash.
        try {
            startActivity(site);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to open webpage!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parallel lists: index i of screenIds names the screen whose layout manager state sits at
     * index i of screenStates. putState and removeState always change both lists together, which
     * keeps the indices aligned. The class is Parcelable so it can be stored in the fragment's
     * saved bundle.
     */
    static final class ListStates implements Parcelable {
        ArrayList<Integer> screenIds;
        ArrayList<Parcelable> screenStates;

        public ListStates() {
            screenIds = new ArrayList<>();
            screenStates = new ArrayList<>();
        }

        public ListStates(Parcel in) {
            // Reads in the same order writeToParcel writes: ids first, then states. The
            // LinearLayoutManager class loader is used so that its saved-state objects can be
            // rebuilt.
            screenIds = in.readArrayList(Integer.class.getClassLoader());
            screenStates = in.readArrayList(LinearLayoutManager.class.getClassLoader());
        }

        /**
         * Keeps one entry per screen: a known id overwrites its state in place, and a new id is
         * appended to both lists. For example, putState(root, A) followed by putState(root, B)
         * leaves a single root entry holding B.
         */
        public final void putState(int screenId, Parcelable state) {
            ArrayList<Integer> idList = screenIds;
            int id_index = idList.indexOf(screenId);
            if (-1 != id_index) {
                ArrayList<Parcelable> stateList = screenStates;
                stateList.set(id_index, state);
            } else {
                screenStates.add(state);
                idList.add(screenId);
            }
        }

        /**
         * Does nothing for an unknown id. Because id_index is an int, remove takes the position
         * rather than the value, so the same slot leaves both lists.
         */
        public final void removeState(int screenId) {
            ArrayList<Integer> idList = screenIds;
            int id_index = idList.indexOf(screenId);
            if (-1 != id_index) {
                ArrayList<Parcelable> stateList = screenStates;
                stateList.remove(id_index);
                idList.remove(id_index);
            }
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reading constructor, or ids and states would be
            // swapped on restore.
            dest.writeList(screenIds);
            dest.writeList(screenStates);
        }

        /**
         * Used by getParcelable in onCreateView to rebuild a ListStates object from the saved
         * bundle.
         */
        public static final Creator<ListStates> CREATOR = new Creator<ListStates>() {
            @Override
            public ListStates createFromParcel(Parcel in) {
                return new ListStates(in);
            }

            @Override
            public ListStates[] newArray(int size) {
                return new ListStates[size];
            }
        };
    }
}
