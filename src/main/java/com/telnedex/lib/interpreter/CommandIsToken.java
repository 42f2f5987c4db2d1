/*
 * Runs an ISTOKEN command. It builds a security token for the dereferenced name, asks the caller
 * interface whether credentials exist for it, and stores the answer as a flag in the result
 * variable. Unlike GETTOKEN, it copies none of the credential fields out.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

class CommandIsToken extends CommandImplementation {

    CommandIsToken(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Validate state
         */
        
        if (this.group.mCallerInterface == null) {
            // The check runs before the tag is consumed, so the script position is unchanged when
            // it throws.
            throw new IllegalArgumentException();
        }
        
        /*
         * Parse XML
         */

        final Hashtable v = script.next().attributes();
        final String r = (String)v.get(XmlTag.ATTR_RES);
        final String n = (String)v.get(XmlTag.ATTR_NAME);
        /*
         * Dereference XML value
         */
        
        final String nstr = this.group.mValMgr.getValue(n, true);

        /*
         * Invoke callback
         */
        
        final InterpreterEventInterface.SecurityToken tok = new InterpreterEventInterface.SecurityToken(nstr);
        final boolean found = this.group.mCallerInterface.onGetCredentials(tok);
        
        /*
         * Push result in variable
         */
        
        final String valstr = found ? "1" : "";
        // A found token is stored as "1" and a missing one as the empty string, not "0".
        this.group.mVarMgr.setScriptVar(r, valstr);
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
