/*
 * Runs Twitter OAuth sign-in inside a WebView and returns the outcome as the activity result.
 * onCreate first clears any stored token through TwitterSession.logout. FetchAuthUrlTask then gets
 * a request token off the main thread and loads the authorization page. When the page redirects to
 * the callback URL, the WebViewClient extracts oauth_verifier and starts VerifyTokenTask. That
 * task exchanges the verifier for an access token, saves the token and secret through the
 * session's preferences, and finishes with RESULT_OK or RESULT_CANCELED. Both tasks share one
 * session, whose request token from the first step is needed by the second.
 */
package com.bravetro.xiialive.share;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterAuthActivity extends Activity {

	private TwitterSession twitterSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.clearCache(true);
		webView.setWebViewClient(urlCallbackClient);

		setContentView(webView);

		this.webView = webView;

		this.twitterSession = new TwitterSession(this);
		// Any previously stored token is dropped before a new sign-in starts.
		this.twitterSession.logout();

		// Start background task to retrieve and load authorization page URL
		FetchAuthUrlTask fetchAuthUrlTask = new FetchAuthUrlTask();
		fetchAuthUrlTask.execute(0);
	}

	private WebView webView;

	private WebViewClient urlCallbackClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			// Returning true keeps the WebView from loading the callback URL and hands its
			// verifier to the token task; every other URL loads normally.
			if (url.contains("tweeter-callback:///")) {
				ret = true;

				StringBuilder sb = new StringBuilder();
				sb.append("shouldOverrideUrlLoading() -> uri: ").append(url);

				Uri uri = Uri.parse(url);
				String oauthVeifier = uri.getQueryParameter("oauth_verifier");

				VerifyTokenTask authTask = new VerifyTokenTask();
				// A missing oauth_verifier parameter gives null, which exchangeVerifier turns into
				// RESULT_CANCELED.
				authTask.execute(oauthVeifier);
			}
			return ret;
		}
	};

	/**
	 * Fetch Auth Url Task
	 */
	final class FetchAuthUrlTask extends AsyncTask<Integer, String, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchAuthUrl();
		}

		/**
		 * Runs on the UI thread with the URL passed to publishProgress.
		 */
		@Override
		protected void onProgressUpdate(String... values) {

			// load auth url in webview
			webView.loadUrl(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			String errorMsg = null;

			// 0 means the URL was published and the activity stays open; 1 and 3 show a toast,
			// cancel and finish.
			if (result != 0) {

				if (1 == result) {
					errorMsg = "OAuth consumer key/secret is not set.";
				} else if (2 == result) {
					errorMsg = "Access token is already available.";
				} else if (3 == result) {
					errorMsg = "Network Host not responding.";
				}
			}

			if (errorMsg != null) {
				Toast.makeText(TwitterAuthActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				TwitterAuthActivity.this.setResult(RESULT_CANCELED);
				TwitterAuthActivity.this.finish();
			}

		}

		private Integer fetchAuthUrl() {
			int result = 0;

			try {
				// requestAuthUrl catches its own errors and then returns null on a fresh session,
				// so a failed request ends up here as a NullPointerException and result 3.
				String authUrl = twitterSession.requestAuthUrl().getAuthenticationURL();

				this.publishProgress(authUrl);

			} catch (IllegalStateException ie) {
				// access token is already available, or consumer key/secret is
				// not set.
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				result = 3;
			}

			return result;
		}

	}

	/**
	 * Verify Token Task
	 */
	final class VerifyTokenTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return exchangeVerifier(params);
		}

		@Override
		protected void onProgressUpdate(String... values) {

			Toast.makeText(TwitterAuthActivity.this, values[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The result code is either RESULT_OK or RESULT_CANCELED.
			TwitterAuthActivity.this.setResult(result);
			TwitterAuthActivity.this.finish();
		}

		private Integer exchangeVerifier(String... params) {
			Integer result = RESULT_CANCELED;

			if (params[0] != null) {
				try {

					TwitterSession twitSession = TwitterAuthActivity.this.twitterSession;

					Twitter localTwitter = new TwitterFactory().getInstance();

					localTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

					// Needs the request token that FetchAuthUrlTask stored in this same session.
					AccessToken accessToken = localTwitter.getOAuthAccessToken(twitSession.requestToken, params[0]);
					User user = localTwitter.verifyCredentials();
					Long id = user.getId();

					String userToken = accessToken.getToken();
					String userSecret = accessToken.getTokenSecret();

					// Save access tokens
					twitSession.preferences.putString("twitter_at", userToken);
					twitSession.preferences.putString("twitter_ats", userSecret);
					// Both values are committed together; the session constructor reads them back
					// on the next launch.
					twitSession.preferences.commit();

					twitSession.accessToken = accessToken;

					result = RESULT_OK;

				} catch (TwitterException ex) {
					// Any TwitterException leaves result at RESULT_CANCELED, which triggers the
					// failure toast below.
					Log.w("TwitterAuthActivity", "ProcessReply()", ex);
					ex.printStackTrace();
				}
			}

			if (result == RESULT_CANCELED) {
				this.publishProgress("Failed to authenticate user!");
			}

			return result;
		}
	}

}
