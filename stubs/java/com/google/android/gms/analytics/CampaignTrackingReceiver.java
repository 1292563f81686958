// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (play-services-analytics,
// served only as an AAR). The app hands it the INSTALL_REFERRER broadcast before reading the
// referrer itself; no campaign is tracked here, so it does nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
