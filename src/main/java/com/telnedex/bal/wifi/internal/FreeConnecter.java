package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.OperationFailedException;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.lib.engine.EngineExceptions.RequestInProgressException;
import com.telnedex.lib.engine.EngineExceptions.ScriptFatalException;
import com.telnedex.lib.engine.EngineExceptions.TimeoutException;
import com.telnedex.lib.engine.EngineExceptions.UserInputRequiredException;

/**
 * FreeConnecter class
 *
 * Normal free sign on.
 */
final class FreeConnecter extends Connecter
{
  /** Maximum time spent in the login retry loop, in ms */
  private static final long CONNECT_TIMEOUT = 1000;

  /**
   * Standard constructor
   *
   * @param bal BAL object responsible for this task
   * @param signal to use
   */
  FreeConnecter(BAL bal, Signal signal)
  {
    super(bal, signal);
  }

  /**
   * Logs in to a free hotspot
   *
   * @return null, implying no user input required
   *
   * @throws TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException if the network
   * was dynamically excluded
   * @throws TelnedexAppLayerExceptions.OperationFailedException if login did not succeed
   * @throws EngineExceptions.RequestInProgressException if there is a current request in progress
   * @throws EngineExceptions.ScriptFatalException indicates a script "fatal" exception
   * @throws EngineExceptions.TimeoutException if connect times out
   * @throws EngineExceptions.UserInputRequiredException if user input required to log in
   * @throws InterruptedException
   */

  final String login()
    throws TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException,
          TelnedexAppLayerExceptions.OperationFailedException,
          EngineExceptions.RequestInProgressException,
          EngineExceptions.ScriptFatalException,
          EngineExceptions.TimeoutException,
          EngineExceptions.UserInputRequiredException,
          InterruptedException
  {
    LOGGER.writeInfoTrace("NC", "FreeConnecter.login() - Logging in...");

    // This value is overwritten on each pass, so the value used after the loop is always the last
    // attempt's result.
    NetworkCheckResult result = NetworkCheckResult.CLOSED;
    boolean success = false;
    boolean retry;
    // The deadline is in milliseconds and derived from nanoTime, so wall-clock changes don't move
    // it. For example, starting at 5000 ms gives a deadline of 6000 ms, and NOT_RESPONDING is
    // retried only while the clock reads below 6000.
    long retryDeadline = ((System.nanoTime() / 1000000L) + CONNECT_TIMEOUT);

    try
    {
      startTiming(4);
      do
      {
        result = runFreeConnect(mSSID, mBSSID, mCreds);
        if (result == NetworkCheckResult.OPEN || result == NetworkCheckResult.CLICK_THROUGH_SUCCESS)
        {
          LOGGER.writeInfoTrace(
            "NC", "FreeConnecter.login() - Free connect result OPEN or CLICK_THROUGH_SUCCESS.");
          retry = false;
          success = true;
        }
        else if (result == NetworkCheckResult.NOT_RESPONDING)
        {
          LOGGER.writeInfoTrace(
            "NC", "FreeConnecter.login() - Free connect result NOT_RESPONDING.");
          // The deadline is checked only after an attempt returns. At least one attempt always
          // runs, and the total time can exceed CONNECT_TIMEOUT by the length of the last attempt.
          retry = ((System.nanoTime() / 1000000L) < retryDeadline);
        }
        else
        {
          LOGGER.writeInfoTrace(
             "NC", "FreeConnecter.login() - Stopping retry loop.");
          // CLOSED, CLICK_THROUGH_FAILED, the EXCLUDED_BY_* results and the INPUT_* results all
          // end the loop without retrying.
          retry = false;
        }
      }
      while (retry);
    }
    finally
    {
      // This runs in finally so that timing slot 4 is stopped even when the engine throws out of
      // the loop.
      stopTiming(4);
      LOGGER.writeInfoTrace(
         "NC", "FreeConnecter.login() - Login done, successful = %b", Boolean.valueOf(success));
    }

    if (!success)
    {
      LOGGER.writeInfoTrace("NC", "FreeConnecter.login() - Updating exclusions.");
      // The exclusion is recorded before either exception is thrown. Results that aren't
      // exclusions fall through without effect.
      updateDynamicExclusionsList(mSSID, mBSSID, result);

      // This depends on the label prefix shared by all four EXCLUDED_BY_* constants. A new
      // constant with that prefix would be thrown as excluded but only added to the list if it is
      // also handled in updateDynamicExclusionsList.
      if (result.toString().startsWith("EXCLUDED_BY"))
      {
        LOGGER.writeInfoTrace("NC", "FreeConnecter.login() - Throwing NetworkDynamicallyExcludedException.");
        throw new TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException();
      }

      LOGGER.writeInfoTrace("NC", "FreeConnecter.login() - Throwing OperationFailedException.");
      throw new TelnedexAppLayerExceptions.OperationFailedException();
    }

    // The input-required cases leave through the engine's exception, not through this return
    // value.
    return null;
  }

  /**
   * Free sign on engine external
   *
   *
   * @param ssid for this connection
   * @param bssid for this connection
   * @param creds to use
   *
   * @return the engine's connect status mapped to a NetworkCheckResult
   * 
   * @throws EngineExceptions.RequestInProgressException if there is a current request in progress
   * @throws EngineExceptions.ScriptFatalException indicates a script "fatal" exception
   * @throws EngineExceptions.TimeoutException if connect times out
   * @throws EngineExceptions.UserInputRequiredException if user input required to log in
   * @throws InterruptedException
   */
  private NetworkCheckResult runFreeConnect(String ssid, String bssid, Credentials creds)
    throws EngineExceptions.RequestInProgressException,
          EngineExceptions.ScriptFatalException,
          EngineExceptions.TimeoutException,
          EngineExceptions.UserInputRequiredException,
          InterruptedException
  {
    int status;

    // creds must be non-null here because it is dereferenced for the username and password.
    status = mBAL.getEngine().freeConnect(ssid, bssid, creds.getUsername(), creds.getPassword());
    return mapConnectStatusCode(status);
  }

  /**
   * updateDynamicExclusionsList
   *
   * @param ssid SSID of the network to add to the exclusion list
   * @param bssid BSSID of the network to add to the exclusion list
   * @param reason The reason (why this SSID or BSSID) to exclude 
   *
   */
  private void updateDynamicExclusionsList(String ssid, String bssid, NetworkCheckResult reason)
  {
    String exclusion = null;

    // Only an SSID exclusion stores the SSID; the other three reasons store the BSSID.
    if (reason == NetworkCheckResult.EXCLUDED_BY_SSID)
    {
      exclusion = ssid;
    }
    else if (reason == NetworkCheckResult.EXCLUDED_BY_BSSID)
    {
      exclusion = bssid;
    }
    else if (reason == NetworkCheckResult.EXCLUDED_BY_XML)
    {
      exclusion = bssid;
    }
    else if (reason == NetworkCheckResult.EXCLUDED_BY_IPDNS)
    {
      exclusion = bssid;
    }

    if (exclusion != null)
    {
      try
      {
        LOGGER.writeInfoTrace(
          "NC", "FreeConnecter.updateExclusionsList() - Adding exclusion, SSID = %s BSSID = %s reason = %s",
          new Object[]{ssid, bssid, reason.toString()}); 

        // A failure to externalize is swallowed, so login still ends with its own exception
        // instead of this one.
        mBAL.getExclusionsManager().addDynamicExclusion(exclusion, reason);
      }
      catch (TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException e)
      {
        // Ignored
      }
    }
  }
}
