package com.telnedex.lib.engine;

/**
 * 	Invalid network Object
 */
public final class EngineExceptions$InvalidNetworkException extends EngineExceptions$EngineException {
	/**
	 * The only constructor here that passes no error code.
	 */
	public EngineExceptions$InvalidNetworkException() {
		super("Invalid network Object");
	}
}
