/*
 * Holds a username and password pair, fixed once in the constructor in final fields and read back
 * only through the two getters.
 */
package com.telnedex.lib.engine;

public final class Credentials {
	private final String mUsername;
	private final String mPassword;
	
	/**
	 * No checks are made here, so null or empty values are stored and later returned as given.
	 */
	public Credentials(String username, String password) {
		mUsername = username;
		mPassword = password;
	}
	
	/**
	 * @return the password
	 */
	public final String getPassword() {
		return mPassword;
	}
	/**
	 * @return the username
	 */
	public final String getUsername() {
		return mUsername;
	}	
}
