/*
 * Handles an install referral broadcast. The intent is first passed to the Analytics
 * CampaignTrackingReceiver. Then the "referrer" extra is stored in preferences, and if it carries
 * a corporate key, that key is saved through Crm. Finally one "Install App" statistic is sent,
 * labelled with the referrer.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

/**
 * Called when CRM is installed
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "InstallBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // A fresh CampaignTrackingReceiver is created for each broadcast and given the same
            // context and intent before this code reads the extras.
            CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
            receiver.onReceive(context, intent);
            String strPackage = "";
            try {
                strPackage = intent.getExtras().getString("referrer");
                Log.d(LOG_TAG, "onReceive() referrer - " + strPackage, 5);

                // A missing referrer is saved as the marker "empty!", so a read that does not
                // throw always stores some value under "inst_res_ref".
                if (TextUtils.isEmpty(strPackage)){
                    strPackage = "empty!";
                }
                Crm.savePrefsByKey(context,"inst_res_ref",strPackage);

                // A referrer of the form CORPKEY#<key> carries a corporate key
                String[] arrParams = strPackage.split("#");
                // The prefix matches case-insensitively, and the key must be 11 to 24 characters
                // long. For example, "corpkey#ABCDEFGHIJKL" saves the 12-character key, while a
                // 10-character key is ignored. Text after a second "#" is dropped.
                if (arrParams.length > 1){
                    if ("CORPKEY".equalsIgnoreCase(arrParams[0])){
                        if (arrParams[1].length() > 10 && arrParams[1].length() < 25){
                            Crm.saveCorporateKey(context,arrParams[1]);
                        }
                    }
                }
            }
            catch (Exception ex){
                Log.e(LOG_TAG,"onReceive() Error corpKey- " +  ex.getMessage());
                // If the extras bundle is absent, strPackage stays "", so the statistic below
                // falls back to "Done Install". The exception message is kept under
                // "inst_res_excpt".
                Crm.savePrefsByKey(context,"inst_res_excpt",ex.getMessage());
            }

            Tracker mTracker = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker();
            String strClic = "Done Install";
            if (!TextUtils.isEmpty(strPackage)) {
                strClic = strPackage;
            }

            Utils.sendStatistic(mTracker, "Install App", strClic, null, 1L);

            Log.d(LOG_TAG, "onReceive() CRM app was instaled; Build - 124", 5);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onReceive() Error - " + ex.getMessage(), 5);
        }
    }
}
