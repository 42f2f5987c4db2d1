/*
 * Holds the Bluetooth ACL connection actions, the adapter state-change action, intent extra keys
 * and adapter state values as plain compile-time constants, so intent filters and comparisons can
 * use them as literal values.
 */
package com.bravetro.xiialive.reflect;

public class SafeBluetoothDevice {
    
    public static final String ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    
    public static final String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
    
    public static final String ACTION_STATE_CHANGED =
        "android.bluetooth.adapter.action.STATE_CHANGED";
            
    public static final String EXTRA_STATE =
        "android.bluetooth.adapter.extra.STATE";    
    public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";    
    public static final int STATE_OFF = 10;
    public static final int STATE_TURNING_OFF = 13;
    public static final int STATE_ON = 12;
    

}
