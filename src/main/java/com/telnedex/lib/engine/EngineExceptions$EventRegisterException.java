package com.telnedex.lib.engine;

/**
 	Could not register a callback object.
 */
public final class EngineExceptions$EventRegisterException extends EngineExceptions$EngineException {
	/**
	 * Always carries mCallbackRegistrationErr and a fixed message.
	 */
	public EngineExceptions$EventRegisterException() {
		super("Could not register callback object", EngineExceptions$ExceptionCodes.mCallbackRegistrationErr);
	}
}
