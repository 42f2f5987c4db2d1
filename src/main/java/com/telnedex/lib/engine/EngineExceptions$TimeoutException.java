package com.telnedex.lib.engine;

/**
 	The engine operation has timed out.
 */
public final class EngineExceptions$TimeoutException extends EngineExceptions$EngineException {
	/**
	 * Always carries mTimedout and a fixed message.
	 */
	public EngineExceptions$TimeoutException() {
		super("Operation timed out", EngineExceptions$ExceptionCodes.mTimedout);
	}
}
