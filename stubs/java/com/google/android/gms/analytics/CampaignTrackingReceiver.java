// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (play-services-analytics,
// served only as an AAR). Records the install referrer of an INSTALL_REFERRER broadcast with
// GoogleAnalytics in memory.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
            GoogleAnalytics.getInstance(context).addCampaignReferrer(referrer);
        }
    }
}
