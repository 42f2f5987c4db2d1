package com.telnedex.bal.wifi.external;

/**
 * Contains miscellaneous information about a connection .
 */
public final class ConnectInfo
{

	
	/**
	 * Creates a ConnectInfo object for an HTTP-authentication-based network connection.
	 *
	 * @param postAuthUrl the post-authentication URL
	 * @param balAssociated whether or not the connected network was associated during BAL's connection process.
	 */
	public ConnectInfo(String postAuthUrl, boolean balAssociated)
	{
		// Both values are stored as given, with no checks. postAuthUrl may be null.
		mPostAuthUrl = postAuthUrl;
		mBALAssociated = balAssociated;
	}

	
	
	/**
	 * Returns the post-authentication URL.
	 * @return Returns the URL to which the device browser should navigate
	 * after authentication.
	 */
	public final String getPostAuthUrl()
	{
		return mPostAuthUrl;
	}


	/**
	 * Returns whether the ConnectInfo is for a connected network that was associated
	 * during BAL's connection process. If the network was associated externally from BAL,
	 * this method returns false.
	 */
	public final boolean isBALAssociated()
	{
		return mBALAssociated;
	}
	
	
	
	/**
	 * The final fields make the object immutable once built, and the Java memory model makes them
	 * visible to every thread.
	 */
	private final boolean mBALAssociated;
	private final String mPostAuthUrl;
}
