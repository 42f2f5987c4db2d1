package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.internal.Utils;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.util.DeviceInfo.DeviceDimensions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.BWLockImp;
import com.telnedex.pal.util.DeviceInfoImp;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * OfflineContentManager downloads static web pages that need to be viewed while associated to a 'closed walled garden' network.
 */
public final class OfflineContentManager
{
  private static final String MODULE = "OCM";
  static final TraceLogger LOGGER = TraceLogger.instance();
  private static final String INFLIGHT_PRICING_CHART = "pricing_chart_aircell_android.html";
  private static final String UPDATEABLE_OFFLINE_CONTENT_DIR = "updateable";
  private static final String OFFLINE_CONTENT_TIMESTAMP = "offlinecontenttimestamp.dat";
  /**
   * 1000*60*60*24*7 = 604,800,000 ms, which is 7 days. It is computed in int and only fits because
   * it is below 2,147,483,647; a 30-day value (2,592,000,000) would overflow unless written as a
   * long.
   */
  private static final long UPDATE_INTERVAL = 1000 * 60 * 60 * 24 * 7;
  private final BAL mBAL;
  // Static: callers make a new manager for each update.
  private static final BWLockImp mUpdateLock = new BWLockImp();
  private final String mDataDir;
  private static final String UPDATE_SERVICE_NAME = "offline_pricing";

  /**
   * Constructor
   * 
   * @param bal
   */
  public OfflineContentManager(BAL bal)
  {
    mBAL = bal;
    mDataDir = mBAL.getBaseServicesMgmt().getDataDir();
    BWFileImp timestamp = new BWFileImp(mDataDir, OFFLINE_CONTENT_TIMESTAMP);
    try
    {
      if (!timestamp.fileExists())
      {
        // Seeds the file with 0 so that update() always has a stored time to read.
        Utils.setTimeStamp(0, mDataDir, OFFLINE_CONTENT_TIMESTAMP);
      }
    } catch (Exception e)
    {
      LOGGER.writeInfoTrace(MODULE, "OfflineContentManager() - Existence check of timestamp failed!");
    }
  }

  /**
   * Retrieves a static web page used for in flight pricing
   * 
   * @param cacheTime
   *          in milliseconds
   * @throws TelnedexAppLayerExceptions.GetOfflineContentFailedException
   */
  final void getInflightChargesPage(long cacheTime) throws TelnedexAppLayerExceptions.GetOfflineContentFailedException
  {
    BWWiFiEngine engine = mBAL.getEngine();
    Credentials creds = mBAL.getCredentials();
    String username = creds.getUsername();
    String password = creds.getPassword();
    String baseURL = mBAL.getConfigUpdateMgmt().functionControl("/inflight/pricing/url/");
    if (baseURL == null)
    {
      LOGGER.writeInfoTrace(MODULE, "getInflightChargesPage() - FC_INFLIGHT_CHARGES_URL is missing! Using default.");
      baseURL = "https://c01.client.example/shared/additional_charges/?type=inflight";
    }
    StringBuffer buffer = new StringBuffer(baseURL);
    DeviceDimensions dim = DeviceInfoImp.instance().getDeviceDimensions();
    buffer.append("&width=");
    buffer.append(dim.mWidth);
    buffer.append("&height=");
    buffer.append(dim.mHeight);
    String url = buffer.toString();
    // Wall-clock time: the stored timestamp is sent back as If-Modified-Since.
    long currentTime = System.currentTimeMillis();
    LOGGER.writeInfoTrace(MODULE, "getInflightChargesPage() - url = %s", url);
    try
    {
      HTTPManager httpManager = new HTTPManager();
      // cacheTime lets the server answer 304 Not Modified when the page has not changed since
      // then.
      int httpResult = httpManager.GetUrl(url, username, password, engine.getUAS(), null, 0, false, false, true, false, cacheTime, null);
      // Stays equal to currentTime on failure, so the error report shows no delay before the next
      // update.
      long nextUpdateTime = currentTime;
      switch (httpResult)
      {
      case HttpURLConnection.HTTP_OK:
        // New file has been downloaded
        new File(mDataDir, UPDATEABLE_OFFLINE_CONTENT_DIR).mkdirs();
        Utils.writeDataToFile(httpManager.httpResponseData().getDoc(), mDataDir + File.separator + UPDATEABLE_OFFLINE_CONTENT_DIR, INFLIGHT_PRICING_CHART);
        // Update the last update timestamp
        Utils.setTimeStamp(currentTime, mDataDir, OFFLINE_CONTENT_TIMESTAMP);
        nextUpdateTime = currentTime + UPDATE_INTERVAL;
        mBAL.getBaseServicesMgr().reportUpdateEvent(UPDATE_SERVICE_NAME, username, engine.getAssociatedSSID(), engine.getAssociatedBSSID(), true, "SUCCESS", url, currentTime, nextUpdateTime);
        break;
      case HttpURLConnection.HTTP_NOT_MODIFIED:
        // We are current
        // Update the last update timestamp
        Utils.setTimeStamp(currentTime, mDataDir, OFFLINE_CONTENT_TIMESTAMP);
        nextUpdateTime = currentTime + UPDATE_INTERVAL;
        mBAL.getBaseServicesMgr().reportUpdateEvent(UPDATE_SERVICE_NAME, username, engine.getAssociatedSSID(), engine.getAssociatedBSSID(), true, "UPTODATE", url, currentTime, nextUpdateTime);
        break;
      default:
        // We are up and reachable but had a problem updating
        mBAL.getBaseServicesMgr().reportUpdateEvent(UPDATE_SERVICE_NAME, username, engine.getAssociatedSSID(), engine.getAssociatedBSSID(), false, "ERROR", url, currentTime, currentTime);
        throw new TelnedexAppLayerExceptions.GetOfflineContentFailedException();
      }
    } catch (Exception e)
    {
      // This also catches the exception thrown in the default branch, along with file-write and
      // timestamp failures, and rethrows them all as a new exception of the same type.
      throw new TelnedexAppLayerExceptions.GetOfflineContentFailedException();
    }
  }

  /**
   * Updates/downloads offline content if it's time to update
   */
  public final void update()
  {
    try
    {
      final long lastUpdateTime = Utils.getTimeStamp(mDataDir, OFFLINE_CONTENT_TIMESTAMP);
      long currentTime = System.currentTimeMillis();
      long delta = currentTime - lastUpdateTime;
      // update only when enough time has elapsed
      if (delta > UPDATE_INTERVAL)
      {
        // Fetch the inflight charges page in the background,
        // using the last update time as the cache time
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            // Get exclusive access so that only one
            // attempt to do the offline update runs
            if (mUpdateLock.tryLock())
            {
              try
              {
                // Read again: an earlier attempt may have completed meanwhile
                long cacheTime = Utils.getTimeStamp(mDataDir, OFFLINE_CONTENT_TIMESTAMP);
                if (System.currentTimeMillis() - cacheTime > UPDATE_INTERVAL)
                {
                  getInflightChargesPage(cacheTime);
                }
              } catch (TelnedexAppLayerExceptions.GetOfflineContentFailedException e)
              {
                LOGGER.writeErrorTrace(e, MODULE, "update() - getInflightChargesPage() failed!");
              } catch (Exception e)
              {
                LOGGER.writeErrorTrace(e, MODULE, "update() - Update failed!");
              } finally
              {
                mUpdateLock.unlock();
              }
            }
          }
        }).start();
      }
    } catch (Exception e)
    {
      LOGGER.writeErrorTrace(e, MODULE, "update() - Update failed!");
    }
  }
}
