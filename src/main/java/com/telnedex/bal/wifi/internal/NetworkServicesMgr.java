/*
 * Relays hotspot-mapping queries and cancellations unchanged to one HotspotMapping instance, and
 * builds BMS requests itself. Both public BMS entry points go through getBMSLoadTagResponse with a
 * type suffix that also selects the timeout rules. That method builds a query string from
 * configuration, engine and device data, posts the password as a form variable, and hands a 200
 * response to buildLoadTagResponse for XML parsing. Any failure comes out as the generic BMS
 * exception, which each entry point rewraps in its own exception type. The only shared state is
 * the BAL reference and the mapping object, both set once.
 */
package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.DeviceSupportInfo;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.bal.wifi.external.NetworkServicesMgmt;
import com.telnedex.common.Location;
import com.telnedex.common.MappingExceptions;
import com.telnedex.common.TileCounts;
import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporter;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.interpreter.PostVariables;
import com.telnedex.lib.maps.HotspotMapping;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.ParserMemberIsNullException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Vector;

/**
 * NetworkServicesMgr provides BMS requests and hotspot mapping services
 * to the core BAL object.
 */
public class NetworkServicesMgr implements NetworkServicesMgmt
{
  /**
   * This constant is used twice: it is appended as the request's type parameter, and it is
   * compared in getBMSLoadTagResponse to select the pre-BMS timeout rules. Changing its text
   * changes both.
   */
  private static final String BMS_TYPE_PRE = "&pricing=true";
  // indicates the error type
  private static final String BMS_TYPE_LOGIN_FAILURE = "&type=loginerror";
  private static final String MODULE = "NSM";
  private static final TraceLogger LOGGER = TraceLogger.instance();
  private final BAL mBAL;
  /**
   * One mapping instance handles every hotspot query and cancellation, and the cancel methods act
   * on operations it started, so it is shared rather than created per call.
   */
  private final HotspotMapping mHotspotMapping = new HotspotMapping();

  /**
   * Constructor
   * 
   * @param bal
   */
  public NetworkServicesMgr(BAL bal)
  {
    mBAL = bal;
  }

  @Override
  @Deprecated
  public void cancelGetClosestHotspots()
  {
    mHotspotMapping.cancelGetClosestHotspots();
  }

  @Override
  public void cancelOperation(long operationID)
  {
    mHotspotMapping.cancelOperation(operationID);
  }

  @Override
  @Deprecated
  public void cancelSearchForLocation()
  {
    mHotspotMapping.cancelSearchForLocation();
  }

  @Override
  public Vector getClosestHotspots(double upperRightLat, double upperRightLon, double lowerLeftLat, double lowerLeftLon, int hotspotType, int overlayType, String partnerKey,
      Integer maxResults) throws MappingExceptions.GetClosestHotspotsException
  {
    return mHotspotMapping.getClosestHotspots(upperRightLat, upperRightLon, lowerLeftLat, lowerLeftLon, hotspotType, overlayType, partnerKey, maxResults);
  }

  @Override
  public Vector getClosestHotspots(double latitude, double longitude, Integer maxResults) throws MappingExceptions.GetClosestHotspotsException
  {
    return mHotspotMapping.getClosestHotspots(latitude, longitude, maxResults, 0);
  }

  @Override
  public Vector getClosestHotspots(String zipOrPostalCode, int searchLimit, int hotspotType, String countryCode, Integer maxResults) throws MappingExceptions.GetClosestHotspotsException
  {
    return mHotspotMapping.getClosestHotspots(zipOrPostalCode, searchLimit, hotspotType, countryCode, maxResults);
  }

  public BMSResponseLoadTag getLoginFailureBMSResponse(String networkType, String ssid, String bssid, String crowdsourcingUsername, String crowdsourcingPassword) throws TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException
  {
    try
    {
      return getBMSLoadTagResponse(BMS_TYPE_LOGIN_FAILURE, networkType, ssid, bssid, crowdsourcingUsername, crowdsourcingPassword);
    } catch (TelnedexAppLayerExceptions.BMSRequestFailedException e)
    {
      // The generic failure becomes the login-failure type so callers can tell the two requests
      // apart; the caught exception is not attached as a cause.
      throw new TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException();
    }
  }

  @Override
  public TileCounts getMapTileCounts(String path) throws MappingExceptions.GetTileCountsException, MappingExceptions.TileCountsNotFoundException
  {
    return mHotspotMapping.getMapTileCounts(path);
  }

  @Override
  public byte[] getMapTileOverlay(String path, int x, int y) throws MappingExceptions.GetTileOverlayException, MappingExceptions.TileOverlayNotFoundException
  {
    return mHotspotMapping.getMapTileOverlay(path, x, y);
  }

  @Override
  public Vector getMapViewClusters(double upperRightLat, double upperRightLon, double lowerLeftLat, double lowerLeftLon, float mapScale, int hotspotType, int overlayType, String partnerKey)
      throws MappingExceptions.GetClosestHotspotsException
  {
    return mHotspotMapping.getMapViewClusters(upperRightLat, upperRightLon, lowerLeftLat, lowerLeftLon, mapScale, hotspotType, overlayType, partnerKey);
  }

  public BMSResponseLoadTag getPreBMSResponse(String networkType, String ssid, String bssid, String username, String password) throws TelnedexAppLayerExceptions.PreBMSRequestFailedException
  {
    try
    {
      return getBMSLoadTagResponse(BMS_TYPE_PRE, networkType, ssid, bssid, username, password);
    } catch (TelnedexAppLayerExceptions.BMSRequestFailedException e)
    {
      throw new TelnedexAppLayerExceptions.PreBMSRequestFailedException();
    }
  }

  @Override
  public Location searchForLocation(Location location, String countryCode) throws MappingExceptions.LocationSearchException
  {
    return mHotspotMapping.searchForLocation(location, countryCode);
  }

  /**
   * getBMSLoadTagResponse : Posts the credentials to the BMS server. The BMS returns with a load tag, which is returned to the
   * caller.
   * 
   * @return - load tag
   */
  private BMSResponseLoadTag getBMSLoadTagResponse(String type, String networkType, String ssid, String bssid, String username, String password)
      throws TelnedexAppLayerExceptions.BMSRequestFailedException
  {
    // Starts at -1 so that an exception from the post, or a parse error after a 200, leaves a
    // non-OK value and reaches the throw below.
    int httpResponse = -1;
    BWCommonEngine engine = mBAL.getEngine();
    HTTPManager httpManager = new HTTPManager();
    BMSResponseLoadTag loadTag = null;

    StringBuffer bmsURL = new StringBuffer(512);

    // Function control supplies the endpoint; a null result is logged and replaced by the built-in
    // URL.
    String urlBase = mBAL.getConfigUpdateMgmt().functionControl("/BMS/URL2");
    if (urlBase == null)
    {
      LOGGER.writeInfoTrace(MODULE, "getLoginFailureBMSResponse() - FC_BMS_URL is missing! Using default.");
      urlBase = "https://c01.client.example/bms/bms.htm";
    }
    bmsURL.append(urlBase);
    bmsURL.append("?&username=");
    bmsURL.append(Conversions.urlEncode(username, false));

    PostVariables pVars = new PostVariables();
    // The password travels in the POST body, while every other value is URL-encoded into the query
    // string.
    pVars.put("password", Conversions.urlEncode(password, false));

    bmsURL.append("&SSID=");
    bmsURL.append(Conversions.urlEncode(ssid, false));

    bmsURL.append("&apmac=");
    bmsURL.append(Conversions.urlEncode(bssid, false));

    // Brand and client MAC are optional: a null from the engine leaves the parameter out entirely
    // rather than sending an empty value.
    String brand = engine.getBrand();
    if (brand != null)
    {
      bmsURL.append("&brand=");
      bmsURL.append(Conversions.urlEncode(brand, false));
    }

    // Append client MAC address.
    String clientMAC = engine.getDeviceCardMAC();
    if (clientMAC != null)
    {
      bmsURL.append("&clientmac=");
      bmsURL.append(Conversions.urlEncode(clientMAC, false));
    }

    DeviceSupportInfo devInfo = mBAL.getBaseServicesMgmt().getDeviceSupportInfo();

    bmsURL.append("&platform=");
    bmsURL.append(Conversions.urlEncode(devInfo.getPlatform(), false));

    bmsURL.append("&protocol=2");

    String language = engine.getLanguage();
    bmsURL.append("&lang=");
    bmsURL.append(Conversions.urlEncode(language, false));

    Locale locale = Locale.getDefault();
    bmsURL.append("&locale=");
    bmsURL.append(Conversions.urlEncode(locale.toString(), false));

    String regNum = null;
    try
    {
      // Any exception from the registration lookup is swallowed and leaves regNum null. The
      // request still goes out, just without the reg parameter, and an empty string is skipped the
      // same way below.
      regNum = NetworkUsageReporter.instance().getRegistrationNumber(false, username, ConfigUpdater.instance().getGroupId());
    }
    catch (Exception e)
    {
    }

    if (regNum != null && !regNum.isEmpty())
    {
      bmsURL.append("&reg=");
      bmsURL.append(Conversions.urlEncode(regNum, false));
    }

    // The type suffix comes after all the common parameters; for inflight pre-BMS requests,
    // extended parameters are appended after it.
    bmsURL.append(type);
    // The timeout stays 0 for login-failure requests. Pre-BMS uses 15 unless the network is
    // inflight and function control has a value; for example, "30" gives 30.
    int timeout = 0;
    if (BMS_TYPE_PRE.equals(type))
    {
      timeout = 15;
      if ("inflight".equals(networkType))
      {
        String timeoutStr = mBAL.getConfigUpdateMgmt().functionControl("/inflight/pricing/timeout/");
        if (timeoutStr != null)
        {
          timeout = Integer.parseInt(timeoutStr);
        }
        String bmsExtParams = engine.getBMSExtendedParameters();
        LOGGER.writeInfoTrace(MODULE, "getBMSLoadTagResponse() - Pre-BMS, extParams = %s", bmsExtParams);
        if (bmsExtParams != null)
        {
          // Extended parameters are appended raw, without encoding, behind a single "&", so they
          // must already form a valid query fragment.
          bmsURL.append("&");
          bmsURL.append(bmsExtParams);
        }
      }
    }
    try
    {
      httpResponse = httpManager.PostUrl(bmsURL.toString(), null, null, engine.getUAS(), null, timeout, false, false, true, false, pVars, null);
      if (httpResponse == HttpURLConnection.HTTP_OK)
      {
        // A 200 whose body says no message is available yields a null loadTag, which is returned
        // as a success; a parse failure throws and is caught below.
        loadTag = buildLoadTagResponse(httpManager.httpResponseData().getDoc());
      }
    }
    catch (Exception e)
    {
      // A failed request or an unparsable response both count as failure
      httpResponse = -1;
    }
    // This catches both a non-200 status and any exception from the post or parsing, including a
    // BMSRequestFailedException thrown by buildLoadTagResponse, which is rethrown as a fresh
    // instance.
    if (httpResponse != HttpURLConnection.HTTP_OK)
    {
      throw new TelnedexAppLayerExceptions.BMSRequestFailedException();
    }

    return loadTag;
  }

  /**
   * buildLoadTagResponse : Parses the BMS response. Returns the load tag, or null if the server replied that no message is available.
   */
  private BMSResponseLoadTag buildLoadTagResponse(String bmsResponse) throws TelnedexAppLayerExceptions.BMSRequestFailedException, ParserMemberIsNullException
  {
    boolean bmsResponseValid = false;
    // The text is encoded with the platform default charset and read back through a reader using
    // the same default, so the round trip keeps the text intact.
    byte[] stringBuffer = bmsResponse.getBytes();

    InputStreamReader loadTagReader = new InputStreamReader(new ByteArrayInputStream(stringBuffer));
    XmlTokenizer tokenizer = new XmlTokenizer(loadTagReader);

    BMSResponseLoadTag trlt = null;

    // Scan until either a "no message" tag or a "load" tag is found
    XmlToken tokenBMS = null;
    // Tokens other than the two recognised start tags are skipped. The loop stops at whichever
    // comes first, so a load tag after a no-message tag is never read.
    while ((tokenBMS = tokenizer.getNextToken()).type() != XmlTokenType.END_DOCUMENT)
    {
      if (tokenBMS.type() == XmlTokenType.START_TAG)
      {
        if (tokenBMS.tag() == XmlTag.TAG_NO_MESSAGE_AVAILABLE)
        {
          bmsResponseValid = true;
          break; // This is the no message
        }
        else if (tokenBMS.tag() == XmlTag.TAG_LOAD)
        {
          // Build our load tag return
          trlt = new BMSResponseLoadTag(tokenBMS.attribute(XmlTag.ATTR_RESPONSE_URL), tokenBMS.attribute(XmlTag.ATTR_RESPONSE_TYPE),
              tokenBMS.attribute(XmlTag.ATTR_POST_CREDENTIALS) != null ? Boolean.parseBoolean(tokenBMS.attribute(XmlTag.ATTR_POST_CREDENTIALS)) : false);
          // A missing postCredentials attribute gives false. Otherwise Boolean.parseBoolean
          // returns true only for "true" in any letter case, so "yes" or "1" also give false.
          bmsResponseValid = true;
          break;
        }
      }
    }
    // Reaching END_DOCUMENT without either tag, for example with an empty or unrelated XML body,
    // counts as a failed request.
    if (!bmsResponseValid)
    {
      throw new TelnedexAppLayerExceptions.BMSRequestFailedException();
    }
    return trlt;
  }
}
