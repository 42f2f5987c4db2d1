package com.bravetro.dir.shoutcast;

import android.os.Build;

public final class FeatureFlags
{
	/**
	 * Bits are ORed together; below API level 9 the result is 0.
	 */
	public static int getFeatureFlags()
	{
		int m = 0;
		
		final int sdk = Build.VERSION.SDK_INT;
		// flag 4 requires API level 9 or newer
		if (9 <= sdk)
		{
			m |= 4;
		}
		
		return m;
	}
}
