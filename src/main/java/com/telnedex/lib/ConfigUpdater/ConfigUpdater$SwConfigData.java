package com.telnedex.lib.ConfigUpdater;

public class ConfigUpdater$SwConfigData {

	public int		mProtocol;
	public int		mVersion;
	public int		mValid;
	public int		mMinRetry;
	public String	mGroupId;
	public int		mInterval;
	public String	mAutoUpdateURL;
	public String	mSerialNumber;
	final ConfigUpdater	configUpdater;

	/**
	 * mMinRetry and mInterval are in seconds (60 s and one day) and mValid is in days, where 0
	 * means never expires. Group id and serial number are untouched.
	 */
	public void clear() {
		mProtocol = configUpdater.mEngInstance.getDefaultUpdateProtocol();
		mAutoUpdateURL = configUpdater.mEngInstance.getDefaultUpdateUrl();
		mVersion = 1;
		mValid = 0;
		mMinRetry = 60;
		mInterval = 86400;
	}

	public ConfigUpdater$SwConfigData(ConfigUpdater configUpdater) {
		this.configUpdater = configUpdater;
		// Needs configUpdater.mEngInstance to be set already, because clear() reads the engine
		// defaults.
		clear();
		mGroupId = null;
		mSerialNumber = null;
	}
}
