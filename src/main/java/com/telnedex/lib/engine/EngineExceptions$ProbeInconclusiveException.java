package com.telnedex.lib.engine;

public final class EngineExceptions$ProbeInconclusiveException extends EngineExceptions$EngineException {
	/**
	 * Always carries mProbeInconclusive and a fixed message.
	 */
	public EngineExceptions$ProbeInconclusiveException() {
		super("Probe operation was inconclusive", EngineExceptions$ExceptionCodes.mProbeInconclusive);
	}
}
