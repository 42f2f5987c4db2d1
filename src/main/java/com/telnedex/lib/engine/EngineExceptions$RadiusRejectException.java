package com.telnedex.lib.engine;

/**
	Message received from RADIUS server saying reject.
*/
public final class EngineExceptions$RadiusRejectException extends EngineExceptions$EngineException {
	/**
	 * Always carries mRadiusRejectError and a fixed message.
	 */
	public EngineExceptions$RadiusRejectException() {
		super("Received a RADIUS reject", EngineExceptions$ExceptionCodes.mRadiusRejectError);
	}
}
