package com.telnedex.lib.wifi;

class WiFiManager$IPOperationThread implements Runnable {
		
		// -- MEMBER VARIABLES --
		final WiFiManager wifiManager;
		private String mHost = null;
		private boolean mMultiIP = false;
		private boolean mHostName = true;
    
		// -- CONSTRUCTOR --

		WiFiManager$IPOperationThread(WiFiManager wifiManager, String host, boolean hostName, boolean multi_IP) {
			this.wifiManager = wifiManager;
			// Clears the previous result so a lookup that has not finished returns null, not stale
			// values.
			wifiManager.mIPDNSValues = null;
			mHost = host;
			mHostName = hostName;  // == true signifies that host is hostname
			mMultiIP = multi_IP;   // == true signifies that multiple IPs can be returned
		} 
		
		// -- THREAD OVERRIDES --
		
		@Override
		public void run() {
			// The result is stored before the notify, so the woken caller reads it.
			wifiManager.mIPDNSValues = wifiManager.mDeviceInfo.ipDNS(mHost, mHostName, mMultiIP);
			
			// Notify the caller that the lookup is complete
			synchronized (wifiManager.mIPObject) {
				wifiManager.mIPObject.notify();
			}    	
		}
	}
