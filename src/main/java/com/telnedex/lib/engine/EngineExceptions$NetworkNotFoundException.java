package com.telnedex.lib.engine;

/**
 	Network not found
 */
public final class EngineExceptions$NetworkNotFoundException extends EngineExceptions$EngineException {
	/**
	 * Always carries mNetworkNotFound and a fixed message.
	 */
	public EngineExceptions$NetworkNotFoundException() {
		super("Network not found", EngineExceptions$ExceptionCodes.mNetworkNotFound);
	}
}
