package com.bravetro.xiialive.constants;

public final class ByteConstants {
	
	/**
	 * Empty byte array.
	 */
	public final static byte[] EMPTY = new byte[] {};

	/**
	 * Salt of the values this app keeps obfuscated (AESObfuscator).
	 */
	public final static byte[] SALT = new byte[] {
			-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};
	
}
