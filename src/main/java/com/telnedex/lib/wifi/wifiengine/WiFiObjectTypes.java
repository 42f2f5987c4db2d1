package com.telnedex.lib.wifi.wifiengine;

import com.telnedex.lib.ConfigUpdater.AbstractProfile;
import com.telnedex.lib.engine.BWEnums;

/**
 * Request and response records passed between WiFiEngine and the Wi-Fi adapter. The records are
 * inner classes, created through the engine's instance (mWiFiObjTypes.new WiFiConnReq()).
 */
public class WiFiObjectTypes {

	/**
	 * What the adapter is doing at the moment.
	 */
	public static final class AdapterState {
		public static final AdapterState IDLE             = new AdapterState(0);
		public static final AdapterState CONNECTING       = new AdapterState(1);
		public static final AdapterState DISCONNECTING    = new AdapterState(2);
		public static final AdapterState PASSIVE_SCANNING = new AdapterState(3);
		public static final AdapterState ACTIVE_SCANNING  = new AdapterState(4);

		public final int mValue;

		private AdapterState(int value) {
			mValue = value;
		}
	}

	public class WiFiScanReq {
		public int mScanType;
		public String mSSID;
		public String mBSSID;
	}

	/**
	 * One network seen by a scan.
	 */
	public class WiFiScanResp {
		public String mSSID;
		public String mBSSID;
		public int mSignalLevel;
		public int mRSSI;
		public int mDataRate;
		public boolean mInfrastructure;
		public BWEnums.AssocMode mAuthType;
		public BWEnums.EncryptionType mEncryptionType;
	}

	public class WiFiWEPKeyReq {
		public String[] mWepKeys;
		public AbstractProfile.KeyType mKeyType;
		public AbstractProfile.KeySize mKeySize;
		public int mKeyIndex;
	}

	/**
	 * A connection request; mTimeout is in seconds.
	 */
	public class WiFiConnReq {
		public String mSSID;
		public String mBSSID;
		public String mUser;
		public String mPass;
		public BWEnums.AssocMode mAuthType;
		public BWEnums.EncryptionType mEncryptionType;
		public WiFiWEPKeyReq mWEPKeyDetails;
		public int mTimeout;
		public AbstractProfile.EAPType mEAPType;
		public AbstractProfile.EAPType mInnerEAPType;
	}

	/**
	 * IP settings; the no-argument form asks for DHCP.
	 */
	public static class IPParams {
		public final String mIPAddress;
		public final String mSubnetMask;
		public final String mGateway;
		public final String mDNS;

		public IPParams() {
			this(null, null, null, null);
		}

		public IPParams(String ipAddress, String subnetMask, String gateway, String dns) {
			mIPAddress = ipAddress;
			mSubnetMask = subnetMask;
			mGateway = gateway;
			mDNS = dns;
		}
	}
}
