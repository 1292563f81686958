/*
 * Base activity that reports each screen to Google Analytics and makes the shared GoogleHelper
 * available through the googleHelper field. When the helper does not exist yet, it is created at
 * once if the contacts permission check passes. Otherwise a receiver is registered and the
 * permission request's answer is awaited: on grant, onRequestPermissionsResult creates the helper
 * and broadcasts, and the receiver calls onResume, which copies the instance into googleHelper. A
 * denial or an empty answer finishes the activity. onStart and onResume both read the singleton
 * again in case another activity created it meanwhile.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Topmost activity of the app's activity hierarchy.
 *
 * Sends the screen view to analytics and sets up the shared "GoogleHelper",
 * requesting the contacts permission first when it has not been granted yet.
 */

public class ZeroActivity  extends Activity {
    private static final String LOG_TAG = "ZeroActivity";
    /**
     * Identifies the answer to the contacts permission request; other codes go to the superclass.
     */
    private static final int PERMISSION_CONTACT_REQUEST_CODE = 222;

    public GoogleHelper googleHelper = null;
    public Tracker mTracker;

    /**
     * Action of the broadcast sent after the helper is created following a granted permission.
     */
    private static final String BROADCAST_ACTION = "aa.contact_request.broadcast";
    private BroadcastReceiver br = null;
    /**
     * Static flag set when any instance starts waiting for the contacts permission.
     */
    public static boolean processingRequestPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, String.format("onCreate; class: %s   type crm - %s"
                , getClass().getSimpleName(), CrmData.isMultiMode() ? "multi" : Crm.getTypeOfCrm(this)), 1);
        super.onCreate(savedInstanceState);


         // Obtain the shared Tracker instance.
        BaseBusinessCardReaderApplication application = (BaseBusinessCardReaderApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // The runtime subclass name is used, so each subclass is reported under its own screen
        // name.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (GoogleHelper.getInstance() != null) {
            googleHelper = GoogleHelper.getInstance();
            // The singleton already exists, so only its saved settings are loaded.
            Utils.loadGoogleHelperSetsFromShPref(this);
        }
        else {

            // Initialise Google dependent features taking stages of the permission requesting into account
            if (Utils.checkPermission(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_CONTACT_REQUEST_CODE, true)) {

                new GoogleHelper(this);
                // The new instance is read back through getInstance, and settings are loaded only
                // when that returns non-null.
                if (GoogleHelper.getInstance() != null) {
                    googleHelper = GoogleHelper.getInstance();
                    Utils.loadGoogleHelperSetsFromShPref(this);
                }

            }
            else {
                processingRequestPermission = true;
                // Stays registered until onDestroy; onReceive calls onResume so googleHelper is
                // picked up once the helper has been created after the grant.
                br = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d(LOG_TAG, "BroadcastReceiver ", 1);
                        onResume();
                    }
                };
                IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
                registerReceiver(br, intFilt);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Log.d (LOG_TAG, "onRequestPermissionsResult");

        if (requestCode == PERMISSION_CONTACT_REQUEST_CODE) {
            int i = 0;
            // An empty result means the permission dialog was cancelled, which is handled like a
            // denial.
            if (grantResults.length == 0) {
                Log.i(LOG_TAG, "onRequestPermissionsResult: no result");
                this.finish();
                return;
            }
            // i follows the position in grantResults, so permissions[i] names the first denied
            // permission in the toast.
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    String message = String.format(getString(R.string.permissionDenied), permissions[i]);
                    Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                    Toast.makeText (this, message, Toast.LENGTH_SHORT).show ();
                    this.finish();
                    return;
                }
                i++;
            }

            // Initialise Google dependent features
            new GoogleHelper(this);
            if (GoogleHelper.getInstance() != null) {
                googleHelper = GoogleHelper.getInstance();
                Utils.loadGoogleHelperSetsFromShPref(this);
                // Wakes the receiver registered in onCreate so the activity refreshes its
                // googleHelper field.
                Intent intent = new Intent(BROADCAST_ACTION);
                sendBroadcast(intent);
            }
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart " + (googleHelper == null), 9);
        super.onStart();

        // Picks up a helper created elsewhere since onCreate.
        if (googleHelper == null && GoogleHelper.getInstance() != null)
            googleHelper = GoogleHelper.getInstance();


        try {
            // A failure to report the start to Analytics is only logged and does not stop the
            // activity.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "onStart; E: " + e.getMessage());
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(LOG_TAG, "onStop " + (googleHelper == null), 9);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume " + (googleHelper == null), 9);

        if (googleHelper == null && GoogleHelper.getInstance() != null)
            googleHelper = GoogleHelper.getInstance();

    }

    @Override
    protected  void onDestroy() {

        Log.d(LOG_TAG, "onDestroy", 1);

        // br is non-null only when onCreate registered it, so only then is it unregistered.
        if (br != null) unregisterReceiver(br);

        super.onDestroy();
    }

}
