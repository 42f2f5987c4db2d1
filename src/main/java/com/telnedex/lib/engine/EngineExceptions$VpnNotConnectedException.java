package com.telnedex.lib.engine;

public final class EngineExceptions$VpnNotConnectedException extends EngineExceptions$EngineException {
	/**
	 * Unlike its fixed-code siblings, the error code comes from the caller.
	 */
	public EngineExceptions$VpnNotConnectedException(int errorCode) {
		super("Not connected to vpn", errorCode);
	}
}
