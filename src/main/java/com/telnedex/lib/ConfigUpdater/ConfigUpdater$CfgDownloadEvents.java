package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.http.HTTPEvents;

public final class ConfigUpdater$CfgDownloadEvents extends HTTPEvents {

	final ConfigUpdater	configUpdater;
	private final int	DOWNLOAD_MAX_PERCENT	= 100;
	private int			mLastPercent			= 0;

	ConfigUpdater$CfgDownloadEvents(ConfigUpdater updater) {
		super();
		configUpdater = updater;
	}

	@Override
	public final void onDownload(int downloaded) {

		// An unknown or zero content length reports completion at once and avoids division by
		// zero.
		if (mContentLength <= 0) {
			configUpdater.notifyUpdateProgress(DOWNLOAD_MAX_PERCENT);
		} else if (downloaded >= mContentLength) {
			configUpdater.notifyUpdateProgress(DOWNLOAD_MAX_PERCENT);
		} else {
			// Adds this call's share of the content length, e.g. 250 of 1000 adds 25, and clamps
			// the total at 100.
			mLastPercent += (int) (((long) downloaded * DOWNLOAD_MAX_PERCENT) / mContentLength);
			if (mLastPercent > DOWNLOAD_MAX_PERCENT) {
				mLastPercent = DOWNLOAD_MAX_PERCENT;
			}
			configUpdater.notifyUpdateProgress(mLastPercent);
		}
	}

	@Override
	public final void onDownloadResult(boolean success) {
	}

	@Override
	public final void onHeaders(int code, int contentLength) {
		mCode = code;
		mContentLength = contentLength;
	}

}
