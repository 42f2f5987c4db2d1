/*
 * Groups the engine's failure types as static nested classes of a holder that is never
 * instantiated. Nearly all derive from EngineException, which carries a message and an integer
 * code and prints both from toString. Each subclass fixes its own message and a code from
 * ExceptionCodes, so a thrower only needs `new`. ConfigFileIOException differs: it extends
 * IOException, so it carries no engine code and handlers that catch EngineException do not catch
 * it.
 */
package com.telnedex.lib.engine;
import java.io.IOException;
import com.telnedex.lib.util.BWException;

public final class EngineExceptions {
	/**
	 * Every code declared in ExceptionCodes lies above this value, in the range 0x7001 to 0x7020.
	 */
	private static final int EngineExceptionErrorBase = 0x7000;
	/**
	 * Private so the holder is never instantiated; the nested classes are static and need no outer
	 * instance.
	 */
	private EngineExceptions() { }

	/**
	 	CapsXmlNotFound exception
	 */
	public final static class CapsXmlNotFoundException extends EngineException {
		public CapsXmlNotFoundException() {
			super("Capabilities Xml File Not Found", ExceptionCodes.mCapsXmlNotFoundError);
		}
	}

	/**
		Captcha info required exception
	*/
	public final static class CaptchaRequiredException extends EngineException {
		public CaptchaRequiredException() {
			super("Captcha required", ExceptionCodes.mCaptchaRequired);
		}
	}

	/**
		Something went wrong with saving data to disk
	*/
	public final static class ConfigFileIOException extends IOException {
		public ConfigFileIOException() {
			super("Configuration data could not be saved");
		}
	}

	public final static class CredentialsStorageException extends EngineException {
		public CredentialsStorageException() {
			// One message covers both a disabled store and an access failure, and both report
			// mCredsStorageError, so the code alone cannot tell the two causes apart.
			super("Credentials storage either disabled "
				+ "(locked) or could not be accessed", ExceptionCodes.mCredsStorageError);
		}
	}

	/**
	 	Default Exception
	 */
	public final static class DefaultException extends EngineException {
		public DefaultException() {
			super("Default exception", ExceptionCodes.mDefaultError);
		}
	}

	/**
	 	DefaultXmlNotFound exception
	 */
	public final static class DefaultXmlNotFoundException extends EngineException {
		public DefaultXmlNotFoundException() {
			super("Default Xml File Not Found", ExceptionCodes.mDefaultXmlNotFoundError);
		}
	}

	/**
		Base exception class for engine operations.
	*/
	public static class EngineException extends BWException {
		/**
		 * Fixed serialization id for this class only; the subclasses declare none, so the runtime
		 * computes theirs.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Package-private, like the one-argument form, so only classes in this package can create
		 * an exception without passing a code; the code it then holds is whatever BWException
		 * sets.
		 */
		EngineException() {
		}

		EngineException(String message) {
			super(message);
		}

	        /**
	         * The only public constructor, so every subclass outside this package must supply a
	         * code; message and code are both handed to BWException.
	         */
	        public EngineException(String message, int errorCode) {
	                super(message, errorCode);
	        }

	        /**
	         * Reads the code back from the inherited mErrCode, e.g. a TimeoutException gives
	         * "Exception: Operation timed out, ErrorCode: " followed by its code; an int code
	         * prints in decimal, so 0x7003 appears as 28675.
	         */
	        public String toString() {
	                return "Exception: " + getMessage() + ", ErrorCode: " + mErrCode;
	        }
	}

	/**
	 	Could not register a callback object.
	 */
	public final static class EventRegisterException extends EngineException {
		public EventRegisterException() {
			super("Could not register callback object", ExceptionCodes.mCallbackRegistrationErr);
		}
	}

	/**
	 *	Error codes carried by the engine exceptions.
	 */

	public static class ExceptionCodes {
		/**
		 * Each value names one failure, so values must stay distinct; they are not declared in
		 * numeric order (0x7007 follows 0x7009) and some values in the range are unassigned, so
		 * check the whole list before adding one.
		 */
		public static final int mInitializeError				= 0x7001;
		public static final int mRequestInProgress				= 0x7002;
		public static final int mTimedout					= 0x7003;
		public static final int mDefaultError					= 0x7004;
		public static final int mNetworkNotFound				= 0x7005;
		public static final int mDefaultXmlNotFoundError			= 0x7008;
		public static final int mCapsXmlNotFoundError				= 0x7009;
		public static final int mCallbackRegistrationErr			= 0x7007;
		public static final int mInvalidCredentials				= 0x700B;
		public static final int mRadiusRejectError				= 0x700C;
		public static final int mScriptFailureError				= 0x700D;
		public static final int mInvalidConfiguration				= 0x700E;
		public static final int mWiFiNotSupported				= 0x700F;
		public static final int mDownloadFailed					= 0x7010;
		public static final int mConfigFileIOError				= 0x7011;

		public static final int mFileNotFoundError				= 0x7012;
		public static final int mURLNotFoundError				= 0x7013;
		public static final int mNetworkNotConnected				= 0x7014;

		public static final int mProbeInconclusive				= 0x7018;
		public static final int mProbeInconclusiveNegative			= 0x7019;
		public static final int mCaptchaRequired				= 0x701A;
		public static final int mInvalidRequest					= 0x701B;
		public static final int mInternalizeError				= 0x701C;
		public static final int mCredsStorageError				= 0x701D;
		public static final int mVpnCertNotInstalledError			= 0x701E;
		public static final int mExternalStorageError				= 0x701F;

		public static final int mUserInputRequiredError				= 0x7020;

		/**
		 * Private so the class serves only as a holder of constants.
		 */
		private ExceptionCodes() {
		}
	}

	public final static class ExternalStorageException extends EngineException {
		public ExternalStorageException() {
			super("External storage not present", ExceptionCodes.mExternalStorageError);
		}
	}

	public final static class FileNotFoundException extends EngineException {
		public FileNotFoundException() {
			super("File not found", ExceptionCodes.mFileNotFoundError);
		}
	}

	/**
		HTTP download failed.
	*/
	public final static class HTTPDownloadException extends EngineException {
		public HTTPDownloadException() {
			super("HTTP download failed", ExceptionCodes.mDownloadFailed);
		}
	}

	/**
		Could not initialize the Engine.
	*/
	public final static class InitializeException extends EngineException {
		public InitializeException() {
			super("Could not initialize", ExceptionCodes.mInitializeError);
		}
	}

	public final static class InternalizeException extends EngineException {
		public InternalizeException() {
			super("Engine datastore could not be internalized", ExceptionCodes.mInternalizeError);
		}
	}

	public final static class InvalidConfigurationException extends EngineException {
		public InvalidConfigurationException() {
			super("Configuration data is invalid", ExceptionCodes.mInvalidConfiguration);
		}

		/**
		 * Keeps the same mInvalidConfiguration code as the default constructor; only the message
		 * changes, letting a thrower be more specific.
		 */
		public InvalidConfigurationException(String message) {
			super(message, ExceptionCodes.mInvalidConfiguration);
		}
	}

	/**
		Invalid username or password.
	*/
	public final static class InvalidCredentialsException extends EngineException {
		public InvalidCredentialsException() {
			super("Invalid username and/or password", ExceptionCodes.mInvalidCredentials);
		}
	}

	/**
	 * 	Invalid network Object
	 */
	public final static class InvalidNetworkException extends EngineException {
		public InvalidNetworkException() {
			// Uses the message-only constructor, so unlike its siblings no ExceptionCodes value is
			// passed; the code it carries is whatever BWException's one-argument constructor
			// leaves.
			super("Invalid network Object");
		}
	}

	public final static class InvalidRequestException extends EngineException {
		public InvalidRequestException() {
			super("Invalid Request", ExceptionCodes.mInvalidRequest);
		}

		public InvalidRequestException(String message) {
			super(message, ExceptionCodes.mInvalidRequest);
		}
	}

	/**
	 *  Not connected to a network
	 */
	public final static class NetworkNotConnectedException extends EngineException {
		public NetworkNotConnectedException() {
			super("Not logged in to network", ExceptionCodes.mNetworkNotConnected);
		}
	}

	/**
	 	Network not found
	 */
	public final static class NetworkNotFoundException extends EngineException {
		public NetworkNotFoundException() {
			super("Network not found", ExceptionCodes.mNetworkNotFound);
		}
	}

	public final static class ProbeInconclusiveException extends EngineException {
		public ProbeInconclusiveException() {
			super("Probe operation was inconclusive", ExceptionCodes.mProbeInconclusive);
		}
	}

	public final static class ProbeInconclusiveNegativeException extends EngineException {
		public ProbeInconclusiveNegativeException() {
			super("Probe operation was inconclusive negative", ExceptionCodes.mProbeInconclusiveNegative);
		}
	}

	/**
		Message received from RADIUS server saying reject.
	*/
	public final static class RadiusRejectException extends EngineException {
		public RadiusRejectException() {
			super("Received a RADIUS reject", ExceptionCodes.mRadiusRejectError);
		}
	}

	/**
	 	Request is in Progress exception
	 */
	public final static class RequestInProgressException extends EngineException {
		public RequestInProgressException() {
			super("Engine is busy", ExceptionCodes.mRequestInProgress);
		}

		/**
		 * Same mRequestInProgress code as the default "Engine is busy" form, with a caller-chosen
		 * message.
		 */
		public RequestInProgressException(String message) {
			super(message, ExceptionCodes.mRequestInProgress);
		}
	}

	/**
		Script execution failed.
	*/
	public final static class ScriptFatalException extends EngineException {
		public ScriptFatalException() {
			super("script execution failure occured", ExceptionCodes.mScriptFailureError);
		}
	}

	/**
	 	The engine operation has timed out.
	 */
	public final static class TimeoutException extends EngineException {
		public TimeoutException() {
			super("Operation timed out", ExceptionCodes.mTimedout);
		}
	}

	public final static class UserInputRequiredException extends EngineException {
	  /**
	   * Starts false, but the only constructor always overwrites it with the caller's flag.
	   */
	  private boolean mMultipleFields = false;

	  /**
	   * Carries mUserInputRequiredError and records the caller's flag, which multipleFields()
	   * reads back unchanged.
	   */
	  public UserInputRequiredException(boolean isMultipleFields) {
	    super("Not connected to vpn", ExceptionCodes.mUserInputRequiredError);
	    mMultipleFields = isMultipleFields;
	  }

	  public final boolean multipleFields() {
	    return mMultipleFields;
	  }
	}

	public final static class VpnCertNotInstalledException extends EngineException {
		public VpnCertNotInstalledException() {
			super("VPN Certificate is not yet installed", ExceptionCodes.mVpnCertNotInstalledError);
		}
	}

	public final static class VpnNotConnectedException extends EngineException {
		/**
		 * The code is chosen by the thrower instead of being fixed to an ExceptionCodes value, so
		 * this one message can carry different codes.
		 */
		public VpnNotConnectedException(int errorCode) {
			super("Not connected to vpn", errorCode);
		}
	}

	public final static class WiFiNotSupportedException extends EngineException {
		public WiFiNotSupportedException() {
			super("WiFi operations not supported", ExceptionCodes.mWiFiNotSupported);
		}
	}
}
