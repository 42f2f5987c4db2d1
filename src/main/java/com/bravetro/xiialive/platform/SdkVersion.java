package com.bravetro.xiialive.platform;

@SuppressWarnings("deprecation")
public final class SdkVersion {

	public static boolean isFroyo() {
		// True only on API level 8 exactly; later releases return false.
		return android.os.Build.VERSION_CODES.FROYO == android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Inclusive: true on Eclair and every later release.
	 */
	public static boolean isEclairOrLater() {
		return android.os.Build.VERSION_CODES.ECLAIR <= android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Ice Cream Sandwich or later: the releases whose audio framework (audio focus, remote
	 * control clients) recovers the audio itself after it became noisy.
	 */
	public static boolean isModern() {
		return android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT;
	}

	public static boolean isIceCreamSandwichMr1() {
		return android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == android.os.Build.VERSION.SDK_INT;
	}
}
