/*
 * Shows a live station scan run by ScanService. start() logs an analytics event, stores the
 * caller's cursor in a static field and launches the activity. onCreate builds the views, then
 * starts and binds the service. On connect, the listener is registered and the service is either
 * shown its current station or sent the cursor. ScanListener callbacks reach UiHandler, which
 * updates the countdown and a two-view ViewSwitcher on the main thread. The buttons cancel the
 * scan or send messages 4 and 5 to the service handler. onDestroy detaches the listener, cancels
 * only when finishing, and unbinds.
 */
package com.bravetro.xiialive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.DroidLiveLite.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.xiialive.source.AbstractCursorSource;
import com.bravetro.xiialive.service.ScanService;
import com.bravetro.xiialive.widget.CButton;

public class ActivityScan extends BaseActivity implements ServiceConnection
{
	/**
	 * Disposable scan cursor provided by caller
	 */
	private static AbstractCursorSource scanCursor;

	/**
	 * Each call overwrites the shared static cursor, which onCreate checks and onServiceConnected
	 * sends to the service.
	 */
	public static void start(Activity activity, AbstractCursorSource cursor)
	{
		// analytics
		FirebaseAnalytics.getInstance(activity).logEvent("scan_stations", null);

		// init start
		scanCursor = cursor;

		// start activity
		activity.startActivity(new Intent(activity, ActivityScan.class));
	}

	private ViewSwitcher stationSwitcher;

	private String countDownFormat;

	private TextView countDownView;

	private boolean bound;

	private ScanService scanService;

	private UiHandler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);

		// Returning here skips binding, so bound stays false and onDestroy does not unbind.
		if (null == scanCursor)
		{
			Toast.makeText(this, "Invalid scan cursor!", Toast.LENGTH_SHORT).show();
			this.finish(); // close the activity
			return;
		}

		// init
		final int maxDigits = 2;

		// With maxDigits 2 this builds "%02d", so 5 seconds shows as 05.
		countDownFormat = String.format("%%0%dd", maxDigits);

		// This local shadows the field and is copied into it just below.
		TextView countDownView = (TextView) findViewById(R.id.tvCountDown);
		CButton stopButton = (CButton) findViewById(R.id.bScanStop);
		CButton nextButton = (CButton) findViewById(R.id.bScanNext);
		CButton prevButton = (CButton) findViewById(R.id.bScanPrev);

		// assign and/or init
		this.countDownView = countDownView;

		// assign state for restoration
		if (null != savedInstanceState)
		{
			// Restores the countdown text saved by onSaveInstanceState after a recreation.
			countDownView.setText(savedInstanceState.getCharSequence("mCountDown"));
		}

		stopButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		prevButton.setOnClickListener(buttonListener);

		// init animations
		final int animDuration = 500;
		final Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		final Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);

		inAnim.setDuration(animDuration);
		outAnim.setDuration(animDuration);

		ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.vsActiveStationBlock);

		vs.setInAnimation(inAnim);
		vs.setOutAnimation(outAnim);

		// The ViewSwitcher calls makeView for each of its two child views.
		vs.setFactory(new StationViewFactory(vs));

		stationSwitcher = vs;

		uiHandler = new UiHandler();

		// start and bind the scan service
		Intent intent = new Intent(this, ScanService.class);
		// Starting the service as well as binding it keeps it alive after this activity unbinds,
		// so the scan can outlive a recreated activity.
		startService(intent);
		bindService(intent, this, Context.BIND_AUTO_CREATE);

		// bound guards the unbindService call in onDestroy and the button actions.
		this.bound = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so onCreate can restore the countdown text.
		outState.putCharSequence("mCountDown", countDownView.getText());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// unbind service
		if (bound)
		{
			if (null != scanService)
			{
				try
				{
					// Cleared first so service callbacks stop reaching this destroyed activity.
					scanService.listener = null;

					// isFinishing is false on a configuration change, so the scan keeps running
					// and the new instance picks it up in onServiceConnected.
					if (isFinishing())
					{
						scanService.cancel();
					}
				}
				catch (NullPointerException e)
				{
					Log.e("ActivityScan", "doUnbindService()", e);
				}
				catch (IllegalArgumentException e)
				{
					Log.e("ActivityScan", "doUnbindService()", e);
				}
			}

			unbindService(this);
			bound = false;
		}
	}

	/* Manage service connections */

	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		ScanService.LocalBinder b = (ScanService.LocalBinder) binder;
		scanService = b.getService();

		if (null != scanService)
		{
			try
			{
				// sync timeout
				scanService.timeoutMs = AppConfig.getInstance().getScanTimeoutMs();

				// Register the scan listener
				scanService.listener = scanListener;

				// A non-zero state means a scan is already running; its current station is shown
				// with arg1 0, which fills the visible view without switching, instead of starting
				// a new scan.
				final boolean statusRunning = scanService.handler.state != 0;

				if (statusRunning)
				{
					// Scanning service is already running!
					uiHandler.postStation(scanService.handler.currentStation, 0);
				}
				else
				{
					// hand the scan cursor to the service
					Message message = scanService.handler.obtainMessage();
					// The cursor travels as the message object, so the service takes it on its own
					// handler thread.
					message.what = 1;
					message.obj = scanCursor;
					scanService.handler.sendMessage(message);
				}
			}
			catch (NullPointerException e)
			{
				Log.e("ActivityScan", "onServiceConnected()", e);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("ActivityScan", "onServiceConnected()", e);
			}
		}
	}

	public void onServiceDisconnected(ComponentName name)
	{
		Log.w("ActivityScan", "onServiceDisconnected()");
	}

	/* SERVICE EVENT LISTENERS */

	public ScanService.ScanListener scanListener = new ScanService.ScanListener()
	{
		public final void onStationFound(ScanService.TrackInfo station)
		{
			// arg1 0 fills the visible view with no animation.
			uiHandler.postStation(station, 0);
		}

		public final void onStationUpdate(ScanService.TrackInfo station)
		{
			// arg1 -1 fills the hidden view, then handleMessage shows it with showPrevious.
			uiHandler.postStation(station, -1);
		}

		public final void onStationRetry(ScanService.TrackInfo station)
		{
			// arg1 1 fills the hidden view, then handleMessage shows it with showNext.
			uiHandler.postStation(station, 1);
		}

		public final void onFailed(int error)
		{
			// Toasts and finish go through runOnUiThread, which runs this at once on the UI thread
			// or posts it there otherwise.
			Runnable r = new Runnable()
			{
				public void run()
				{
					// Only error -204 gets its own text; every other code is shown in the generic
					// message.
					final int StationsEmpty = -204;

					if (StationsEmpty == error)
					{
						Toast.makeText(getBaseContext(), "No station to scan!", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getBaseContext(), "Unable to scan list! e" + error, Toast.LENGTH_SHORT).show();
					}

					ActivityScan.this.finish();
				}
			};

			// The log line below may run before the posted runnable.
			runOnUiThread(r);
			Log.w("ActivityScan", "OnScanListener.onError() " + error);
		}

		public final void onCountdown(int countdown)
		{
			// Integer division truncates, so 2999 becomes 2.
			uiHandler.updateCountDown(countdown / 1000);
		}
	};

	/* .:: UI HANDLER ::. */

	/**
	 * Updates the countdown and the station views.
	 */
	@SuppressLint("HandlerLeak")
	final class UiHandler extends Handler
	{

		/**
		 * Null tracks are dropped, so handleMessage can read track fields without checks.
		 */
		public final void postStation(ScanService.TrackInfo track, int arg1)
		{
			if (null != track)
			{
				Message message = obtainMessage();
				// View ids double as message codes that handleMessage switches on.
				message.what = R.id.vsActiveStationBlock;
				message.arg1 = arg1;
				message.obj = track;

				sendMessage(message);
			}
		}

		public final void updateCountDown(int secLeft)
		{
			Message message = obtainMessage();
			message.what = R.id.tvCountDown;
			message.arg1 = secLeft;

			sendMessage(message);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			// Runs on the main thread, because the handler was created there in onCreate.
			if (R.id.tvCountDown == msg.what)
			{
				countDownView.setText(String.format(countDownFormat, msg.arg1));
			}
			else if (R.id.vsActiveStationBlock == msg.what)
			{
				ScanService.TrackInfo track = (ScanService.TrackInfo) msg.obj;

				final ViewSwitcher vs = stationSwitcher;
				final View curView;

				// Both 1 and -1 write into the off-screen view, so the switch animates to the new
				// content; any other value overwrites the visible view.
				if (1 == msg.arg1)
					curView = vs.getNextView();
				else if (-1 == msg.arg1)
					curView = vs.getNextView();
				else
					curView = vs.getCurrentView();

				// The holder was attached as the tag by StationViewFactory.makeView.
				StationViews views = (StationViews) curView.getTag();

				views.titleView.setText(track.name);
				views.subTitleView.setText(track.nowPlaying);
				views.bottomView.setText(track.description);

				if (1 == msg.arg1)
				{
					stationSwitcher.showNext();
				}
				else if (-1 == msg.arg1)
				{
					stationSwitcher.showPrevious();
				}
			}
		}
	}

	/* Listeners */

	public View.OnClickListener buttonListener = new View.OnClickListener()
	{

		public final void onClick(View v)
		{
			final int id = v.getId();

			// Stop cancels the scan when the service is connected, then closes the screen even if
			// it is not.
			if (R.id.bScanStop == id)
			{
				if (bound)
				{
					if (null != scanService)
					{
						try
						{
							scanService.cancel();
						}
						catch (NullPointerException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
						catch (IllegalArgumentException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
					}
				}
				finish();
			}
			else if (R.id.bScanNext == id)
			{
				if (bound)
				{
					if (null != scanService)
					{
						try
						{
							// Sends empty message 4 to the service handler; the result arrives
							// back through scanListener.
							scanService.handler.sendEmptyMessage(4);
						}
						catch (NullPointerException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
						catch (IllegalArgumentException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
					}
				}
			}
			else if (R.id.bScanPrev == id)
			{
				if (bound)
				{
					if (null != scanService)
					{
						try
						{
							// Sends empty message 5 to the service handler; updates come back
							// through scanListener.
							scanService.handler.sendEmptyMessage(5);
						}
						catch (NullPointerException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
						catch (IllegalArgumentException e)
						{
							Log.e("ActivityScan", "OnClickListener.mOnClick", e);
						}
					}
				}
			}
		}
	};

	/* VIEW INTERNALS */

	final class StationViewFactory implements ViewSwitcher.ViewFactory
	{
		private ViewGroup parent;

		public StationViewFactory(ViewGroup parentView)
		{
			parent = parentView;
		}

		/**
		 * Inflating with the parent but without attaching gives correct layout params; the
		 * ViewSwitcher adds the view itself.
		 */
		public final View makeView()
		{
			final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = vi.inflate(R.layout.scan_station_item, parent, false);

			StationViews views = new StationViews();
			views.titleView = (TextView) view.findViewById(R.id.titleText);
			views.subTitleView = (TextView) view.findViewById(R.id.subTitleText);
			views.bottomView = (TextView) view.findViewById(R.id.bottomText);
			// Single-line text keeps long station names and song titles from changing the view
			// height during the switch animation.
			views.titleView.setSingleLine();
			views.subTitleView.setSingleLine();
			views.bottomView.setSingleLine();
			view.setTag(views);

			return view;
		}
	}

	/**
	 * Holds the three text views of one switcher child, so handleMessage does not look them up
	 * again.
	 */
	final class StationViews
	{
		public TextView titleView, subTitleView, bottomView;
	}

}
