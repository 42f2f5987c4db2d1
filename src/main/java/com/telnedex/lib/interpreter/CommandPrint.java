/*
 * Writes the dereferenced msg attribute of a PRINT tag as an info trace under "XCO". Nothing is
 * written when the message resolves to null, which the optional msg attribute allows.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

class CommandPrint extends CommandImplementation {

    CommandPrint(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Validate state
         */
        
        if (this.group.mCallerInterface == null) {
            // A caller interface is required here even though printing itself never uses it.
            throw new IllegalArgumentException();
        }
        
        /*
         * Get message
         */
        
        final String val = (String)script.next().attributes().get(XmlTag.ATTR_MSG);
        final String dstr = this.group.mValMgr.getValue(val, true);
        
        /*
         * Write trace info
         */
        if (dstr != null) {
            TraceLogger.instance().writeInfoTrace("XCO",
                    dstr);
        }

        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
