package com.telnedex.lib.engine;

/**
	Captcha info required exception
*/
public final class EngineExceptions$CaptchaRequiredException extends EngineExceptions$EngineException {
	/**
	 * Always carries mCaptchaRequired and a fixed message.
	 */
	public EngineExceptions$CaptchaRequiredException() {
		super("Captcha required", EngineExceptions$ExceptionCodes.mCaptchaRequired);
	}
}
