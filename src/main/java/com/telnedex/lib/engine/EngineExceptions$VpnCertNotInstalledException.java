package com.telnedex.lib.engine;

public final class EngineExceptions$VpnCertNotInstalledException extends EngineExceptions$EngineException {
	/**
	 * Always carries mVpnCertNotInstalledError and a fixed message.
	 */
	public EngineExceptions$VpnCertNotInstalledException() {
		super("VPN Certificate is not yet installed", EngineExceptions$ExceptionCodes.mVpnCertNotInstalledError);
	}
}
