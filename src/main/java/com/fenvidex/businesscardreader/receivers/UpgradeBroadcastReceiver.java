/*
 * Sends one "Update App" statistic when this app is upgraded. The static flag lunched limits this
 * to once per process, so repeated broadcasts while the process lives send nothing more.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

/**
 * Called when CRM is updated
 */
public class UpgradeBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "UpgradeBroadcastReceiver ";
    /**
     * Process-wide flag that starts false. It is set true before the first statistic is sent and
     * resets only with a new process.
     */
    static boolean lunched = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(LOG_TAG, "onReceive() ; " + lunched, 5);
            // A replaced package other than this app is ignored
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // For package broadcasts the data URI's scheme-specific part is the package name.
                // Other actions skip this check and go straight to the flag.
                Uri packageName = intent.getData();
                if (!packageName.getSchemeSpecificPart().equals(context.getPackageName())) {
                    return;
                }
            }
            if (!lunched) {
                Log.d(LOG_TAG, "onReceive() CRM app was upgraded; Build = 124", 5);
                lunched = true;

                Tracker mTracker = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker();
                Utils.sendStatistic(mTracker, "Update App", "Updating App", null, 1L);

            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onReceive() Error - " + ex.getMessage(), 5);
        }
    }
}
