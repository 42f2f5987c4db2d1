package com.telnedex.lib.engine;

/**
 	DefaultXmlNotFound exception
 */
public final class EngineExceptions$DefaultXmlNotFoundException extends EngineExceptions$EngineException {
	/**
	 * Always carries mDefaultXmlNotFoundError and a fixed message.
	 */
	public EngineExceptions$DefaultXmlNotFoundException() {
		super("Default Xml File Not Found", EngineExceptions$ExceptionCodes.mDefaultXmlNotFoundError);
	}
}
