package com.telnedex.bal.wifi.external;

import com.telnedex.bal.base.external.TelnedexAppLayerBase;

/**
 * The top-level handle from TelnedexAppLayerFactory, giving access to network and services
 * management.
 */
public interface TelnedexAppLayer extends TelnedexAppLayerBase
{
	public NetworkMgmt          getNetworkMgmt();
	public NetworkServicesMgmt  getNetworkServicesMgmt();
}
