package com.telnedex.lib.engine;

public final class EngineExceptions$InternalizeException extends EngineExceptions$EngineException {
	/**
	 * Always carries mInternalizeError and a fixed message.
	 */
	public EngineExceptions$InternalizeException() {
		super("Engine datastore could not be internalized", EngineExceptions$ExceptionCodes.mInternalizeError);
	}
}
