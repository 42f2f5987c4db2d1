package com.telnedex.lib.engine;

public final class EngineExceptions$ProbeInconclusiveNegativeException extends EngineExceptions$EngineException {
	/**
	 * Always carries mProbeInconclusiveNegative and a fixed message.
	 */
	public EngineExceptions$ProbeInconclusiveNegativeException() {
		super("Probe operation was inconclusive negative", EngineExceptions$ExceptionCodes.mProbeInconclusiveNegative);
	}
}
