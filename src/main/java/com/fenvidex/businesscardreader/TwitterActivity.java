/*
 * Signs the user in to Twitter over OAuth with twitter4j, then posts a status with an image from
 * the app's assets. onCreate loads the consumer key, secret, callback URL and verifier parameter
 * name from string resources and ends by calling loginToTwitter. That method gets a request token
 * and opens WebViewActivity at the authentication URL. onActivityResult exchanges the returned
 * verifier for an access token, stores the token, secret and screen name, and shows the share
 * layout. The share button runs updateTwitterStatus, which rebuilds a client from the stored
 * token, posts, and on success records the offer through networkOfferDone or a socket request
 * depending on billing type.
 */
package com.fenvidex.businesscardreader;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends NetworkBaseActivity implements View.OnClickListener {
    private static final String TAG = "TwitterActivity";
    public static final int WEBVIEW_REQUEST_CODE = 100;
    /**
     * Static, so the client built in loginToTwitter is still there when onActivityResult or a
     * later onCreate finishes the OAuth exchange.
     */
    private static Twitter twitter;
    /**
     * The verifier can only be exchanged against the same request token whose authentication URL
     * the user opened, so this must not be replaced between the two steps.
     */
    private static RequestToken requestToken;
    private static final String PREF_NAME = "sample_twitter_pref";
    /**
     * These keys are written to the "Prefs" file by saveTwitterInfo and read back through
     * Crm.getPrefsByKey when posting.
     */
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
    private static final String PREF_USER_NAME = "twitter_user_name";
    private static final String PREF_USER_SCREEN_NAME = "twitter_screen_name";
    private EditText mShareEditText;
    private TextView userName;
    private View shareLayout;
    private String consumerKey = null;
    private String consumerSecret = null;
    private String callbackUrl = null;
    /**
     * Holds the name of the query parameter or extra that carries the verifier, not the verifier
     * itself.
     */
    private String oAuthVerifier = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the posting task.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate ");

        // Must run first because the callback check below and loginToTwitter both use these
        // fields.
        initTwitterConfigs();

        Intent intent = getIntent();

        // permitAll lifts StrictMode's main-thread network detection, which the OAuth and showUser
        // calls in this activity's UI-thread methods would otherwise trip.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_twitter);

        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        mShareEditText = (EditText) findViewById(R.id.share_text);
        userName = (TextView) findViewById(R.id.user_name);
        findViewById(R.id.btn_share).setOnClickListener(this);
        userName = (TextView) findViewById(R.id.user_name);
        ImageView twitterImg = (ImageView) findViewById(R.id.ivPostTwitter);
        try {
            // A missing or undecodable asset is only logged, and the image view keeps whatever the
            // layout gives it.
            Bitmap bmp = BitmapFactory.decodeStream(getAssets().open(getString(R.string.soc_merezhi_rekl_img)));
            twitterImg.setImageBitmap(bmp);
        } catch (Exception e) {
            String errMsg = "onCreate decodeFile error " + e.getMessage();
            Log.e(TAG, errMsg);
        }

        boolean isLoggedIn = false;

        Log.d(TAG, "onCreate isLoggedIn = " + isLoggedIn);

        if (isLoggedIn) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            shareLayout.setVisibility(View.GONE);

            Uri uri = getIntent().getData();

            // Handles the activity being opened by the callback URI directly; the verifier is read
            // from the query parameter named by oAuthVerifier, using the static client and request
            // token from an earlier loginToTwitter.
            if (uri != null && uri.toString().startsWith(callbackUrl)) {
                String verifier = uri.getQueryParameter(oAuthVerifier);

                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                    String name;
                    long userID = accessToken.getUserId();
                    User user = twitter.showUser(userID);
                    name = user.getName();

                    // save access token in preference
                    saveTwitterInfo(accessToken);

                    shareLayout.setVisibility(View.VISIBLE);

                    // Appends the name to the resource text, whereas onActivityResult uses the
                    // same resource as a format string.
                    userName.setText(getString(R.string.tv_logged_as) + name);
                } catch (Exception e) {
                    String errMsg = "Failed to login Twitter!! E " + e.getMessage();
                    Log.e(TAG, errMsg);

                }
            }
        }

        // Runs after the callback branch too, so it replaces the static client and request token
        // and opens the web view again.
        loginToTwitter();

    }

    /**
     * Fetches the user again to get the screen name, then writes token, secret and screen name
     * with a synchronous commit; a Twitter error shows a toast and closes the activity.
     */
    private void saveTwitterInfo(AccessToken accessToken) {
        long userID = accessToken.getUserId();
        try {
            User user = twitter.showUser(userID);

            String name = user.getName();

            Log.d(TAG, "twitter user " + user);

            SharedPreferences mSharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
            SharedPreferences.Editor e = mSharedPreferences.edit();

            e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
            e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
            e.putString(PREF_USER_SCREEN_NAME, user.getScreenName());
            e.commit();
        } catch (TwitterException e1) {
            Log.e(TAG, "saveTwitterInfo E " + e1.getMessage());
            Toast.makeText(this, getResources().getString(R.string.twitter_login_failed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initTwitterConfigs() {
        consumerKey = getString(R.string.twitter_consumer_key);
        consumerSecret = getString(R.string.twitter_consumer_secret);
        callbackUrl = getString(R.string.twitter_callback);
        oAuthVerifier = getString(R.string.twitter_oauth_verifier);
    }

    /**
     * A new client replaces the static one on each call, and the callback URL passed here is what
     * onCreate later matches against.
     */
    private void loginToTwitter() {
        Log.d(TAG, "loginToTwitter ");

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);

        Configuration configuration = builder.build();

        TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();

        try {
            requestToken = twitter.getOAuthRequestToken(callbackUrl);
            // The user authorizes the app in a web view; the verifier comes back in onActivityResult
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL());
            startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
        } catch (TwitterException e) {
            Log.e(TAG, "loginToTwitter  E:" + e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.twitter_login_failed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult ");

        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, including a cancelled web view, closes the activity.
        if (resultCode != RESULT_OK) {
            finish();
        } else {
            // The verifier comes back as an extra whose key is the configured verifier parameter
            // name.
            String verifier = data.getExtras().getString(oAuthVerifier);

            try {
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                String name;
                long userID = accessToken.getUserId();
                User user = twitter.showUser(userID);
                name = user.getName();
                // save access token in preference
                saveTwitterInfo(accessToken);

                shareLayout.setVisibility(View.VISIBLE);

                // The resource string acts as a format pattern, so its placeholder receives the
                // user's display name.
                userName.setText(String.format(getResources().getString(R.string.tv_logged_as), name));
            } catch (Exception e) {
                Log.e(TAG, "Twitter Login Failed E: " + e.getMessage());
                Toast.makeText(this, getResources().getString(R.string.twitter_login_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                String status = mShareEditText.getText().toString();

                // Text that is only whitespace counts as empty and is not posted.
                if (status.trim().length() > 0) {
                    new updateTwitterStatus().execute(status);
                } else {
                    Toast.makeText(this, getString(R.string.twitter_msg_empty), Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }
    }

    /**
     * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground posts off it,
     * and onPostExecute reports the outcome and handles the offer.
     */
    class updateTwitterStatus extends AsyncTask<String, String, Void> {
        private String status = "";
        private boolean resultShare = false;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(TwitterActivity.this);
            pDialog.setMessage(getString(R.string.twitter_posting_progress_title));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Posts the status with the advertising image
         */
        protected Void doInBackground(String... args) {
            // status first holds the typed text and is replaced by the text Twitter returns once
            // the post succeeds.
            status = args[0];
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();

                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);

                // Access Token
                String access_token = Crm.getPrefsByKey(TwitterActivity.this, PREF_KEY_OAUTH_TOKEN);
                // Access Token Secret
                String access_token_secret = Crm.getPrefsByKey(TwitterActivity.this, PREF_KEY_OAUTH_SECRET);

                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                // A separate client is built from the stored token and secret, independent of the
                // static one used during login.
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                StatusUpdate statusUpdate = new StatusUpdate(status);
                InputStream is = getAssets().open(getString(R.string.soc_merezhi_rekl_img));
                // The image is attached from an asset stream under the file name "test.jpg".
                statusUpdate.setMedia("test.jpg", is);

                twitter4j.Status response = twitter.updateStatus(statusUpdate);

                status = response.getText();

                Log.d(TAG, "Status " + response.getText(), 5);
                resultShare = true;
            } catch (TwitterException e) {
                Log.e(TAG, "Failed to post 1!" + e.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Failed to post 2!" + ex.getMessage());
            }
            // Both failure paths log; resultShare stays false and onPostExecute then tells the
            // user and closes the activity.
            return null;
        }

        protected void onPostExecute(Void result) {
            pDialog.dismiss();

            if (resultShare) {
                // This counter is sent both to the statistics call and as the total in the socket
                // parameters.
                int count = Crm.getIntPrefsByKey(TwitterActivity.this, "pref_nw_offer_cnt");

                Toast.makeText(TwitterActivity.this, getString(R.string.twitter_posted), Toast.LENGTH_SHORT).show();
                Utils.sendStatistic(mTracker, "Social Networks", "Twitter Posted", null, count);
                Crm.savePrefsByKey(TwitterActivity.this, "pref_nw_offer_tp_", "T");

                // Stored as "screenName:status"; for example screen name "ann" and status "Hi"
                // give "ann:Hi".
                GlobalVariables.text = Crm.getPrefsByKey(TwitterActivity.this, PREF_USER_SCREEN_NAME) + ":" + status;

                // Billing type "0" completes the offer locally; any other value goes through a
                // socket purchase request.
                if ("0".equalsIgnoreCase(CrmData.getBillingType())) {
                    Utils.networkOfferDone(
                            TwitterActivity.this,
                            "T",
                            Crm.getPrefsByKey(TwitterActivity.this, PREF_USER_SCREEN_NAME) + ":" + status
                    );
                } else {
                    String codeOffer = Crm.getPrefsByKey(TwitterActivity.this, "pref_nw_offer_c");
                    Log.d(TAG, String.format("putPurchaseToSocket; count - " + count));
                    String order = String.format("%s_T%s", googleHelper.getEmailAccount().toLowerCase(), codeOffer);
                    // Runs of line breaks collapse to one space, so "Hi\r\nthere" becomes "Hi
                    // there" and the description stays on one line of the newline-separated
                    // parameter string.
                    String descr = String.format("Share networks Twitter %s", status.replaceAll("[\\r\\n]+", " "));

                    // Builds key=value pairs, one per line, each ending in "\n".
                    String param = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s\nkey=%s\n",
                            googleHelper.getEmailAccount().toLowerCase(), AmazonUtil.getIdentityId(TwitterActivity.this),
                            count, Crm.getTypeCrmFromSet(TwitterActivity.this), descr, order, CrmData.getBillingType(), "universal_key");
                    // When socket access is allowed the request starts and the method returns
                    // without finishing, so the activity stays open; otherwise it falls through to
                    // finish.
                    if (Utils.isSocketRequestAccess(TwitterActivity.this)) {
                        startSocketRequest("pup", param);
                        return;
                    }
                }
            } else {
                Toast.makeText(TwitterActivity.this, getString(R.string.twitter_post_failed), Toast.LENGTH_SHORT).show();
            }

            finish();
        }
    }
}
