/*
 * Callbacks for a connection flow: progress, completion with a ConnectInfo, tell and ask exchanges
 * that return an int or String, CAPTCHA prompts, internet state changes, screen-on updates and BMS
 * responses. DefaultWiFiEventHandler forwards the four-argument progress call to the
 * three-argument one.
 */
package com.telnedex.bal.wifi.external;

public interface NetworkEvents
{
	@Deprecated
	public void onConnectProgress(int percentComplete, int state, int result); // Obsoleted by onConnectProgress(int, String, int, int)
	public void onConnectProgress(int percentComplete, String networkID, int state, int result);
	public void onConnectComplete(int result, ConnectInfo connectInfo);
	public int  onTell(int state, String data, int id);
	public String onAsk(int state, String data, int id);
	public void onCaptchaRequired(String imageUrl, String audioUrl, String textUrl);
	public void onInternetStateChange(int newState, int oldState);
	public void onScreenOnUpdateStart();
	public void onScreenOnUpdateComplete();
	
	public void onPreBMSResponse(BMSResponseLoadTag bmsResponseLoadTag);
	
	public void onLoginFailureBMSResponse(BMSResponseLoadTag bmsResponseLoadTag);
}
