package com.telnedex.lib.engine;

/**
	Script execution failed.
*/
public final class EngineExceptions$ScriptFatalException extends EngineExceptions$EngineException {
	/**
	 * Always carries mScriptFailureError and a fixed message.
	 */
	public EngineExceptions$ScriptFatalException() {
		super("script execution failure occured", EngineExceptions$ExceptionCodes.mScriptFailureError);
	}
}
