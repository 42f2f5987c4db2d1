package com.telnedex.lib.engine;

/**
 	Request is in Progress exception
 */
public final class EngineExceptions$RequestInProgressException extends EngineExceptions$EngineException {
	public EngineExceptions$RequestInProgressException() {
		super("Engine is busy", EngineExceptions$ExceptionCodes.mRequestInProgress);
	}

	/**
	 * Keeps the mRequestInProgress code; only the message differs from the default.
	 */
	public EngineExceptions$RequestInProgressException(String message) {
		super(message, EngineExceptions$ExceptionCodes.mRequestInProgress);
	}
}
