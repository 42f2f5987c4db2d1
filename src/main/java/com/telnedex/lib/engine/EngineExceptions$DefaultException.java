package com.telnedex.lib.engine;

/**
 	Default Exception
 */
public final class EngineExceptions$DefaultException extends EngineExceptions$EngineException {
	/**
	 * Always carries mDefaultError and a fixed message.
	 */
	public EngineExceptions$DefaultException() {
		super("Default exception", EngineExceptions$ExceptionCodes.mDefaultError);
	}
}
