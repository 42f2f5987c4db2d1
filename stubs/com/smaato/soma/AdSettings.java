// Stand-in for the Smaato SOMA ad SDK's AdSettings (the SDK is not served here): what a banner
// would ask for.
package com.smaato.soma;

public final class AdSettings {
    private long publisherId;
    private long adspaceId;
    private AdType adType;
    private AdDimension adDimension;

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }
}
