package com.telnedex.lib.engine;

public final class EngineExceptions$ExternalStorageException extends EngineExceptions$EngineException {
	/**
	 * Always carries mExternalStorageError and a fixed message.
	 */
	public EngineExceptions$ExternalStorageException() {
		super("External storage not present", EngineExceptions$ExceptionCodes.mExternalStorageError);
	}
}
