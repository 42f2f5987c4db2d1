package com.telnedex.lib.engine;

public final class EngineExceptions$CredentialsStorageException extends EngineExceptions$EngineException {
	/**
	 * One code covers both a locked and an unreachable store.
	 */
	public EngineExceptions$CredentialsStorageException() {
		super("Credentials storage either disabled "
			+ "(locked) or could not be accessed", EngineExceptions$ExceptionCodes.mCredsStorageError);
	}
}
