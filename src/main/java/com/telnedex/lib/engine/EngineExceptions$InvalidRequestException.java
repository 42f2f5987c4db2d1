package com.telnedex.lib.engine;

public final class EngineExceptions$InvalidRequestException extends EngineExceptions$EngineException {
	public EngineExceptions$InvalidRequestException() {
		super("Invalid Request", EngineExceptions$ExceptionCodes.mInvalidRequest);
	}

	/**
	 * Same code as the no-argument form; only the message differs.
	 */
	public EngineExceptions$InvalidRequestException(String message) {
		super(message, EngineExceptions$ExceptionCodes.mInvalidRequest);
	}
}
