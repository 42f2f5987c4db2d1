package com.telnedex.lib.engine;

public final class EngineExceptions$WiFiNotSupportedException extends EngineExceptions$EngineException {
	/**
	 * Always carries mWiFiNotSupported and a fixed message.
	 */
	public EngineExceptions$WiFiNotSupportedException() {
		super("WiFi operations not supported", EngineExceptions$ExceptionCodes.mWiFiNotSupported);
	}
}
