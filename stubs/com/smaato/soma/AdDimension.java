// Stand-in for the Smaato SOMA ad SDK's AdDimension (the SDK is not served here).
package com.smaato.soma;

public enum AdDimension {
    DEFAULT, LEADERBOARD
}
