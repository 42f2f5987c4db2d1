/*
 * Builds the share dialog for a station or a song and posts the message to Facebook, Twitter or
 * the system share sheet. onCreate reads the station name, song title and artist from the intent,
 * builds one length-limited draft per tab, and shows the draft of the current tab. The tab
 * listener and text watcher keep both drafts and the enabled state of the share button in step.
 * Facebook permission and Twitter sign-in results come back through onActivityResult. The Share
 * button starts the Graph request and PostTweetTask, logs an analytics event and closes the
 * dialog.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.share.ShareHelper;
import com.bravetro.xiialive.share.TwitterAuthActivity;
import com.bravetro.xiialive.share.TwitterSession;
import com.bravetro.xiialive.widget.DialogButton;
import com.bravetro.xiialive.widget.HeaderTab;
import com.bravetro.xiialive.widget.ShareButton;

import java.util.Arrays;
import java.util.Set;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class ActivityShare extends Activity {
    /**
     * Recreated after a successful Twitter sign-in result; PostTweetTask reads this field on its
     * background thread when it posts.
     */
    private TwitterSession twitterSession;

    /**
     * Tab index 0 is the station and index 1 is the song; the current index decides which draft
     * the text field edits and which content type is logged.
     */
    private HeaderTab headerTab;

    /**
     * Station share message.
     */
    private String stationShareMessage;

    /**
     * Song share message.
     */
    private String songShareMessage;

    private EditText messageField;

    private DialogButton shareButton;

    private ShareButton facebookButton;
    private ShareButton twitterButton;

    /**
     * Set from the stored Twitter session in onCreate and after the sign-in result; a Twitter
     * click starts sign-in while this is false and toggles sharing once it is true.
     */
    private boolean twitterConnected;

    /**
     * Facebook login results reach this manager only because onActivityResult forwards every
     * request code other than 1000 to it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated layout is
        // styled with it.
        setTheme(AppConfig.getInstance().getThemeResId());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_share);

        callbackManager = CallbackManager.Factory.create();

        headerTab = (HeaderTab) findViewById(R.id.headerTab);
        headerTab.setTabSelectionListener(tabSelectionListener);

        facebookButton = (ShareButton) findViewById(R.id.btnShareFacebook);
        twitterButton = (ShareButton) findViewById(R.id.btnShareTwitter);
        // This local "more" button hides the shareButton field until the field is assigned below
        // under this.shareButton.
        ShareButton shareButton = (ShareButton) findViewById(R.id.btnShareMore);

        // The system share button stays selected permanently; updateButtonStates checks only the
        // Facebook and Twitter buttons.
        shareButton.setSelected(true);

        facebookButton.setOnClickListener(buttonClickListener);
        twitterButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);

        this.shareButton = (DialogButton) findViewById(R.id.btnShare);
        this.shareButton.setOnClickListener(buttonClickListener);

        messageField = (EditText) findViewById(R.id.shareMessage);
        messageField.addTextChangedListener(messageWatcher);

        // Read data from intent
        final Intent intent = getIntent();
        String stationName = intent.getStringExtra("station_name");
        String songTitle = intent.getStringExtra("song_title");
        String songArtist = intent.getStringExtra("song_artist");

        boolean haveStation = !CsvUtil.isNullOrEmpty(stationName);
        // Either a title or an artist is enough to count as a song.
        boolean haveSong = !(CsvUtil.isNullOrEmpty(songTitle) && CsvUtil.isNullOrEmpty(songArtist));

        if (haveStation) {
            if (haveSong) {
                headerTab.setTabs(new int[] {
                        R.string.Station, R.string.Song
                }, new int[] {
                        R.id.tabStations, R.id.tabSongs
                });

                // Reopens the tab the user last picked, with the song tab (1) as the default.
                headerTab.setCurrentTab(AppPrefs.getShareSelection(1));
            } else {
                headerTab.setTabs( new int[] { R.string.Station }, new int[] { 0 });
                headerTab.setVisibility(View.GONE);
                findViewById(R.id.staticShadow).setVisibility(View.GONE);
            }
        } else if (haveSong) {
            headerTab.setTabs( new int[] { R.string.Song }, new int[] { 1 });
            // The lone tab stands at index 1, the song's index, so the drafts and the shared
            // content type read it as the song.
            headerTab.setCurrentTab(1);
            headerTab.setVisibility(View.GONE);
            findViewById(R.id.staticShadow).setVisibility(View.GONE);
        } else {
            // Invalid request, close the dialog
            Toast.makeText(this, "Invalid share request!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // On recreation the saved drafts, tab and edit-text state replace freshly built messages,
        // so the user's edits survive rotation.
        if (savedInstanceState != null) {
            stationShareMessage = savedInstanceState.getString("station_share_message");
            songShareMessage = savedInstanceState.getString("song_share_message");

            headerTab.setCurrentTab(savedInstanceState.getInt("current_tab_index"));

            messageField.onRestoreInstanceState(savedInstanceState.getParcelable("share_message"));
        } else {
            if (haveStation) {
                stationShareMessage = buildStationMessage(stationName);
            }

            if (haveSong) {
                // With only an artist or only a title, the single value goes into the one-value
                // station format.
                songShareMessage = "";

                if (CsvUtil.isNullOrEmpty(songTitle)) {
                    songShareMessage = buildStationMessage(songArtist);
                } else if (CsvUtil.isNullOrEmpty(songArtist)) {
                    songShareMessage = buildStationMessage(songTitle);
                } else {
                    String messageFormat = getString(R.string.share_listening_msg_2);
                    // Worked example: with a 30-character format the budget is 140 - 30 - 6 - 4 =
                    // 100; a 20-character artist reserves min(20, 15) = 15, so the title may use
                    // 85.
                    int maxLength = 140;
                    maxLength -= messageFormat.length();
                    maxLength -= 6;
                    maxLength -= 4;
                    int longerTextMargin = maxLength  - Math.min(songArtist.length(), 15);

                    // Trim song title if exceeding margin
                    if (songTitle.length() > longerTextMargin) {
                        // Continuing the example, a 90-character title becomes its first 84
                        // characters plus "…", 85 characters in all.
                        songTitle = songTitle.substring(0, longerTextMargin - 1) + "…";
                    }

                    int songMargin = maxLength - songTitle.length();
                    // The artist gets what the title left: 100 - 85 = 15, so a 20-character artist
                    // becomes 14 characters plus "…".
                    if (songArtist.length() > songMargin) {
                        songArtist = songArtist.substring(0, songMargin - 1) + "…";
                    }

                    songShareMessage = String.format(messageFormat, songTitle, songArtist);
                }
            }

            // Print proper message
            if (haveSong) {
                if (haveStation) {
                    // With both tabs present, the restored or default tab picks which of the two
                    // drafts is shown first.
                    final int currentTab = headerTab.getCurrentTab();
                    if (0 == currentTab) {
                        messageField.setText(stationShareMessage);
                    } else if (1 == currentTab) {
                        messageField.setText(songShareMessage);
                    }
                } else {
                    messageField.setText(songShareMessage);
                }
            } else {
                messageField.setText(stationShareMessage);
            }
        }

        this.twitterSession = new TwitterSession(this);
        // Twitter starts selected only when a session is stored and the saved preference asks for
        // it.
        if (this.twitterSession.isLoggedIn()) {
            twitterConnected = true;
            twitterButton.setSelected(AppPrefs.isTwitterShareEnabled());
        } else {
            twitterConnected = false;
            twitterButton.setSelected(false);
        }

        // Facebook starts selected only when both a profile and an access token exist and the
        // saved preference asks for it.
        if (Profile.getCurrentProfile() != null && AccessToken.getCurrentAccessToken() != null) {
            facebookButton.setSelected(AppPrefs.isFacebookShareEnabled());
        } else {
            facebookButton.setSelected(false);
        }

        updateButtonStates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both drafts are saved, not just the visible one, so switching tabs after recreation
        // still shows each edit.
        outState.putString("station_share_message", stationShareMessage);
        outState.putString("song_share_message", songShareMessage);
        outState.putInt("current_tab_index", headerTab.getCurrentTab());
        outState.putParcelable("share_message", messageField.onSaveInstanceState());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {

            // 1000 matches the request code used when the Twitter sign-in screen is started from
            // the Twitter button.
            case 1000:
                // Re-enable the button
                twitterButton.setEnabled(true);

                if (RESULT_OK == resultCode) {
                    // Check if there is a new auth token stored
                    twitterSession = new TwitterSession(this);
                    if (twitterSession.isLoggedIn()) {
                        twitterConnected = true;
                        twitterButton.setSelected(true);

                        // Update UI Button
                        updateButtonStates();
                    } else {
                        Toast.makeText(this, "Token not stored!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Not signed in!", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private HeaderTab.OnTabSelectedListener tabSelectionListener = new HeaderTab.OnTabSelectedListener() {

        @Override
        public void onTabSelected(int index, boolean reSelected) {
            // The text field and the stored tab preference change only when reSelected is true;
            // otherwise only the share button state is refreshed.
            if (reSelected) {
                if (0 == index) {
                    messageField.setText(stationShareMessage);
                    AppPrefs.setShareSelection(0);
                } else if (1 == index) {
                    messageField.setText(songShareMessage);
                    AppPrefs.setShareSelection(1);
                }
            }

            updateButtonStates();
        }
    };

    private TextWatcher messageWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Store the message
            final int currentTab = headerTab.getCurrentTab();
            if (0 == currentTab) {
                stationShareMessage = s.toString();
            } else if (1 == currentTab) {
                songShareMessage = s.toString();
            }

            updateButtonStates();
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            // Any tab index other than 1 is treated as the station.
            final boolean isSong = 1 == headerTab.getCurrentTab();

            if (R.id.btnShare == viewId) {
                // The Share button posts the text exactly as it appears in the field, to each
                // selected network.
                final String msgText = messageField.getText().toString();
                final int msgLength = msgText.length();
                if (msgLength > 0) {
                    String itemContentType = isSong ? "song" : "station";
                    boolean sharedFb = facebookButton.isSelected();
                    boolean sharedTwitter = twitterButton.isSelected();

                    // Posts the message to the user's feed through the Graph API; the toast
                    // appears when the request completes.
                    if (sharedFb) {
                        final AccessToken token = AccessToken.getCurrentAccessToken();
                        final Bundle args = new Bundle();
                        args.putString("message", msgText);
                        GraphRequest request = new GraphRequest(
                                token,
                                "/me/feed",
                                args,
                                HttpMethod.POST,
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        Toast
                                                .makeText(
                                                        getApplicationContext(),
                                                        "Post added successfully!",
                                                        Toast.LENGTH_LONG
                                                )
                                                .show();
                                    }
                                }
                        );
                        request.executeAsync();
                    }

                    if (sharedTwitter) {
                        // The task gets the application context because this activity finishes
                        // right after, and the result toast still needs a context.
                        new PostTweetTask(getApplicationContext()).execute(msgText);
                    }

                    // item_id records which networks were used: "fbk", "twr" or "fbk:twr";
                    // updateButtonStates keeps Share disabled unless at least one is selected.
                    Bundle eventArgs = new Bundle();
                    eventArgs.putString("content_type", itemContentType);
                    if (sharedFb) {
                        if (sharedTwitter) {
                            eventArgs.putString("item_id", "fbk:twr");
                        } else {
                            eventArgs.putString("item_id", "fbk");
                        }
                    } else {
                        if (sharedTwitter) {
                            eventArgs.putString("item_id", "twr");
                        }
                    }

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getBaseContext());
                    mFirebaseAnalytics.logEvent("share", eventArgs);

                    // Close dialog
                    finish();
                } else {
                    Toast.makeText(ActivityShare.this, "Can't share empty message!", Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.btnShareFacebook == viewId) {
                // Check if we have proper permissions to publish to Facebook
                final AccessToken token = AccessToken.getCurrentAccessToken();
                // Publishing needs a token that holds publish_actions; no token at all also
                // triggers the login.
                boolean needPermissions = false;
                if (token != null) {
                    Set<String> permissions = token.getPermissions();
                    if (!permissions.contains("publish_actions")) {
                        needPermissions = true;
                    }
                } else {
                    needPermissions = true;
                }

                if (needPermissions) {
                    final LoginManager loginManager = LoginManager.getInstance();
                    // On success Facebook is selected and the preference is stored; a cancel
                    // leaves the button as it was.
                    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            facebookButton.setSelected(true);
                            updateButtonStates();
                            AppPrefs.setFacebookShareEnabled(true);
                            Toast.makeText(ActivityShare.this, "You are now signed in!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel() {
                            // Nothing to do here
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Toast.makeText(ActivityShare.this, "Error logging in to Facebook!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    loginManager.logInWithPublishPermissions(ActivityShare.this, Arrays.asList("publish_actions"));
                } else {
                    // With permission already granted a click only flips the selection and stores
                    // it as the preference.
                    facebookButton.setSelected(!facebookButton.isSelected());
                    updateButtonStates();
                    AppPrefs.setFacebookShareEnabled(facebookButton.isSelected());
                }
            } else if (R.id.btnShareTwitter == viewId) {
                if (!twitterConnected) {
                    // Start Oauth process
                    v.setEnabled(false);

                    final Intent intent = new Intent(ActivityShare.this, TwitterAuthActivity.class);
                    startActivityForResult(intent, 1000);
                } else {
                    // Toggle state and store shared setting
                    twitterButton.setSelected(!twitterButton.isSelected());
                    updateButtonStates();
                    AppPrefs.setTwitterShareEnabled(twitterButton.isSelected());

                }
            } else if (R.id.btnShareMore == viewId) {
                // The system share path needs only a non-empty message, not a selected network.
                final String msgText = messageField.getText().toString();
                final int msgLength = msgText.length();

                if (msgLength > 0) {

                    String content = "station";
                    if (isSong) {
                        content = "song";
                    }

                    // The subject reads "Check this song out!" or "Check this station out!"
                    // depending on the current tab.
                    ShareHelper.shareText(ActivityShare.this, "Check this " + content + " out!", msgText);

                    Bundle eventArgs = new Bundle();
                    eventArgs.putString("content_type", isSong ? "song" : "station");
                    eventArgs.putString("item_id", "other");

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getBaseContext());
                    mFirebaseAnalytics.logEvent("share", eventArgs);

                    // Close dialog
                    finish();

                } else {
                    Toast.makeText(ActivityShare.this, "Can't share empty message!", Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * Posts one tweet off the main thread, using the token held in twitterSession together with
     * the app's consumer credentials.
     */
    final class PostTweetTask extends AsyncTask<String, Void, Integer> {
        private Context context;

        public PostTweetTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The Share button is disabled while the tweet is posting, so it cannot be sent twice.
            shareButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(String... messages) {
            final String msg = messages[0];
            // Only a TwitterException sets -1; every other path returns 0.
            int result = 0;

            try {
                TwitterSession session = twitterSession;
                if (session.isLoggedIn()) {
                    twitter4j.auth.AccessToken accessToken = session.accessToken;
                    ConfigurationBuilder builder = new ConfigurationBuilder();
                    builder.setOAuthAccessToken(accessToken.getToken())
                            .setOAuthAccessTokenSecret(accessToken.getTokenSecret())
                            .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
                            .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
                    new TwitterFactory(builder.build()).getInstance().updateStatus(msg);
                } else {
                    Log.e("TEST", "post() -> NO ACCESS TOKEN FOUND!!");
                }
            } catch (TwitterException e) {
                // Unable to post
                Log.e("ActivityShare", "PostShare()", e);
                result = -1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A negative result gives the failure toast and anything else gives the success toast.
            if (result < 0) {
                Toast.makeText(this.context, "Unable to post on Twitter!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.context, "Successfully posted on Twitter!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Enables the share button only when a network is selected and the message is not empty.
     */
    private void updateButtonStates() {
        boolean enableShareBtn = false;

        if (facebookButton.isSelected() || twitterButton.isSelected()) {
            if (messageField.getText().length() > 0) {
                enableShareBtn = true;
            }
        }

        shareButton.setEnabled(enableShareBtn);
    }

    /**
     * Fits one name into the one-value share format within 140 characters minus the format's
     * length and 6 more.
     */
    private String buildStationMessage(String msg1) {
        final String messageFormat = getString(R.string.share_listening_msg_1);
        int maxLength = 140;
        maxLength -= messageFormat.length();
        maxLength -= 6;

        // Trim name if exceeding margin
        if (msg1.length() > maxLength) {
            msg1 = msg1.substring(0, maxLength - 1) + "…";
        }

        return String.format(messageFormat, msg1);
    }
}
