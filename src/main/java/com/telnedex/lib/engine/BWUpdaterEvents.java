package com.telnedex.lib.engine;

/**
 * A callback used for receiving event notifications from ConfigUpdater Shared Module.
 */
public interface BWUpdaterEvents {
	/**
	 * A Hotspot Updater Engine interface. Reports config updater update progress.
	 */
	public void onUpdateProgress(int bytesDownloaded);
}
