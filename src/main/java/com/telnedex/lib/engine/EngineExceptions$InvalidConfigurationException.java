package com.telnedex.lib.engine;

public final class EngineExceptions$InvalidConfigurationException extends EngineExceptions$EngineException {
	public EngineExceptions$InvalidConfigurationException() {
		super("Configuration data is invalid", EngineExceptions$ExceptionCodes.mInvalidConfiguration);
	}

	/**
	 * Same code as the no-argument form; only the message differs.
	 */
	public EngineExceptions$InvalidConfigurationException(String message) {
		super(message, EngineExceptions$ExceptionCodes.mInvalidConfiguration);
	}
}
