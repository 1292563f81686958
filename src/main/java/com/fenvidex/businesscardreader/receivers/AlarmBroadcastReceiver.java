/*
 * Turns each alarm broadcast into a start of NotificationService, which decides whether to post a
 * notification. The intent's "code" extra is only logged.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.businesscardreader.Log;

/**
 * Performs notification check
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmBroadcastReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "onReceive;" + intent.getStringExtra("code"), 5);
            Intent intentService = new Intent(context,NotificationService.class);
            // Any exception from starting the service is caught and logged, so a failed start
            // never escapes onReceive.
            context.startService(intentService);
        }
        catch(Exception ex){
            Log.e(TAG,"onReceive; E: " + ex.getMessage(), 1);
        }
    }


}
