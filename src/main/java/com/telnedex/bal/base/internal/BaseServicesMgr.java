/*
 * Exposes support, diagnostic and event-reporting services to the application layer. It reads its
 * data through the shared BALBase, its engine, and the device and utility singletons. The
 * support-info builders gather SDK version data, Wi-Fi identifiers and IP/DHCP details into value
 * objects. getSignalIds is the common step that reads the associated SSID and BSSID and asks
 * BALBase whether they are a Telnedex signal. The report methods add signal strength and the
 * ConfigUpdater version to each event, pass it to the network usage reporter and swallow
 * exceptions. forceTraceLoggingOn points the trace logger at external storage and reuses
 * getSDKSupportInfo for the logger's version fields.
 */
package com.telnedex.bal.base.internal;

import android.os.Environment;

import com.telnedex.bal.base.external.BaseServicesMgmt;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.external.DeviceSupportInfo;
import com.telnedex.bal.base.external.SDKSupportInfo;
import com.telnedex.bal.base.external.SupportInfo;
import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporterEx;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEnums.LogCategory;
import com.telnedex.lib.util.CredentialsGenerator;
import com.telnedex.lib.util.DeviceInfo.IPDHCPInfo;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.UtilInfoImp;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Implementation of BaseServicesMgmt.
 */
public class BaseServicesMgr implements BaseServicesMgmt
{
	/*
	 *************** PRIVATE Variables ***************
	 */
	private final BALBase mBAL ;

	
	/*
	 ************************* PRIVATE METHODS ************************* 
	 */

	/**
	 * Constructor.
	 * 
	 * @param bal the application layer base
	 */
	public BaseServicesMgr(final BALBase bal)
	{
		super() ;
		// mBAL is the only state kept here, and every method reads the engine and credentials
		// through it at call time.
		mBAL = bal ;
	}
	
	/**
	 * Accessor for common parameters related to SSID, BSSID, and Telnedex connection.
	 * 
	 * @return SignalIds object
	 */
	private SignalIds getSignalIds()
	{
		// Both stay null when the Wi-Fi engine throws, so the Telnedex check below and every caller
		// of SignalIds may receive null identifiers.
		String ssid = null ;
		// If the SSID read succeeds but the BSSID read throws, ssid keeps its value and only bssid
		// stays null.
		String bssid = null ;
		
		BWCommonEngine bwce = mBAL.getEngine() ;
		
		// Only WiFiException is caught, so any other exception raised while reaching the Wi-Fi
		// engine propagates to the caller.
		try
		{
			WiFiEngine wiFiEngine = bwce.getWiFiManager().wiFiEngine();
			ssid = wiFiEngine.wifiGetAssociatedSSID();
			bssid = wiFiEngine.wifiGetAssociatedBSSID();
		}
		catch (WiFiException e)
		{
			// Ignore error
		}
		
		// This runs whether or not the lookup failed, so isTelnedexSignal must cope with null
		// identifiers.
		boolean associatedToTelnedex = mBAL.isTelnedexSignal(ssid, bssid) ;
		
		return new SignalIds(ssid, bssid, associatedToTelnedex) ;
	}
	
	
	/*
	 ************************* PUBLIC METHODS ************************* 
	 */

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#credentialsGenerationSupported()
	 */
	public boolean credentialsGenerationSupported()
	{
		// generateCredentials checks the same flag, so this tells callers in advance whether that
		// method will return null.
		return CredentialsGenerator.isSupported() ;
	}
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#debuggingState()
	 */
	public boolean debuggingState()
	{
		return mBAL.debuggingState();
	}

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#forceTraceLoggingOn(java.lang.String)
	 */
	public String forceTraceLoggingOn(final String logLocation)
	{
		String logPath = null ;
		// Logging is redirected only when the state equals MEDIA_MOUNTED; for any other state the
		// method returns null and leaves the current logger configuration untouched.
		String SD_CARD = Environment.getExternalStorageState();
		
		if ( SD_CARD.equals( Environment.MEDIA_MOUNTED ) )
		{
			// can read and write the media
			File logDir = new File(Environment.getExternalStorageDirectory() + File.separator + logLocation);
			logDir.mkdirs(); // Make the directory on the SD card if it doesn't exist
			// For example, a logLocation of "logs" gives the absolute path of a "logs" directory
			// under the external storage root.
			logPath = logDir.getAbsolutePath();
			
			// Set up the trace logger using the SD card logging location
			TraceLogger tl = TraceLogger.instance();
			try {
				// The logger is closed before it is reconfigured; if close or setConfiguration
				// throws IOException, the logger may stay closed, but logPath is still returned.
				tl.close();
				
				// getSDKSupportInfo also reads the credentials and config serial, though only the
				// SDK version, client version and SCC are passed to the logger.
				SDKSupportInfo si = getSDKSupportInfo() ;
				TraceLogger.instance().setConfiguration(
						logPath, 
						LogCategory.ALL,
						si.getSDKVersion(),
						si.getClientVersion(),
						si.getSCC()
				);
			}
			catch (IOException e)
			{
				// Ignore the error: the trace logger could not be set up
			}
		}
		
		// Null means external storage was not mounted; a non-null path is returned even when
		// logger setup failed.
		return logPath ;
	}

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#generateCredentials()
	 */
	public Credentials generateCredentials()
	{
		Credentials creds = null ;
		
		if (CredentialsGenerator.isSupported())
		{
			CredentialsGenerator cg = new CredentialsGenerator() ;
			// Username and password are read from the same generator instance; when generation is
			// unsupported the method returns null.
			creds = new Credentials(cg.getUsername(), cg.getPassword());
		}
		
		return creds ;
	}
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#getDataDir()
	 */
	public String getDataDir() 
	{
		return mBAL.getEngine().getDataDir() ;
	}	

	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#getDeviceSupportInfo()
	 */
	public DeviceSupportInfo getDeviceSupportInfo()
	{
		// One lookup supplies the SSID, BSSID and Telnedex flag, so all three describe the same
		// association.
		SignalIds signalIds = getSignalIds() ;
		
		// The IP address and gateway are read directly from the mIpAddr and mGateway fields of a
		// single IPDHCPInfo snapshot.
		IPDHCPInfo ipDHCPInfo = DeviceInfoImp.instance().getIPDHCPInfo() ;
		
		String platformName = UtilInfoImp.instance().platformNameForUAS();
		
		return new DeviceSupportInfo(
				signalIds.getSSID(),
				signalIds.getBSSID(),
				ipDHCPInfo.mIpAddr,
				ipDHCPInfo.mGateway,
				platformName,
				signalIds.getAssociatedToTelnedex(),
				DeviceInfoImp.instance().getDeviceCardMAC()
				) ;
	}

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#getSDKSupportInfo()
	 */
	public SDKSupportInfo getSDKSupportInfo()
	{
		BWCommonEngine bwce = mBAL.getEngine() ;
		
		// The credentials' username is what gets reported as the miToken field.
		String miToken = mBAL.getCredentials().getUsername() ;
		String scc = bwce.getSCC() ;
		String configVersion = bwce.getConfigVersion() ;
		String sdkVersion = bwce.getSDKVersion() ;
		String clientVersion = bwce.getClientVersion() ;
		String configSerial = bwce.getConfigUpdater().getSerialNumber() ;
		String brand = bwce.getBrand() ;
		String language = bwce.getLanguage() ;
		int lastError = bwce.getLastError() ;
		boolean upgrade = bwce.isUpgrade() ;
		
		return new SDKSupportInfo(
				miToken, scc, configVersion, 
				sdkVersion, clientVersion, configSerial, 
				brand, language, lastError, upgrade) ;
	}	
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#getSupportInfo()
	 */
	@Deprecated
	public SupportInfo getSupportInfo()
	{
		// This collects the same values as getSDKSupportInfo and getDeviceSupportInfo combined, so
		// a change to either of those builders needs a matching change here.
		BWCommonEngine bwce = mBAL.getEngine() ;
		
		String miToken = mBAL.getCredentials().getUsername() ;
		String scc = bwce.getSCC() ;
		String configVersion = bwce.getConfigVersion() ;
		String sdkVersion = bwce.getSDKVersion() ;
		String clientVersion = bwce.getClientVersion() ;
		String configSerial = bwce.getConfigUpdater().getSerialNumber() ;
		String brand = bwce.getBrand() ;
		String platformName = UtilInfoImp.instance().platformNameForUAS();
		String language = bwce.getLanguage() ;
		SignalIds signalIds = getSignalIds() ;
		
		IPDHCPInfo ipDHCPInfo = DeviceInfoImp.instance().getIPDHCPInfo() ;
			
		return new SupportInfo(
					signalIds.getSSID(),
					signalIds.getBSSID(),
					miToken,
					scc,
					ipDHCPInfo.mIpAddr,
					ipDHCPInfo.mGateway,
					configVersion,
					sdkVersion,
					clientVersion,
					configSerial,
					brand,
					platformName,
					language,
					signalIds.getAssociatedToTelnedex(),
					DeviceInfoImp.instance().getDeviceCardMAC(),
					bwce.getLastError(),
					bwce.isUpgrade()
				) ;			
	}

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#getUAS()
	 */
	public String getUAS()
	{
		return mBAL.getEngine().getUAS();
	}
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#reportPerformanceEvent()
	 */
	public void reportPerformanceEvent(String eventName, String ssid, 
			String bssid, String location, long timeCost, String proxiedUrl, 
			int api)
	{
		// Signal strength is read outside the try, so a failure here propagates to the caller,
		// unlike failures in the reporting call.
		int signalStrength = DeviceInfoImp.instance().getSignalStrength();
		try
		{
			ConfigUpdater cu = ConfigUpdater.instance() ;
			// The version from the ConfigUpdater singleton is recorded as the event's config id.
			int configId =  cu.getConfigVersion();
			NetworkUsageReporterEx.instance().generatePerformanceEventRecord(
					eventName, timeCost, proxiedUrl, ssid, bssid, configId, 
					location, signalStrength, api, 0);
		}
		catch (Exception e)
		{
			// Ignore error
		}
	}
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#reportUIEvent()
	 */
	public void reportUIEvent(String eventName) 
	{
		// The username and signal ids are also fetched outside the try, so exceptions from them
		// reach the caller.
		String userID = mBAL.getCredentials().getUsername();
		SignalIds signalIds = getSignalIds() ;
		int signalStrength = DeviceInfoImp.instance().getSignalStrength();
		
		try
		{
			ConfigUpdater cu = ConfigUpdater.instance() ;
			int configId =  cu.getConfigVersion() ;
			// SSID and BSSID may be null here when the Wi-Fi lookup failed inside getSignalIds.
			NetworkUsageReporterEx.instance().generateUIEventRecord(eventName,
					userID, signalIds.getSSID(), configId, signalIds.getBSSID(), 
					signalStrength);	
		}
		catch (Exception e)
		{
			// Ignore error
		}
	}	

	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#reportUpdateEvent()
	 */
	public void reportUpdateEvent(String updateType, String downloadURL, 
			String configResponse, String UASVersion, boolean activated, 
			String dnsServerIPs, String diagnosticsTest, long timeCost,
			long downloadSize) 
	{
		try
		{
				// Unlike the other two report methods, the signal strength read sits inside the
				// try, so every failure in this method is swallowed.
				int signalStrength = DeviceInfoImp.instance().getSignalStrength();
				ConfigUpdater cu = ConfigUpdater.instance() ;
				int configNumber = cu.getConfigVersion() ;
				NetworkUsageReporterEx.instance().generateUpdateEventRecord(
							downloadURL, configResponse, UASVersion,
							signalStrength, updateType, diagnosticsTest, dnsServerIPs, configNumber, 
							0, timeCost, downloadSize);	
		}
		catch (Exception e)
		{
			// Ignore error
		}
	}		
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#setTraceLoggingEnabled(boolean)
	 */
	public void setTraceLoggingEnabled(boolean enabled)
	{
		mBAL.getEngine().setTraceLoggingEnabled(enabled);
	}
	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.BaseServicesMgmt#writeTrace(java.lang.String, java.lang.String, java.lang.Object...)
	 */
	public void writeTrace(String tag, String format, Object... args)
	{
		// This writes through the same TraceLogger singleton that forceTraceLoggingOn
		// reconfigures.
		TraceLogger.instance().writeInfoTrace(tag, format, args);
	}	
	
	
	/**
	 * Internal class for holding access point-related identifiers.
	 */
	class SignalIds
	{
		/**
		 * An immutable snapshot of one lookup, so SSID, BSSID and the Telnedex flag always describe
		 * the same association.
		 */
		private final String mSSID ;
		private final String mBSSID ;
		private final boolean mAssociatedToTelnedex ;
		
		public SignalIds(
				final String ssid,
				final String bssid, 
				final boolean associated
				)
		{
			// No values are checked, so null identifiers from a failed lookup are stored as given.
			mSSID = ssid ;
			mBSSID = bssid ;
			mAssociatedToTelnedex = associated ;
		}
		
		public boolean getAssociatedToTelnedex()
		{
			return mAssociatedToTelnedex ;
		}

		public String getBSSID()
		{
			return mBSSID ;
		}
		
		public String getSSID()
		{
			return mSSID ;
		}
	} ;
	
}
