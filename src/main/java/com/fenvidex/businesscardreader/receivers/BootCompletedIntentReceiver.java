/*
 * On any broadcast it receives, stores the given context in a static field and passes it to
 * Utils.procesingPresent with true. NotificationService calls the same method with false.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

/**
 * Calls boot completed logic
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {
	/**
	 * Holds the context from the most recent onReceive. Each broadcast overwrites it, and nothing
	 * here clears it.
	 */
	public static Context contextPtr = null;

	private static final String LOG_TAG = "BootCompletedIntentReceiver";

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(LOG_TAG, "onReceive; BootCompletedIntentReceiver", 1);
		
		try{
			contextPtr = context;

            Log.d(LOG_TAG, "onReceive; " + intent.getAction(), 3);
            Utils.procesingPresent(contextPtr,true);

		}
		catch(Exception ex){
			Log.e(LOG_TAG, "onReceive; E: "+ex.getMessage(), 1);
		}
	}

}
