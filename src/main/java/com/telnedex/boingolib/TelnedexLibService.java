package com.telnedex.boingolib;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telnedex.bal.base.external.BALFeatures;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.external.CredentialsEvents;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.bal.wifi.external.TelnedexAppLayer;
import com.telnedex.bal.wifi.external.TelnedexAppLayerFactory;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.bal.wifi.external.DefaultWiFiEventHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelnedexLibService extends Service
{
    private final static String TAG = "TelnedexLibService";
	private static final long NOTIFY_THRESHOLD = 600000; // in milliseconds (10 minutes)
    /**
     * Sentinel meaning "no argument" in arg1. The handler leaves out the autoconnect_error extra
     * when arg1 equals it, so a real status code of -2 cannot be told apart from no code.
     */
    private final static int MSGHANDLER_DEFAULT_VALUE = -2;
	
    /**
     * Member declarations
     */
	TelnedexAppLayer mBAL = null;
   
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    // These signatures will be used for looking up and using the needed APIs if present in Android runtime
    private static final Class<?>[] mSetForegroundSignature = new Class[] {boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, 	Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};
    
    /// Looper of the custom thread running the service message loop
    private volatile Looper mServiceLooper = null;
    private volatile ServiceHandler mServiceHandler = null;
    private HandlerThread  mMsgHandlerThread = null;
    
    /// Shared preferences accessor
    SharedPreferences mSharedSettings = null;
    SharedPreferences.Editor mSettingsEditor = null;
    
    /// Instance of the CredentialsEvents implementation
    private CredentialsEventHandler mCredentialsEventHdlr = null;
    
    /// Instance of the network events implementation
    private NetworkEventsAutoHandler mNetworkEventsAutoHdlr = null;

    /// The application context from host application that will BoingWiFi API
    Context mContext;
    
    /// Credentials object acces by Manager
    Credentials mCredentials;
    
    /// Intent
    Intent mainActivityIntent = null;
    
    /**
     *  The host identifier sent from the SDK, used for our auth API
     */
    private String mIdentifier;
    
    /**
     * Default password used together with the host identifier.
     */
    private String DEFAULT_PASSWORD = "default";
    
    /**
     * The name of the application that will use the TelnedexAppLayer
     */
    private String mAppName;
	
	/**
     * The version of the application that will use th TelnedexAppLayer
	 */
	private String mAppVersion;
	
	/**
     * The full path and name of the directory for the persistent data that will be used by the engine after TelnedexAppLayerFactory.instance() is called
	 */
	private String mAppDataDir;
	
	/**
     * The full path and name of the directory for the trace data that will be used by the engine after TelnedexAppLayerFactory.instance() is called
	 */
	private String mAppTraceDir;
	
	/**
     * The language the application is written in
	 */
	private String mAppLanguage;
		
	/**
	 * The flag to indicate the usage of Cellular data
	 */
	private boolean mCellularDataUsage;
	
	/**
	 * The flag to indicate whether trace logging is enabled
	 */
	private boolean mTracelogEnabled;
	
	/**
	 *  Data bundle from Manager
	 */
	private Bundle mHostBundle = null;
	
	/**
     * class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service instance itself, which only a client in the same process can use.
         */
        public TelnedexLibService getService() {
            // Return this instance of LocalService so clients can call public methods
            return TelnedexLibService.this;
        }
    }
    
    /**
     * These commands will be processed in the TelnedexWiFi service's message loop
     */
    enum ServiceCommands 
    {
    	/**
    	 * Ordinals are the message IDs sent to ServiceHandler. Its last branch catches every
    	 * ordinal from TSCommandConnectProgress up, so reordering or inserting constants changes
    	 * which commands broadcast. A constant appended at the end also falls into that broadcast
    	 * branch.
    	 */
    	TSCommandNone,
        TSCommandTelnedexAvailable,
        TSCommandFreeAvailable,
        TSCommandNoNetworkAvailable,
        TSCommandWifiOff,     
        TSCommandWifiOn,     
        TSCommandTelnedexConnected,
        TSCommandFreeConnected,
        TSCommandConnectProgress,
        TSCommandOnScreenStartUpdate,
        TSCommandOnScreenEndUpdate,
        TSCommandAutoConnectStarted,
        TSCommandPreBMSResponse,
        TSCommandLoginfailureBMS,
        TSCommandCaptcha,
        TSCommandAsk,
        TSCommandAutoconnectFailed,
        TSCommandAutoconnectCompleted,
        TSCommandConnectFailed,
        
    };
       
    /**
	 * The Service doesn't know which 2.x system it is running on. This checks if a 
	 * the system supports that particular call and wraps it, triggering the use of 
	 * it if it is available.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	
	/**
	 * The Service doesn't know which 2.x system it is running on. To use package
	 * wrapper we construct the arguments it might need
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

    /**
     * 
     * Invokes the given method reflectively on this service, logging any failure.
     */
    private void invokeMethod(Method method, Object[] args) 
    {
    	try 
        {
    		// Failures thrown by the invoked method or by access checks are only logged, so
    		// callers cannot tell whether the call took effect.
    		method.invoke(this, args);
    		
        } 
    	catch (InvocationTargetException e) 
        {
    		Log.w("ApiDemos", "Unable to invoke method", e);
    		
        } 
    	catch (IllegalAccessException e) 
        {
    		Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int id, Notification notification) 
    {
    	// If we have the new startForeground API, then use it.
    	if (mStartForeground != null) 
        {
    		// The argument arrays are reused across calls instead of being allocated each time.
    		mStartForegroundArgs[0] = Integer.valueOf(id);
    		mStartForegroundArgs[1] = notification;
    		invokeMethod(mStartForeground, mStartForegroundArgs);
    		return;
        }

    	//	Fall back on the old API.
    	if (mSetForeground != null)
    	{
    		mSetForegroundArgs[0] = Boolean.TRUE;
    		invokeMethod(mSetForeground, mSetForegroundArgs);
    	}
    }

	
	/**
	 * This method lookup the methods for setting the service in foreground, using the APIs
	 * available based on the runtime.
	 */
	private void setServiceForegroundFlag() 
    {
		try 
		{
			// Both methods are looked up in one try. If either is missing, both are cleared and
			// startForegroundCompat falls back to setForeground.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			
		} 
		catch (NoSuchMethodException e) 
		{
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
	
	    try 
	    {
	    	// Looked up separately. If it is absent, mSetForeground stays null and the fallback in
	    	// startForegroundCompat does nothing.
	    	mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        
	    } 
	    catch (NoSuchMethodException e) 
	    {
	    	// Not available on this platform; left unset.
	    }
	}
	
    
    @Override
    public void onCreate() 
    {
    	// call createServiceEnvironment() only if mHostBundle is filled
		if (mHostBundle != null) 
		{
			/// Create the service environment if it is not already created
			createServiceEnvironment();
		}
    }

	private void createServiceEnvironment() {
		// Create the background thread that will manage the background service messages.
        mMsgHandlerThread = new HandlerThread("TelnedexWiFiService");
        mMsgHandlerThread.start();
        
        mContext = getApplicationContext(); 
        
        mSharedSettings = getSharedPreferences("com.telnedex.boingowifi.TelnedexWiFiSettings", Context.MODE_PRIVATE);
        mSettingsEditor = mSharedSettings.edit();
        
        setServiceForegroundFlag();
        
        mainActivityIntent = new Intent(); 
        
        // set BALFeatures set based on modules needed for supporting Telnedex WiFi
        BALFeatures balCommands = new BALFeatures (15);
		
		
		mTracelogEnabled = true;
        // getLooper() blocks until the thread started above has prepared its looper, so start()
        // must come before this call.
        mServiceLooper = mMsgHandlerThread.getLooper();
        mServiceHandler  = new ServiceHandler(mServiceLooper);

        // Device id is passed to BAL in the init data
        TelephonyManager tPhone = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
          
        mCredentialsEventHdlr = new CredentialsEventHandler ();
        
        mNetworkEventsAutoHdlr = new NetworkEventsAutoHandler ();
        
        // Credentials object returned by the credentials event handler
        mCredentials = new Credentials(mIdentifier, DEFAULT_PASSWORD);

        // BAL receives both event handlers here and may call back into them. Their callbacks use
        // mServiceHandler, mainActivityIntent and mSettingsEditor, so all three are created above,
        // before this point. getDeviceId() needs the READ_PHONE_STATE permission.
        TelnedexAppLayerInitData initData = new TelnedexAppLayerInitData (mAppDataDir, 
        		mAppTraceDir,
        		mAppName, 
				mAppVersion, 
				mAppLanguage, 
				mContext.getApplicationContext().getPackageName(), 
				balCommands, 
				tPhone.getDeviceId(),
        		mContext,
                mCredentialsEventHdlr,
                mNetworkEventsAutoHdlr);
        
        try
        {
			// Any exception leaves mBAL unchanged; on the first run that is null, which takes the
			// failure path below.
			mBAL = TelnedexAppLayerFactory.instance(initData);
		} 
        catch (Exception e)
		{
        	String sDebug = "onCreate() - BAL instantiation exception e = " + e;
        	e.printStackTrace();
		}
		
        /// If BAL did not init properly because of exception thrown, stop self and send a broadcast to the TelnedexWiFi application
		if (mBAL == null)
        {
        	// stopSelf() only asks the system to stop the service and returns, so the failure
        	// broadcast below is still sent and onDestroy runs later.
        	stopSelf();

        	// Broadcast intent when BAL init fails
			Intent balInitFailed = new Intent();
			balInitFailed.setAction("com.telnedex.boingowifi.BALINIT_FAILED");
			mContext.sendBroadcast(balInitFailed, null);
        }
        else
        {
            MiscUtils.traceLogMessage("BWS, onCreate() - BAL created successfully .");
            
            // Passes the cellular flag from the host bundle to BAL. This happens only here because
            // the setter dereferences mBAL.
            setUseCellularForBackgroundTasks(mCellularDataUsage);

            Intent serviceStarted = new Intent(TelnedexLibConstants.ACTION_SERVICE_STARTED);
            serviceStarted.addCategory(TelnedexLibConstants.CATEGORY_TELNEDEX_LIB);
            mContext.sendBroadcast(serviceStarted, null);
        }
	}

	@Override
    public void onDestroy() 
    {
        // Looper.quit() discards messages still queued, so pending broadcasts are dropped before
        // BAL is destroyed below.
        if (mServiceLooper != null)
        	mServiceLooper.quit();
        
        if (mMsgHandlerThread != null && mMsgHandlerThread.isAlive())
			mMsgHandlerThread.quit();

        MiscUtils.traceLogMessage("BLS, onDestroy(), quit servicelooper");
    	
        // The listed shutdown failures are ignored so that the final trace is still written.
        try
        {
    		TelnedexAppLayerFactory.instanceDestroy();
    		
        }catch ( TelnedexAppLayerExceptions.EngineShutdownFailedException e )
        {
        	MiscUtils.traceLogMessage("BLS, onDestroy(), shutdown exception ");
        }
        catch (IllegalStateException ise)
        {
        	MiscUtils.traceLogMessage("BLS, onDestroy(), Illegal state exception ");
        }
        catch ( InterruptedException ie )
        {
        }
        
    	MiscUtils.traceLogMessage("BLS, onDestroy(), BAL instance destroyed");
    }
    
    @Override
    public  int onStartCommand (Intent intent, int flags, int startId)
    {
    	super.onStartCommand(intent, flags, startId);

		// The intent will contain the newly passed bundle of initiation data from 
    	// the telnedex library. Set mBundle to the "bundle_initdata_extra" from the intent	
    	Bundle bundle = null;
		// With START_STICKY the system may restart the service with a null intent. These checks
		// then leave mHostBundle as it was.
		if (intent != null)
			bundle = intent.getExtras();
			
    	if(bundle!=null){
    		mHostBundle = bundle.getBundle("bundle_initdata_extra");
    	}
    	
        if(mHostBundle != null){
        	/// Get the name of the application that will use the TelnedexAppLayer
    		mAppName = mHostBundle.getString("application_name");
    		
    		/// Get the version of the application that will use the TelnedexAppLayer
    		mAppVersion = mHostBundle.getString("application_version");
    		
    		/// Get the full path of the directory for the persistent data that will be used by the engine after TelnedexAppLayerFactory.instance() is called
    		mAppDataDir = mHostBundle.getString("application_datadir");
    		
    		/// Get the full path of the directory for the trace data that will be used by the engine after TelnedexAppLayerFactory.instance() is called
    		mAppTraceDir = mHostBundle.getString("application_tracedir");
    		
    		/// Get the language the application is written in
    		mAppLanguage = mHostBundle.getString("application_language");			
    		
    		/// Get the flag indicating Cellular data will be used for background tasks such as BMS calls, Auth calls or networks pre-scan calls
    		mCellularDataUsage = mHostBundle.getBoolean("appcellular_usage");
    		
    		/// Get the external identifier passed in the intent
        	mIdentifier = mHostBundle.getString("application_identifier");
    	}
        
        
  		/// Create the service environment once; later starts reuse its thread and BAL
  		if (mMsgHandlerThread == null)
  			createServiceEnvironment();
    	        
        // Asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        return mBinder;
    }

    /**
     * Send a message to the handler with an ID and an argument.
     */
    final void postMessageToHandler(int msgID, int arg1)
    {
        Message msg = mServiceHandler.obtainMessage();
	    msg.what = msgID;
	    msg.arg1 = arg1;
	    mServiceHandler.sendMessage(msg);
	    
	    MiscUtils.traceLogMessage("Service, postMessageToHandler, id = " + msgID + " arg1 = " + arg1);
    }
    
    /**
     * Send a message to the handler with just the ID.
     */
    private void postMessageToHandler(int msgID)
    {
        postMessageToHandler(msgID, MSGHANDLER_DEFAULT_VALUE);
    }

    /**
     * Send a message to the handler with an ID and the intent to broadcast.
     */
    private void postIntentToHandler(int msgID, Intent intent)
    {
        Message msg = mServiceHandler.obtainMessage(msgID, MSGHANDLER_DEFAULT_VALUE, 0, intent);
        mServiceHandler.sendMessage(msg);
    }

    /** 
     * Handler of incoming messages from service, implementation for ServiceHandler that uses a ServiceLooper
     */   
    final class ServiceHandler extends Handler 
    { 
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        // Handles the message sent to ServiceHandler and checks the messageID to determine the
        //state with telnedex service and takes appropriate action
        @Override
        public final void handleMessage(Message msg) 
        {
            Object objData = msg.obj;
            
            // Dereferences mBAL on the message thread, so handling a message assumes BAL creation
            // succeeded.
            mBAL.getBaseServicesMgmt().writeTrace("BLS", "handleMessage msg.what = " + msg.what );            
            
            // Intent categories form a set, so adding the same category on every message keeps
            // only one.
            mainActivityIntent.addCategory("com.telnedex.boingowifi.TELNEDEX_LIB");

            // No broadcast for a Telnedex network becoming available. The same holds for
            // TSCommandAutoconnectCompleted and TSCommandTelnedexConnected below.
            if( msg.what == ServiceCommands.TSCommandTelnedexAvailable.ordinal() )
            {
            	
            }
            else if (msg.what == ServiceCommands.TSCommandFreeAvailable.ordinal()){
            	// send a broadcast to telnedex library
            	mainActivityIntent.setAction("com.telnedex.boingowifi.FREE_AVAILABLE");
            	mContext.sendBroadcast(new Intent(mainActivityIntent), null);
            }
            else if (msg.what == ServiceCommands.TSCommandNone.ordinal()){
            	// send a broadcast to telnedex library
            	mainActivityIntent.setAction("com.telnedex.boingowifi.NONETWORKS_AVAILABLE");
            	mContext.sendBroadcast(new Intent(mainActivityIntent), null);
            }
            else if (msg.what == ServiceCommands.TSCommandAutoconnectFailed.ordinal()){
            	mainActivityIntent.setAction("com.telnedex.boingowifi.AUTOCONNECT_FAILED");
            	// arg1 carries the status code posted by onConnectComplete. The extra is attached
            	// to a copy only when a code was given.
            	Intent failed = new Intent(mainActivityIntent);
            	if (msg.arg1 != MSGHANDLER_DEFAULT_VALUE)
            	{
            		failed.putExtra("autoconnect_error", msg.arg1);
            	}
            	mContext.sendBroadcast(failed, null);
            }
            else if (msg.what == ServiceCommands.TSCommandAutoconnectCompleted.ordinal()){
            }
            else if (msg.what == ServiceCommands.TSCommandConnectFailed.ordinal()){
            	mainActivityIntent.setAction("com.telnedex.boingowifi.CONNECT_FAILED");
            	mContext.sendBroadcast(new Intent(mainActivityIntent), null);
            }
            else if (msg.what == ServiceCommands.TSCommandTelnedexConnected.ordinal()){
            }
            else if (msg.what == ServiceCommands.TSCommandFreeConnected.ordinal()){
            	// send a broadcast to telnedex library
            	mainActivityIntent.setAction("com.telnedex.boingowifi.FREE_CONNECTED");
            	mContext.sendBroadcast(new Intent(mainActivityIntent), null);
            }
            else if (msg.what == ServiceCommands.TSCommandWifiOff.ordinal() || msg.what == ServiceCommands.TSCommandWifiOn.ordinal()){
            	mainActivityIntent.setAction(msg.what == ServiceCommands.TSCommandWifiOff.ordinal() ? TelnedexLibConstants.ACTION_WIFIOFF_COMPLETED : TelnedexLibConstants.ACTION_WIFION_COMPLETED);
            	mContext.sendBroadcast(new Intent(mainActivityIntent), null);
            }
            else if (msg.what >= ServiceCommands.TSCommandConnectProgress.ordinal()){
            	// action and extras were set by the event handler on the intent it posted
            	Intent posted = (objData instanceof Intent) ? (Intent) objData : new Intent(mainActivityIntent);
            	posted.addCategory("com.telnedex.boingowifi.TELNEDEX_LIB");
            	mContext.sendBroadcast(posted, null);
            }
            else{
            	// Handler's default handleMessage does nothing. Ordinals below
            	// TSCommandConnectProgress with no branch therefore produce no broadcast.
            	super.handleMessage(msg);
            }
            // Resetting after each message means a catch-all message whose poster set no action
            // broadcasts NONE rather than repeating the previous action. Extras are only put on
            // per-message intents.
            mainActivityIntent.setAction("com.telnedex.boingowifi.NONE");
        }  
    } 
    
    /**
     * Implementation of the CredentialsEvents class
     */
    final class CredentialsEventHandler implements CredentialsEvents
    {
		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onGetCredentials
		// 
		// PURPOSE:   BAL's getCredential event handler will return
		//            the username and password
		//
		// INPUTS:    None
		//
		// RETURNS:   Credential object with the username and password
		//
		//
		//////////////////////////////////////////////////////////////////////////
		public final Credentials onGetCredentials()
		{	
			// Returns the shared mCredentials object itself, so any change to it is seen by later
			// calls.
			MiscUtils.traceLogMessage("onGetCredentials, mCredentials; user = " +  mCredentials.getUsername() );    	
	    	String sDebug = "onGetCredentials, mCredentials; user = " +  mCredentials.getUsername() + ";  pass = " + mCredentials.getPassword();
			
			return mCredentials;
		}	
		
    }
    
    /**
     * Implementation of the Network Events class
     */
    public final class NetworkEventsAutoHandler extends DefaultWiFiEventHandler
    {
   

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  OnNetworkAvailable
		// 
		// PURPOSE:   To notify host application that the Telnedex network is available
		//            
		//
		// INPUTS:    network type based on which state transition will occur
		//            
		//
		// RETURNS:   None
		//////////////////////////////////////////////////////////////////////////
		public final void onNetworkAvailable(int type)
		{
			String debugMsg = "OnNetWorkAvailable- received networkType :" +type;

			MiscUtils.traceLogMessage("BWS, OnNetWorkAvailable- received networkType :" +type);

			switch(type){
	
			// Types 1 and 2 both mean Telnedex available, 3 and 4 mean free available, and 0 means
			// no networks; any other value posts nothing.
			case 0:
				postMessageToHandler(ServiceCommands.TSCommandNone.ordinal());
				break;
				
			case 1:	
				postMessageToHandler(ServiceCommands.TSCommandTelnedexAvailable.ordinal());
				break;
				
			case 2:
				postMessageToHandler(ServiceCommands.TSCommandTelnedexAvailable.ordinal());
				break;

			case 3:
				postMessageToHandler(ServiceCommands.TSCommandFreeAvailable.ordinal());
				break;
				
			case 4:
			{
    			// Type 4 also passes itself as arg1, but the FREE_AVAILABLE branch of the handler
    			// does not read it.
    			postMessageToHandler(ServiceCommands.TSCommandFreeAvailable.ordinal(), type);
    			
			}
			break;

			}

		}	

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onAutoConnectStart
		// 
		// PURPOSE:   To notify host application that autoconnect has started.
		//            
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onAutoConnectStart()
		{
			///Set preference indicating the autoConnect has been kicked off
			mSettingsEditor.putBoolean("auto_connect_started", true);
			// commit() writes the preference synchronously on the calling thread before the
			// message is posted.
			mSettingsEditor.commit();

			/// Send broadcast message about autoconnect starting
			Intent started = new Intent("com.telnedex.boingowifi.AUTO_CONNECT_STARTED");

			postIntentToHandler(ServiceCommands.TSCommandAutoConnectStarted.ordinal(), started);
		}	

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onConnectProgress
		// 
		// PURPOSE:   To notify host application about connect progress.
		//            
		//
		// RETURNS:   None
		//////////////////////////////////////////////////////////////////////////
		public final void onConnectProgress(int type, int index, int networkAttemptCount)
		{
            // Attempt indexes start at 1, so connect_started is reset at the first attempt and at
            // any index at or below 1.
            if (index <= 1)
            {
            	/// update the connect_started flag in shared preferences
            	mSettingsEditor.putBoolean("connect_started", false);
            	mSettingsEditor.commit();
            }
            
        	/// update the in connect_inprogress progress in shared preferences
        	mSettingsEditor.putBoolean("connect_inprogress", true);
        	mSettingsEditor.commit();
        	
			/// Broadcast connect progress only for these network types
			if (type == 3 ||
					type == 4)
			{
				/// Send broadcast message about Connect Progress
				Intent progress = new Intent("com.telnedex.boingowifi.CONNECT_PROGRESS");
				// These extras are carried only by this event's intent.
				progress.putExtra("connect_network_index", index);
				progress.putExtra("connect_network_count", networkAttemptCount);

				postIntentToHandler(ServiceCommands.TSCommandConnectProgress.ordinal(), progress);
			}
		}	
	
		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  OnAsk
		// 
		// PURPOSE:   To propagate dialog events
		//            
		//
		// INPUTS:    timeout
		//            
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final synchronized String onAsk(int id, String msg, int timeout)
		{
			// Returning null gives BAL no answer to the dialog.
			mBAL.getBaseServicesMgmt().writeTrace("BLS", "onAsk() - Implementation not needed");
			return null;

		}	

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  OnTell
		// 
		// PURPOSE:   To propagate dialog events
		//            
		//
		// INPUTS:    timeout
		//            
		//
		// RETURNS:   None
		//////////////////////////////////////////////////////////////////////////
		public final synchronized int onTell(int id, String msg, int timeout)
		{
			mBAL.getBaseServicesMgmt().writeTrace("BLS", "onTell() - Implementation not needed");
			return 0;	
		}

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  OnLoginfailureBMSResponse
		// 
		// PURPOSE:   Login failure BMS response; not handled here.
		//            
		//
		// INPUTS:    bmsTag
		//            
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onLoginFailureBMSResponse(BMSResponseLoadTag bmsTag)
		{

			mBAL.getBaseServicesMgmt().writeTrace("BLS", "onLoginFailureBMSResponse() - Not needed ");
		}
        	
		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  OnPreBMSResponse
		// 
		// PURPOSE:   To know BMS responses.
		//            
		//
		// INPUTS:    bmstag
		//            
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onPreBMSResponse(BMSResponseLoadTag bmsTag)
		{
			mBAL.getBaseServicesMgmt().writeTrace("BLS", "onPreBMSResponse() - Not needed ");
		}

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onCaptchaRequired
		// 
		// PURPOSE:   Captcha request; not handled here.
		//            
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onCaptchaRequired(String networkName, String url, String postEventData)
		{

			mBAL.getBaseServicesMgmt().writeTrace("BLS", "onCaptchaRequired() - Not needed ");
		
		}

		///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onConnectComplete
		// 
		// PURPOSE:   To propagate event to notify host application that connect has completed
		//
		// INPUTS:    int errorCode
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onConnectComplete(int statusCode, ConnectInfo connectInfo)
		{	    	
			// Read before the flag is cleared below. In the reverse order this check would always
			// see false.
			boolean autoconnectStarted = mSharedSettings.getBoolean("auto_connect_started", false);
			
    		MiscUtils.traceLogMessage( "BWS, onConnectComplete, statusCode = " + statusCode + 
				"; autoconnectStarted = " + autoconnectStarted);
			
			/// update the auto_connect_started flag in shared preferences
			 mSettingsEditor.putBoolean("auto_connect_started", false);
			
            // connect_started becomes true for every status except -38, -36 and -24. The single
            // commit below writes all three flag changes together.
            if ((statusCode != -38) && 
            	(statusCode != -36) &&
            	(statusCode != -24))
            {
				 mSettingsEditor.putBoolean("connect_started", true);
			}
            
    		/// update the in connect_inprogress progress in shared preferences
        	mSettingsEditor.putBoolean("connect_inprogress", false);
			
			mSettingsEditor.commit();
			
			/// Callback from BAL about event completion  
			if (autoconnectStarted || statusCode == -30)
			{
                if (statusCode == -30)
                {
                	postMessageToHandler(ServiceCommands.TSCommandNone.ordinal());  
                }
                else if (autoconnectStarted && statusCode != 0)
                {
                    // During autoconnect, -48 is reported as no networks rather than as a failure
                    // carrying an error code.
                    if(statusCode == -48)
                    {
                    	postMessageToHandler(ServiceCommands.TSCommandNone.ordinal());
                    }
                    else
                    {
                    	postMessageToHandler(ServiceCommands.TSCommandAutoconnectFailed.ordinal(), statusCode);
                    }
                }
                else
                {
                	// Post the autoconnect completed command
                	postMessageToHandler(ServiceCommands.TSCommandAutoconnectCompleted.ordinal());
                }
            }
            else if (statusCode != 0)
            {
            	postMessageToHandler(ServiceCommands.TSCommandConnectFailed.ordinal(), statusCode);
            }
		}	

				///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onNetworkDisassociated
		// 
		// PURPOSE:   This event handler will be called from BAL to notify that
		//			  the network has been disassociated
		//
		// INPUTS:    None
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public void  onNetworkDisassociated(String networkName, String attemptNetworkName)
		{
		    boolean connInProgress = mSharedSettings.getBoolean("connect_inprogress", false);
		}	

		public final void onInternetStateChange (int newState, int oldState) 
	    {
			MiscUtils.traceLogMessage("BWS, onInternetStateChange, newState= " + newState);
				
			// State 0 (FREE_CONNECTED), states 2 and 3 (NONETWORKS_AVAILABLE) and 4 and 5 (WIFIOFF/
			// WIFION_COMPLETED) lead to broadcasts. State 1 posts a message the handler does not
			// broadcast, and other states post nothing.
			switch( newState )
	        {
                case 0:
                	postMessageToHandler(ServiceCommands.TSCommandFreeConnected.ordinal());
                    break;
                    
                case 1:
                    postMessageToHandler(ServiceCommands.TSCommandTelnedexConnected.ordinal());
                    break;
                   
                case 2:
                case 3:
            	{
                	postMessageToHandler(ServiceCommands.TSCommandNone.ordinal());
            	}
            	break;
            	
                case 4:
                {
                	MiscUtils.traceLogMessage("Received WiFi OFF event from BAL...");
                	postMessageToHandler(ServiceCommands.TSCommandWifiOff.ordinal());
                    break;
                }
                    
                case 5:
                {
                	MiscUtils.traceLogMessage("Received WiFi ON event from BAL/SDK");
                	postMessageToHandler(ServiceCommands.TSCommandWifiOn.ordinal());
                    break;
                }
                    
            }
	    }
	    
    	///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onScreenOnUpdateStart
		// 
		// PURPOSE:   This event handler will be called from BAL to notify that
		//            OnScreen updateData now in progress
		//
		// INPUTS:    None
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onScreenOnUpdateStart()
		{
	    	// Set on the callback thread and broadcast later by ServiceHandler, like the other
	    	// catch-all commands.
	    	Intent startUpdate = new Intent("com.telnedex.boingowifi.ONSCREEN_STARTUPDATE");
	    	
			postIntentToHandler(ServiceCommands.TSCommandOnScreenStartUpdate.ordinal(), startUpdate);
		}	
		
		
    	///////////////////////////////////////////////////////////////////////////
		//
		// FUNCTION:  onScreenOnUpdateComplete
		// 
		// PURPOSE:   This event handler will be called from BAL to notify that
		//            OnScreen updateData has completed
		//
		// INPUTS:    None
		//
		// RETURNS:   None
		//
		///////////////////////////////////////////////////////////////////////////
		public final void onScreenOnUpdateComplete()
		{
			Intent endUpdate = new Intent("com.telnedex.boingowifi.ONSCREEN_ENDUPDATE");
	    	
			postIntentToHandler(ServiceCommands.TSCommandOnScreenEndUpdate.ordinal(), endUpdate);
		}	
    	
    }  // End of NetworkEventsAutoHandler class
    
    /**
     * Some getters and setter
     */
    
    public NetworkEventsAutoHandler getNetworkEventsAutoHandler()
    {
    	return mNetworkEventsAutoHdlr;
    }
    
    /**
     * Dereferences mBAL, so it must not be called before BAL creation has succeeded. The same
     * applies to setTraceLogging.
     */
    public void setUseCellularForBackgroundTasks (boolean enableCellular)
    {
    	mCellularDataUsage = enableCellular;
    	mBAL.getNetworkMgmt().getSettings().setUseCellularForBackgroundTasks(mCellularDataUsage);
    }
    
    public void setTraceLogging(boolean enableTraceLog)
    {
    	mTracelogEnabled = enableTraceLog;
    	mBAL.getBaseServicesMgmt().setTraceLoggingEnabled(mTracelogEnabled);
    }
}
