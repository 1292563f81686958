/*
 * Runs two checks in sequence. First a test request goes to the recognition server through
 * OCRServerManager; once that request has a final result, a login test to the configured CRM
 * follows. Socket results arrive on another thread and are moved onto the UI thread before
 * serverResult handles them. The oCRServerManager field also serves as the "server test running"
 * flag: serverResult clears it once, so stale or repeated results are dropped and the CRM test
 * starts only once.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Tests the recognition server ("tec" through OCRServerManager), then the login to the current CRM
 * (TestConnectCrm), and shows both outcomes.
 */
public class TestConnectActivity extends ZeroActivity {
    private static final String LOG_TAG = "TestConnectActivity";
    private OCRServerManager oCRServerManager;

    /** result: 1 connected, 0 failed, -1 credential missing or CRM type unknown. */
    public interface TestCRMConnectListener {
        void callback(int result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_connect);

        HashMap<String, String> params = new HashMap<>();
        // Asks the server to run its test-connect request instead of a recognition. The timeout
        // goes with the request parameters.
        params.put("code", SocketClientTask.S_TEST_CONNECT);
        params.put("timeout", "3");
        oCRServerManager = new OCRServerManager(this, params, null, new SocketClientTask.ISocketUserDataResult() {
            @Override
            public void onResult(final int id, final int code, String result, JSONObject joSocketConnectDetail) {
                // The socket callback does not run on the UI thread, and serverResult changes
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serverResult(id, code);
                    }
                });
            }
        });
        // If the request cannot be started, this is handled as a fatal result for the active id,
        // so the screen still moves on to the CRM test.
        if (!oCRServerManager.startSocketRequest())
            serverResult(oCRServerManager.getActiveRecognId(), SocketClientTask.REQ_RES_FATAL_ERROR);
    }

    /** Like NetworkBaseActivity: only the active request counts, and one that was not answered moves on to the next server. */
    private void serverResult(int id, int code) {
        // && binds tighter than ||. The method returns early when the test already finished (field
        // null), when the id belongs to an older request, or when the code is neither OK nor fatal
        // and nextSocketRequest started another server. A non-final code with no server left falls
        // through and is shown as an error.
        if (oCRServerManager == null || id != oCRServerManager.getActiveRecognId()
                || code != SocketClientTask.REQ_RES_OK && code != SocketClientTask.REQ_RES_FATAL_ERROR && oCRServerManager.nextSocketRequest())
            return;
        Log.d(LOG_TAG, "test connect server result " + code, 3);
        // Clearing the field marks the server test as done; any later callback stops at the first
        // check above.
        oCRServerManager = null;
        ((TextView) findViewById(R.id.testConnectServerStatus)).setText(code == SocketClientTask.REQ_RES_OK
                ? R.string.test_connect_server_ok : R.string.test_connect_server_error);

        String crm = Crm.getTypeOfCrm(this);
        ((TextView) findViewById(R.id.testConnectStatus)).setText(String.format(getString(R.string.test_connect_running), crm));

        // The CRM test runs after the server outcome is shown, whatever that outcome was.
        new TestConnectCrm(this).testConnect(crm, new TestCRMConnectListener() {
            @Override
            public void callback(int result) {
                Log.d(LOG_TAG, "test connect result " + result, 3);
                findViewById(R.id.testConnectProgress).setVisibility(View.GONE);
                int msg;
                // 1 gives the success text, 0 the error text, and any other value (the -1 case)
                // the not-configured text.
                if (result == 1)
                    msg = R.string.prefs_crm_test_success_msg;
                else if (result == 0)
                    msg = R.string.prefs_crm_test_error_msg;
                else
                    msg = R.string.crm_not_configured;
                ((TextView) findViewById(R.id.testConnectStatus)).setText(msg);
            }
        });
    }

    public void onCloseClick(View view) {
        finish();
    }
}
