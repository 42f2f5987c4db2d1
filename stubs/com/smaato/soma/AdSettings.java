// Stand-in for the Smaato SOMA ad SDK's AdSettings (the SDK is not served here): what a banner
// would ask for; no banner is ever fetched, so none of it is kept.
package com.smaato.soma;

public final class AdSettings {

    public void setPublisherId(long publisherId) {
    }

    public void setAdspaceId(long adspaceId) {
    }

    public void setAdType(AdType adType) {
    }

    public void setAdDimension(AdDimension adDimension) {
    }
}
