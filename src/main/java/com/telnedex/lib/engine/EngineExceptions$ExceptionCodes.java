package com.telnedex.lib.engine;

/**
 *	Error codes carried by the engine exceptions.
 */

public class EngineExceptions$ExceptionCodes {
	/**
	 * Codes travel with the exceptions, so each value must stay unique and unchanged. File order
	 * is not numeric order: mCallbackRegistrationErr (0x7007) is listed after 0x7009.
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
	 * Constants only; cannot be instantiated.
	 */
	private EngineExceptions$ExceptionCodes() {
	}
}
