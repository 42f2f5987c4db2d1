/*
 * Takes a URL from the user, probes it on a background task and opens the station editor with what
 * the probe found, or shows an error or an already-favorite warning first. The int state picks
 * what a button click means: 0 URL entry, 1 probing, 2 result shown, 3 credentials page. When the
 * probe asks for credentials, ProbeTask posts progress 1 to show the auth page and blocks on its
 * lock until the click listener or onDestroy calls notifyAll. The task lives in a static field, so
 * a new one starts only while none is held; onDestroy cancels it, wakes it and clears the field.
 */
package com.bravetro.xiialive.dialog;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.DroidLiveLite.R;
import com.bravetro.media.Credentials;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.MediaProbe;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.EditStationActivity;
import com.bravetro.xiialive.db.type.LicenseToken;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.DialogButton;

@SuppressLint("DefaultLocale")
public final class AddUrlDialog extends DialogFragment {
	
	/**
	 * Read only by buildStation, where a non-null value lets the probed genre be copied into the
	 * station.
	 */
	public String pendingUrl;
	
	/**
	 * Reset to 0 in onCreateView and otherwise changed only on the UI thread, by onClick,
	 * onProgressUpdate and onPostExecute.
	 */
	private int state = 0;
	private ViewFlipper flipper;
	private View authPage;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText urlInput;
	private DialogButton primaryButton;
	private DialogButton secondaryButton;
	private TextView messageView;
	private static ProbeTask probeTask;
	
	private final class ProbeTask extends AsyncTask<String, Object, Integer> {
		/**
		 * Monitor the background thread waits on in awaitAuthInfo; notifyAll on it comes from the
		 * state 3 click or from onDestroy.
		 */
		Object lock = new Object();
		/**
		 * Written by the state 3 click before it notifies, and left as it was when both username
		 * and password are empty.
		 */
		Credentials authInfo = null;
		/**
		 * Assigned on every path that leaves the probe loop, so onPostExecute and the state 2
		 * click can read it after the task ends.
		 */
		Station station;
		
		@Override
		protected void onPreExecute() {
			messageView.setText(R.string.dialog_message_gathering_url_info);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			final String url = params[0];
			final MediaProbe mediaProbe = new MediaProbe();
			mediaProbe.setUserAgent(System.getProperty("http.agent"));
			
			// The first probe goes out without credentials; later rounds use what the user
			// entered.
			Credentials auth = null;
			int errorCode = -1;
			// Repeats only while the probe answers -46, each time with freshly entered
			// credentials.
			do {
				errorCode = mediaProbe.probe(url, null, auth);
				if (0 == errorCode) {
					final Station station = buildStation(mediaProbe);
					if (null != auth) {
						// The entered credentials travel with the station, encoded by LicenseToken
						// into its homepage field.
						station.homepage = LicenseToken.encodeToken(auth.username, auth.password);
					}
					
					if (!isCancelled()) {
						publishProgress(2);
						
						
						// The first tag, which buildStation fills from playlist item URLs, joins
						// the playlist URL as the lookup key.
						String stationTag = null;
						if (!station.tags.isEmpty()) {
							stationTag = station.tags.get(0);
						}
						
						// The first matching favorites row gives the station id and whether
						// typeFavorite is 1; onPostExecute warns when both show an existing
						// favorite.
						Cursor c = UserDataContract.FavoriteStations.findStation2(getActivity().getContentResolver(), 
								new String[] {
										"_id",
										"typeFavorite" }, 
										station.playlistUrl, 
										stationTag);
						if (null != c) {
							if (c.moveToFirst()) {
								station.stationId = c.getLong(0);
								station.favorite = (1 == c.getInt(1));
							}
							c.close();
						}
					}
					
					this.station = station;
					break;
				} else if (-46 == errorCode) {
					// Credentials are needed, ask the user for them
					auth = awaitAuthInfo();
					if (null == auth) {
						// No credentials, or a wake-up from onDestroy, ends the probe with -36
						// instead of probing again. Partial discovery results are kept.
						errorCode = -36;
						this.station = buildStation(mediaProbe);
						break;
					}
				} else {
					// Store partial discovery results
					this.station = buildStation(mediaProbe);
				}
			} while (-46 == errorCode);
			
			// Reached on every exit from the loop, since each break only leaves the loop.
			mediaProbe.release();
			return Integer.valueOf(errorCode);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			int progressCode = ((Integer)values[0]).intValue();
			
			switch (progressCode) {
			case 1:	// Request auth info
				// Skipped when detached; the background thread then stays blocked until onDestroy
				// wakes it.
				if (isAdded()) {
					// State 3 makes the next secondary click deliver the credentials and a primary
					// click dismiss.
					state = 3;
					flipper.setVisibility(View.GONE);
					authPage.setVisibility(View.VISIBLE);
					secondaryButton.setText(R.string.dialog_action_next);
					secondaryButton.setVisibility(View.VISIBLE);
				}
				break;
			case 2:	// Station discovered
				break;
			default:
				break;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Nothing to update once the fragment is detached.
			if (!isAdded()) {
				return;
			}
			
			// Any nonzero code, including -36 after credentials were refused, shows the error
			// page; "add anyways" then opens the editor with the partial station.
			if (0 != result.intValue()) {
				state = 2;
				flipper.setVisibility(View.VISIBLE);
				authPage.setVisibility(View.GONE);
				primaryButton.setEnabled(true);
				primaryButton.setText(R.string.dialog_action_cancel);
				secondaryButton.setText(R.string.dialog_action_add_anyways);
				secondaryButton.setVisibility(View.VISIBLE);	
				messageView.setText("Error " + ErrorMessages.getErrorMessage(getActivity(), result.intValue()).toLowerCase());
				flipper.setDisplayedChild(1);
			} else if (0 < station.stationId && station.favorite) {
				state = 2;
				flipper.setVisibility(View.VISIBLE);
				authPage.setVisibility(View.GONE);
				primaryButton.setEnabled(true);
				primaryButton.setText(R.string.dialog_action_cancel);
				secondaryButton.setText(R.string.dialog_action_add_anyways);
				secondaryButton.setVisibility(View.VISIBLE);	
				messageView.setText(getString(R.string.dialog_message_warn_already_fav_stations));
				flipper.setDisplayedChild(1);
			} else {
				messageView.setText("Complete!");

				// Same -1 sample rate the "add anyways" path sets before opening the editor.
				station.sampleRate = -1;
				EditStationActivity.start(getActivity(), station);
				dismiss();
			}
		}
		
		private Station buildStation(MediaProbe probe) {
			final Station station = new Station();
			
			MediaInfo mediaInfo = probe.getMediaInfo();
			station.playlistUrl = mediaInfo.playlistUri;
			station.playlistMime = mediaInfo.playlistMime;
			
        	// Only when the probed MIME type is not a playlist type does every playlist item URL
        	// become a tag.
        	if (!MediaTypes.isPlaylistMime(station.playlistMime)) {
        		for (PlaylistItem item : probe.getPlaylistItems()) {
        			station.tags.add(item.url);
        		}
        	}
			
			// Title, logo, bitrate and country are copied only when the probe produced item info;
			// otherwise they keep the Station defaults.
			if (null != mediaInfo.mediaItemInfo) {
	            station.title = mediaInfo.resolvedMediaTitle;
	            if (null != pendingUrl) {
            		station.genre = mediaInfo.mediaItemInfo.genre;
	            }
	            station.logoUrl = mediaInfo.mediaItemInfo.logoUrl;
	            station.bitrate = mediaInfo.mediaItemInfo.bitrate;
	            station.country = mediaInfo.mediaItemInfo.country;
			}
			
			return station;
		}
		
		private Credentials awaitAuthInfo() {
			Credentials cred = null;
			// Returns null at once without prompting when detached, which ends the probe with -36.
			if (isAdded()) {
				synchronized (lock) {
					// Publishing while holding the lock means the UI thread's notifyAll, which
					// needs the same lock, cannot run before wait releases it, so the wake-up is
					// not lost.
					publishProgress(Integer.valueOf(1));
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// AsyncTask.cancel(true) interrupts the thread; the code then falls
						// through and reads whatever authInfo holds.
						e.printStackTrace();
					}
					cred = authInfo;
				}
			}
			return cred;
		}
	}

	private TextWatcher urlWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			primaryButton.setEnabled(8 < s.length());
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// button1 is the primary button; any other id here is the secondary one.
			final int id = v.getId();
			
			switch (state) {
			case 0:	// User entered URL
				state = 1;
				flipper.setVisibility(View.VISIBLE);
				authPage.setVisibility(View.GONE);
				primaryButton.setEnabled(true);
				primaryButton.setText(R.string.dialog_action_cancel);
				secondaryButton.setVisibility(View.GONE);
				messageView.setText("");
				flipper.setDisplayedChild(1);

				// If a task is already held in the static field, none is started here.
				if (null == probeTask) {
					// Create a worker thread to gather station info
					probeTask = new ProbeTask();
					probeTask.execute(urlInput.getText().toString());
				}
				
				break;
			case 1:
				// Dismissing leads to onDestroy, which cancels the running probe.
				dismiss();
				break;
			case 2:
				if (R.id.button1 == id) {
					dismiss();
					break;
				}
				
				final Station station;
				if (null != probeTask) {
					// The station from the finished probe, possibly only partly filled after an
					// error.
					station = probeTask.station;
				} else {
					station = null;
				}
				
				station.sampleRate = -1;
				EditStationActivity.start(getActivity(), station);
				dismiss();
				
				break;
			case 3:
				if (R.id.button1 == id) {
					dismiss();
					break;
				}
				
				if (null != probeTask) {
					ProbeTask probe = probeTask;
					final String username = usernameInput.getText().toString();
					final String password = passwordInput.getText().toString();
					// Credentials are built only if at least one field has text; otherwise the
					// waiting thread sees authInfo unchanged.
					if (!CsvUtil.isNullOrEmpty(username) || !CsvUtil.isNullOrEmpty(password)) {
						probe.authInfo = new Credentials(username, password);
					}
					synchronized (probe.lock) {
						// Wakes the background thread in awaitAuthInfo so it probes again with the
						// new credentials.
						probe.lock.notifyAll();
					}
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_add_url, container, false);
		
		flipper = (ViewFlipper)view.findViewById(R.id.viewFlipper);
		urlInput = (EditText)view.findViewById(R.id.editText);
		messageView = (TextView)view.findViewById(R.id.tvMessage);
		
		primaryButton = (DialogButton)view.findViewById(R.id.button1);
		secondaryButton = (DialogButton)view.findViewById(R.id.button2);
		
		primaryButton.setOnClickListener(clickListener);
		secondaryButton.setOnClickListener(clickListener);
		
		urlInput.addTextChangedListener(urlWatcher);
		
		authPage = view.findViewById(R.id.authPage);
		usernameInput = (EditText)view.findViewById(R.id.inputUsername);
		usernameInput.setSingleLine();
		passwordInput = (EditText)view.findViewById(R.id.inputPassword);
		passwordInput.setSingleLine();
		
		usernameInput.setHint(R.string.dialog_hint_username);
		passwordInput.setHint(R.string.dialog_hint_password);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Initialize widget state
		state = 0;
		flipper.setVisibility(View.VISIBLE);
		authPage.setVisibility(View.GONE);
		// Stays disabled until the URL watcher sees more than 8 characters.
		primaryButton.setEnabled(false);
		primaryButton.setText(R.string.dialog_action_next);
		secondaryButton.setVisibility(View.GONE);
		flipper.setDisplayedChild(0);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		if (null != probeTask) {
			ProbeTask probe = probeTask;
			// cancel(true) interrupts the worker and makes isCancelled true, so a finished probe
			// skips the favorites lookup.
			probe.cancel(true);
			// Notify just in case the task is waiting
			synchronized (probe.lock) {
				probe.lock.notifyAll();
			}
			// Clearing the static field lets the next dialog start its own probe.
			probeTask = null;
		}
		super.onDestroy();
	}
	
}
