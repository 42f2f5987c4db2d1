/*
 * Runs a GETTOKEN command. It asks the caller interface for credentials under the dereferenced
 * name. When that succeeds, it copies username, password, realm and certificate into predefined
 * script variables, turning nulls into empty strings. It also builds a prefix variable from parts
 * chosen by engine settings and the stored eap_request preference: a registration number with the
 * login sequence, a short device-model hash, and the token's own prefix. When the callback returns
 * false, no variable is written.
 */
package com.telnedex.lib.interpreter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporter;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;
import com.telnedex.pal.util.Misc;

class CommandGetToken extends CommandImplementation {

    CommandGetToken(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Validate state
         */
        
        if (this.group.mCallerInterface == null) {
            // The check runs before the tag is consumed, so a missing caller interface leaves the
            // script position unchanged.
            throw new IllegalArgumentException();
        }
        
        /*
         * Parse XML
         */
        
        final String n = (String)script.next().attributes().get(XmlTag.ATTR_NAME);
        
        /*
         * Dereference XML value
         */
        
        final String nstr = this.group.mValMgr.getValue(n, true);

        /*
         * Invoke callback
         */
        
        final InterpreterEventInterface.SecurityToken tok = new InterpreterEventInterface.SecurityToken(nstr);
        // onGetCredentials fills the token's fields in place, and its boolean result alone decides
        // whether any variable below is set.
        if (this.group.mCallerInterface.onGetCredentials(tok)) {
        
            /*
             * Push result in variables
             */
        
            this.group.mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__USERNAME.toString(), (tok.mUsername != null ? tok.mUsername : ""));
            this.group.mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__PASSWORD.toString(), (tok.mPassword != null ? tok.mPassword : ""));
            this.group.mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__REALM.toString(), (tok.mRealm != null ? tok.mRealm : ""));

            // Set prefix
            StringBuffer prefixValue = new StringBuffer();
            BWCommonEngine engine = BWCommonEngine.instance();
            // The eap_request flag comes from the library's private shared preferences and
            // defaults to false, which selects the plain nurRadiusLinkage setting below.
            SharedPreferences sharedPref = ((Context)engine.getContextObj()).getSharedPreferences("com.telnedex.lib.TelnedexLibSettings", Context.MODE_PRIVATE);
            boolean eapRequest = sharedPref.getBoolean("eap_request", false);
            TraceLogger.instance().writeInfoTrace("XCO", "eapRequest = "+eapRequest);
            // Radius linkage specific to HS20 networks
            boolean nrl = engine.nurRadiusLinkageHS20();
            TraceLogger.instance().writeInfoTrace("XCO", "Radius linkage for HS20 in properties = "+nrl);
            // The linkage choice follows the request type: for EAP requests the HS20 flag decides,
            // otherwise nurRadiusLinkage does. The same condition is tested again before the token
            // prefix is appended.
            if ((eapRequest && nrl)||(!eapRequest && engine.nurRadiusLinkage())) {
                String registrationNumber = null;
                try {
                    NetworkUsageReporter nur = NetworkUsageReporter.instance();
                    registrationNumber = nur.getRegistrationNumber(false, null, null);
                } catch (Exception checkException) {}
                if (registrationNumber == null)
                    registrationNumber = "0";
                // For example, a missing registration number and login seqno 3 give "0-3", which
                // is appended as "0-3!".
                registrationNumber = registrationNumber+"-"+engine.getLoginSeqno();
                prefixValue.append(registrationNumber).append("!");
                TraceLogger.instance().writeInfoTrace("XCO",
                "Radius linkage enabled, prefixValue = "+prefixValue);
            }
            if (engine.radiusDeviceHash()) {
                // Takes the first six characters of the hash string computed over the device
                // model, followed by "!!".
                String hash = Misc.computeSHA256Hash(android.os.Build.MODEL).substring(0, 6);
                prefixValue.append(hash).append("!!");
                TraceLogger.instance().writeInfoTrace("XCO",
                        "Radius device hash enabled, prefixValue = "+prefixValue);
            }
            // Only a token prefix longer than one character is appended. With linkage "0-3!",
            // device hash "hhhhhh!!", the extra "!" and prefix "ab", the result is
            // "0-3!hhhhhh!!!ab". With linkage and hash both off, the result is just "ab".
            if (tok.mPrefix != null && tok.mPrefix.length() > 1) {
                // With radius linkage enabled, an extra '!' separates the token prefix
                if((eapRequest && nrl)||(!eapRequest && engine.nurRadiusLinkage())) {
                	prefixValue.append("!");
                	TraceLogger.instance().writeInfoTrace("XCO",
                    "Radiuslinkage, addign extra !, prefixValue = "+prefixValue);
                }
                prefixValue.append(tok.mPrefix);
            }
            TraceLogger.instance().writeInfoTrace("XCO",
                    " Final prefixValue = "+prefixValue);
            // On success the prefix variable is written even when no part applies, as an empty
            // string.
            this.group.mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__PREFIX.toString(), prefixValue.toString());
        
            this.group.mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__CERT.toString(), (tok.mCertificate != null ? tok.mCertificate : ""));
        }
        
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
