package com.telnedex.lib.engine;

/**
	Could not initialize the Engine.
*/
public final class EngineExceptions$InitializeException extends EngineExceptions$EngineException {
	/**
	 * Always carries mInitializeError and a fixed message.
	 */
	public EngineExceptions$InitializeException() {
		super("Could not initialize", EngineExceptions$ExceptionCodes.mInitializeError);
	}
}
