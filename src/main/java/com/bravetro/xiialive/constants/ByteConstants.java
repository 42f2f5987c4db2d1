package com.bravetro.xiialive.constants;

public final class ByteConstants {
	
	/**
	 * Empty byte array.
	 */
	public final static byte[] EMPTY = new byte[] {};

	/**
	 * Salt of the values the app stores encrypted (stream credentials, sessions), empty like
	 * the salt of playstate/TrialPolicy.
	 */
	public final static byte[] SALT = new byte[] {};
	
}
