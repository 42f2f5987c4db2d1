package com.bravetro.xiialive.constants;

public final class ByteConstants {
	
	/**
	 * Empty byte array.
	 */
	public final static byte[] EMPTY = new byte[] {};
	
}
