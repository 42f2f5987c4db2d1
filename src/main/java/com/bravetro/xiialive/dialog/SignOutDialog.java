/*
 * Confirms sign-out, then signs out of some mix of Google, Facebook and the app's own server,
 * chosen from the factory-set mode and the stored account type. The Google API client is built in
 * onCreate, connected in onStart and disconnected in onStop, so the Google step can only run while
 * the fragment is started and connected. The confirm handler reads the saved account through
 * EncryptedPreferences, picks the targets, signs out of each, shows a toast and notifies the
 * listener.
 */
package com.bravetro.xiialive.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.UserInfo;
import com.bravetro.xiialive.util2.EncryptedPreferences;
import com.bravetro.xiialive.sync.SyncState;
import com.bravetro.xiialive.tasks.SignOutTask;

public final class SignOutDialog extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public static interface SignOutListener {
		void onSignedOut();
	}

	/**
	 * Each mode picks which sign-outs run. META is 0, so it is also the mode of any instance not
	 * made by a factory, such as one the framework recreates, and such an instance also has no
	 * listener.
	 */
	private final static int META = 0;
	private final static int THIS = 1;
	private final static int ACCOUNT = 2;

	private SignOutListener listener;
	private GoogleApiClient apiClient;
	private int mode;

	/**
	 * THIS mode always signs out of Google, and also of the server when the account type is 4.
	 */
	public static SignOutDialog newSignOutDialog(SignOutListener l) {
		SignOutDialog d = new SignOutDialog();
		d.listener = l;
		d.mode = THIS;
		return d;
	}

	/**
	 * ACCOUNT mode always signs out of Facebook, and also of the server when the account type is
	 * 2.
	 */
	public static SignOutDialog newAccountSignOutDialog(SignOutListener l) {
		SignOutDialog d = new SignOutDialog();
		d.listener = l;
		d.mode = ACCOUNT;
		return d;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.dialog_message_warn_sign_out);
		dialog.setPositiveButton(
				R.string.dialog_action_sign_out,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean signOutFacebook = false;
						boolean signOutGoogle = false;
						boolean signOutXiiAlive = false;

						// Only credentials.type drives the choice below; it is 0 when no account
						// type is stored.
						SharedPreferences prefs = UserInfo.getPrefs();
						EncryptedPreferences encPrefs =
								new EncryptedPreferences(AppConfig.getAppContext(), prefs);
						int accountType = encPrefs.getInt("accountType", 0);
						String email = encPrefs.getString("email", null);
						String psw = encPrefs.getString("psw", null);
						String facebookId = encPrefs.getString("facebookUserId", null);
						String googleToken = encPrefs.getString("googleAccountId", null);

						SyncState.Credentials credentials = new SyncState.Credentials();
						credentials.type = accountType;
						credentials.email = email;
						credentials.password = psw;
						credentials.userName = facebookId;
						credentials.accountId = googleToken;

						SyncState syncState = new SyncState(credentials);
						syncState.songsRevision = encPrefs.getLong("songsRevision", 0L);
						syncState.stationsRevision = encPrefs.getLong("stationsRevision", 0L);
						syncState.songsLastUpdatedDate = encPrefs.getString(
								"songsLastUpdatedDate", "");
						syncState.stationsLastUpdatedDate = encPrefs.getString(
								"stationsLastUpdatedDate", "");
						syncState.token = encPrefs.getString("token", null);

						// In META mode, type 4 adds Google, type 2 adds Facebook, and every type
						// signs out of the server. For example, type 2 in META logs out of
						// Facebook and starts SignOutTask.
						if (META == mode) {
							if (4 == syncState.credentials.type) {
								signOutGoogle = true;
								signOutXiiAlive = true;
							} else if (2 == syncState.credentials.type) {
								signOutFacebook = true;
								signOutXiiAlive = true;
							} else {
								signOutXiiAlive = true;
							}
						}

						else if (THIS == mode) {
							if (4 == syncState.credentials.type) {
								signOutGoogle = true;
								signOutXiiAlive = true;
							} else {
								signOutGoogle = true;
							}
						}

						else if (ACCOUNT == mode) {
							if (2 == syncState.credentials.type) {
								signOutFacebook = true;
								signOutXiiAlive = true;
							} else {
								signOutFacebook = true;
							}
						}

						// sign out from google+
						if (signOutGoogle && apiClient.isConnected()) {
							apiClient.clearDefaultAccountAndReconnect();
						}

						// sign out facebook
						if (signOutFacebook) {
							LoginManager.getInstance().logOut();
						}

						// sign out on server
						if (signOutXiiAlive == true) {
							SignOutTask task = new SignOutTask(getActivity());
							task.execute();
						}

						// The toast and the listener call run whichever targets were chosen.
						Toast.makeText(getActivity(), "Successfully Signed Out!", Toast.LENGTH_LONG)
								.show();
						if (listener != null) {
							listener.onSignedOut();
						}
					}
				});
		// With a null listener, the negative button only dismisses the dialog.
		dialog.setNegativeButton(R.string.dialog_action_dismiss, null);
		return dialog.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connecting here and disconnecting in onStop pairs with the isConnected check in the
		// confirm handler.
		apiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		apiClient.disconnect();
	}

	/**
	 * Required by the interfaces; the confirm handler reads the connection state through
	 * isConnected instead.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// not needed
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// not needed
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// not needed
	}
}
