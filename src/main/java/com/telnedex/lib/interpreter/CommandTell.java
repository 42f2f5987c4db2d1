/*
 * Runs a TELL command. It resolves code, message and timeout from the next tag, hands them to the
 * caller interface's onTell, and stores the integer it returns in the variable named by the result
 * attribute. It mirrors ASK, except that the reply is a number instead of a string.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

class CommandTell extends CommandImplementation {

    CommandTell(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Validate state
         */
        
        if (this.group.mCallerInterface == null) {
            // The check runs before the tag is read, so the token is not consumed when the caller
            // interface is missing.
            throw new IllegalArgumentException();
        }
        
        /*
         * Parse XML
         */
        
        final Hashtable v = script.next().attributes();
        final String r = (String)v.get(XmlTag.ATTR_RES);
        final String c = (String)v.get(XmlTag.ATTR_CODE);
        final String m = (String)v.get(XmlTag.ATTR_MSG);
        final String t = (String)v.get(XmlTag.ATTR_TIMEOUT);
        
        /*
         * Dereference XML values
         */

        final int cval = this.group.mValMgr.getValueInt(c, true);
        // The message is dereferenced and is null when absent. Code and timeout are both resolved
        // as integers.
        final String mstr = this.group.mValMgr.getValue(m, true);
        final int tval = this.group.mValMgr.getValueInt(t, true);
        
        // The call blocks until onTell returns, and its int goes straight to setScriptVar.
        final int aval = this.group.mCallerInterface.onTell(cval, mstr, tval);
        
        /*
         * Push result in variable
         */
        
        this.group.mVarMgr.setScriptVar(r, aval);
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
