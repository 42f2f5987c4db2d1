package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStoreAttribute$Reader;
import com.telnedex.lib.datastore.DataStoreAttribute$Writer;
import com.telnedex.lib.datastore.DataStoreEntity;

import java.io.IOException;

/**
 * The write order below is the stored format. internalize() must read the same fields in the same
 * order and with the same types.
 */
final class ConfigUpdater$CfgUpdaterStoreEntity implements DataStoreEntity {

	final ConfigUpdater	configUpdater;
	private long	mVersion	= 1;

	public ConfigUpdater$CfgUpdaterStoreEntity(ConfigUpdater configUpdater) {
		this.configUpdater = configUpdater;
		mVersion = 1;
	}

	@Override
	public final void externalize(DataStoreAttribute$Writer output) throws IOException {
		output.write(configUpdater.mSwConfigData.mVersion);
		output.write(configUpdater.mSwConfigData.mValid);
		output.write(configUpdater.mSwConfigData.mMinRetry);

		String str = configUpdater.mSwConfigData.mGroupId;
		// Null strings are stored as "" and read back as null, so an empty string does not survive
		// a round trip.
		if (str == null) {
			str = "";
		}
		output.write(str);
		output.write(configUpdater.mSwConfigData.mInterval);

		str = configUpdater.mSwConfigData.mAutoUpdateURL;
		if (str == null) {
			str = "";
		}
		output.write(str);
		str = configUpdater.mSwConfigData.mSerialNumber;
		if (str == null) {
			str = "";
		}
		output.write(str);

		// Timestamps are written as longs in milliseconds. mLastUpdateTime comes before
		// mLastUpdateTry.
		output.write(configUpdater.mLastUpdateTime);
		output.write(configUpdater.mLastUpdateTry);

	}

	@Override
	public final long getVersion() {
		return mVersion;
	}

	@Override
	public final void internalize(DataStoreAttribute$Reader input) throws IOException {
		// mProtocol is not persisted. It keeps the engine default set by clear().
		configUpdater.mSwConfigData.mVersion = input.readInt();
		configUpdater.mSwConfigData.mValid = input.readInt();
		configUpdater.mSwConfigData.mMinRetry = input.readInt();

		String strVal = input.readString();
		if ("".compareTo(strVal) == 0) {
			strVal = null;
		}
		configUpdater.mSwConfigData.mGroupId = strVal;
		configUpdater.mSwConfigData.mInterval = input.readInt();

		strVal = input.readString();
		if ("".compareTo(strVal) == 0) {
			strVal = null;
		}
		configUpdater.mSwConfigData.mAutoUpdateURL = strVal;

		strVal = input.readString();
		if ("".compareTo(strVal) == 0) {
			strVal = null;
		}
		configUpdater.mSwConfigData.mSerialNumber = strVal;
		configUpdater.mLastUpdateTime = input.readLong();
		configUpdater.mLastUpdateTry = input.readLong();
	}

	/**
	 * The version is ignored, so getVersion() always reports 1.
	 */
	@Override
	public final void setVersion(long version) {
	}

}
