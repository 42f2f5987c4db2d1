// Stand-in for the Smaato SOMA ad SDK's AdListenerInterface (the SDK is not served here). No ad is
// ever received, so it is never called.
package com.smaato.soma;

public interface AdListenerInterface {
}
