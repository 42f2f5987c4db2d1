/*
 * Stores the current wall-clock time, in whole seconds since the Unix epoch, into the script
 * variable named by the result attribute.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

class CommandGetSeconds extends CommandImplementation {

    CommandGetSeconds(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script) {
        
        /*
         * Get result variable
         */
        
        final String r = (String)script.next().attributes().get(XmlTag.ATTR_RES);
        
        /*
         * Push value in variable
         */
        
        this.group.mVarMgr.setScriptVar(r, System.currentTimeMillis()/1000);
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
