package com.telnedex.lib.engine;

public final class EngineExceptions$FileNotFoundException extends EngineExceptions$EngineException {
	/**
	 * Always carries mFileNotFoundError and a fixed message.
	 */
	public EngineExceptions$FileNotFoundException() {
		super("File not found", EngineExceptions$ExceptionCodes.mFileNotFoundError);
	}
}
