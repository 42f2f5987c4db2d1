/*
 * Defines the integer status codes of the application layer and a checked exception type for most
 * failure codes, so callers can either catch a specific failure or switch on its number. Each
 * nested exception extends TelnedexAppLayerException, passes a fixed message to its super
 * constructor and then writes its own code into the shared mErrCode field. The base class defaults
 * that field to STATUS_FAILED, and a subclass constructor overwrites it after the super call
 * returns. TelnedexAppLayerExceptions itself only holds constants and nested types and cannot be
 * instantiated.
 */
package com.telnedex.bal.base.external;

public final class TelnedexAppLayerExceptions {

	/**
	 * Zero is the only non-negative code, and no exception below carries it, so any value read
	 * from getErrCode() is negative.
	 */
	public static final int STATUS_SUCCESS = 0;

	/**
	 * Failure codes run from -1 down to -49, with -11 through -13 not assigned here. STATUS_FAILED
	 * is the generic code that an exception reports when its constructor sets no more specific
	 * one.
	 */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_ENGINE_INSTANTIATION_FAILED = -2;
	public static final int STATUS_EVENT_REGISTRATION_FAILED = -3;
	public static final int STATUS_EVENT_HANDLER_ALREADY_EXISTS = -4;
	public static final int STATUS_EVENT_HANDLER_DOESNT_EXIST = -5;
	public static final int STATUS_PROBE_CACHE_EXTERNALIZE_FAILED = -6;
	public static final int STATUS_PROBE_CACHE_INTERNALIZE_FAILED = -7;
	public static final int STATUS_CHECK_NETWORK_SCRIPT_FAILED = -8;
	public static final int STATUS_RATINGS_EXTERNALIZE_FAILED = -9;
	public static final int STATUS_RATINGS_INTERNALIZE_FAILED = -10;
	public static final int STATUS_BMS_REQUEST_FAILED = -14;
	public static final int STATUS_FREE_EXCLUSIONS_EXTERNALIZE_FAILED = -15;
	public static final int STATUS_FREE_EXCLUSIONS_INTERNALIZE_FAILED = -16;
	public static final int STATUS_GET_FREE_EXCLUSIONS_FAILED = -17;
	public static final int STATUS_INVALID_CREDENTIALS = -18;
	public static final int STATUS_DOWNLOAD_FAILED = -19;
	public static final int STATUS_INVALID_CONFIGURATION = -20;
	public static final int STATUS_REQUEST_IN_PROGRESS = -21;
	public static final int STATUS_DEFAULT_XML_NOT_FOUND = -22;
	public static final int STATUS_TIMED_OUT = -23;

	public static final int STATUS_RADIUS_REJECT = -24;
	public static final int STATUS_SCRIPT_FATAL_ERROR = -25;
	public static final int STATUS_NETWORK_NOT_FOUND = -26;
	public static final int STATUS_ADAPTER_NOT_CONNECTED = -27;
	public static final int STATUS_NETWORK_NOT_CONNECTED = -28;
	public static final int STATUS_ADAPTER_ASSOCIATE = -29;
	public static final int STATUS_OPERATION_CANCELED = -30;
	public static final int STATUS_OPERATION_FAILED = -31;
	public static final int STATUS_PROBE_FAILED = -32;
	public static final int STATUS_NETWORK_DYNAMICALLY_EXCLUDED = -33;
	public static final int STATUS_TIMESTAMP_READ_FAILED = -34;
	public static final int STATUS_TIMESTAMP_WRITE_FAILED = -35;
	public static final int STATUS_PRE_BMS_RESPONSE = -36;
	public static final int STATUS_LOGIN_FAILURE_BMS_REQUEST_FAILED = -37;
	public static final int STATUS_CAPTCHA_REQUIRED = -38;

	public static final int STATUS_PRE_BMS_REQUEST_FAILED = -39;
	public static final int STATUS_GET_OFFLINE_CONTENT_FAILED = -40;
	public static final int STATUS_READ_DATA_FROM_FILE_FAILED = -41;
	public static final int STATUS_WRITE_DATA_TO_FILE_FAILED = -42;
	public static final int STATUS_VPN_NOT_CONNECTED = -43;
	public static final int STATUS_CREDENTIALS_STORAGE_ERROR = -44;
	public static final int STATUS_VPNCERT_NOT_INSTALLED = -45;
	public static final int STATUS_EXTERNAL_STORAGE_ERROR = -46;
	public static final int STATUS_USERINPUT_REQUIRED = -47;
	
	public static final int STATUS_NO_SIGNALS_TRIED = -48;
	public static final int STATUS_ENGINE_SHUTDOWN_FAILED = -49;
	
	/**
	 * The private constructor keeps the holder from being instantiated, so only its static
	 * constants and nested classes are used.
	 */
	private TelnedexAppLayerExceptions() {
	}

	// All BAL exceptions must derive from this one
	public static class TelnedexAppLayerException extends Exception {
		/**
		 * Exception is Serializable. A fixed serialVersionUID stops the stream identifier from
		 * being computed from the class shape, and every subclass below declares the same value.
		 * Instance fields such as mErrCode are part of the serialized state.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * In Java the field initializer runs inside this constructor, before a subclass
		 * constructor body. A subclass assignment made after super(...) therefore replaces -1, and
		 * a subclass that never assigns reports -1. The field is protected so that those subclass
		 * constructors can write it.
		 */
		protected int mErrCode = TelnedexAppLayerExceptions.STATUS_FAILED;

		/**
		 * Protected, so outside this package only subclasses can call it. This form leaves the
		 * code at the STATUS_FAILED default.
		 */
		protected TelnedexAppLayerException(String msg) {
			super(msg);
		}
		
		/**
		 * Sets message and code in one step, for subclasses whose code comes from the caller
		 * rather than a constant; VpnNotConnectedException uses it.
		 */
		protected TelnedexAppLayerException(String msg, int errCode)
		{
			super(msg);
			mErrCode = errCode;
		}
		
		/**
		 * Returns whatever the last constructor in the chain stored. Only constructors in this
		 * file write the field, so the value stays fixed once the exception is built.
		 */
		public int getErrCode() { return mErrCode; }
		
		/**
		 * Throwable's default would print the runtime class name. Here every subclass prints the
		 * same prefix, e.g. a TimedOutException prints "TelnedexAppLayerException: Operation timed
		 * out", so logs tell failures apart by message text or getErrCode(), not by class.
		 */
		@Override
		public String toString() { return "TelnedexAppLayerException: " + getMessage(); }
	}

	/**
	 * Each subclass from here on is final and follows one pattern: a constructor with a fixed
	 * message, then the matching STATUS_ constant written into mErrCode.
	 */
	public static final class AdapterAssociateException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public AdapterAssociateException() {
			super("Could not associate to network");
			// Written after super(...) so that -29 replaces the -1 default from the base field
			// initializer.
			mErrCode = TelnedexAppLayerExceptions.STATUS_ADAPTER_ASSOCIATE;
		}

	}

	public static final class AdapterNotConnectedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public AdapterNotConnectedException()
		{
			super("Adapter not connected");
			mErrCode = TelnedexAppLayerExceptions.STATUS_ADAPTER_NOT_CONNECTED;
		}
	}

	/**
	 * Code -14 is kept separate from the login-failure request (-37) and the pre-BMS request
	 * (-39), so a handler can tell the three request failures apart by code alone.
	 */
	public static final class BMSRequestFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public BMSRequestFailedException() {
			super("BMS request failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_BMS_REQUEST_FAILED;
		}
	}

	/**
	 * Carries -38, which lets a caller route the user to a CAPTCHA step instead of treating the
	 * event as a plain login failure.
	 */
	public static final class CaptchaRequiredException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public CaptchaRequiredException()
		{
			super("Detected CAPTCHA required");
			mErrCode = TelnedexAppLayerExceptions.STATUS_CAPTCHA_REQUIRED;
		}
	}

	public static final class CheckNetworkScriptFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public CheckNetworkScriptFailedException() {
			super("Check network script failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_CHECK_NETWORK_SCRIPT_FAILED;
		}
	}

	/**
	 * One code (-44) covers both cases the message names, storage disabled and storage not
	 * accessible; the exception does not say which one occurred.
	 */
	public static final class CredentialsStorageException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public CredentialsStorageException() {
			super("Credentials Storage disabled or could not be accessed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_CREDENTIALS_STORAGE_ERROR;
		}
	}

	/**
	 * The message names the file def.xml, and the code is -22.
	 */
	public static final class DefaultXmlNotFoundException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public DefaultXmlNotFoundException() {
			super("def.xml file not found");
			mErrCode = TelnedexAppLayerExceptions.STATUS_DEFAULT_XML_NOT_FOUND;
		}

	}

	public static final class DownloadFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public DownloadFailedException() {
			super("Download failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_DOWNLOAD_FAILED;
		}
	}

	/**
	 * Instantiation (-2) and shutdown (-49) failures of the engine get separate types and codes,
	 * so the two ends of the engine lifecycle can be handled differently.
	 */
	public static final class EngineInstantiationFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public EngineInstantiationFailedException() {
			super("Engine instantiation failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_ENGINE_INSTANTIATION_FAILED;
		}
	}

	public static final class EngineShutdownFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public EngineShutdownFailedException() {
			super("Engine shutdown failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_ENGINE_SHUTDOWN_FAILED;
		}
	}

	/**
	 * The handler registry failures are split three ways: already present (-4), absent (-5) and
	 * registration failing for another reason (-3 at EventRegistrationFailureException).
	 */
	public static final class EventHandlerAlreadyExistsException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public EventHandlerAlreadyExistsException() {
			super("Event handler already exists");
			mErrCode = TelnedexAppLayerExceptions.STATUS_EVENT_HANDLER_ALREADY_EXISTS;
		}
	}

	public static final class EventHandlerNotExistException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public EventHandlerNotExistException() {
			super("Event handler doesn't exist");
			mErrCode = TelnedexAppLayerExceptions.STATUS_EVENT_HANDLER_DOESNT_EXIST;
		}
	}

	public static final class EventRegistrationFailureException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public EventRegistrationFailureException() {
			super("Registration of event handler failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_EVENT_REGISTRATION_FAILED;
		}
	}

	/**
	 * Code -46, kept apart from the credentials storage code -44.
	 */
	public static final class ExternalStorageException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ExternalStorageException() {
			super("External Storage not present");
			mErrCode = TelnedexAppLayerExceptions.STATUS_EXTERNAL_STORAGE_ERROR;
		}
	}

	/**
	 * Free exclusions have three failure codes: externalize (-15), internalize (-16) and plain
	 * retrieval (-17 at GetFreeExclusionsFailedException).
	 */
	public static final class FreeExclusionsExternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public FreeExclusionsExternalizeFailedException() {
			super("Externalize of free exclusions failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_FREE_EXCLUSIONS_EXTERNALIZE_FAILED;
		}
	}

	public static final class FreeExclusionsInternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public FreeExclusionsInternalizeFailedException() {
			super("Internalize of free exclusions failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_FREE_EXCLUSIONS_INTERNALIZE_FAILED;
		}
	}

	public static final class GetFreeExclusionsFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public GetFreeExclusionsFailedException() {
			super("Get of free exclusions failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_GET_FREE_EXCLUSIONS_FAILED;
		}
	}

	public static final class GetOfflineContentFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public GetOfflineContentFailedException()
		{
			super("Get of offline content failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_GET_OFFLINE_CONTENT_FAILED;
		}
	}

	/**
	 * This is one of the two subclasses here with more than a fixed-message constructor. Both of
	 * its constructors report -20 and differ only in message text.
	 */
	public static final class InvalidConfigurationException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public InvalidConfigurationException() {
			super("Invalid configuration");
			mErrCode = TelnedexAppLayerExceptions.STATUS_INVALID_CONFIGURATION;
		}

		/**
		 * The caller's text replaces the default message, and toString prints it after the shared
		 * prefix, e.g. "TelnedexAppLayerException: " followed by msg.
		 */
		public InvalidConfigurationException(String msg) {
			super(msg);
			mErrCode = TelnedexAppLayerExceptions.STATUS_INVALID_CONFIGURATION;
		}

	}

	public static final class InvalidCredentialsException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public InvalidCredentialsException() {
			super("Invalid credentials");
			mErrCode = TelnedexAppLayerExceptions.STATUS_INVALID_CREDENTIALS;
		}
	}

	public static final class LoginFailureBMSRequestFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public LoginFailureBMSRequestFailedException() {
			super("Login failure BMS request failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_LOGIN_FAILURE_BMS_REQUEST_FAILED;
		}

	}

	/**
	 * Code -33 separates a network excluded by dynamic exclusion from one simply not found (-26)
	 * or not connected (-28).
	 */
	public static final class NetworkDynamicallyExcludedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public NetworkDynamicallyExcludedException() {
			super("Free network was excluded by dynamic exclusion.");
			mErrCode = TelnedexAppLayerExceptions.STATUS_NETWORK_DYNAMICALLY_EXCLUDED;
		}

	}

	public static final class NetworkNotConnectedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public NetworkNotConnectedException() {
			super("Network not connected");
			mErrCode = TelnedexAppLayerExceptions.STATUS_NETWORK_NOT_CONNECTED;
		}

	}

	public static final class NetworkNotFoundException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public NetworkNotFoundException() {
			super("Network not found");
			mErrCode = TelnedexAppLayerExceptions.STATUS_NETWORK_NOT_FOUND;
		}

	}

	public static final class NoSignalsTriedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public NoSignalsTriedException() {
			super("No signals tried");
			mErrCode = TelnedexAppLayerExceptions.STATUS_NO_SIGNALS_TRIED;
		}
	}

	/**
	 * Cancellation (-30) has its own type and code apart from OperationFailedException (-31), so a
	 * handler can skip error reporting for a cancelled operation.
	 */
	public static final class OperationCanceledException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public OperationCanceledException() {
			super("Operation canceled");
			mErrCode = TelnedexAppLayerExceptions.STATUS_OPERATION_CANCELED;
		}
	}

	public static final class OperationFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public OperationFailedException() {
			super("Operation failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_OPERATION_FAILED;
		}
	}

	public static final class PreBMSRequestFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public PreBMSRequestFailedException() {
			super("Pre-BMS request failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_PRE_BMS_REQUEST_FAILED;
		}

	}

	/**
	 * The message reports that a response was received rather than a failure, yet it travels as an
	 * exception with code -36. A caller that catches the base type sees it among real failures
	 * unless it checks the type or code.
	 */
	public static final class PreBMSResponseException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public PreBMSResponseException() {
			super("Pre-BMS response received");
			mErrCode = TelnedexAppLayerExceptions.STATUS_PRE_BMS_RESPONSE;
		}

	}

	/**
	 * Probe cache externalize (-6) and internalize (-7) failures, paired in the same way as the
	 * ratings codes -9 and -10 further down.
	 */
	public static final class ProbeCacheExternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ProbeCacheExternalizeFailedException() {
			super("Externalize of probe cache failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_PROBE_CACHE_EXTERNALIZE_FAILED;
		}
	}

	public static final class ProbeCacheInternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ProbeCacheInternalizeFailedException() {
			super("Internalize of probe cache failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_PROBE_CACHE_INTERNALIZE_FAILED;
		}
	}

	/**
	 * Code -32 for a failed probe of a network, apart from the probe cache codes -6 and -7.
	 */
	public static final class ProbeFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ProbeFailedException() {
			super("Probe of network failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_PROBE_FAILED;
		}
	}

	/**
	 * Code -24 marks a RADIUS reject, so a caller can tell a rejection by the authentication
	 * server from a generic failure.
	 */
	public static final class RadiusRejectException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public RadiusRejectException() {
			super("Received a RADIUS reject");
			mErrCode = TelnedexAppLayerExceptions.STATUS_RADIUS_REJECT;
		}

	}

	public static final class RatingsExternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public RatingsExternalizeFailedException() {
			super("Externalize of signal ratings failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_RATINGS_EXTERNALIZE_FAILED;
		}
	}

	public static final class RatingsInternalizeFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public RatingsInternalizeFailedException() {
			super("Internalize of signal ratings failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_RATINGS_INTERNALIZE_FAILED;
		}
	}

	/**
	 * File reads (-41) and writes (-42 at WriteDataToFileFailedException) get distinct codes.
	 */
	public static final class ReadDataFromFileFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ReadDataFromFileFailedException()
		{
			super("Read of data from file failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_READ_DATA_FROM_FILE_FAILED;
		}
	}

	/**
	 * Code -21 reports that a request is still in progress, so a caller can tell this from a
	 * failed request.
	 */
	public static final class RequestInProgressException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public RequestInProgressException() {
			super("Request in progress");
			mErrCode = TelnedexAppLayerExceptions.STATUS_REQUEST_IN_PROGRESS;
		}

	}

	/**
	 * Code -25 for a fatal error during script execution, apart from the check network script
	 * failure (-8).
	 */
	public static final class ScriptFatalException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public ScriptFatalException() {
			super("Script execution fatal error");
			mErrCode = TelnedexAppLayerExceptions.STATUS_SCRIPT_FATAL_ERROR;
		}

	}

	/**
	 * Time stamp read (-34) and write (-35) failures, split like the other read and write pairs in
	 * this file.
	 */
	public static final class TimeStampReadFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public TimeStampReadFailedException() {
			super("Read of time stamp failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_TIMESTAMP_READ_FAILED;
		}
	}

	public static final class TimeStampWriteFailedException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public TimeStampWriteFailedException() {
			super("Write of time stamp failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_TIMESTAMP_WRITE_FAILED;
		}
	}

	/**
	 * Code -23. The message says "Operation timed out" without naming which operation, so the
	 * throw site gives that context.
	 */
	public static final class TimedOutException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public TimedOutException() {
			super("Operation timed out");
			mErrCode = TelnedexAppLayerExceptions.STATUS_TIMED_OUT;
		}
	}

	/**
	 * Unlike the other subclasses, this one carries extra state beyond message and code: whether
	 * the login form needs more than one field.
	 */
	public static final class UserInputRequiredException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;
		/**
		 * Serialized along with mErrCode, since it is a non-transient instance field of a
		 * Serializable class.
		 */
		private boolean mMultipleFields = false;

		public UserInputRequiredException(boolean multipleFields) {
			// The message text is the same for both flag values, so callers must read
			// multipleFields() rather than parse the message to learn how many fields are needed.
			super("Network requires single field input for login.");
			mMultipleFields = multipleFields;
			mErrCode = TelnedexAppLayerExceptions.STATUS_USERINPUT_REQUIRED;
		}

		/**
		 * Returns the flag passed to the constructor; nothing else in the class writes it.
		 */
		public final boolean multipleFields() { return mMultipleFields; } 
	}

	/**
	 * Code -45 is the default code here. VpnNotConnectedException below takes its code from the
	 * caller instead.
	 */
	public static final class VpnCertNotInstalledException extends
			TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public VpnCertNotInstalledException() {
			super("VPN Certificate not installed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_VPNCERT_NOT_INSTALLED;
		}
	}

	/**
	 * The only subclass whose code is not a fixed constant. The caller chooses it, so two
	 * instances of this type can report different values from getErrCode().
	 */
	public static final class VpnNotConnectedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		/**
		 * The supplied number is stored as given, with no range check. For example, passing
		 * STATUS_VPNCERT_NOT_INSTALLED makes getErrCode() return -45 while the message still reads
		 * "Vpn connection could not be established".
		 */
		public VpnNotConnectedException(int ErrCode)
		{
			super("Vpn connection could not be established", ErrCode);
			mErrCode = ErrCode;
		}
	}

	/**
	 * Code -42, the write-side counterpart of ReadDataFromFileFailedException (-41).
	 */
	public static final class WriteDataToFileFailedException extends TelnedexAppLayerException {
		private static final long serialVersionUID = 1L;

		public WriteDataToFileFailedException()
		{
			super("Write of data to file failed");
			mErrCode = TelnedexAppLayerExceptions.STATUS_WRITE_DATA_TO_FILE_FAILED;
		}
	}
}
