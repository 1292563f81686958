/*
 * Loads the URL passed in the intent into a WebView with JavaScript on and watches each
 * navigation. The first address that begins with the callback URL is not loaded. Instead, its
 * verifier query parameter becomes the activity result and the activity finishes. A missing URL
 * ends the activity at once with a cancelled result.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorisation page of EXTRA_URL and waits for the redirect to the callback URL
 * (R.string.twitter_callback). Result: RESULT_OK with the oauth verifier under the extra named by
 * R.string.twitter_oauth_verifier; RESULT_CANCELED when the user leaves or refuses.
 */
public class WebViewActivity extends BaseActivity {
    private static final String LOG_TAG = "WebViewActivity";
    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // An absent or empty extra leaves nothing to load, so the activity ends before the WebView
        // is set up.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            Log.e(LOG_TAG, "onCreate: no url");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Read once here so the anonymous client below can capture them as final locals.
        final String callbackUrl = getString(R.string.twitter_callback);
        final String oAuthVerifier = getString(R.string.twitter_oauth_verifier);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by prefix, so the callback address followed by a query string is
                // caught. Returning false lets every other page load normally.
                if (!url.startsWith(callbackUrl))
                    return false;

                String verifier = Uri.parse(url).getQueryParameter(oAuthVerifier);
                Log.d(LOG_TAG, "shouldOverrideUrlLoading callback, verifier " + (TextUtils.isEmpty(verifier) ? "missing" : "received"));
                if (TextUtils.isEmpty(verifier)) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.putExtra(oAuthVerifier, verifier);
                    setResult(RESULT_OK, data);
                }
                finish();
                // Returning true stops the WebView from requesting the callback address itself.
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
