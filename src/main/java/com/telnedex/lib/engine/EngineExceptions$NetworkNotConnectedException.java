package com.telnedex.lib.engine;

/**
 *  Not connected to a network
 */
public final class EngineExceptions$NetworkNotConnectedException extends EngineExceptions$EngineException {
	/**
	 * Always carries mNetworkNotConnected and a fixed message.
	 */
	public EngineExceptions$NetworkNotConnectedException() {
		super("Not logged in to network", EngineExceptions$ExceptionCodes.mNetworkNotConnected);
	}
}
