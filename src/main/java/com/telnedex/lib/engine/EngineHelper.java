/*
 * Looks up entries in the configuration held by the BWCommonEngine singleton's ConfigUpdater: a
 * network's script id or WEP key data by SSID, and a script by name. The two SSID lookups walk the
 * network lists in enumeration order, stop at the first match, and record that network on the
 * engine through setConnectingNetworkParams before returning, so they change engine state. Each
 * lookup reports a null argument or no match with ElementNotFoundException.
 */
package com.telnedex.lib.engine;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions;
import com.telnedex.lib.ConfigUpdater.Network;
import com.telnedex.lib.ConfigUpdater.NetworkList;
import com.telnedex.lib.ConfigUpdater.Scripts;
import com.telnedex.lib.util.SSIDWildcard;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes;

import java.util.Enumeration;

/**
 * EngineHelper class with static helper functions.
 *
 */

public class EngineHelper {
    /**
     * Every method is static, so an instance is never needed.
     */
    public EngineHelper() {
        //To create object of EngineHelper objects are not required so its empty
    }

    /**
     * Matches with SSIDWildcard rather than plain equality, so several configured networks may fit
     * one name and the first list and network in order wins; null is passed as WEP data because
     * only the script is wanted.
     */
    public static int findScriptIdBySSID(String eSSID) throws ConfigUpdaterExceptions.ElementNotFoundException {
        if(eSSID == null) {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }

        BWCommonEngine mBWEngine = BWCommonEngine.instance();

        for(Enumeration e = mBWEngine.getConfigUpdater().getNetworkLists().getNetworkLists().elements(); e.hasMoreElements();) {
            NetworkList nwl = (NetworkList)e.nextElement();
            for(Enumeration e1 = nwl.getNetworkList().elements(); e1.hasMoreElements();) {
                Network nw = (Network)e1.nextElement();
                if(SSIDWildcard.matches(eSSID, nw.getSSID()) == true) {
                    mBWEngine.setConnectingNetworkParams(nw, null);
                    return nw.getScriptId();
                }
            }
        }

        throw new ConfigUpdaterExceptions.ElementNotFoundException();
    }

    public static Scripts.Script findScriptObjByScriptName(String ScriptName) throws ConfigUpdaterExceptions.ElementNotFoundException {
        Scripts.Script script = null;

        BWCommonEngine mBWEngine = BWCommonEngine.instance();
        ConfigUpdater configUpdater = mBWEngine.getConfigUpdater();

        if(ScriptName == null || configUpdater == null) {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }

        for(Enumeration e = configUpdater.getScripts().getScriptsTable().elements(); e.hasMoreElements();) {
            script = (Scripts.Script)e.nextElement();
            // Case-insensitive, so "Login" matches a script named "login". Resetting to null on
            // each miss means script is non-null after the loop only when break fired, and stays
            // null for an empty table.
            if(ScriptName.compareToIgnoreCase(script.getName()) == 0) break;
            else script = null;
        }

        if(script == null) {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }

        return script;
    }
    
    public static WiFiObjectTypes.WiFiWEPKeyReq getWEPDataBySSID(String eSSID) throws ConfigUpdaterExceptions.ElementNotFoundException {
    	if(eSSID == null) {
        	throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }

    	// WiFiWEPKeyReq is an inner class and needs an enclosing WiFiObjectTypes instance; the
    	// object is built before the search and dropped if nothing matches.
    	WiFiObjectTypes.WiFiWEPKeyReq mWEPObj = new WiFiObjectTypes().new WiFiWEPKeyReq();
        BWCommonEngine mBWEngine = BWCommonEngine.instance();

        for(Enumeration e = mBWEngine.getConfigUpdater().getNetworkLists().getNetworkLists().elements(); e.hasMoreElements();) {
            NetworkList nwl = (NetworkList)e.nextElement();
            for(Enumeration e1 = nwl.getNetworkList().elements(); e1.hasMoreElements();) {
                Network nw = (Network)e1.nextElement();
                // Exact, case-sensitive comparison, unlike the wildcard match in
                // findScriptIdBySSID, so a network found there may not be found here.
                if(eSSID.equals(nw.getSSID()) == true) {
                	// A one-element array holds the network's single key; its type, size and index
                	// are copied alongside.
                	mWEPObj.mWepKeys = new String[1];
                	mWEPObj.mWepKeys[0] = nw.getKeyValue();
                	mWEPObj.mKeyType = nw.getKeyType();
                	mWEPObj.mKeySize = nw.getKeySize();
                	mWEPObj.mKeyIndex = nw.getKeyIndex();
                    // The same request object is handed to the engine with the network and then
                    // returned to the caller.
                    mBWEngine.setConnectingNetworkParams(nw, mWEPObj);                    
                    return mWEPObj;
                }
            }
        }

        throw new ConfigUpdaterExceptions.ElementNotFoundException();
    }
    
}
