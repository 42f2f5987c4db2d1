package com.telnedex.bal.wifi.internal;

/**
 * NetworkStateEvents
 * An interface specifying callbacks made by the internal Network State Management.
 */
public interface NetworkStateEvents
{
  /**
   * Both states are passed so that listeners can react to the transition itself.
   */
  public void onNetworkStateChange(NetworkState oldNetworkState, NetworkState newNetworkState);

  /**
   * Invoked when the WiFi state changes on the device.
   * 
   * @param powerOn
   *          True if the WiFi card for the device is on or false if it is off.
   */
  public void onWiFiPowerStateChange(boolean powerOn);

  /**
   * Invoked when the screen state changes.
   * 
   * @param screenOn
   *          True if the screen is on or false if it is off.
   */
  public void onScreenStateChanged(boolean screenOn);
}
