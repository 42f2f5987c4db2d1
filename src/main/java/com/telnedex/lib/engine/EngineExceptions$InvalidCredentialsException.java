package com.telnedex.lib.engine;

/**
	Invalid username or password.
*/
public final class EngineExceptions$InvalidCredentialsException extends EngineExceptions$EngineException {
	/**
	 * Always carries mInvalidCredentials and a fixed message.
	 */
	public EngineExceptions$InvalidCredentialsException() {
		super("Invalid username and/or password", EngineExceptions$ExceptionCodes.mInvalidCredentials);
	}
}
