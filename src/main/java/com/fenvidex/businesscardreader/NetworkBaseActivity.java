/*
 * Base activity that runs one socket request at a time through OCRServerManager and reacts to the
 * result broadcasts it sends. The result receiver is registered in onStart and removed in onStop,
 * so results are handled only while the activity is started. startSocketRequest builds the
 * parameter map and sets isSocketRequestRunning, which blocks a second request. In a result, -1
 * means success, 0 means try the next attempt, and any other value is a final error. A successful
 * "pup" records the used offer, sends a text through Utils.sendTextToS3 and finishes.
 */
package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;

public class NetworkBaseActivity extends ZeroActivity {

    private static        String          LOG_TAG      = "NetworkBaseActivity";

    private               boolean         isLaunchAuthorizeActiviti = false;
    OCRServerManager        oCRServerManager;
    /**
     * Set once startSocketRequest succeeds and cleared on success, on a final error, or when
     * tryLaunchNextSocketRequest runs out of attempts.
     */
    boolean                 isSocketRequestRunning = false;
    private BroadcastReceiver _socketResponseReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);

        // A new receiver is made on each start, paired with the unregister in onStop.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        IntentFilter socketFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_socketResponseReceiver, socketFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_socketResponseReceiver, socketFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if (_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    private void handleSocketResponse(final Intent intent ) {
        int socId = intent.getIntExtra("req_id", -1);
        String result = intent.getStringExtra("req_resp");
        String reqCode = intent.getStringExtra("req_code");
        // A missing result code defaults to 0, which is handled as "try the next attempt".
        int codeResult = intent.getIntExtra("req_code_result", 0);

        if (oCRServerManager != null) {
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();
                // A response for a request other than the active one is dropped, e.g. active id 7
                // with received id 5 returns here. If any call in this block throws, the exception
                // is logged and the response is handled anyway.
                if (socId != actId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actId, socId), 5);
                    return;
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());

            }

        }
        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", reqCode, codeResult == -1), 5 );
        if (codeResult == -1) {

          switch (reqCode) {
              case "pup": { //PUT_PURCHASE
                  Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);

                  // The account email is lower-cased and followed by a newline and
                  // GlobalVariables.text.
                  String email = GoogleHelper.getEmailAccount().toLowerCase() + "\n" + GlobalVariables.text;
                  String networkType = Crm.getPrefsByKey(this, "pref_nw_offer_tp_");
                  saveLocalDataAboutUsedOffer();
                  Utils.sendTextToS3(this, networkType, email);
                  finish();
                  break;
              }
              default:
                  Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", reqCode), 5 );

          }

          isSocketRequestRunning = false;

        } else if (codeResult == 0) {

            tryLaunchNextSocketRequest();
        } else {
            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", socId, result), 1 ); //у нас фатальные ошибки
            isSocketRequestRunning = false;
            // A duplicate-payment error is handled like a used offer: it is recorded locally and
            // the activity finishes.
            if (getString(R.string.error_dublikate_pay).equalsIgnoreCase(result)){
                Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
                saveLocalDataAboutUsedOffer();
                finish();
            } else {
                // Messages shorter than four characters are not shown, e.g. "err" shows no toast.
                if (!TextUtils.isEmpty(result) && result.length()>=4) {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private void saveLocalDataAboutUsedOffer() {
        Log.d(LOG_TAG, "saveLocalDataAboutUsedOffer", 3);

        // Stores the offer count under a key built from type and code, e.g. type "a", code "X1",
        // count 3 gives key "pref_nw_offer_l_aX1" with value "3".
        int count = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
        String codeOffer = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        String networkType = Crm.getPrefsByKey(this, "pref_nw_offer_tp_");
        Crm.savePrefsByKey(this, "pref_nw_offer_l_" + networkType + codeOffer, ""+count);
    }

    public void tryLaunchNextSocketRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

        // A late result after the manager was released is ignored. When no attempts remain, the
        // manager is released and the running flag is cleared.
        if (oCRServerManager == null)
            return;

        // When nextSocketRequest returns false, the manager is dropped, so later results skip the
        // id check.
        if (!oCRServerManager.nextSocketRequest()){
            oCRServerManager = null;
            isSocketRequestRunning = false;
            Toast.makeText(this, R.string.er_connect, Toast.LENGTH_SHORT).show();
        }

    }

    public void startSocketRequest(String codeRequest, String param) {
        Log.d(LOG_TAG, "startSocketRequest " + codeRequest, 3);
        String email = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
        } else {
            // A call while a request is running does nothing; it is neither queued nor reported.
            if (!isSocketRequestRunning) {
                HashMap<String, String> hm = new HashMap();
                hm.put("code", codeRequest);
                hm.put("timeout", "3");
                switch (codeRequest) {
                    case "pup":
                        hm.put("param", param);
                        break;
                }
                oCRServerManager = new OCRServerManager(this, hm, null, null);
                // If the start fails, the flag stays false and the manager is kept, so a later
                // call may try again.
                if (oCRServerManager.startSocketRequest()) {
                    isSocketRequestRunning = true;
                    Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
                }
            }
        }
    }

}
