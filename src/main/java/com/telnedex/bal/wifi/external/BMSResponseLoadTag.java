/*
 * Immutable value passed to the BMS response callbacks of NetworkEvents, holding a response URL, a
 * response type and whether credentials are posted.
 */
package com.telnedex.bal.wifi.external;

public class BMSResponseLoadTag {

	public BMSResponseLoadTag(String responseUrl, String responseType,
			boolean postCredentials) {
		
		mResponseUrl = responseUrl;
		mResponseType = responseType;
		mPostCredentials = postCredentials;
	}
	
	public String getResponseUrl() {
		
		return mResponseUrl;
	}
	
	public String getResponseType() {
		
		return mResponseType;
	}
	
	public boolean getPostCredentials() {
		
		return mPostCredentials;
	}
	
	private final String mResponseUrl;
	private final String mResponseType;
	private final boolean mPostCredentials;
}
