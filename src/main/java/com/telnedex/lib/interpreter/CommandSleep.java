/*
 * Pauses the interpreter thread for the number of milliseconds given by the time attribute,
 * resolved as a long from a variable or a literal.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

class CommandSleep extends CommandImplementation {

    CommandSleep(final CommandGroupMisc group, final CommandAttrValidationSpec[] specs) {
        super(specs);
        this.group = group;
    }
    public ExitType execute(final XmlTokenBlock script)
    throws InterruptedException {
        
        /*
         * Sleep
         */
        
        Hashtable v = script.next().attributes();
        String val = (String)v.get(XmlTag.ATTR_TIME);
        // Thread.sleep rejects a negative duration with IllegalArgumentException, and an interrupt
        // surfaces through execute as InterruptedException.
        Thread.sleep(this.group.mValMgr.getValueLong(val, true));
        
        /*
         * Done
         */
        
        return ExitType.NORMAL;
    }


    final CommandGroupMisc group;
}
