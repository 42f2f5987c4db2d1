/*
 * Reports a status to the caller interface by passing the code, resolved as an int, and the
 * optional message to onStatus. No script variable is changed.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

class CommandStatus extends CommandImplementation {

    CommandStatus(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Validate state
         */
        
        if (this.group.mCallerInterface == null) {
            // The check runs before the tag is consumed, so a missing caller interface leaves the
            // script position where it was.
            throw new IllegalArgumentException();
        }
        
        /*
         * Parse XML
         */
        
        final Hashtable v = script.next().attributes();
        final String c = (String)v.get(XmlTag.ATTR_CODE);
        final String m = (String)v.get(XmlTag.ATTR_MSG);
        
        /*
         * Dereference XML values
         */

        final int cval = this.group.mValMgr.getValueInt(c, true);
        // Like the code, the message is dereferenced; it is null when the attribute is absent.
        final String mstr = this.group.mValMgr.getValue(m, true);
        
        // Nothing from this call is written back to script variables, and the method returns
        // NORMAL unless something throws.
        this.group.mCallerInterface.onStatus(cval, mstr);
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
