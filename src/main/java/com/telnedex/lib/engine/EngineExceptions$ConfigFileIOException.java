package com.telnedex.lib.engine;

import java.io.IOException;

/**
	Something went wrong with saving data to disk
*/
public final class EngineExceptions$ConfigFileIOException extends IOException {
	/**
	 * Extends IOException, not EngineException, so it carries no engine error code.
	 */
	public EngineExceptions$ConfigFileIOException() {
		super("Configuration data could not be saved");
	}
}
