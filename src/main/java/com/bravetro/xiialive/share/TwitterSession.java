package com.bravetro.xiialive.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.bravetro.xiialive.constants.ByteConstants;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public final class TwitterSession {

	PreferenceObfuscator preferences;
	RequestToken requestToken;
	public AccessToken accessToken;

	public TwitterSession(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The key depends on this string, so values saved under a different device id are not
		// recovered; a null device id is appended as the text "null".
		deviceId += tm.getDeviceId();

		AESObfuscator aChecker = new AESObfuscator(ByteConstants.SALT, context.getPackageName(), deviceId);

		SharedPreferences prefs = context.getSharedPreferences("com.bravetro.xiialive.TwitterShare", Context.MODE_PRIVATE);
		this.preferences = new PreferenceObfuscator(prefs, aChecker);

		// restore saved access token
		String token = this.preferences.getString("twitter_at", null);
		String secret = this.preferences.getString("twitter_ats", null);
		this.accessToken = null;

		// Both values must be present for the session to count as logged in.
		if (token != null && secret != null) {
			this.accessToken = new AccessToken(token, secret);
		}
	}

	public boolean isLoggedIn() {

		return (this.accessToken != null);
	}

	public final RequestToken requestAuthUrl() {
		Twitter authTwitter = new TwitterFactory().getInstance();

		try {
			authTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			// The callback URL must match the one TwitterAuthActivity watches for in its
			// WebViewClient.
			this.requestToken = authTwitter.getOAuthRequestToken("tweeter-callback:///");

		} catch (IllegalStateException ie) {
			// access token is already available, or consumer key/secret is
			// not set.
			if (authTwitter.getAuthorization().isEnabled()) {
				Log.v("TwitterShare", "Access token is already available.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.v("TwitterShare", "Network Host not responding.");
		}

		// After a caught failure, requestToken keeps its earlier value, which is null on a fresh
		// session.
		return this.requestToken;
	}

	public final void logout() {
		this.preferences.putString("twitter_at", null);
		this.preferences.putString("twitter_ats", null);
		this.preferences.commit();

		// Clearing the in-memory token makes isLoggedIn false at once.
		this.accessToken = null;
	}
}
