/*
 * Builds login-event and registration requests as URL query strings for a phone-home server, as a
 * process-wide singleton. generateLoginRecord turns one login attempt into a URL. The URL is
 * queued in a list capped at 100 records and persisted through NURStoreEntity into a DataStore. An
 * EventDispatcherThread sends queued records, adding the registration number that
 * getRegistrationNumber obtains either synchronously or through getRegNumberThread. The number and
 * the list are shared with those threads and the store entity; externalize saves them and
 * internalize reloads them. shutdown interrupts and joins both workers before clearing state, and
 * a later instance() call builds a fresh object.
 */
package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.FunctionControls.FunctionControl;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.DataStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileDoesntExistException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.DeviceInfo.IPDHCPInfo;
import com.telnedex.lib.util.LocationInfo.LocationData;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.CFUException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.CardMACException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.LoginScriptException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.SSIDException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.UserException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.LangException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.OSException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.SCCException;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.SwvException;
import com.telnedex.pal.util.BWListImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;
import com.telnedex.pal.util.UtilInfoImp;

import java.io.IOException;

public class NetworkUsageReporter {
	
    /**
     * Static, and true until a constructor finishes. While it is true, getRegistrationNumber
     * returns null instead of downloading when no number is cached.
     */
    protected static boolean                mShutdown = true;
    protected static NetworkUsageReporter   sInstance = null;
    
    /**
     * Function-control ids looked up in ConfigUpdater. When no control exists, getFunctionControl
     * maps each id to the matching default URL below.
     */
    private final String FCID_REG_URL = "/client/phone-home-reg/url/";
    private final String FCID_LOGIN_SUCCESS_URL = "/client/phone-home-login-success/url/";
    private final String FCID_LOGIN_FAILURE_URL = "/client/phone-home-login-failure/url/";
    
    /**
     * Each default base URL already holds a query string, so every parameter is appended with &.
     */
    private final String REG_URL_DEFAULT = "https://c01.client.phonehome.example/?proxy=BW_PhoneHomeReg";
    private final String LOGIN_SUCCESS_URL_DEFAULT = "https://c01.client.phonehome.example/?proxy=BW_PhoneHomeLoginRep";
    private final String LOGIN_FAILURE_URL_DEFAULT = "https://c01.client.phonehome.example/?proxy=BW_PhoneHomeLoginErr";
    
    private final int MAX_ATTEMPTS_FIRST_START = 5;
    private final int MAX_ATTEMPTS_GENERAL = 3;
    
    /**
     * Guards the head-of-list read and removal done by EventDispatcherThread. The synchronized
     * methods here lock on this object instead.
     */
    protected final Object		    mLock = new Object();
    protected final BWCommonEngine    mEngine = BWCommonEngine.instance();
    protected final TraceLogger       mLogger = TraceLogger.instance();
    protected final DeviceInfoImp     mDeviceInfo = DeviceInfoImp.instance();
    protected final UtilInfoImp       mUtilInfo = UtilInfoImp.instance();

    /**
     * Set only by setRegNumber, and sent as oldreg when the engine reports an upgrade.
     */
    protected String                        mOldRegNumber;
    /**
     * Remembered from the last download attempt in getRegistrationNumber, so the dispatcher thread
     * can pass the same values when it needs a number.
     */
    protected String                        mUsername;
    protected String                        mBrand;
    
    private final String                    mEntityName = "nur";
	
    protected BWListImp			mLoginRecords;
    protected DataStore			mStore;
    private NURStoreEntity	mNUREntity;
    /**
     * Set on entering externalize and cleared only when the save completes, so it stays true after
     * any failed save until a later save succeeds.
     */
    private boolean mSaveFailed = false;

    /**
     * Only one dispatcher runs at a time. A new one is started only when this is null or its
     * thread has finished.
     */
    private Thread mDispatcherThread;
    
    protected String      			    mRegNumber = null;
    protected getRegNumberThread        mRegThread;
    
    /**
     * The order matters: the list and store must exist, and the entity must be created, before
     * internalize fills them from disk. A store that cannot be created escapes as an IOException
     * even though the constructor declares none.
     */
    protected NetworkUsageReporter() {
        
        mLoginRecords = new BWListImp();
        
        try {
            mStore = new DataStore(mEngine.getDataDir());
        } catch (CouldntCreateStoreException e) {
            throw sneakyThrow(new IOException("Couldnt create Data Store at: "+mEngine.getDataDir()+mEntityName));
        }
        mNUREntity = new NURStoreEntity(this);
      
        internalize();
        
        // mShutdown is static, so finishing construction also re-enables downloads after an
        // earlier shutdown.
        mShutdown = false;
    }

    /**
     * This method returns the NetworkUsageReporter singleton.
     */
    public static synchronized NetworkUsageReporter instance() {
        // Synchronized on the class, so concurrent first calls build a single instance.
        if (sInstance == null)
            sInstance = new NetworkUsageReporter();
        return sInstance;
    }

    /**
     * The flag is set before the workers are stopped, so a getRegistrationNumber call with no
     * cached number returns null instead of starting a new download.
     */
    public static synchronized void shutdown() {
        mShutdown = true;
        
        if (sInstance != null) {
            sInstance.shutdownSelf();
            sInstance = null;
        }
    }
    
    /**
     * Also updates mOldRegNumber and persists both the number and the records. A failed save is
     * logged, and the number then exists only in memory.
     */
    final synchronized void setRegNumber(String aRegNumber) {
    	mRegNumber = aRegNumber;
    	mOldRegNumber = aRegNumber;
        // wakes a getRegistrationNumber call waiting for the background download
        notifyAll();
        mLogger.writeInfoTrace("NUR", "Setting Reg num  = "+mRegNumber);
        try {
            externalize();
        } catch (IOException e) {
            mLogger.writeErrorTrace(e, "NUR", "Couldnt save reg number : "+e.getMessage(), new Object[0]);
        }
    }
    
    /**
     * Each worker is interrupted and joined before the fields are cleared. If the joining thread
     * is itself interrupted, Misc.interruptThread is called and shutdown goes on with the next
     * step.
     */
    protected void shutdownSelf() {
        mShutdown = true;
        
        if (mRegThread != null && mRegThread.isAlive()) {
            mRegThread.interrupt();
            try {
                mRegThread.join();
            } catch (InterruptedException e) {
                Misc.interruptThread();
            }
        }
        mRegThread = null;
        
        if (mDispatcherThread != null && mDispatcherThread.isAlive()) {
            mDispatcherThread.interrupt();
            try {
                mDispatcherThread.join();
            } catch (InterruptedException e) {
                Misc.interruptThread();
            }
        }
        mDispatcherThread = null;

        // Clearing under this object's lock waits out any synchronized call in progress.
        // appendLoginRecordToStorage returns early once the list is null.
        synchronized (this) {
            mRegNumber = null;
            mLoginRecords = null;
            mStore = null;
            mNUREntity = null;
        }
    }
    
    /**
     * IllegalArgumentException and DataStoreException are rethrown as IOException, and the trace
     * line is written only after a successful save.
     */
    public void externalize() throws IOException {
        mSaveFailed = true;
        try {
            mStore.externalizeEntity(mEntityName, mNUREntity );
        } catch (IllegalArgumentException e) {
            throw new IOException("Couldnt externalize "+mEntityName+" : "+e.getMessage());
        } catch (DataStoreException e) {
            throw new IOException("Couldnt externalize "+mEntityName+" : "+e.getMessage());
        }
        mSaveFailed = false;
        mLogger.writeInfoTrace("NUR", "Externalized Engine data");
    }
    
    /**
     * Replaces the in-memory reg number and record list with the stored ones. Returns false when
     * the file is missing or reading fails, and true when there is no store or on
     * IllegalArgumentException. Nothing is reloaded while the last save failed, so unsaved
     * in-memory data is kept.
     */
    public boolean internalize() {
        if (mStore != null && !mSaveFailed) {
            try {
                // NURStoreEntity.internalize clears and refills the existing list in place, so the
                // list object held by other threads stays the same.
                mStore.internalizeEntity(mEntityName, mNUREntity);
            } catch (IllegalArgumentException e) {
                // ignore
            } catch (FileDoesntExistException e) {              
                return false;
            } catch (DataStoreException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passing a null record makes the new dispatcher only reload, save and send. The returned size
     * is the queue length at the moment of the call, and the method does not wait for any sending.
     */
    public synchronized int sendPendingLoginRecords() {
        if (mDispatcherThread == null || !mDispatcherThread.isAlive()) {
            EventDispatcherThread ed = new EventDispatcherThread(this, null , true);
            mDispatcherThread = new Thread(ed);
            mDispatcherThread.start();
        }
        return mLoginRecords.size();
    }
    
    /**
     * If a dispatcher is already running, the record is only stored; that thread's loop picks it
     * up if it is still sending. doSending has no effect in that branch.
     */
    private synchronized void appendLoginRecord(final String one, boolean doSending) {
        if (mDispatcherThread == null || !mDispatcherThread.isAlive()) {
        	EventDispatcherThread ed = new EventDispatcherThread(this, one, doSending);
            mDispatcherThread = new Thread(ed);
            mDispatcherThread.start();
        }
        else
            appendLoginRecordToStorage(one);
    }

    /* package private */ final synchronized void appendLoginRecordToStorage(final String one) {
        // Returns quietly once shutdown has nulled the list.
        if (mLoginRecords == null) return;

        // Reloading first makes the append act on the stored list rather than on an older copy in
        // memory.
        internalize();
        
    	if(one!=null) {
	        // With 100 records queued, adding a 101st drops index 0 first, so this method never
	        // grows the list past 100.
	        if (mLoginRecords.size() >= 100) {
	            // throw out the oldest
	            mLoginRecords.remove(0);
	        }
	    	mLoginRecords.add(one);
    	}
    	
        // Saves even when no record was given, so a dispatcher started without a record still
        // writes the reloaded list back.
        try {
			externalize();
		} catch (IOException e) {
			mLogger.writeErrorTrace(e, "NUR", "Couldnt save login records : "+e.getMessage(), new Object[0]);
		}
    }

    /**
     * Any failure while looking up ConfigUpdater counts as no control. An unknown id with no
     * control gives null. When a control exists, its mode string is used as the URL as is, with no
     * default fallback.
     */
    private synchronized String getFunctionControl(String fcid) {
        FunctionControl fc = null;
        try {
            fc = (FunctionControl) ConfigUpdater.instance().getFunctionControls().get(fcid);
        } catch (Exception e) {
            // Ignored
        }
        String ret_val = null;
        if (fc == null) {
            if (fcid.equals(this.FCID_REG_URL)) {
                ret_val = this.REG_URL_DEFAULT;
            } else if (fcid.equals(this.FCID_LOGIN_SUCCESS_URL)) {
                ret_val = this.LOGIN_SUCCESS_URL_DEFAULT;
            } else if (fcid.equals(this.FCID_LOGIN_FAILURE_URL)) {
                ret_val = this.LOGIN_FAILURE_URL_DEFAULT;
            }
        } else {
            ret_val = fc.getMode();
        }
        return ret_val;
    }

    public synchronized void generateLoginRecord(
    		boolean success, 
    		final String username, 
    		final String ssid, 
    		final long timestamp, 
    		final String login_url, 
    		final int raw_orig_seq_no, 
    		final String login_script, 
    		final int cfv, 
    		final String cfu, 
    		final int phs_req_type, 
            String aAPMac,
            String aBrand,
            int aSignalStrength,
    		int aAssocTime ) throws CFUException, CardMACException, LoginScriptException, SSIDException, UserException {

        
        // A null brand is replaced with the same fixed default that getRegistrationNumber uses.
        if (aBrand == null) aBrand = "boingomobilemem";  
        
    	mLogger.writeInfoTrace("NUR", "generateLoginRecord : successEvent = "+success+
                "; user = "+username+"; SSID = "+ssid+"; loginTime = "+timestamp+"; loginURL = "+
                login_url+"; loginSeqNo = "+raw_orig_seq_no+"; loginScript = "+login_script+
                "; cfv = "+cfv+"; cfu = "+cfu+"; status = "+phs_req_type+"; apMac = "+
                aAPMac+"; brand = "+aBrand+"; sigStr = "+aSignalStrength+"; assocTime = "+aAssocTime);
        // Three times the base URL length is only the starting capacity; the buffer grows as
        // parameters are added.
        final StringBuffer sb;
        // Success and failure records use different base URLs. Only failures carry reqtype=ERROR
        // and the status code.
        if (success) {
            String url = getFunctionControl(FCID_LOGIN_SUCCESS_URL);
            sb = new StringBuffer(url.length()*3);
            sb.append(url);
        } else {
            String url = getFunctionControl(FCID_LOGIN_FAILURE_URL);
            sb = new StringBuffer(url.length()*3);
            sb.append(url);
            sb.append("&reqtype=ERROR");
            sb.append("&status="+phs_req_type);
        }
        
        sb.append("&event=NETLOGIN");
        sb.append("&brand="+Conversions.urlEncode(aBrand, false));

        
        LocationData ld = mEngine.locationData();
        
        // add parameters like user and SSID, for error cases
        String len64Str = null;
        // A required value (username, SSID, card MAC, login script, cfu) throws as soon as it is
        // null, before anything is queued. Optional values are simply left out when null.
        if (username == null) {
            throw new UserException();
        } else {
            len64Str = username;
            // Each value is cut to its field limit before URL-encoding. For example, a
            // 300-character username keeps its first 254 characters, and encoding can then make
            // the parameter longer.
            if (len64Str.length() > 254)
                len64Str = len64Str.substring(0, 254);
            sb.append("&user="+Conversions.urlEncode(len64Str, false));
        }
       
        if (ssid == null) {
            throw new SSIDException();
        } else {
            len64Str = ssid;
            if (len64Str.length() > 32)
                len64Str = len64Str.substring(0, 32);
            sb.append("&SSID="+Conversions.urlEncode(len64Str, false));
        }
        
        String cardMAC = mDeviceInfo.getDeviceCardMAC();
        if (cardMAC == null) {
            throw new CardMACException();
        } else {
            if (cardMAC.length() > 17)
                cardMAC = cardMAC.substring(0, 17);            
            sb.append("&cardmac="+Conversions.urlEncode(cardMAC, false));
        }
        
        sb.append("&logintime=" + timestamp);
        sb.append("&systemdate="+Conversions.urlEncode(mUtilInfo.getTimestampForPhonehome(), false));
        sb.append("&cfv=" + cfv);    
        
        if (login_script == null) {
            throw new LoginScriptException();
        } else {
            len64Str = login_script;
            if (len64Str.length() > 32)
                len64Str = len64Str.substring(0, 32);
            sb.append("&loginscript="+Conversions.urlEncode(len64Str, false));
        }
        
        IPDHCPInfo ipDHCPInfo = mDeviceInfo.getIPDHCPInfo();

        // getIPDHCPInfo is expected to return an object. Any of its fields may be null, and a null
        // field is left out.
        len64Str = ipDHCPInfo.mIpAddr;
        if (len64Str != null) {
            if (len64Str.length() > 15)
                len64Str = len64Str.substring(0, 15);
            sb.append("&ipaddr="+Conversions.urlEncode(len64Str, false));
        }
        
        len64Str = ipDHCPInfo.mNetMask;
        if (len64Str != null) {
            if (len64Str.length() > 15)
                len64Str = len64Str.substring(0, 15);
            sb.append("&ipmask="+Conversions.urlEncode(len64Str, false));
        }
        
        len64Str = ipDHCPInfo.mDHCPAddr;
        if (len64Str != null) {
            if (len64Str.length() > 15)
                len64Str = len64Str.substring(0, 15);
            sb.append("&ipdhcp="+Conversions.urlEncode(len64Str, false));
        }
      
        // DNS2 is used only when DNS1 is null, and either one goes into the same ipdns parameter.
        len64Str = ipDHCPInfo.mDNS1;
        if (len64Str != null) {
            if (len64Str.length() > 64)
                len64Str = len64Str.substring(0, 64);
            sb.append("&ipdns="+Conversions.urlEncode(len64Str, false));
        } else {
            len64Str = ipDHCPInfo.mDNS2;
            if (len64Str != null) {
                if (len64Str.length() > 64)
                    len64Str = len64Str.substring(0, 64);
                sb.append("&ipdns="+Conversions.urlEncode(len64Str, false));
            }
        }
        
        len64Str = ipDHCPInfo.mGateway;
        if (len64Str != null) {
            if (len64Str.length() > 15)
                len64Str = len64Str.substring(0, 15);
            sb.append("&gwip="+Conversions.urlEncode(len64Str, false));
        }
        
        if (login_url != null) {
            len64Str = login_url;
            if (len64Str.length() > 4000)
                len64Str = len64Str.substring(0, 4000);
            sb.append("&login_url="+Conversions.urlEncode(len64Str, false));
        }
        
        if (cfu == null) {
            throw new CFUException();
        } else {
            len64Str = cfu;
            if (len64Str.length() > 4000)
                len64Str = len64Str.substring(0, 4000);
            sb.append("&cfu="+Conversions.urlEncode(len64Str, false));
        }

        if (mEngine.nurRadiusLinkage()) {
            mLogger.writeInfoTrace("NUR", "Sending radius linkage seq no = "+raw_orig_seq_no);
            sb.append("&login_seq=" + raw_orig_seq_no);
        }

        String ap_mac; 
        // An AP MAC from the caller takes precedence, otherwise the device's current AP MAC is
        // used. No apmac is sent if both are null.
        if (null == aAPMac) {
            ap_mac = mDeviceInfo.getAPMAC();
        } else {
            ap_mac = aAPMac;
        }
        
        len64Str = ap_mac;
        if (len64Str != null) {
            if (len64Str.length() > 17)
                len64Str = len64Str.substring(0, 17);
            sb.append("&apmac="+Conversions.urlEncode(len64Str, false));
        }
        
        sb.append("&sigstr="+aSignalStrength);
        sb.append("&assoctime="+aAssocTime);
        

        // Location parameters are added only when the engine returned location data, and each
        // follows the same skip-if-null, truncate-then-encode pattern.
        if(ld != null) {
            String temp = null;
            temp = ld.mLocStatus;
            
            if(temp != null) {
                if (temp.length() > 255)
                    temp = temp.substring(0, 255);
                // All location values are URL encoded. The
                // country code is not truncated.
                sb.append("&loc_status="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mLatitude;
            if(temp != null) {
                if (temp.length() > 38)
                    temp = temp.substring(0, 38);
                sb.append("&latitude="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mLongitude;
            if(temp != null) {
                if (temp.length() > 38)
                    temp = temp.substring(0, 38);
                sb.append("&longitude="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mStreet;
            if(temp != null) {
                if (temp.length() > 255)
                    temp = temp.substring(0, 255);
                sb.append("&street="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mCity;
            if(temp != null) {
                if (temp.length() > 50)
                    temp = temp.substring(0, 50);  
                sb.append("&city="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mState;
            if(temp != null) {
                if (temp.length() > 50)
                    temp = temp.substring(0, 50);
                sb.append("&state="+Conversions.urlEncode(temp, false));
            }
            
            temp = ld.mCntryCode;
            if(temp != null) {
                
                sb.append("&cntry="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mZip;
            if(temp != null) {
                if (temp.length() > 10)
                    temp = temp.substring(0, 10);
                sb.append("&zip="+Conversions.urlEncode(temp, false));
            }

            temp = ld.mHPE;
            if(temp != null) {
                if (temp.length() > 38)
                    temp = temp.substring(0, 38);
                sb.append("&hpe="+Conversions.urlEncode(temp, false));
            }
        }
        
        
        // The finished URL is the stored record. success decides doSending, so failure records are
        // only queued and wait for a later dispatcher that does send.
        appendLoginRecord(sb.toString(), success);
    }

    
    /**
     * Returns the cached number if there is one. Otherwise it builds a registration URL, then
     * either starts a background download (first_start true, returning null at once) or downloads
     * synchronously. The synchronous path accepts only an HTTP 200 body that is at most 38
     * characters and parses as a long. That number is stored through setRegNumber and returned;
     * anything else returns null.
     */
    public synchronized String getRegistrationNumber(
    		boolean first_start, 
    		String username, 
    		String brand
            ) throws LangException, OSException, SCCException, SwvException {
        String regNumber;
        if (mRegNumber != null) {
            // we have a reg number
            regNumber = mRegNumber;
        } else if (mShutdown) {
            regNumber = null;
        } else {
            boolean ps = false;
            
            internalize();
            
            if (mRegThread != null && mRegThread.isAlive()) {
                // give the background download a chance to finish
                try {
                    mLogger.writeInfoTrace("NUR", "Registration thread active, waiting for 10 seconds");
                    // wait releases this object's lock, so the background thread's synchronized
                    // setRegNumber can run, and its notifyAll ends the wait early. After 10
                    // seconds, or on interrupt, whatever mRegNumber holds is returned, possibly
                    // null.
                    this.wait(10*1000);
                } catch (InterruptedException ie) {
                    
                }
                return mRegNumber;
            }
            
            if (brand == null) brand = "boingomobilemem";
            mBrand = brand;
            mUsername = username;
            
            mLogger.writeInfoTrace("NUR", "getRegistrationNumber method called : firstStart = "+
                                   first_start+"; username = "+username+"; brand = "+brand);
    
            String url = getFunctionControl(this.FCID_REG_URL);
            final StringBuffer sb = new StringBuffer(url.length()*3);
            sb.append(url);
            
            sb.append("&brand="+Conversions.urlEncode(brand, false));
            
            // ps is 1 only when a username is sent as member.
            if (username != null) {
                if (username.length() > 254)
                    username = username.substring(0, 254);
                sb.append("&member="+Conversions.urlEncode(username, false));
                ps = true;
            }
            sb.append("&ps="+(ps?1:0));

            if (mEngine.isUpgrade()) {
                sb.append("&oldreg="+Conversions.urlEncode(mOldRegNumber, false));              
            }

            // SCC, OS, software version and language are required and throw when null. Make and
            // model is optional.
            String scc = mEngine.getSCC();
            if (scc == null) {
                throw new SCCException();
            } else {
                if (scc.length() > 64)
                    scc = scc.substring(0, 64);
                sb.append("&SCC="+Conversions.urlEncode(scc, false));            
            }

            String firmwareVersion = mDeviceInfo.getFirmwareVersion();
            if (firmwareVersion == null) {
                throw new OSException();
            } else {
                if (firmwareVersion.length() > 64)
                firmwareVersion = firmwareVersion.substring(0, 64);          
                sb.append("&os="+Conversions.urlEncode(firmwareVersion, false));
            }
            
            String clientVersion = mEngine.getClientVersion();
            if (clientVersion == null) {
                throw new SwvException();
            } else {
                if (clientVersion.length() > 32)
                    clientVersion = clientVersion.substring(0, 32);
                sb.append("&swv="+Conversions.urlEncode(clientVersion, false));                
            }            
            
            String len256Str = mDeviceInfo.getMakeAndModel();
            if (len256Str != null) {
                if (len256Str.length() > 254)
                    len256Str = len256Str.substring(0, 254);
                sb.append("&dis="+Conversions.urlEncode(len256Str, false));                
            }            
            
            String langStr = mEngine.getLanguage();
            if (langStr == null) {
                throw new LangException();
            } else {
                
                if (langStr.length() > 30)
                    langStr = langStr.substring(0, 30);
                sb.append("&lang="+Conversions.urlEncode(langStr, false));
            }
            
            mLogger.writeInfoTrace("NUR", "Parameters processed : "+
                    "firstStart = "+first_start+
                    "; upgrade = "+mEngine.isUpgrade()+ 
                    "; brand = "+brand+
                    "; username = "+username+
                    "; ps = "+ps+
                    "; scc = "+scc+
                    "; swv = "+clientVersion+
                    "; lang = "+langStr+
                    "; os = "+firmwareVersion+
                    "; dis = "+len256Str);
            
            // first_start hands the built URL to getRegNumberThread, which allows 5 attempts
            // instead of 3.
            if (first_start) {
                mLogger.writeInfoTrace("NUR", "Starting Reg num download in background thread");
                mRegThread = new getRegNumberThread(this, sb.toString(), first_start);
                mRegThread.start();
                regNumber = null;
            } else {
                HTTPParams httpp = new HTTPParams();
                httpp.mURL = sb.toString(); 
                httpp.mURLEncoded = true;
                httpp.mAuth = false;
                httpp.mUAS = mEngine.getUAS();    
                httpp.mCheckcert = true;
                httpp.mUseCellularDataifAvailable = mEngine.useCellularDataForPhonehome();
                httpp.mCollectUERData = false;
                int ret_value = 0;
                
                mLogger.writeInfoTrace("NUR", "Starting Reg num download");
                HTTPManager http = new HTTPManager();
                try {
                    ret_value = http.GetUrl(httpp);
                } catch (Exception e) {
                    mLogger.writeErrorTrace(e, "NUR", "Registration download exception : "+e.getMessage(), new Object[0]);
                }
                
                mLogger.writeInfoTrace("NUR", "Reg num req http return code = "+ret_value);
                if (ret_value == 200) {
                    regNumber = http.getlastDocument();
                    // The length limit plus Long.parseLong means only decimal numbers a long can
                    // hold pass. For example, "12345" is stored, while "12a45" or an empty body is
                    // rejected and null is returned.
                    if (regNumber.length() <= 38 ) {
                        try {
                            Long.parseLong(regNumber);
                    
                            // parsed OK
                            setRegNumber(regNumber);
                        
                            return regNumber;
                        } catch (NumberFormatException e) {
                            mLogger.writeErrorTrace(e, "NUR", "Registration number parse failure.", new Object[0]);
                        }
                    }
                }
                // bad doc or bad return code
                regNumber = null;
            }
        }
        return regNumber;
    }    
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return lets callers write throw sneakyThrow(...), although
        // the method itself always throws the given exception.
        throw (T) thrown;
    }
}
