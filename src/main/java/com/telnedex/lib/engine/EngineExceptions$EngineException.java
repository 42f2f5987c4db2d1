package com.telnedex.lib.engine;

import com.telnedex.lib.util.BWException;

/**
	Base exception class for engine operations.
*/
public class EngineExceptions$EngineException extends BWException {
	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private constructors pass no error code to BWException.
	 */
	EngineExceptions$EngineException() {
	}

	EngineExceptions$EngineException(String message) {
		super(message);
	}

        public EngineExceptions$EngineException(String message, int errorCode) {
                super(message, errorCode);
        }

        /**
         * Format is "Exception: <message>, ErrorCode: <mErrCode>".
         */
        public String toString() {
                return "Exception: " + getMessage() + ", ErrorCode: " + mErrCode;
        }
}
