package com.telnedex.lib.engine;

/**
 	CapsXmlNotFound exception
 */
public final class EngineExceptions$CapsXmlNotFoundException extends EngineExceptions$EngineException {
	/**
	 * Always carries mCapsXmlNotFoundError and a fixed message.
	 */
	public EngineExceptions$CapsXmlNotFoundException() {
		super("Capabilities Xml File Not Found", EngineExceptions$ExceptionCodes.mCapsXmlNotFoundError);
	}
}
