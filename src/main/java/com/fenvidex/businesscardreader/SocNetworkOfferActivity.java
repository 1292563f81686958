/*
 * Shows the credits the share offer gives and lets the user start a Facebook or Twitter share.
 * When no credits are available, the message changes and both buttons are disabled. Each click
 * starts the share screen and finishes this one, so leaving the share screen does not return here.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The social network offer: free credits for sharing a post about the app on Facebook or Twitter.
 * Starts FacebookActivity or TwitterActivity, which post and report the share.
 */
public class SocNetworkOfferActivity extends ZeroActivity {
    private static final String LOG_TAG = "SocNetworkOfferActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soc_network_offer);

        // This is 0 when the offer is off, the user is corporate, or the offer code was already
        // used on both networks.
        int credits = Utils.getCountNetworkOfferCredits(this);
        Log.d(LOG_TAG, "onCreate credits " + credits, 3);

        TextView msg = (TextView) findViewById(R.id.socOfferMsg);
        if (credits > 0) {
            // soc_offer_msg is a format string that takes the credit count as its argument.
            msg.setText(String.format(getString(R.string.soc_offer_msg), credits));
        } else {
            msg.setText(R.string.soc_offer_none);
            findViewById(R.id.socOfferFacebookBtn).setEnabled(false);
            findViewById(R.id.socOfferTwitterBtn).setEnabled(false);
        }
    }

    public void onFacebookClick(View view) {
        Intent intent = new Intent(this, FacebookActivity.class);
        // The post link, title and description come from string resources and are passed to
        // FacebookActivity as extras.
        intent.putExtra(FacebookActivity.POST_URL, getString(R.string.soc_offer_post_url));
        intent.putExtra(FacebookActivity.POST_TITLE, getString(R.string.soc_offer_post_title));
        intent.putExtra(FacebookActivity.POST_DESCR, getString(R.string.soc_offer_post_descr));
        startActivity(intent);
        finish();
    }

    public void onTwitterClick(View view) {
        // TwitterActivity is started without extras.
        startActivity(new Intent(this, TwitterActivity.class));
        finish();
    }
}
