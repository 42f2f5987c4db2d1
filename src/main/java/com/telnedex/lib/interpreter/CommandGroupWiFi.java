package com.telnedex.lib.interpreter;

import com.telnedex.lib.ConfigUpdater.AbstractProfile;
import com.telnedex.lib.ConfigUpdater.AbstractProfile.EAPType;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEnums.AssocMode;
import com.telnedex.lib.engine.BWEnums.ConnectionState;
import com.telnedex.lib.engine.BWEnums.EncryptionType;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.AdapterState;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/**
 * Command group for the commands which operate on the underlying WiFi drivers.
 */
public final class CommandGroupWiFi extends CommandGroup
{
    // Engine
    private final transient BWCommonEngine mEngine = BWCommonEngine.instance();
    // Our trace logger
    final transient TraceLogger mLogger = TraceLogger.instance();
    // The WiFi engine we're using
    transient com.telnedex.lib.wifi.wifiengine.WiFiEngine mWiFiEngine;

    /**
     * Creator.
     * 
     * @param scriptEventListener      Interpreter event callback object
     * @param commandListener          Commands to execute
     * @param varMgr                   Variable manager.
     * @param valMgr                   Variable value manager.
     */
    public CommandGroupWiFi(
        CommandInterface commandListener,
        InterpreterEventInterface scriptEventListener,
        VariableManager varMgr,
        CommandAttrValueManager valMgr)
    {
        // Initialize parent class
        super(commandListener, scriptEventListener, varMgr, valMgr);

        // Get WiFiEngine
        WiFiManager wiFiManager = WiFiManager.Instance();
        // The checked WiFiException is rewrapped below as an unchecked IllegalArgumentException,
        // so construction fails outright when no WiFi engine can be obtained, and the constructor
        // needs no throws clause.
        try {
            mWiFiEngine = wiFiManager.wiFiEngine();
        }
        catch (com.telnedex.lib.wifi.WiFiExceptions.WiFiException E) {
            throw new IllegalArgumentException(E);
        }
        // Initialize the command map
        mCommandMap = new Hashtable();
        // Java runs field initializers after super() and before this body, so every command object
        // registered here is already built and non-null.
        mCommandMap.put(XmlTag.TAG_WIFIGETSSID, mCommandWIFIGETSSID);
        mCommandMap.put(XmlTag.TAG_WIFIGETBSSID, mCommandWIFIGETBSSID);
        mCommandMap.put(XmlTag.TAG_CONNSTATUS, mCommandCONNSTATUS);
        mCommandMap.put(XmlTag.TAG_WIFIASSOCIATE, mCommandWIFIASSOCIATE);
        // Only these five tags are handled by this group; any tag missing from the map is not
        // dispatched to this group.
        mCommandMap.put(XmlTag.TAG_WIFIDISASSOCIATE, mCommandWIFIDISASSOCIATE);
    }

    // Validation Specs
    private final transient CommandAttrValidationSpec[] mRESAttrSpecs =
    {
        new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME,
                                      null, null, null)
    };

    /*
     * WIFIGETSSID
     */
    private final transient CommandImplementation mCommandWIFIGETSSID = new CommandImplementation(mRESAttrSpecs) {
        // The res spec marks the attribute as required with NAME syntax, so it names the script
        // variable that receives the associated SSID.
        public ExitType execute(XmlTokenBlock cmdWIFIGETSSID)
        {
            XmlToken token = cmdWIFIGETSSID.next(); //advance to this tag
            Hashtable attrs = token.attributes();
            String resAttr = (String) attrs.get(XmlTag.ATTR_RES);

            // The engine's return value is stored as-is under the variable named by res.
            mVarMgr.setScriptVar(resAttr, 
                    mWiFiEngine.wifiGetAssociatedSSID());

            return ExitType.NORMAL;
        }
    };

    /*
     * WIFIGETBSSID
     */
    private final transient CommandImplementation mCommandWIFIGETBSSID = new CommandImplementation(mRESAttrSpecs) {
        public ExitType execute(XmlTokenBlock cmdWIFIGETBSSID)
        {
            XmlToken token = cmdWIFIGETBSSID.next(); //advance to this tag
            Hashtable attrs = token.attributes();
            String resAttr = (String) attrs.get(XmlTag.ATTR_RES);

            // Same pattern as WIFIGETSSID, but stores the BSSID of the current association.
            mVarMgr.setScriptVar(resAttr, 
        			mWiFiEngine.wifiGetAssociatedBSSID());

            return ExitType.NORMAL;
        }
    };

    /*
     * CONNSTATUS
     */
    private final transient CommandImplementation mCommandCONNSTATUS = new CommandImplementation(mRESAttrSpecs) {
        public ExitType execute(XmlTokenBlock cmdCONNSTATUS)
        {
            XmlToken token = cmdCONNSTATUS.next(); //advance to this tag
            Hashtable attrs = token.attributes();

            String resAttr = (String) attrs.get(XmlTag.ATTR_RES);

            // The raw engine state is never exposed to scripts; it is first turned into the
            // ConnStatus API codes by mapConnStatusConnectionState.
            mVarMgr.setScriptVar(resAttr, mapConnStatusConnectionState(mWiFiEngine.connStatus()));

            return ExitType.NORMAL;
        }
    };

    // Validation Specs for WIFIASSOCIATE
    private final transient CommandAttrValidationSpec[] mWIFIASSOCIATEAttrSpecs =
    {
        new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME,
                                      null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_SSID, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
                                      null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_NETTYPE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mNetworkType),
        new CommandAttrValidationSpec(XmlTag.ATTR_SECURITY, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mAssocMode),
        new CommandAttrValidationSpec(XmlTag.ATTR_ENCTYPE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mEncryptionType),
        new CommandAttrValidationSpec(XmlTag.ATTR_EAPTYPE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mEapType),
        new CommandAttrValidationSpec(XmlTag.ATTR_INNEREAPTYPE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mEapType),
        new CommandAttrValidationSpec(XmlTag.ATTR_KEYVALUE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_HEX_STRING,
                                      null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_KEYINDEX, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_KEYSIZE, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, Constants.mKeySize),
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, null),
    };

    /*
     * WIFIASSOCIATE
     */
    private final transient CommandImplementation mCommandWIFIASSOCIATE = new CommandImplementation(mWIFIASSOCIATEAttrSpecs) {
        // The spec array for this command is declared above this field on purpose: field
        // initializers run in textual order, and declaring it later would pass null to the
        // constructor.
        public ExitType execute(XmlTokenBlock cmdWIFIASSOCIATE) throws InterruptedException
        {
            XmlToken token = cmdWIFIASSOCIATE.next(); //advance to this tag
            Hashtable attrs = token.attributes();

            // Get the required res attribute
            String resAttr = (String) attrs.get(XmlTag.ATTR_RES);

            // Get the values of the remaining attributes, defaulting to null or 0 if not present
            String ssidAttr = (String) attrs.get(XmlTag.ATTR_SSID);
            // Every attribute after res is optional, so each lookup may return null and is only
            // resolved when present.
            String netTypeAttr = (String) attrs.get(XmlTag.ATTR_NETTYPE);
            String securityAttr = (String) attrs.get(XmlTag.ATTR_SECURITY);
            String encTypeAttr = (String) attrs.get(XmlTag.ATTR_ENCTYPE);
            String eapTypeAttr = (String) attrs.get(XmlTag.ATTR_EAPTYPE);
            String innerEapTypeAttr = (String) attrs.get(XmlTag.ATTR_INNEREAPTYPE);
            String keyValueAttr = (String) attrs.get(XmlTag.ATTR_KEYVALUE);
            String keyIndexAttr = (String) attrs.get(XmlTag.ATTR_KEYINDEX);
            String keySizeAttr = (String) attrs.get(XmlTag.ATTR_KEYSIZE);
            String timeoutAttr = (String) attrs.get(XmlTag.ATTR_TIMEOUT);

            // Defaults for absent attributes: null for objects, key index 0 and timeout 30, so the
            // engine always receives a value for every parameter.
            String ssid = null;
            AssocMode assocMode = null;
            EncryptionType encType = null;
            EAPType eapType = null;
            EAPType innereapType = null;
            AbstractProfile.WlsNetType netType = null;
            String keyValue = null;
            int keyIndex = 0;
            AbstractProfile.KeySize keySize = null;
            int timeout = 30;

            if (ssidAttr != null)
            {
                ssid = mValMgr.getValue(ssidAttr, true);
            }
            if (netTypeAttr != null)
            {
                netType = AbstractProfile.WlsNetType.wlsNetType((mValMgr.getValueInt(netTypeAttr, true)));
            }
            if (securityAttr != null)
            {
                assocMode = AssocMode.assocMode(mValMgr.getValueInt(securityAttr, true));
            }
            if (encTypeAttr != null)
            {
                encType = EncryptionType.encryptionType(mValMgr.getValueInt(encTypeAttr, true));
            }
            if (eapTypeAttr != null)
            {
                eapType = EAPType.eapType(mValMgr.getValueInt(eapTypeAttr, true));
            }
            if (innerEapTypeAttr != null)
            {
                innereapType = EAPType.eapType(mValMgr.getValueInt(innerEapTypeAttr, true));
            }
            if (keyValueAttr != null)
            {
                keyValue = mValMgr.getValue(keyValueAttr, true);
            }
            if (keyIndexAttr != null)
            {
                keyIndex = mValMgr.getValueInt(keyIndexAttr, true);
            }
            if (keySizeAttr != null)
            {
                keySize = AbstractProfile.KeySize.keySize(mValMgr.getValueInt(keySizeAttr, true));
            }
            if (timeoutAttr != null){
                // The timeout is passed to the engine unchanged; no range is enforced here.
                timeout = mValMgr.getValueInt(timeoutAttr, true);
            }
            
            // Initialize the connection state to failed
            int connState = 0;

            // connState stays 0 (failed) if the engine call throws, so res is always written.
            try{
	            // Associate using the received parameters.
	            // The auth mode passed is the same as the assoc mode.
	            ConnectionState newState =
	            	mWiFiEngine.wiFiAssociate(ssid, netType, timeout, assocMode, keyValue, keyIndex, keySize, assocMode, encType, eapType, innereapType);
	            
	            // Map the resultant actual state to this command's API state
	            connState = mapAssociateConnectionState(newState);
            }catch(WiFiException wfe){
            	// The exception is logged and swallowed; the command still exits NORMAL and the
            	// script sees res = 0 rather than an aborted run.
            	mLogger.writeErrorTrace(wfe, "XCO", "mCommandWIFIASSOCIATE.execute() - Exception during WiFi operation:");
            }

            // Set our return value
            mVarMgr.setScriptVar(resAttr, connState);

            return ExitType.NORMAL;
        }
    };

    /**
     * Map from ConnectionState for WiFi Associate to API values for the WiFiAssociate command.
     * @param  state  The state to map
     * @return Mapped state/
     */
    final int mapAssociateConnectionState(ConnectionState state)
    {
        // This starts as 0 and is also the value returned when an assert(false) branch is reached
        // with assertions disabled, which is the JVM default.
        int connState = 0;

        // The assoc mode for the SSID we're connecting to
        AssocMode curSSIDAssocMode = mEngine.getConnectingSSIDAssocMode();

        // Disconnected and the still-in-progress authenticating and associating states all report
        // 0, the same as a thrown WiFiException.
        if (state == ConnectionState.CONN_DISCONNECTED || state == ConnectionState.CONN_AUTHENTICATING ||
            state == ConnectionState.CONN_ASSOCIATING)
        {
            // We were unable to complete the connection for some reason that isn't defined
            connState = 0;
        }
        else if (state == ConnectionState.CONN_POWEREDOFF)
        {
            // We couldn't connect because the adapter is disabled
            connState = 500;
        }
        else if (state != ConnectionState.CONN_DISCONNECTED && state != ConnectionState.CONN_POWEREDOFF &&
                 state != ConnectionState.CONN_ASSOCIATED && state != ConnectionState.CONN_EAP_AUTHENTICATING &&
                 state != ConnectionState.CONN_EAP_USERINPUT)
        {
            // For everything else that isn't defined, just report a generic error
            connState = 501;
        }
        else if (state == ConnectionState.CONN_ASSOCIATING)
        {
            // We couldn't finish connecting because the AP went out of range
            // This means we are going back to scanning mode, nothing will happen until
            // we see that our SSID has re-appeared.
            connState = 502;
        }
        else if (state == ConnectionState.CONN_EAP_AUTHENTICATING)
        {
            assert(curSSIDAssocMode == AssocMode.MODE_WPA ||
                   curSSIDAssocMode == AssocMode.MODE_WPA2): "CONN_EAP_AUTHENTICATING but not WPA or WPA2!";

            // We're still handling the EAP authentication.  Find out what state the Adapter is
            // currently stuck at, and use that.
            if (mWiFiEngine.adapterOpState() == AdapterState.CONNECTING)
            {
                // The adapter is authenticating in firmware, so just wait for it to
                // finish.
                connState = 2;
            }
            else if (mWiFiEngine.adapterOpState() == AdapterState.IDLE)
            {
                // Power save mode must have kicked in.  Just bring the adapter out of
                // power save mode.  This should happen automatically insuring that the
                // adapter goes through the expected state changes.
                connState = 3;
            }
            else
            {
                assert(false): "Unexpected AdapterState for ConnectionState CONN_EAP_AUTHENTICATING.";
            }
        }
        else if (state == ConnectionState.CONN_EAP_USERINPUT)
        {
            assert(curSSIDAssocMode == AssocMode.MODE_WPA ||
                    curSSIDAssocMode == AssocMode.MODE_WPA2): "CONN_EAP_USERINPUT but not WPA or WPA2!";

            // The EAP layer is waiting for the user to respond.
            connState = 4;
        }
        else if (state == ConnectionState.CONN_ASSOCIATED)
        {
            // From a user's perspective, this is fully connected, regardless of whether the
            // connection shows as fully configured or not.  Even though the connection may
            // not have an IP address, for association modes that don't require more auth,
            // we will consider this connection as 'connected'.

            if (curSSIDAssocMode == AssocMode.MODE_WPA || curSSIDAssocMode == AssocMode.MODE_WPA2)
            {
                // Associated with a WPA or WPA2 network
                connState = 200;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_WPA_PSK ||
                     curSSIDAssocMode == AssocMode.MODE_WPA2_PSK)
            {
                // PSK variants of WPA and WPA2 report 201, keeping them distinct from the 200 used
                // for enterprise WPA, WPA2 and open networks.
                connState = 201;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_OPEN)
            {
                connState = 200;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_WEP)
            {
                // WEP reports 203, so the codes for an associated connection are 200, 201 and 203.
                connState = 203;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_UNKNOWN)
            {
                // The device may not be able to report the AssocMode, so assume
                // AssocMode is 'Open'.
                connState = 200;
            }
            else
            {
                assert(false): "Unexpected AssocMode for ConnectionState CONN_ASSOCIATED.";
            }
        }
        else
        {
            assert(false): "Unexpected ConnectionState.";
        }

        // The result goes straight into the script variable, so any new code must fit the API
        // values listed above.
        return connState;
    }

    /**
     * Map from ConnectionState for WiFi ConnStatus to API values for the ConnStatus command.
     * @param  state  The state to map
     * @return Mapped state
     */
    final int mapConnStatusConnectionState(ConnectionState state)
    {
        int connState = 0;
        // The mode is read from the engine for the SSID being connected to, not derived from the
        // state argument.
        AssocMode curSSIDAssocMode = mEngine.getConnectingSSIDAssocMode();

        if (state == ConnectionState.CONN_DISCONNECTED)
        {
            // Unlike the disassociate mapping, where disconnected means success (200), here
            // disconnected is the 0 'not connected' value.
            connState = 0;
        }
        else if (state == ConnectionState.CONN_POWEREDOFF)
        {
            // Powered-off is checked before the non-WiFi disassociation flag, so a disabled
            // adapter reports 500 even when that flag is set.
            connState = 500;
        }
        else if (mWiFiEngine.nonWiFiDisassociateOccured())
        {
            // A disassociation not caused by WiFi has occurred, so report
            // OutOfRange as the connection state.
            connState = 502;
        }
        else if (state != ConnectionState.CONN_DISCONNECTED && state != ConnectionState.CONN_POWEREDOFF &&
            state != ConnectionState.CONN_CONNECTED && state != ConnectionState.CONN_ASSOCIATED &&
            state != ConnectionState.CONN_EAP_AUTHENTICATING && state != ConnectionState.CONN_EAP_USERINPUT)
        {
            // For everything else that isn't defined, just report a generic error
            connState = 501;
        }
        else if (state == ConnectionState.CONN_ASSOCIATED)
        {
            if (curSSIDAssocMode == AssocMode.MODE_WPA || curSSIDAssocMode == AssocMode.MODE_WPA2)
            {
                // Associated, but the WPA authentication hasn't completed yet, so this
                // isn't the fully connected state.
                connState = 1;
            }
            else
            {
                assert(false): "Unexpected AssocMode for ConnectionState CONN_ASSOCIATED.";
            }
        }
        else if (state == ConnectionState.CONN_EAP_AUTHENTICATING)
        {
            assert(curSSIDAssocMode == AssocMode.MODE_WPA ||
                   curSSIDAssocMode == AssocMode.MODE_WPA2): "CONN_EAP_AUTHENTICATING but not WPA or WPA2!";

            // We're still handling the EAP authentication.  Find out what state the Adapter is
            // currently stuck at, and use that.
            if (mWiFiEngine.adapterOpState() == AdapterState.CONNECTING)
            {
                // The adapter is authenticating in firmware, so just wait for it to
                // finish.
                connState = 2;
            }
            else if (mWiFiEngine.adapterOpState() == AdapterState.IDLE)
            {
                // Power save mode must have kicked in.  Just bring the adapter out of
                // power save mode.  This should happen automatically insuring that the
                // adapter goes through the expected state changes.
                connState = 3;
            }
            else
            {
                assert(false): "Unexpected AdapterState for ConnectionState CONN_EAP_AUTHENTICATING.";
            }
        }
        else if (state == ConnectionState.CONN_EAP_USERINPUT)
        {
            assert(curSSIDAssocMode == AssocMode.MODE_WPA ||
                    curSSIDAssocMode == AssocMode.MODE_WPA2): "CONN_EAP_AUTHENTICATING but not WPA or WPA2!";

            // The EAP layer is waiting for the user to respond.
            connState = 4;
        }
        else if (state == ConnectionState.CONN_CONNECTED)
        {
            // From a user's perspective, this is fully connected, regardless of whether the
            // connection shows as fully configured or not.  Even though the connection may
            // not have an IP address, for association modes that don't require more auth,
            // we will consider this connection as 'connected'.

            if (curSSIDAssocMode == AssocMode.MODE_WPA || curSSIDAssocMode == AssocMode.MODE_WPA2)
            {
                // A completed connection uses the same 200/201/203 codes as the associate mapping.
                connState = 200;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_WPA_PSK ||
                     curSSIDAssocMode == AssocMode.MODE_WPA2_PSK)
            {
                connState = 201;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_OPEN)
            {
                connState = 200;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_WEP)
            {
                connState = 203;
            }
            else if (curSSIDAssocMode == AssocMode.MODE_UNKNOWN)
            {
                // The device may not be able to report the AssocMode, so assume
                // AssocMode is 'Open'.
                connState = 200;
            }
            else
            {
                assert(false): "Unexpected AssocMode for ConnectionState CONN_CONNECTED.";
            }
        }
        else
        {
            assert(false): "Unexpected case in CommandGroupWiFi.mapConnStatus().";
        }

        // Unmatched cases return 0 when assertions are disabled.
        return connState;
    }

    // Validation Specs for WIFIDISASSOCIATE
    private final transient CommandAttrValidationSpec[] mWIFIDISASSOCIATEAttrSpecs =
    {
        new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME,
                                      null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
                                      null, null, null),
    };

    /*
     * WIFIDISASSOCIATE
     */
    private final transient CommandImplementation mCommandWIFIDISASSOCIATE = new CommandImplementation(mWIFIDISASSOCIATEAttrSpecs) {
        public ExitType execute(XmlTokenBlock cmdWIFIDISASSOCIATE)
        {
            XmlToken token = cmdWIFIDISASSOCIATE.next(); //advance to this tag
            Hashtable attrs = token.attributes();

            // Get the required res attribute
            String resAttr = (String) attrs.get(XmlTag.ATTR_RES);
            // get timeout attribute.  Default to 30
            String timeoutAttr = (String) attrs.get(XmlTag.ATTR_TIMEOUT);
            // As in WIFIASSOCIATE, the timeout defaults to 30 when the attribute is absent and is
            // otherwise passed through unchanged.
            int timeout = 30;

            if (timeoutAttr != null){
                timeout = mValMgr.getValueInt(timeoutAttr, true);
            }

            // 0 means failed; it is kept if the engine throws, and this handler does not log the
            // exception.
            int connState = 0;

            try{
	            // Disassociate using the received parameters
	        	ConnectionState newState = mWiFiEngine.wifiDisAssociate(timeout);

	            // Map the resultant actual state to this command's API state
	            connState = mapDisassociateConnectionState(newState);
            }catch(WiFiException wfe){
            	// Leave the failed state
            }

            // res is always written, even after a WiFiException, and the command always exits
            // NORMAL.
            mVarMgr.setScriptVar(resAttr, connState);

            return ExitType.NORMAL;
        }
    };

    /**
     * Map from ConnectionState for WiFi Disassociate to API values for the WiFiDisassociate command.
     *
     * @param  state  The state to map
     * @return Mapped state
     */
    final int mapDisassociateConnectionState(ConnectionState state)
    {
        int connState = 0;
        if (state == ConnectionState.CONN_DISCONNECTED)
        {
            // For disassociate, reaching the disconnected state is the success result, hence 200
            // rather than 0.
            connState = 200;
        }
        else if (state == ConnectionState.CONN_POWEREDOFF)
        {
            // We couldn't disassociate because the adapter is disabled
            connState = 500;
        }
        else if (mWiFiEngine.nonWiFiDisassociateOccured())
        {
            // This is checked only after disconnected and powered-off, so those two states take
            // precedence over the non-WiFi disassociation flag.
            connState = 502;
        }
        else
        {
            assert(false): "mapDisassociateConnectionState(): Unexpected connection state!";
            // Explicitly reset so the result is 0 when assertions are disabled and this branch is
            // reached.
            connState = 0;
        }

        return connState;
    }

}
