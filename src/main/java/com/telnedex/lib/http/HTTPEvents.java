package com.telnedex.lib.http;

/**
 * HTTPEvents class - Event callbacks from the PAL for HTTP operations
 *
 */
public abstract class HTTPEvents
{
	protected int mCode = 0;
	protected int mContentLength = 0;
	
	protected HTTPEvents()
	{
		mCode = 0;
		mContentLength = 0;
	}
	
	/**
	 * HTTPManager only stores these callbacks and hands them to each request it builds.
	 */
	public abstract void onHeaders(int contentLength, int httpCode);
	
	public abstract void onDownload(int bytesDownloaded);
	
	public abstract void onDownloadResult(boolean completed);

}
