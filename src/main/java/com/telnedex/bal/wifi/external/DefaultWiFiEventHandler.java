package com.telnedex.bal.wifi.external;

import com.telnedex.bal.base.external.DefaultBaseEventHandler;

/**
 * DefaultWiFiEventHandler is a convenience class that provides empty implementations of
 * the NetworkEventsAuto methods. Users who are only concerned with a few events can override just
 * the applicable methods rather than implementing the entire NetworkEventsAuto.
 */
public class DefaultWiFiEventHandler extends DefaultBaseEventHandler implements NetworkEventsAuto {

	/**
	 * Called when a screen-on update starts. Ignored by default.
	 */
	public void onScreenOnUpdateStart() {
	}

	/**
	 * Called when a screen-on update completes. Ignored by default.
	 */
	public void onScreenOnUpdateComplete() {
	}

	/**
	 * Called when internet state changes.
	 * @param newInternetState new state.
	 * @param oldInternetState old state.
	 */
	public void onInternetStateChange(int newInternetState,
			int oldInternetState) {
	}

	/**
	 * Called when an Auto Connect attempt is starting.
	 */
	public void onAutoConnectStart() {
	}

	/**
	 * Called when a connect attempt completes.
	 * @param statusCode the status
	 * @param connectInfo ignored
	 */
	public void onConnectComplete(int statusCode, ConnectInfo connectInfo) {
	}

	/**
	 * Called to report connection progress.
	 * @param percentComplete progress value 
	 * @param state not used
	 * @param result not used
	 */
	public void onConnectProgress(int percentComplete, int state, int result) {
	}

	/**
	 * Called to report connection progress; forwards to onConnectProgress(int, int, int).
	 * @param percentComplete progress value 
	 * @param ssid applicable network ssid
	 * @param state not used
	 * @param result not used
	 */
	public void onConnectProgress(int percentComplete, String ssid, int state, int result) {
		// The SSID is dropped and the call forwarded, so subclasses that override only the older
		// three-argument form still get progress reports.
		onConnectProgress(percentComplete, state, result);
	}

	/**
	 * Returns 0 by default.
	 */
	public int onTell(int state, String data, int id) {
		// 0 is the answer given for every onTell unless a subclass overrides it.
		return 0;
	}

	/**
	 * Returns null by default.
	 */
	public String onAsk(int state, String data, int id) {
		// null is the answer given for every onAsk unless a subclass overrides it.
		return null;
	}

	/**
	 * deprecated
	 */
	public void onNetworkAvailable(int networkQuality) {
	}

	/**
	 * Forwards to onNetworkAvailable(int).
	 * @param quality quality.
	 * @param networkId name.
	 */
	public void onNetworkAvailable(int quality, String networkId) {
		// The network id is dropped and the call forwarded, so an override of only the deprecated
		// form keeps working.
		onNetworkAvailable(quality);
	}

	/**
	 * Ignored by default.
	 * @param ssid ssid
	 * @param bssid bssid
	 *
	 */
	public void onNetworkAssociated(String ssid, String bssid) {
	}

	/**
	 * Ignored by default.
	 * @param ssid ssid of the network.
	 * @param bssid bssid of the network.
	 */
	public void onNetworkDisassociated(String ssid, String bssid) {
	}
	
	/**
	 * Ignored by default.
	 * @param bmsResponseLoadTag BMSResponseLoadTag
	 */
	public void onPreBMSResponse(BMSResponseLoadTag bmsResponseLoadTag) {
	}

	/**
	 * Ignored by default.
	 * @param bmsResponseLoadTag BMSResponseLoadTag
	 */
	public void onLoginFailureBMSResponse(BMSResponseLoadTag bmsResponseLoadTag) {
	}

	/**
	 * Ignored by default.
	 */
	public void onCaptchaRequired(String imageUrl, String audioUrl, String textUrl) {
	}
}
