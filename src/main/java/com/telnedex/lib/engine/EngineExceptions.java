package com.telnedex.lib.engine;

/**
 * Holds no members itself beyond the code base.
 */
public final class EngineExceptions {
	/**
	 * Each ExceptionCodes value is this base plus an offset, e.g. 0x7000 + 0x1A = 0x701A.
	 */
	private static final int EngineExceptionErrorBase = 0x7000;
	private EngineExceptions() { }
}
