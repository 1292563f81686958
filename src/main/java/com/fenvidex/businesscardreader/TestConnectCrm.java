/*
 * Checks in the background whether the saved CRM credentials let the app sign in to a chosen CRM,
 * and reports a status code to a listener on the UI thread. testConnect stores the listener and
 * starts testConnectThread. Its worker thread reads the stored password, key, user name, security
 * key and URL, then picks a login call in Crm by CRM type string. An empty login result becomes 0
 * and a non-empty one becomes 1. procResult posts the code through the Activity's runOnUiThread,
 * so the context given to the constructor must be an Activity.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class TestConnectCrm {
    private static final String TAG = "TestConnectCrm";
    private Context context;
    /**
     * Reported when no login is attempted, for example when the credential a CRM needs is empty or
     * the type string is not recognised.
     */
    private int UNKNOWN_STATUS = -1;
    /**
     * The worker reads this field only when it finishes, so calling testConnect again before then
     * sends both results to the newest listener.
     */
    TestConnectActivity.TestCRMConnectListener tcl = null;

    public TestConnectCrm(Context context) {
        this.context = context;
    }

    public void testConnect(String typeCrm, TestConnectActivity.TestCRMConnectListener tcl) {
        this.tcl = tcl;
        testConnectThread(context, typeCrm);
    }

    /**
     * Skips reporting when no listener is set; otherwise the context cast throws
     * ClassCastException unless it is an Activity.
     */
    private void procResult(final int res) {
        if (tcl != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tcl.callback(res);
                }
            });
        }
    }

    /**
     * Callable directly, in which case results go to whatever listener testConnect last stored, or
     * nowhere if none.
     */
    public void testConnectThread(final Context context, final String crm) {
        Log.d(TAG, "testConnectThread ", 5);

        Thread t = new Thread(new Runnable() {
            public void run() {
                // 0 - failed, 1 - connected
                int res = UNKNOWN_STATUS;
                // All credentials are read up front whatever the CRM type, and each branch below
                // uses only the ones it needs.
                String password = Crm.getCrmPassword(context);
                String universal_key = Crm.getCrmKey(context);
                String login = Crm.getCrmUserName(context);
                String securityKey = Crm.getCrmSecurityKey(context);
                String link = Crm.getCrmUrl(context);

                try {
                    // A null crm makes the switch throw NullPointerException, which the catch
                    // below turns into 0.
                    switch (crm) {
                        case "googlesheet":
                            // Google Sheet needs only the URL; an empty URL leaves the status at
                            // -1.
                            if (!TextUtils.isEmpty(link)) {
                                String google_token = Crm.googlesheetCrmLogin(context, link);
                                if (TextUtils.isEmpty(google_token)) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                            }
                            break;
                        case "salesforcecrm": {
                            if (!TextUtils.isEmpty(securityKey)) {
                                String sf_token;

                                // The security key is required for both token flows, and a Utils
                                // flag decides which flow is used.
                                if (Utils.isSalesForceNewAuthorize(context)) {
                                    sf_token = Crm.salesForceCrmGetTokenNew(context, securityKey);
                                } else {
                                    sf_token = Crm.salesForceCrmGetToken(context, login, password, securityKey);
                                }
                                if (TextUtils.isEmpty(sf_token)) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                            }
                            break;
                        }
                        case "nimblecrm": {
                            if (!TextUtils.isEmpty(securityKey)) {
                                String token = Crm.nimbleCrmLogin(context, password, securityKey, true);
                                if (TextUtils.isEmpty(token)) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                            }
                            break;
                        }
                        case "workbookscrm": {
                            // The database id comes from JSON held by CrmData, parsed before the
                            // password check, so a missing "db_id" or bad JSON gives 0 even when
                            // the password is empty.
                            JSONObject jsonObject = new JSONObject(CrmData.getCrmKey(context));
                            int db_id = jsonObject.getInt("db_id");
                            if (!TextUtils.isEmpty(password)) {
                                String sessionId = Crm.workbooksCrmLogin(context, login, password, "" + db_id);
                                if (TextUtils.isEmpty(sessionId)) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                            }
                            break;
                        }
                        default:
                            // Every CRM handled here needs a non-empty password; without one the
                            // status stays -1.
                            if (!TextUtils.isEmpty(password)) {
                                switch (crm) {
                                    case "actcrm":
                                    case "actpremcrm":
                                    case "salesforceiqcrm":
                                    case "amocrm":
                                    case "closeiocrm":
                                    case "orocrm":
                                    case "solvecrm":
                                    case "pipelinedealscrm":
                                    case "megaplancrm":
                                    case "apptivocrm":
                                    case "bpmonline":
                                    case "capsulecrm":
                                    case "onepagecrm":
                                    case "msdynamicscrm":
                                    case "pipedrivecrm":
                                    case "bitrix24":
                                    case "basecrm":
                                    case "highrisecrm":
                                    case "sugarcrm":
                                    case "suitecrm":
                                    case "fibrecrm":
                                    case "insightlycrm":
                                    case "hubspotcrm":
                                    case "zohocrm":
                                    case "vtigercrm":
                                    case "zurmocrm":
                                    case "prosperworkscrm": {
                                        // One shared login routine serves all these types, told
                                        // apart by the crm argument.
                                        String session = Crm.crmLogin(context, crm, login, password, link, securityKey, 0, true);
                                        if (TextUtils.isEmpty(session)) {
                                            res = 0;
                                        } else {
                                            res = 1;
                                        }
                                        break;
                                    }

                                    default:
                                        // Unknown types are only logged and keep the -1 status.
                                        Log.e(TAG, "testConnectThread; unkn crm - " + crm);
                                }
                            }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "testConnectThread; E: " + e.getMessage());
                    // Any failure in parsing or login counts as a failed connection, not an
                    // unknown one.
                    res = 0;
                }

                procResult(res);
            }
        });
        t.start();
    }

}
