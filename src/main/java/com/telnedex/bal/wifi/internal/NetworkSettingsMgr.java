/*
 * Holds the user's hotspot-connection preferences and gates each one with a "supported" check.
 * That check combines a BAL capability flag with a function-control value read fresh on every
 * call. Enabled getters return a stored flag only while its feature is supported, so support
 * changes take effect without touching the flags. Setters that change connection behaviour ask the
 * network manager for a fresh network check.
 */
package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.wifi.external.NetworkSettings;

/**
 * 
 * Provides the ability to change the user preferences for connecting to hotspots 
 */
public final class NetworkSettingsMgr implements NetworkSettings
{
  private final BAL mBAL;
  private final NetworkMgr mNetworkMgr;
  private boolean mAutoConnectFreeEnabled = false;
  private boolean mAutoConnectTelnedexEnabled = false;
  private boolean mFreeNetworksEnabled = false;

  public NetworkSettingsMgr(BAL bal, NetworkMgr nwMgr, boolean autoConnectFreeEnabled, boolean autoConnectTelnedexEnabled, boolean freeNetworksEnabled)
  {
    mBAL = bal;
    mNetworkMgr = nwMgr;
    // Free-network flags are forced false at construction when free networks are unsupported. The
    // Telnedex flag is stored as given and checked when read.
    mFreeNetworksEnabled = getFreeNetworksSupported() && freeNetworksEnabled;
    mAutoConnectFreeEnabled = getFreeNetworksSupported() && autoConnectFreeEnabled;
    mAutoConnectTelnedexEnabled = autoConnectTelnedexEnabled;
  }

  @Override
  public final synchronized boolean getAutoConnectTelnedexEnabled()
  {
    // While the feature is unsupported, a stored true is hidden but not cleared, and it shows
    // again once support returns.
    return getAutoConnectTelnedexSupported() && mAutoConnectTelnedexEnabled;
  }

  @Override
  public final boolean getAutoConnectTelnedexSupported()
  {
    String fcEnabled = mBAL.getConfigUpdateMgmt().functionControl("/client/paid-login/auto/");
    // Unlike the free-network checks, a missing function-control value disables Telnedex
    // auto-connect; only an explicit "enable", in any letter case, turns it on.
    return mBAL.getTelnedexAutoConnectSupported() && (fcEnabled != null && "enable".equalsIgnoreCase(fcEnabled));
  }

  @Override
  public final synchronized boolean getAutoConnectFreeEnabled()
  {
    return getAutoConnectFreeSupported() && mAutoConnectFreeEnabled;
  }

  @Override
  public final boolean getAutoConnectFreeSupported()
  {
    String fcEnabled = mBAL.getConfigUpdateMgmt().functionControl("/client/free-login/auto/");
    // This depends on getFreeNetworksSupported, so setting "/client/free-login/" to "disable" also
    // disables free auto-connect, even if its own key says "enable".
    return getFreeNetworksSupported() && mBAL.getFreeAutoConnectSupported() && (fcEnabled == null || "enable".equalsIgnoreCase(fcEnabled));
  }

  @Override
  public final boolean getCrowdsourcingEnabled()
  {
    return mBAL.getCrowdsourcingEnabled();
  }

  @Override
  public final synchronized boolean getFreeNetworksEnabled()
  {
    return getFreeNetworksSupported() && mFreeNetworksEnabled;
  }

  @Override
  public final boolean getFreeNetworksSupported()
  {
    String fcEnabled = mBAL.getConfigUpdateMgmt().functionControl("/client/free-login/");
    return mBAL.getFreeNetworksSupported() && (fcEnabled == null || "enable".equalsIgnoreCase(fcEnabled));
  }

  @Override
  public final boolean getUseCellularForBackgroundTasks()
  {
    return mBAL.getEngine().useCellularForBackgroundTasks();
  }

  @Override
  public final synchronized void setAutoConnectTelnedexEnabled(boolean enabled)
  {
    // Signals on every call, even when the value is unchanged or the feature is unsupported.
    mAutoConnectTelnedexEnabled = enabled;
    mNetworkMgr.signalNetworkCheck();
  }

  @Override
  public final synchronized void setAutoConnectFreeEnabled(boolean enabled)
  {
    mAutoConnectFreeEnabled = enabled;
    mNetworkMgr.signalNetworkCheck();
  }

  @Override
  public final synchronized void setFreeNetworksEnabled(boolean enabled)
  {
    // When free networks are unsupported, the call is ignored and the stored flag keeps its value.
    if (getFreeNetworksSupported())
    {
      // Signal the network manager
      // only when the setting
      // changes
      boolean changed = (mFreeNetworksEnabled != enabled);
      mFreeNetworksEnabled = enabled;
      if (changed)
      {
        mNetworkMgr.signalNetworkCheck();
      }
    }
  }

  @Override
  public final void setUseCellularForBackgroundTasks(boolean enabled)
  {
    mBAL.getEngine().setUseCellularForBackgroundTasks(enabled);
  }
}
