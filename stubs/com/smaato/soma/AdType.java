// Stand-in for the Smaato SOMA ad SDK's AdType (the SDK is not served here).
package com.smaato.soma;

public enum AdType {
    ALL
}
