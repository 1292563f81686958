/*
 * Keeps CRM account fields in the private SharedPreferences file "Prefs" and exposes fixed flags
 * and endpoint strings for company and people lookups. The first instance constructed becomes a
 * static shared reference, returned by getPrefsPtr. An inner AsyncTask posts to a given URL with
 * the account key and device id as headers and parses the reply as JSON. It writes that JSON to
 * prefs.json in the app files directory, then asks the activity set by Init to refresh.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

// Stores CRM account settings and preferences loaded from the remote server.
public class Prefs {
    private static final String LOG_TAG = "Prefs";
    static final String PREFS_FILE_NAME = "prefs.json";
    private static Prefs prefsPtr = null;
    private BaseActivity baseActivity = null;
    private Context context = null;

    public Prefs(Context context) {
        this.context = context;
        Log.d(LOG_TAG, "Init", 3);

        // Only the first instance is registered; a later one logs an error and still works on its
        // own context, while getPrefsPtr keeps returning the first.
        if (prefsPtr == null) {
            prefsPtr = this;
        } else {
            Log.e(LOG_TAG, "prefsPtr() - prefsPtr != null", 1);
        }
    }

    public static Prefs getPrefsPtr() {
        return prefsPtr;
    }

    public void Init(BaseActivity activity, String url) {
        // This activity receives onUpdate and onUpdateAddons after the task saves; when no
        // activity is set, results are saved without any callback.
        baseActivity = activity;
    }

    private void onSavePrefs(JSONObject result) {
        // A null result, caused by a missing account key, a failed request or a parse error,
        // leaves any existing prefs.json untouched.
        if (result == null) {
            Log.e(LOG_TAG, "onSavePrefs; prefsJSON == null", 1);
            return;
        }
        try {
            // Each successful save overwrites the whole file with the JSON text, encoded in the
            // platform default charset.
            FileOutputStream out = new FileOutputStream(context.getFilesDir().toString() + "/" + PREFS_FILE_NAME);
            out.write(result.toString().getBytes());
            out.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "onSavePrefs; E: " + e.getMessage(), 1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSavePrefs; E: " + e.getMessage(), 1);
        }
    }

    protected String getPrefsByKey(String key) {
        // Every getter reads this one private file, and a missing key comes back as "", never
        // null.
        SharedPreferences sharedPref = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    public String getAccountKey() {
        return getPrefsByKey("accountKey");
    }

    public String getCrmKey() {
        return getPrefsByKey("crmKey");
    }

    public String getCrmUrl() {
        return getPrefsByKey("crmUrl");
    }
    public String getCrmUserName() {
        return getPrefsByKey("crmUserName");
    }
    public String getCrmPassword() {
        return getPrefsByKey("crmPwd");
    }

    public void setCrmAccountInfo(String crmUrl, String crmUserName, String crmPwd, String crmKey) {
        // Only non-empty arguments overwrite stored values. For example, ("u", "", null, "k")
        // updates crmUrl and crmKey and keeps the stored user name and password. When all four are
        // empty, nothing is written.
        if (!TextUtils.isEmpty(crmUrl) || !TextUtils.isEmpty(crmUserName) || !TextUtils.isEmpty(crmPwd) || !TextUtils.isEmpty(crmKey)) {
            SharedPreferences sharedPref = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();

            if (!TextUtils.isEmpty(crmUrl))
                ed.putString("crmUrl", crmUrl);

            if (!TextUtils.isEmpty(crmUserName))
                ed.putString("crmUserName", crmUserName);

            if (!TextUtils.isEmpty(crmPwd))
                ed.putString("crmPwd", crmPwd);

            if (!TextUtils.isEmpty(crmKey))
                ed.putString("crmKey", crmKey);

            ed.commit();
        }
    }

    public boolean isUseCompanyAPI() {
        return true;
    }

    public boolean isUsePeopleAPI() {
        return true;
    }

    public boolean isEnoughCreditsToUseCompanyAPI() {
        return true;
    }

    public boolean isEnoughCreditsToUsePeopleAPI() {
        return true;
    }

    public String getUrlForCompanyAPI() {
        return "https://manydata-company-api.p.mashape.com/search";
    }

    public String getUrlForPeopleAPI() {
        return "https://manydata-people-api.p.mashape.com/search";
    }

    /**
     * Started with the URL as its only parameter. The request and parsing run on a worker thread;
     * the save and the activity callbacks run in onPostExecute on the UI thread.
     */
    class GetPrefsFromRemoteServerTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = null;
            try {
                // Any exception here becomes a null result, which onSavePrefs logs and ignores.
                result = getSettingsFromRemoteServer(params[0]);
            } catch (Exception e) {
                Log.e(LOG_TAG, "doInBackground; E1: " + e.getMessage(), 1);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            onSavePrefs(result);

            if (baseActivity != null) {
                baseActivity.onUpdate();
                baseActivity.onUpdateAddons();
            }
        }

        private JSONObject getSettingsFromRemoteServer(String urlStr) {
            JSONObject resultJSON = null;
            String accountKey = Prefs.this.getAccountKey();
            // Without an account key no request is sent and the task yields null.
            if (TextUtils.isEmpty(accountKey)) {
                Log.e(LOG_TAG, "getSettingsFromRemoteServer; E1, getAccountKey == null", 1);
                return null;
            }
            try {
                String result;
                String teamLocationUrl = urlStr;
                Log.i(LOG_TAG, "getSettingsFromRemoteServer; teamLocationUrl: " + teamLocationUrl, 9);
                final RestClient client = new RestClient(teamLocationUrl);
                String userAgent0 = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";

                client.addHeader("User-Agent", userAgent0);
                client.addHeader("accountKey", accountKey);
                // The server receives the account key and device id as headers; no request body is
                // added here.
                client.addHeader("userId", Utils.getDeviceId(context));

                try {
                    client.execute(RestClient.POST_METHOD);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getSettingsFromRemoteServer; E1: " + e.getMessage(), 1);
                    return null;
                }

                // Removes the first U+FEFF byte-order mark, which would otherwise stop JSONObject
                // from parsing the reply.
                result = client.getResponse().replaceFirst("\ufeff", "");
                if (result != null) {
                    Log.d(LOG_TAG, "getSettingsFromRemoteServer ret: length - " + result.length() + "\n result = " + result);
                    // A body that is not valid JSON throws, the exception is caught below, and
                    // null is returned, so the saved file keeps its old content.
                    resultJSON = new JSONObject(result);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getSettingsFromRemoteServer; E3: " + e.getMessage(), 1);
            }
            return resultJSON;
        }
    }
}
