/*
 * Runs a GETCAP command. It resolves the capability name from the cap attribute and looks it up in
 * the capabilities map held by the ConfigUpdater singleton. The value is stored as decimal text in
 * the result variable, or as an empty string when the name is not in the map. Configuration or I/O
 * failures during the lookup surface as CantGetCapabilitiesException.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.io.IOException;
import java.util.Hashtable;

class CommandGetCap extends CommandImplementation {

    CommandGetCap(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script)
    throws InterpreterExceptions.CantGetCapabilitiesException {
        
        /*
         * Compute
         */
        
        final Hashtable attrs = script.next().attributes();
        final String r = (String) attrs.get(XmlTag.ATTR_RES);
        final String attrCap = (String) attrs.get(XmlTag.ATTR_CAP);
        // The name may come from a variable or a literal, so it is dereferenced before the lookup,
        // while the result attribute stays a raw variable name.
        final String capstr = this.group.mValMgr.getValue(attrCap, true);
        String valstr;     
        try {
            final Object capval;
            capval = ConfigUpdater.instance().getCapabilities().getCapabilities().get(capstr);
            if (capval != null) {
                // Map values are expected to be Integer, so a stored 5 becomes "5". Any other type
                // fails this cast with a ClassCastException.
                valstr = ((Integer)capval).toString();
            } else {
                // An unknown capability is not an error; the result variable is set to the empty
                // string.
                valstr = "";
            }
        } catch (EngineExceptions.InvalidConfigurationException ice) {
            throw new InterpreterExceptions.CantGetCapabilitiesException();
        } catch (IOException ioe) {
            throw new InterpreterExceptions.CantGetCapabilitiesException();
        }
        
        /*
         * Push result in variable
         */
        
        this.group.mVarMgr.setScriptVar(r, valstr);
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }
    final CommandGroupMisc group;

}
