/*
 * Maps each Connecter operation code to the text name Connecter prints when tracing durations;
 * keys are autoboxed int codes, so lookups must use int or Integer values.
 */
package com.telnedex.bal.wifi.internal;

import java.util.Hashtable;

/**
 * Subclass of Hashtable to provide a text counterpart for the UER 
 *    operations.
 */
class OperationNames extends Hashtable
{
    final Connecter connecter;

    OperationNames(Connecter connector) {
        this.connecter = connector;
        
        put(Connecter.OPERATION_ASSOCIATE, "ASSOCIATE");
        put(Connecter.OPERATION_DISASSOCIATE, "DISASSOCIATE");
        put(Connecter.OPERATION_PROBE, "PROBE");
        put(Connecter.OPERATION_PREBMS, "PREBMS");
        put(Connecter.OPERATION_LOGIN, "LOGIN");
        put(Connecter.OPERATION_LOGINFAILUREBMS, "LOGINERROR");
        put(Connecter.OPERATION_POSTBMS, "POSTBMS");
        // TOTALCONNECT has a name but lies outside OPERATION_FIRST to OPERATION_LAST, so
        // getTotalDuration never sums it.
        put(Connecter.OPERATION_TOTAL, "TOTALCONNECT");
    }
}
