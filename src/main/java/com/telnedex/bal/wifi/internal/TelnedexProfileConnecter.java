package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.PreBMSRequestFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.lib.engine.EngineExceptions.CaptchaRequiredException;
import com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException;
import com.telnedex.lib.engine.EngineExceptions.NetworkNotFoundException;
import com.telnedex.lib.engine.EngineExceptions.RadiusRejectException;
import com.telnedex.lib.engine.EngineExceptions.RequestInProgressException;
import com.telnedex.lib.engine.EngineExceptions.ScriptFatalException;
import com.telnedex.lib.engine.EngineExceptions.TimeoutException;
import com.telnedex.lib.engine.EngineExceptions.UserInputRequiredException;

/**
 * TelnedexProfileConnecter class
 *
 * Sign on to a network that has a profile in the configuration (qualities 1 to 3):
 * probe if still needed, pre-login BMS message, then the profile's connect script.
 */
final class TelnedexProfileConnecter extends Connecter
{
  TelnedexProfileConnecter(BAL bal, Signal signal)
  {
    super(bal, signal);
  }

  /**
   * Quality 2 signals still need a probe; the others pass.
   */
  @Override
  boolean probe() throws ProbeCacheExternalizeFailedException, ProbeCacheInternalizeFailedException
  {
    if (mSignal.getNetworkQuality() != 2)
    {
      return true;
    }
    startTiming(OPERATION_PROBE);
    try
    {
      return mBAL.getProbeMgr().isProbePositive(mSSID, mBSSID);
    }
    finally
    {
      stopTiming(OPERATION_PROBE);
    }
  }

  /**
   * Asks the BMS for a message to show before login, when BMS is enabled for this signal.
   */
  @Override
  BMSResponseLoadTag preBMS() throws PreBMSRequestFailedException
  {
    if (!mBAL.getBMSEnabled() || !mSignal.getIsSubjectToBMS())
    {
      return null;
    }
    startTiming(OPERATION_PREBMS);
    try
    {
      return mBAL.getNetworkServicesMgr().getPreBMSResponse(mSignal.getServiceType(), mSSID, mBSSID,
          mCreds.getUsername(), mCreds.getPassword());
    }
    finally
    {
      stopTiming(OPERATION_PREBMS);
    }
  }

  /**
   * Runs the connect script of the network's profile with the user's credentials.
   */
  @Override
  String login() throws CaptchaRequiredException, InvalidConfigurationException, NetworkNotFoundException,
    RadiusRejectException, RequestInProgressException, ScriptFatalException, TimeoutException,
    UserInputRequiredException, InterruptedException
  {
    LOGGER.writeInfoTrace(MODULE, "TelnedexProfileConnecter.login() - Logging in to SSID = %s", mSSID);
    startTiming(OPERATION_LOGIN);
    try
    {
      mEngine.connect(mSSID, mBSSID, mCreds.getUsername(), mCreds.getPassword());
    }
    finally
    {
      stopTiming(OPERATION_LOGIN);
    }
    postBMS();
    return null;
  }

  /**
   * Asks the BMS for the message explaining a refused login, when BMS is enabled for this signal.
   */
  @Override
  BMSResponseLoadTag loginFailureBMS() throws LoginFailureBMSRequestFailedException
  {
    if (!mBAL.getBMSEnabled() || !mSignal.getIsSubjectToBMS())
    {
      return null;
    }
    startTiming(OPERATION_LOGINFAILUREBMS);
    try
    {
      return mBAL.getNetworkServicesMgr().getLoginFailureBMSResponse(mSignal.getServiceType(), mSSID, mBSSID,
          mCreds.getUsername(), mCreds.getPassword());
    }
    finally
    {
      stopTiming(OPERATION_LOGINFAILUREBMS);
    }
  }
}
