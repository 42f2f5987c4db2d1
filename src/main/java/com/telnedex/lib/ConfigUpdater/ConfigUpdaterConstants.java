/*
 * Shared constants for the configuration updater: file names, the built-in default configuration,
 * field length limits, initial list capacities with their growth steps, and progress values.
 * Interface fields are implicitly public, static and final, so any class that implements the
 * interface can use them unqualified.
 */
package com.telnedex.lib.ConfigUpdater;

/*
 * This interface defines values that are used by various ConfigUpdater classes.
 */
public interface ConfigUpdaterConstants
{
    final String MODULE_NAME   = "CFG";

    final String DEFAULT_XML   = "def.xml";
    /**
     * The attributes protocol="1" and ver="1" match DEFCONFIG_PROTOCOL and DEFCONFIG_VER below, so
     * a change to one side should be made on the other too.
     */
    final String DEFCONFIG_XMLDATA = "<SwConfig minretry=\"10\" protocol=\"1\" valid=\"0\" ver=\"1\"><LoadDefaultConfig/> </SwConfig>";
    final String CAPS_XML      = "caps.xml";

    /**
     * Each INITIAL_*_CAPACITY value further down is paired with a *_CAPACITY_INCREMENT value that
     * gives its growth step, for example 500 networks growing by 250 at a time.
     */
    final int  ALLOWMODE_CAPACITY_INCREMENT = 1; 
    final int  AUTOUPDATE_INTERVAL = 86400;
    final int  AUTOUPDATE_URL_LENGTH = 255;
    final int  CONFIG_DOWNLOAD_TIMEOUT = 30;
    final int  DEFCONFIG_PROTOCOL = 1;
    final int  DEFCONFIG_VER = 1;  // Constant for defconfig load
    final int  FUNC_CONTROL_MODE_LENGTH = 255;
    final int  FUNC_CONTROL_ID_LENGTH = 64;
    final int  FUNC_CONTROL_ALLOWMODE_LENGTH = 32;
    final int  GROUPID_LENGTH = 128;
    final int  INITIAL_ALLOWMODE_CAPACITY = 2;
    final int  INITIAL_NETWORKLISTS_CAPACITY = 5;
    final int  INITIAL_NETWORKS_CAPACITY = 500;
    final int  IP_ADDR_SIZE = 4;
    final int  NETWORK_TYPE = 2;    
    final int  NETWORKLISTS_CAPACITY_INCREMENT = 4;
    final int  NETWORKS_CAPACITY_INCREMENT = 250;    
    final int  SERIAL_NUMBER_LENGTH = 32;
    final String SERVICE_TYPE_FREE  = "free";
    /**
     * Equals the literal 32 that AbstractNetwork.setSSID truncates to. Those two values are not
     * linked in code.
     */
    final int  SSID_LENGTH = 32;
    final int  STATIC_ENC_KEY_LENGTH = 32;
    final int  SWCONFIG_VALID = 0;
    final int  SWCONFIG_MINRETRY = 60;    
    final int  TOKEN_CERTIFICATE_LENGTH = 4096;
    final int  TOKEN_PASSWORD_LENGTH = 127;
    final int  TOKEN_PREFIX_LENGTH = 64; 
    final int  TOKEN_REALM_LENGTH = 64;
    final int  TOKEN_USERNAME_LENGTH = 127;
    final int  UPDATE_PROGRESS_CREDENTIALS = 17; 
    final int  UPDATE_PROGRESS_DEFCONFIG = 10;
    final int  UPDATE_PROGRESS_FUNCTIONS = 5;
    final int  UPDATE_PROGRESS_LOADDEFCONFIG = 15;
    final int  UPDATE_PROGRESS_NETWORKLISTS = 100;
    final int  UPDATE_PROGRESS_NETWORKS = 60;
    final int  UPDATE_PROGRESS_NETWORK_INC = 15;
    final int  UPDATE_PROGRESS_PROFILES = 60;
    final int  UPDATE_PROGRESS_SCRIPTS = 50;
    final String DEFAULT_SCRIPT_NAME = "_Default";
    final String DEFAULT_USERNAME = "preconfigured";
    final String DEFAULT_PASSWORD = "preconfigured";
    final String DEFAULT_LANG_STR = "en";
    
    final int  UPDATER_EVENTNOTIFIERS_CAPACITY = 1;
}
