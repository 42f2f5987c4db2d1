package com.telnedex.lib.engine;

/**
	HTTP download failed.
*/
public final class EngineExceptions$HTTPDownloadException extends EngineExceptions$EngineException {
	/**
	 * Always carries mDownloadFailed and a fixed message.
	 */
	public EngineExceptions$HTTPDownloadException() {
		super("HTTP download failed", EngineExceptions$ExceptionCodes.mDownloadFailed);
	}
}
