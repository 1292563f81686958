package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tests the login to the current CRM (TestConnectCrm) and shows the outcome.
 */
public class TestConnectActivity extends ZeroActivity {
    private static final String LOG_TAG = "TestConnectActivity";

    /** result: 1 connected, 0 failed, -1 credential missing or CRM type unknown. */
    public interface TestCRMConnectListener {
        void callback(int result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_connect);

        String crm = Crm.getTypeOfCrm(this);
        ((TextView) findViewById(R.id.testConnectStatus)).setText(String.format(getString(R.string.test_connect_running), crm));

        new TestConnectCrm(this).testConnect(crm, new TestCRMConnectListener() {
            @Override
            public void callback(int result) {
                Log.d(LOG_TAG, "test connect result " + result, 3);
                findViewById(R.id.testConnectProgress).setVisibility(View.GONE);
                int msg;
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
