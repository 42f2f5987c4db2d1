package com.telnedex.pal.wifi;

class WiFiCardAdapterImp$1
{
}
