/*
 * Starts and stops the BAL library layer for a host app and relays its Wi-Fi events to an app
 * listener. The host sets names, directories, credentials and flags, then calls onCreate, which
 * runs StartTelnedex: in the background it copies bundled raw resource files into the data dir,
 * and back on the main thread it either builds the BAL through createServiceEnvironment or
 * broadcasts ACTION_BAL_INIT_FAILED. The BAL is given two handler objects that read this helper's
 * fields: one supplies credentials, the other turns network events into calls on
 * OnTelnedexEventListener. onDestroy cancels the startup task and destroys the factory instance,
 * so it expects onCreate to have run first.
 */
package com.telnedex.boingolib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.DroidLiveLite.R;

import com.telnedex.bal.base.external.BALFeatures;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineShutdownFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.external.CredentialsEvents;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.bal.wifi.external.TelnedexAppLayer;
import com.telnedex.bal.wifi.external.TelnedexAppLayerFactory;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.bal.wifi.external.DefaultWiFiEventHandler;
import com.telnedex.bal.wifi.external.NetworkSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TelnedexHelper {
  private static final String TAG = "Telnedex";

  /**
   * Used for system services, raw resources, the package name and broadcasts, and held for the
   * helper's whole lifetime.
   */
  Context mContext;
  // Credentials have an option of being supplied by the Telnedex client application
  Credentials mCredentials;

  /**
   * Stays null until createServiceEnvironment succeeds; the setters only push live settings once
   * it is set, and the handler's trace calls dereference it.
   */
  TelnedexAppLayer mBAL = null;

  private CredentialsEventHandler mCredentialsEventHdlr = null;
  private NetworkEventsAutoHandler mNetworkEventsAutoHdlr = null;

  /**
   * These values are read once, when the BAL is built, so changing them through the setters after
   * creation does not reach the BAL.
   */
  private String mAppName;
  private String mAppVersion;
  String mAppDataDir;
  private String mAppTraceDir;
  private String mAppLanguage;
  /**
   * Forced to false in createServiceEnvironment, so the trace flag bit is never added to the
   * features.
   */
  private boolean mTracelogEnabled;
  /**
   * Chooses the base feature value at creation; after creation setAutoConnectEnabled pushes it to
   * the live settings instead.
   */
  private boolean mAutoConnectEnabled;
  /**
   * Applied to the BAL's network settings right after creation and again on each later setter
   * call.
   */
  private boolean mCellularDataUsage;

  /**
   * Created by onCreate and cancelled by onDestroy, so onDestroy needs onCreate to have run.
   */
  private StartTelnedex mStartTelnedex = null;
  /**
   * Fallback that CredentialsEventHandler returns whenever no credentials have been set.
   */
  Credentials DEFAULT_CREDENTIALS;
  
  /**
   * May be null; every handler callback checks it before notifying.
   */
  OnTelnedexEventListener mOnTelnedexEventListener;

  /**
   * Only stores the context and builds the fallback credentials; nothing starts until onCreate.
   */
  public TelnedexHelper(Context context) {
    mContext = context;
    DEFAULT_CREDENTIALS = new Credentials("TELNEDEX_USERNAME_PLACEHOLDER", "TELNEDEX_PASSWORD_PLACEHOLDER");
  }

  public void setAppName(String appName) {
    mAppName = appName;
  }

  public void setAppVersion(String appVer) {
    mAppVersion = appVer;
  }

  public void setAppDataDir(String appDataDir) {
    mAppDataDir = appDataDir;
  }

  public void setAppTraceDir(String appTraceDir) {
    mAppTraceDir = appTraceDir;
  }

  /**
   * The value goes into the language slot of the BAL init data.
   */
  public void setAppLanguageDir(String appLangDir) {
    mAppLanguage = appLangDir;
  }

  /**
   * A null or empty user clears the credentials so the handler falls back to DEFAULT_CREDENTIALS;
   * the password is kept as given, even if null.
   */
  public void setCredentials(String user, String passwd) {
    if (user != null && user.length() > 0) {
      mCredentials = new Credentials(user, passwd);
    }
    else {
      mCredentials = null;
    }
  }

  /**
   * Before the BAL exists the value is only stored and takes effect through the feature flags in
   * createServiceEnvironment. Afterwards it sets both free and Telnedex auto-connect in the live
   * settings, but the BAL's feature flags stay as they were.
   */
  public void setAutoConnectEnabled(boolean autoConnectState) {
    mAutoConnectEnabled = autoConnectState;
    if (mBAL != null) {
      NetworkSettings networkSettings = mBAL.getNetworkMgmt().getSettings();
      networkSettings.setAutoConnectFreeEnabled(autoConnectState);
      networkSettings.setAutoConnectTelnedexEnabled(autoConnectState);
    }
  }

  /**
   * Stores the choice and, once the BAL exists, applies it to live settings;
   * createServiceEnvironment calls this again after creation so a value set earlier takes effect
   * then.
   */
  public void setUseCellularForBackgroundTasks(boolean cellularState) {
    mCellularDataUsage = cellularState;
    if (mBAL != null) {
      NetworkSettings settings = mBAL.getNetworkMgmt().getSettings();
      settings.setUseCellularForBackgroundTasks(cellularState);
    }
  }

  public void setOnTelnedexEventListener(OnTelnedexEventListener listener) {
    mOnTelnedexEventListener = listener;
  }

  /**
   * AsyncTask.execute must be called on the main thread and a task instance can run only once, so
   * each call builds a new StartTelnedex.
   */
  public void onCreate() {
    mStartTelnedex = new StartTelnedex(this);
    mStartTelnedex.execute();
  }

  /**
   * Returns true only when the BAL could not be created, after broadcasting
   * ACTION_BAL_INIT_FAILED; it returns false both on success and when a BAL already exists, which
   * makes repeat calls no-ops.
   */
  final boolean createServiceEnvironment() {
    boolean initFailed = false;
    Context context = mContext;

    if (mBAL == null) {
      // always disabling trace log.
      mTracelogEnabled = false;

      /* Feature flags the BAL should initialize with;
       * more features are enabled when AutoConnect is enabled.
       */
      int baseFeatures;
      int balFeatures;

      if (mAutoConnectEnabled) {
        // Auto-connect picks the larger feature value (13) over the plain one (1); the value is
        // passed to BALFeatures unchanged.
        baseFeatures = 13;
      }
      else {
        baseFeatures = 1;
      }

      // Because mTracelogEnabled was just cleared, this branch never runs and balFeatures equals
      // baseFeatures, e.g. 13 with auto-connect on and 1 with it off.
      if (mTracelogEnabled) { 
        balFeatures = baseFeatures | 2;
      }
      else {
        balFeatures = baseFeatures;
      }

      // create a balfeatures object with flag settings
      final BALFeatures features = new BALFeatures(balFeatures);

      // On Android, getDeviceId below requires the host app to hold the phone-state permission.
      TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      // Create Credentials Event Handler using this service
      mCredentialsEventHdlr = new CredentialsEventHandler(this);

      // Create NetworkEvents AUTOHandler using this service
      mNetworkEventsAutoHdlr = new NetworkEventsAutoHandler(this);

      // Create TelnedexAppLayerInitData
      final TelnedexAppLayerInitData initData = new TelnedexAppLayerInitData(
          mAppDataDir, 
          mAppTraceDir, 
          mAppName, 
          mAppVersion, 
          mAppLanguage,
          mContext.getPackageName(),
          features, 
          telManager.getDeviceId(), 
          context,
          mCredentialsEventHdlr,
          mNetworkEventsAutoHdlr);

      TelnedexAppLayer bal = null;
      try {
        // Any exception from the factory is caught and printed, leaving bal null so the failure
        // path below runs.
        bal = TelnedexAppLayerFactory.instance(initData);
      }
      catch(Exception e) {
        String msg = "onCreate() - BAL instantiation exception e = " + e;
        e.printStackTrace();
      }
      mBAL = bal;

      if (mBAL != null) {
        MiscUtils.traceLogMessage("BWS, onCreate() - BAL created successfully .");
        // Reapplies the stored cellular choice now that mBAL is set, since calls made before
        // creation only stored the value.
        setUseCellularForBackgroundTasks(mCellularDataUsage);
      }
      else {
        initFailed = true;

        // Same action StartTelnedex broadcasts when resource copying fails, so receivers see one
        // failure action for both causes.
        Intent localIntent= new Intent();
        localIntent.setAction(TelnedexLibConstants.ACTION_BAL_INIT_FAILED);
        mContext.sendBroadcast(localIntent, null);
      }
    }

    return initFailed;
  }

  /**
   * Cancels the startup task, interrupting it if running, then destroys the shared BAL instance
   * through the factory; each shutdown failure is only logged.
   */
  public void onDestroy() {
    mStartTelnedex.cancel(true);
    MiscUtils.traceLogMessage("BLS, onDestroy(), quit servicelooper");

    try {
      TelnedexAppLayerFactory.instanceDestroy();      
    } catch (EngineShutdownFailedException e) {
      MiscUtils.traceLogMessage("BLS, onDestroy(), shutdown exception ");
    } catch (IllegalStateException e) {
      MiscUtils.traceLogMessage("BLS, onDestroy(), Illegal state exception ");
    } catch(InterruptedException e ) {
      MiscUtils.traceLogMessage("BLS, onDestroy(), shutdown interrupted ");
      // Restores the interrupt flag so code further up the stack can still see the interruption.
      Thread.currentThread().interrupt();
    }
    MiscUtils.traceLogMessage("BLS, onDestroy(), BAL instance destroyed");
  }

  public NetworkEventsAutoHandler getNetworkEventsAutoHandler() {
    return mNetworkEventsAutoHdlr;
  }

  /**
   * Copies all required resource files from the resource bundle to the application data_dir path (dataDir)
   */
  final boolean copyResourceFilesToDevice(final Context context, String dataDir) {
    boolean copyfailed = false;

    // Create data dir path
    File datadirPath = new File(dataDir);
    // The mkdirs result is ignored; a directory that could not be made surfaces later as an
    // exception from opening the output file.
    datadirPath.mkdirs();

    // The trace dir is optional; if setAppTraceDir was never called it stays null and is skipped.
    if (mAppTraceDir != null) {
      File traceDir = new File(mAppTraceDir);
      traceDir.mkdirs();
    }

    try {
      // Check for existence of def.xml file in the root data_dir.
      // If not copy it from the resource directory.
      File filePath = new File(dataDir, TelnedexLibConstants.DEF_XML);
      if (!filePath.exists()) {
        copyFileFromResourceToDevice(context, R.raw.def, filePath);
      }

      // Check for existence of caps.xml file in the root data_dir.
      // If not copy it from the resource directory.
      filePath = new File(dataDir, TelnedexLibConstants.CAPS_XML);
      if (!filePath.exists()) {
        copyFileFromResourceToDevice(context, R.raw.caps, filePath);
      }

      // Check for existence of sdk.properties file in the root data_dir.
      // If not copy it from the resource directory.
      filePath = new File(dataDir, TelnedexLibConstants.SDK_PROPERTIES);
      if (!filePath.exists()) {
        copyFileFromResourceToDevice(context, R.raw.sdk, filePath);
      }

      // Check for existence of bal.properties file in the root data_dir.
      // If not copy it from the resource directory.
      filePath = new File(dataDir, TelnedexLibConstants.BAL_PROPERTIES);
      if (!filePath.exists()) {
        copyFileFromResourceToDevice(context, R.raw.bal, filePath);
      }

      // Check for existence of freeexclusions.dat file in the root data_dir.
      // If not copy it from the resource directory.
      filePath = new File(dataDir, TelnedexLibConstants.FREE_EXCL_DAT);
      if (!filePath.exists()) {
        copyFileFromResourceToDevice(context, R.raw.freeexclusions, filePath);
      }
    } catch (Exception e) {
      String msg = "Exception : " + e.getMessage();
      Log.e(TAG, msg, e);
      copyfailed = true;
    }

    return copyfailed;
  }

  /**
   * Copy a file from the resource bundle in to the application data dir.
   */
  private void copyFileFromResourceToDevice(Context context, int resourceId, File destFile) throws IOException {
    Resources resources = context.getResources();
    BufferedInputStream fs = new BufferedInputStream(resources.openRawResource(resourceId));
    BufferedOutputStream outStream = null;
    boolean copied = false;
    try {
      outStream = new BufferedOutputStream(new FileOutputStream(destFile));

      // Copy the file contents from the resource bundle in to the destination file
      byte[] telnedexBuffer = new byte[2000];
      int dataRead = 0;
      while ((dataRead = fs.read(telnedexBuffer)) != -1) {
        outStream.write(telnedexBuffer, 0, dataRead);
      }

      outStream.flush();
      outStream.close();
      // Set only after a successful flush and close, so a failure in either also triggers the
      // cleanup below.
      copied = true;
    } finally {
      if (!copied) {
        if (outStream != null) {
          try {
            outStream.close();
          } catch (IOException e) {
          }
        }
        destFile.delete();
      }
      fs.close();
    }
  }

  /**
   * Answers the BAL's credential requests from the helper's current fields, so setCredentials
   * takes effect on the next request even after the BAL exists; only the username is logged.
   */
  static final class CredentialsEventHandler implements CredentialsEvents {

    final TelnedexHelper helper;
  
    CredentialsEventHandler(TelnedexHelper telnedexHelper) {
      helper = telnedexHelper;
    }

    public final Credentials onGetCredentials() {
      Credentials retCreds;
      if (helper.mCredentials == null) {
        retCreds = helper.DEFAULT_CREDENTIALS;
      }
      else {
        retCreds = helper.mCredentials;
      }

      String msg = "onGetCredentials, mCredentials; user = " + retCreds.getUsername();
      MiscUtils.traceLogMessage(msg);

      return retCreds;
    }

  }

  /**
   * Receives BAL Wi-Fi events, keeps a small connect state across them and forwards selected
   * events to the helper's listener.
   */
  public static final class NetworkEventsAutoHandler extends DefaultWiFiEventHandler {

    final TelnedexHelper helper;
    /**
     * Set by onAutoConnectStart and cleared at the end of each onConnectComplete, so it tells
     * whether the current attempt began as auto-connect.
     */
    boolean mAutoConnectStarted = false;
    /**
     * Goes true on each progress event and false on each completion.
     */
    boolean mConnectInProgress = false;
    /**
     * Cleared when progress is at index 1 or below, and set by onConnectComplete unless the status
     * is one of the excluded codes.
     */
    boolean mConnectCompleted = false;

    public NetworkEventsAutoHandler(TelnedexHelper telnedexHelper) {
      helper = telnedexHelper;
    }

    /**
     * Defers to DefaultWiFiEventHandler; only the single-argument overload below notifies the
     * listener.
     */
    public final void onNetworkAvailable(int networkType, String arg1) {
      String msg = "onNetworkAvailable() -> network type=" + 
          networkType + " arg1=" + arg1;
    
      super.onNetworkAvailable(networkType, arg1);
    }

    @Override
    public final void onConnectProgress(int networkType, String name, int networkIndex, int networkCount) {
      super.onConnectProgress(networkType, name, networkIndex, networkCount);
    }

    /**
     * Maps the type to a log name and tells the listener whether a network is available: only
     * types 3 and 4 give true, while 0, 1, 2 and any other type give false.
     */
    public final void onNetworkAvailable(int networkType) {
      String name = "??";
      boolean result = false;

      MiscUtils.traceLogMessage("BWS, OnNetWorkAvailable- received networkType :" + networkType);

      switch (networkType) {
        case 0:
          name = "NETWORK_QUALITY_NONE";
          break;
        case 1: // FALL_THROUGH
        case 2:
          name = "NETWORK_QUALITY_CERTIFIED";
          break;
        case 3: // FALL_THROUGH
        case 4:
          result = true;
          name = "NETWORK_QUALITY_UNVERIFIED";
          break;
      }

      if (helper.mOnTelnedexEventListener != null) {
        helper.mOnTelnedexEventListener.onNetworkAvailable(result);
      }
    
      String msg = "onNetworkAvailable() -> network type=" + 
          networkType + " name=" + name;
    }

    /**
     * Sets the flag before notifying so the later progress and completion events for this attempt
     * report true.
     */
    public final void onAutoConnectStart() {
      mAutoConnectStarted = true;
      if (helper.mOnTelnedexEventListener != null) {
        helper.mOnTelnedexEventListener.onAutoConnectStart();
      }
    }

    public final void onConnectProgress(int networkType, int networkIndex,
        int networkCount) {
      // A progress index of 1 or below clears the completion flag left by an earlier attempt.
      if (networkIndex <= 1) {
        mConnectCompleted = false;
      }


      String msg = "onConnectProgress() -> networkType=" + 
          networkType + " networkIndex=" + networkIndex +  " networkCount=" + 
          networkCount;
      mConnectInProgress = true;

      // Notify connect progress event to caller
      if ( (networkType == 3 || 
          networkType == 4) && 
          helper.mOnTelnedexEventListener != null)  {
        // Only types 3 and 4 reach the listener, the same types onNetworkAvailable reports as
        // available; the flag tells it whether the attempt is automatic.
        helper.mOnTelnedexEventListener.onConnectProgress(mAutoConnectStarted, networkIndex, networkCount);
      }
    }

    public final void onConnectComplete(int status, ConnectInfo connectInfo) {
      String msg = "onConnectComplete() -> statusCode=" + status + 
          " mAutoConnectStarted=" + mAutoConnectStarted ;
      MiscUtils.traceLogMessage("BWS, onConnectComplete, statusCode = " + status + 
          "; autoconnectStarted = " + mAutoConnectStarted);

      // Notify connect completed event to caller unless the status is one of these codes
      if (status != -38 && 
          status != -36 && 
          status != -24) {
        // Statuses -38, -36 and -24 neither set this flag nor notify the listener; e.g. status 0
        // notifies and -36 does not.
        mConnectCompleted = true;
        if (helper.mOnTelnedexEventListener != null)  {
          helper.mOnTelnedexEventListener.onConnectComplete(mAutoConnectStarted);
        }
      }

      mConnectInProgress = false;

      // log a failed auto-connect attempt
      if ( (mAutoConnectStarted || status == -30 ) && 
          status != -30 && 
          mAutoConnectStarted == true ) {


        // The enclosing test reduces to mAutoConnectStarted and status not -30, so a warning is
        // logged for an auto-connect attempt unless the status is 0, -48 or -30; e.g. -24 after
        // onAutoConnectStart logs, and a manual connect never does.
        if(status != 0 && status != -48) {
          Log.w(TelnedexHelper.TAG, "onConnectComplete() -> Auto connect failed! status=" + status);
        }
      }

      // Reset after every completion, so the next attempt counts as automatic only if
      // onAutoConnectStart fires again.
      mAutoConnectStarted = false;
    }

    public final void onNetworkDisassociated(String arg0, String arg1) {

    }

    /**
     * Maps the state to a name for logging only; states outside 0 to 5 keep the placeholder name,
     * and nothing is forwarded to the listener.
     */
    public final void onInternetStateChange(final int state, final int networkType) {
      String stateName = "????";
      MiscUtils.traceLogMessage("BWS, onInternetStateChange, newState= " + state);

      switch (state) {
        case 0:
          stateName = "INTERNET_STATE_ONLINE_FREE";
          break;
        case 1:
          stateName = "INTERNET_STATE_ONLINE_TELNEDEX";
          break;
        case 2:
          stateName = "INTERNET_STATE_OFFLINE";
          break;
        case 3:
          stateName = "INTERNET_STATE_NO_NETWORKS";
          break;
        case 4:
          {
            stateName = "INTERNET_STATE_WIFI_OFF";

            MiscUtils.traceLogMessage("Received WiFi OFF event from BAL...");
          }
          break;
        case 5:
          {
            stateName = "INTERNET_STATE_WIFI_ON";
            MiscUtils.traceLogMessage("Received WiFi ON event from BAL/SDK");
          }
          break;
      }

      String msg = "onInternetStateChange() -> newState=" + state +
          " newStateName=" + stateName + " mostPreferredNetworkType=" + networkType;
    }

    public final void onScreenOnUpdateStart() {

    }

    public final void onScreenOnUpdateComplete() {
    
    }

    /**
     * Synchronized on the handler; writes a trace line through mBAL and answers null.
     */
    public final synchronized String onAsk(int arg0, String arg1, int arg2) {
      helper.mBAL.getBaseServicesMgmt().writeTrace("BLS", "onAsk() - Implementation not needed");

      return null;
    }

    /**
     * Synchronized on the handler; writes a trace line through mBAL and answers 0.
     */
    public final synchronized int onTell(int arg0, String arg1, int arg2) {
      helper.mBAL.getBaseServicesMgmt().writeTrace("BLS", "onTell() - Implementation not needed");

      return 0;
    }

    public final void onLoginFailureBMSResponse(BMSResponseLoadTag arg0) {
      helper.mBAL.getBaseServicesMgmt().writeTrace("BLS", "onLoginFailureBMSResponse() - Not needed ");
    }

    public final void onPreBMSResponse(BMSResponseLoadTag arg0) {
      helper.mBAL.getBaseServicesMgmt().writeTrace("BLS", "onPreBMSResponse() - Not needed ");
    }

    public final void onCaptchaRequired(String arg0, String arg1, String arg2) {
      helper.mBAL.getBaseServicesMgmt().writeTrace("BLS", "onCaptchaRequired() - Not needed ");
    }

  }

  /**
   * Runs the resource copy off the main thread and finishes setup in onPostExecute, which Android
   * delivers on the main thread.
   */
  static class StartTelnedex extends AsyncTask<Void, Void, Boolean> {
    final TelnedexHelper helper;

    StartTelnedex(TelnedexHelper telnedexHelper) {
      helper = telnedexHelper;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // setAppDataDir must be called before onCreate, since this path is used to build a File.
      return helper.copyResourceFilesToDevice(helper.mContext, helper.mAppDataDir);
    }
  
    @Override
    protected void onPostExecute(Boolean result) {
      // False means every copy step succeeded, so BAL creation proceeds; a creation failure is
      // broadcast inside createServiceEnvironment.
      if (result == false) {
        helper.createServiceEnvironment();
      }
      else {
        Intent localIntent = new Intent();
        localIntent.setAction(TelnedexLibConstants.ACTION_BAL_INIT_FAILED);
        helper.mContext.sendBroadcast(localIntent, null);
      }
    }

  }
}
