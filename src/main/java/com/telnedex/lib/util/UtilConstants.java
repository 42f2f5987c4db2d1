/*
 * Shared integer constants; the byte sizes cap the trace log file before it rolls over.
 */
package com.telnedex.lib.util;

public class UtilConstants {
	public static final int MILLISECOND = 1000;
	public static final int MEGABYTE = 1048576;
	/**
	 * 8 * 1048576 bytes, eight times MEGABYTE.
	 */
	public static final int CUSTOM_SIZE = 8388608;
}
