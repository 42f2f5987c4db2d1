package com.telnedex.lib.interpreter;

import com.telnedex.lib.engine.BWEnums.ConnectionState;
import com.telnedex.lib.engine.BWEnums.IPSetMode;
import com.telnedex.lib.wifi.WiFiExceptions.NotAssociatedException;
import com.telnedex.lib.wifi.WiFiExceptions.NotSupportedException;
import com.telnedex.lib.wifi.WiFiExceptions.TimeoutException;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/**
 * IP command group
 * Implements:
 * - IPSET
 * - IPGETADDR
 * - IPGETGW
 * - IPGETMASK
 * - IPGETDHCP
 * - IPGETTYPE
 * - IPGETDNS
 * - IPDNS
 * - IPPING
 * - IPDROP
 * 
 */
public final class CommandGroupIP extends CommandGroup
{
    /**
     * Shared WiFiManager instance used by every IP command. It is initialized before the
     * constructor body runs.
     */
    transient WiFiManager     mWiFiMgr                    = WiFiManager.Instance();

    /**
     * Builds the IP command group and registers the ten IP commands by tag.
     */
    public CommandGroupIP(CommandInterface commandInterface, 
                   InterpreterEventInterface interpreterEventInterface, 
                   VariableManager varMgr, 
                   CommandAttrValueManager valMgr)
    {
        super(commandInterface, interpreterEventInterface, varMgr, valMgr);

        // Instance field initializers have already run by this point, after super() returns, so
        // every command field put here is non-null. Keys are the tag names, one implementation per
        // tag.
        mCommandMap = new Hashtable<String, CommandImplementation>();
        mCommandMap.put(XmlTag.TAG_IPSET, mCommandIPSET);
        mCommandMap.put(XmlTag.TAG_IPGETADDR, mCommandIPGETADDR);
        mCommandMap.put(XmlTag.TAG_IPGETGW, mCommandIPGETGW);
        mCommandMap.put(XmlTag.TAG_IPGETMASK, mCommandIPGETMASK);
        mCommandMap.put(XmlTag.TAG_IPGETDHCP, mCommandIPGETDHCP);
        mCommandMap.put(XmlTag.TAG_IPGETTYPE, mCommandIPGETTYPE);
        mCommandMap.put(XmlTag.TAG_IPGETDNS, mCommandIPGETDNS);
        mCommandMap.put(XmlTag.TAG_IPDNS, mCommandIPDNS);
        mCommandMap.put(XmlTag.TAG_IPPING, mCommandIPPING);
        mCommandMap.put(XmlTag.TAG_IPDROP, mCommandIPDROP);
    }

    /** IPSET command attributes */
    private final transient CommandAttrValidationSpec mIPSETAttrSpecs[] =
    {
        // Res name - server specified name of where to store result
        // Mandatory, Name
        new CommandAttrValidationSpec(
            XmlTag.ATTR_RES,
            true,
            CommandAttrValueSyntax.NAME,
            null, // No default value
            null, // No restrictions on value
            null), // No restrictions on value

        // IP mode
        // Optional, Deref Name or Literal
        new CommandAttrValidationSpec(XmlTag.ATTR_MODE, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null,
            // Value restricted to the network address modes
            null, Constants.mNetworkAddrMode),

        // IP address
        // Optional, Deref Name or IPv4 Address
        new CommandAttrValidationSpec(XmlTag.ATTR_ADDR, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_IPV4ADDR, null, null,
            null),

        // Network mask
        // Optional, Deref Name or IPv4 Address
        new CommandAttrValidationSpec(XmlTag.ATTR_MASK, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_IPV4ADDR, null, null,
            null),

        // Gateway IP address
        // Optional, Deref Name or IPv4 Address
        new CommandAttrValidationSpec(XmlTag.ATTR_GW, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_IPV4ADDR, null, null,
            null),

        // DNS server address
        // Optional, Deref Name or IPv4 Address
        new CommandAttrValidationSpec(XmlTag.ATTR_DNS, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_IPV4ADDR, null, null,
            null),

        // Timeout - ipset timeout
        // Optional, Deref Name or literal Int
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null)

    };

    /**
     * Field initializers run in textual order, so each spec array must stay declared above the
     * implementation that receives it. Moving an array below its user would hand null to the
     * CommandImplementation constructor.
     */
    private final transient CommandImplementation mCommandIPSET = new CommandImplementation(mIPSETAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // 503 survives only when ipSet throws NotSupportedException. Every other path
            // overwrites it.
            int errCode = 503;
            
            XmlToken ipSetToken = cmdBlock.next();

            Hashtable<String, String> attrs = ipSetToken.attributes();

            // Get all attributes
            String resString = attrs.get(XmlTag.ATTR_RES);
            String modeString = attrs.get(XmlTag.ATTR_MODE);
            String ipString = attrs.get(XmlTag.ATTR_ADDR);
            String maskString = attrs.get(XmlTag.ATTR_MASK);
            String gwString = attrs.get(XmlTag.ATTR_GW);
            String dnsString = attrs.get(XmlTag.ATTR_DNS);
            String tmoString = attrs.get(XmlTag.ATTR_TIMEOUT);

            // Dereference them 
            IPSetMode mode = (null == modeString) ? null : IPSetMode
                .ipSetMode(mValMgr.getValue(modeString, true));

            // Absent attributes yield null strings here, and these are passed through to getValue
            // as they are.
            String ip = mValMgr.getValue(ipString, true);
            String mask = mValMgr.getValue(maskString, true);
            String gw = mValMgr.getValue(gwString, true);
            String dns = mValMgr.getValue(dnsString, true);

            // Without a timeout attribute IPSET waits 30, whereas IPDNS, IPPING and IPDROP default
            // to 2.
            int tmo = (tmoString != null) ? 
                mValMgr.getValueInt(tmoString, true) : 30;

            // Request ip set
            try
            {
                // The returned state becomes 200 or 501 through mapConnectionState.
                ConnectionState res = mWiFiMgr.ipSet( mode, ip, mask, gw, dns, tmo);
                errCode = mapConnectionState(res);
            }
            catch (NotSupportedException nse)
            {
                // Keeps the default error code
            }
            catch (TimeoutException te)
            {
                // A timeout reports 0 rather than an error code in the 500 range.
                errCode = 0;
            }
            catch (NotAssociatedException nae)
            {
                // The specific exception catches sit ahead of the WiFiException catch, so each
                // keeps its own code. Any other WiFiException falls through to 500.
                errCode = 502;
            }
            catch (WiFiException we)
            {
                errCode = 500;
            }

            // Set interpreted value
            mVarMgr.setScriptVar(resString, errCode);

            // IPSET always returns NORMAL. Failures are reported only through the result code.
            return ExitType.NORMAL;
        }
    };

    /**
     * Any state other than CONN_CONNECTED, null included, reports 501, so a finished but
     * unconnected request differs from the exception codes 0, 500, 502 and 503.
     */
    final int mapConnectionState(ConnectionState state)
    {
        return (state == ConnectionState.CONN_CONNECTED) ? 200 : 501;
    }

    /** <RES> attribute spec, shared among multiple commands */
    private final transient CommandAttrValidationSpec mRESAttrSpecs[] = 
    {
        // Res name - server specified name of where to store result
        // Mandatory, Name
        new CommandAttrValidationSpec(
            XmlTag.ATTR_RES,
            true,
            CommandAttrValueSyntax.NAME,
            null, // No default value
            null, // No restrictions on value
            null), // No restrictions on value
    };

    /**
     * IPGETADDR stores the current IP address, as ipGetAddr returns it, in the RES variable.
     */
    private final transient CommandImplementation mCommandIPGETADDR = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken token = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = token.attributes();

            String res = attrs.get(XmlTag.ATTR_RES);

            String ipaddr = mWiFiMgr.ipGetAddr();

            // Set interpreted value
            mVarMgr.setScriptVar(res, ipaddr);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPGETGW stores the current gateway in the RES variable.
     */
    private final transient CommandImplementation mCommandIPGETGW = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken token = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = token.attributes();

            String res = attrs.get(XmlTag.ATTR_RES);

            String gw = mWiFiMgr.ipGetGateway();

            // Set interpreted value
            mVarMgr.setScriptVar(res, gw);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPGETMASK stores the current network mask in the RES variable.
     */
    private final transient CommandImplementation mCommandIPGETMASK = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken token = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = token.attributes();

            String res = attrs.get(XmlTag.ATTR_RES);

            String mask = mWiFiMgr.ipGetMask();

            // Set interpreted value
            mVarMgr.setScriptVar(res, mask);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPGETDHCP stores whatever ipGetDHCP returns in the RES variable.
     */
    private final transient CommandImplementation mCommandIPGETDHCP = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken token = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = token.attributes();

            String res = attrs.get(XmlTag.ATTR_RES);

            String dhcp = mWiFiMgr.ipGetDHCP();

            // Set interpreted value
            mVarMgr.setScriptVar(res, dhcp);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPGETTYPE stores the string form of the current address mode, the same form IPSET accepts as
     * its mode.
     */
    private final transient CommandImplementation mCommandIPGETTYPE = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken token = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = token.attributes();

            String res = attrs.get(XmlTag.ATTR_RES);

            IPSetMode mode = mWiFiMgr.ipGetType();

            // Set interpreted value
            mVarMgr.setScriptVar(res, mode.mValueString);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPGETDNS stores the current DNS server value in the RES variable.
     */
    private final transient CommandImplementation mCommandIPGETDNS = new CommandImplementation(mRESAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            // Get command token
            XmlToken ipStatusToken = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = ipStatusToken.attributes();

            // Get Res name 
            String res = attrs.get(XmlTag.ATTR_RES); 

            String dns = mWiFiMgr.ipGetDNS();

            // Set interpreted value
            mVarMgr.setScriptVar(res, dns);

            return ExitType.NORMAL;
        }
    };

    /** <RES NAME TIMEOUT> attribute spec */
    private final transient CommandAttrValidationSpec mRESNAMETIMEOUTAttrSpecs[] =
    {
        // Res name - server specified name of where to store result
        // Mandatory, Name
        new CommandAttrValidationSpec(
            XmlTag.ATTR_RES,
            true,
            CommandAttrValueSyntax.NAME,
            null, // No default value
            null, // No restrictions on value
            null), // No restrictions on value

        // Name
        // Optional, Deref Name or Literal Hostname or Literal IPv4 Address
        new CommandAttrValidationSpec(XmlTag.ATTR_NAME, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_HOSTNAME_IPV4ADDR,
            null, null, null),

        // Timeout
        // Optional, Deref Name or literal Int
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null) 
    };

    /**
     * IPDNS resolves NAME within the timeout and stores a single result string.
     */
    private final transient CommandImplementation mCommandIPDNS = new CommandImplementation(mRESNAMETIMEOUTAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {

            XmlToken ipDNSToken = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = ipDNSToken.attributes();

            // Get Res name 
            String resString = attrs.get(XmlTag.ATTR_RES);

            // Get name 
            String nameString = attrs.get(XmlTag.ATTR_NAME);

            // Get timeout 
            String tmoString = attrs.get(XmlTag.ATTR_TIMEOUT); 

            // Dereference name
            String name = mValMgr.getValue(nameString, true); 

            // Dereference timeout
            int tmo = (tmoString != null) ? mValMgr.getValueInt(tmoString, true)
                : 2;

            // Resolve name
            String[] res = mWiFiMgr.ipDNS(name, false, true, tmo);

            // Only the first resolved entry is kept. A null array or a null first entry stores an
            // empty string, so the script variable is always set.
            String finalRes = (null != res && null != res[0]) ? res[0] : "";

            mVarMgr.setScriptVar(resString, finalRes);

            return ExitType.NORMAL;
        }
    };

    /**
     * IPPING pings NAME and stores the numeric outcome in the RES variable.
     */
    private final transient CommandImplementation mCommandIPPING = new CommandImplementation(mRESNAMETIMEOUTAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            XmlToken pingToken = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = pingToken.attributes();

            // Get Res name 
            String resString = attrs.get(XmlTag.ATTR_RES);

            // Get name 
            String nameString = attrs.get(XmlTag.ATTR_NAME);

            // Get timeout 
            String tmoString = attrs.get(XmlTag.ATTR_TIMEOUT); 

            // Dereference name
            String name = mValMgr.getValue(nameString, true); 

            // Dereference timeout
            int tmo = (tmoString != null) ? mValMgr.getValueInt(tmoString, true)
                : 2;

            // Default error code
            int errCode = 0;

            // Whatever ipPing returns is stored unchanged. Any WiFiException leaves 0.
            try 
            {

                // Get result of ping
                errCode = mWiFiMgr.ipPing(name, tmo); 
            }
            catch (WiFiException wiFiException)
            {
                // Failure keeps the default error code
            }

            // Set interpreted value
            mVarMgr.setScriptVar(resString, errCode);

            return ExitType.NORMAL;
        }
    };

    /** <RES TIMEOUT> attribute spec */
    private final transient CommandAttrValidationSpec mIPDROPAttrSpecs[] =
    {
        // Res name - server specified name of where to store result
        // Mandatory, Name
        new CommandAttrValidationSpec(
            XmlTag.ATTR_RES,
            true,
            CommandAttrValueSyntax.NAME,
            null, // No default value
            null, // No restrictions on value
            null), // No restrictions on value

        // timeout
        // Optional, Deref Name or Literal Int
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null,
            null, null),
    };

    /**
     * IPDROP drops the IP configuration within the timeout and stores 200 on success or 0 on
     * failure.
     */
    private final transient CommandImplementation mCommandIPDROP = new CommandImplementation(mIPDROPAttrSpecs)
    {
        @Override
        public ExitType execute(XmlTokenBlock cmdBlock)
        {
            XmlToken ipDropToken = cmdBlock.next();

            // Get attributes
            Hashtable<String, String> attrs = ipDropToken.attributes();

            // Get Res name 
            String resString = attrs.get(XmlTag.ATTR_RES);

            // Get timeout 
            String tmoString = attrs.get(XmlTag.ATTR_TIMEOUT); 

            // Dereference timeout
            int tmo = (tmoString != null) ? mValMgr.getValueInt(tmoString, true)
                : 2;

            // Default error code
            int errCode = 0; 

            // 200 is stored only when ipDrop returns without throwing. Any WiFiException leaves 0.
            try {
                    // IP Drop
                    mWiFiMgr.ipDrop(tmo); 

                    // Interpreted  value
                    errCode = 200; 
            }
            catch (WiFiException wiFiException)
            {          
                // Failure keeps the default error code
            }

            // Set interpreted value
            mVarMgr.setScriptVar(resString, errCode);

            return ExitType.NORMAL;
        }
    };
}
