/*
 * Looks up extra contact details for the phones, emails, Twitter handles and company domains in a
 * JSON request, starting one background task per value against the provider chosen at
 * construction, and merges the answers into one JSON result. run parses the request, resets the
 * shared joResult and cntThread, and launches a TrCallerTask or ProcesingFullContactTask for each
 * non-empty value. Each task ends by calling processingItemResult, which merges its fields into
 * joResult with case-insensitive de-duplication. processingItemFinish then counts cntThread down
 * and reports once through IDataEnrichmentResult: onResult with the merged JSON, or onDontFind if
 * nothing was found. canExe keeps merges from overlapping; a result that arrives while it is false
 * is retried by a DelayThead. Failures before any task starts are reported through onError as a
 * one-key JSON object keyed by the provider name.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.RestClient;
import com.fenvidex.businesscardreader.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {
    /**
     * These three names are the only ones isValidProvider accepts. run uses them to pick the
     * lookup branch, and getFullContactUrl uses them to pick the host; PROVIDER_DAAATA and
     * PROVIDER_FULLCONTACT share one code path and differ only in host.
     */
    public static final String PROVIDER_TRUECALLER = "truecaller";
    public static final String PROVIDER_DAAATA = "daaata";
    public static final String PROVIDER_FULLCONTACT = "fullcontact";

    /**
     * VALUE is the key that addNewJSONObjectToJSONArray compares, ignoring case, to decide whether
     * an object item is already present in a merged array.
     */
    public static final String VALUE = "value";
    public static final String LABEL = "label";
    /**
     * Every per-task result JSON carries this flag. processingItemResult merges a result only when
     * the flag is true, so a task that found nothing still counts down without touching joResult.
     */
    public static final String JSON_FILLED = "filled";

    /**
     * JA_ keys hold arrays in both the per-task results and joResult. They are merged element by
     * element through addNewJSONArrayToJSONArray rather than wrapped, like the single-string J_
     * fields.
     */
    public static final String JA_EMAILS = "emails";
    public static final String JA_PHONES = "phones";
    public static final String JA_WEB = "webs";
    public static final String JA_ABOUT_COMPANY = "about_company";

    /**
     * In a per-task result these keys hold one string each. In the merged joResult,
     * processingItemResult turns each into a JSONArray that collects the distinct values from all
     * tasks.
     */
    public static final String J_FIRSTNAME = "firstname";
    public static final String J_LASTNAME = "lastname";
    public static final String J_CITY = "city";
    public static final String J_STATE = "state";
    public static final String J_COUNTRY = "country";
    public static final String J_TITLE = "title";
    public static final String J_COMPANY = "company";
    public static final String J_POSTALCODE = "postalCode";
    public static final String J_STREET = "street";
    public static final String J_FB = "facebook";
    public static final String J_TWITTER = "twitter";
    public static final String J_LINKED = "linkedin";
    public static final String J_SKYPE = "skype";


    private static final String TAG = "DataProvider";
    /**
     * 20000 ms, so 20 seconds. It is used as the connect timeout both by httpFullContact's
     * HttpURLConnection and by the RestClient in getCallerInfo.
     */
    private final int connectTimeoutMilisec = 20000;
    /**
     * This merged result is shared by all tasks of one run. run recreates it, processingItemResult
     * adds to it, and processingItemFinish serialises it for onResult.
     */
    private JSONObject joResult;
    private String provider = null;
    private String params = null;
    /**
     * canExe is false while one result is being merged. processingItemResult checks it under
     * synchronized(this), and processingItemFinish sets it back to true at its end.
     */
    private boolean canExe = true;
    /**
     * isFound is set by processingItemResult as soon as any merged field or array is present.
     * processingItemFinish reads it to choose between onResult and onDontFind.
     */
    private boolean isFound = false;
    private IDataEnrichmentResult iDataEnrichmentResult = null;
    private Context context = null;
    /**
     * cntThread counts the tasks still outstanding. run increments it once per launched task and
     * passes its current value to the task as that task's index; processingItemFinish decrements
     * it once per finished task.
     */
    private int cntThread = 0;
    /**
     * id is the caller's request id, stored by run and echoed back in every onResult, onDontFind
     * and onError callback.
     */
    private int id = -1;
    /**
     * lastErr holds the most recent error text from run, trySendError, or a failing JSON step. It
     * is public so callers can read it after a failure.
     */
    public String lastErr = "";

    /**
     * These are the request keys read by the PROVIDER_DAAATA / PROVIDER_FULLCONTACT branch of run.
     * Each is also the type passed to getFullContactUrl, so a new entry here needs a matching case
     * there.
     */
    private String[] fullcontactType = new String[]{"email", "phone", "twitter", "company"};

    /**
     * params has a different meaning per provider. For the two person/company lookup providers it
     * is placed as the apiKey query value; for PROVIDER_TRUECALLER, TrCallerTask parses it as JSON
     * with an "auth" and an optional "url".
     */
    DataProvider(Context context, String provider, String params) {
        this.provider = provider;
        this.params = params;
        this.context = context;
    }

    /**
     * Returns true only when name is one of the three provider constants and data is non-empty.
     * Any other name falls through the switch and leaves res false.
     */
    public static boolean isValidProvider(Context context, String name, String data) {
        boolean res = false;
        switch (name) {
            case PROVIDER_TRUECALLER:
            case PROVIDER_DAAATA:
            case PROVIDER_FULLCONTACT:
                res = !TextUtils.isEmpty(data);
                break;
        }
        return res;
    }

    /**
     * run is the single entry point for a lookup. It stores id and the listener first, so that
     * every error path below can report through trySendError with the right id.
     */
    public void run(int id, String data, IDataEnrichmentResult ider) {
        this.id = id;
        iDataEnrichmentResult = ider;
        // An empty request is reported as an error straight away and no task is started, so no
        // onResult or onDontFind follows.
        if (TextUtils.isEmpty(data)) {
            lastErr = context.getString(R.string.de_empty_data_for_find);
            trySendError(lastErr);
            return;
        }
        try {
            // Both the merged result and the outstanding-task counter are reset per run. Every
            // task index handed out below therefore starts at 0.
            joResult = new JSONObject();
            cntThread = 0;
            switch (provider) {
                case PROVIDER_TRUECALLER:
                    try {
                        // The request is expected to look like {"phone":["..."]}; only the "phone"
                        // array is read in this branch, and empty entries are skipped.
                        JSONObject jsonObject0 = new JSONObject(data);
                        JSONArray ja = jsonObject0.optJSONArray("phone");
                        int cntTask = 0;
                        if (ja != null) {
                            for (int j = 0; j < ja.length(); j++) {
                                String val = ja.optString(j);
                                if (!TextUtils.isEmpty(val)) {
                                    // The third argument is the task's index at launch. It comes
                                    // back as the id argument of processingItemResult, where it is
                                    // used only for logging and for a DelayThead retry.
                                    TrCallerTask trueCallerTask = new TrCallerTask(context, val, cntThread);
                                    trueCallerTask.execute();
                                    Log.d(TAG, String.format("run trcl  %d; %s", id, data), 5);

                                    cntTask++;
                                    cntThread++;
                                }
                            }
                        }
                        // If no non-empty phone was found, or the "phone" array is absent, this
                        // throws. The catch below then turns it into an onError callback, so the
                        // caller always hears back.
                        if (cntTask == 0) throw new RuntimeException("invalid params!");
                    } catch (Exception ex) {
                        Log.e(TAG, "run TRCAL Ex: " + ex.getMessage());
                        lastErr = ex.getMessage();
                        trySendError(lastErr);
                    }
                    break;
                case PROVIDER_DAAATA:
                case PROVIDER_FULLCONTACT:
                    try {
                        // Here the request may carry any of the arrays named in fullcontactType,
                        // for example {"email":["a@b"],"company":["example.org"]}, which would
                        // start two tasks.
                        JSONObject jsonObject0 = new JSONObject(data);

                        int cntTask = 0;
                        for (int i = 0; i < fullcontactType.length; i++) {
                            JSONArray ja = jsonObject0.optJSONArray(fullcontactType[i]);
                            if (ja != null) {
                                for (int j = 0; j < ja.length(); j++) {
                                    String val = ja.optString(j);
                                    if (!TextUtils.isEmpty(val)) {
                                        // getFullContactUrl returns null only for a type it does
                                        // not handle. Such a value is skipped without starting a
                                        // task or counting it.
                                        String url = getFullContactUrl(fullcontactType[i], val);
                                        if (!TextUtils.isEmpty(url)) {
                                            ProcesingFullContactTask prFCTask = new ProcesingFullContactTask(cntThread, url);
                                            prFCTask.execute();
                                            cntTask++;
                                            cntThread++;

                                            Log.d(TAG, String.format("run %s  %d; %s", provider, id, fullcontactType[i]), 5);
                                        }
                                    }
                                }
                            }
                        }
                        // This is the same guard as in the phone branch: with no URL built, there
                        // are no tasks to count down, so the error is sent instead.
                        if (cntTask == 0) throw new RuntimeException("invalid params!");
                    } catch (Exception ex) {
                        Log.e(TAG, "run Ex: " + ex.getMessage());
                        lastErr = ex.getMessage();
                        trySendError(lastErr);
                    }
                    break;
            }
        } catch (Exception e) {
            // This outer catch covers failures outside the per-branch try blocks. One example is a
            // null provider, since a switch on a null String throws NullPointerException.
            lastErr = e.getMessage();
            Log.e(TAG, "run E: " + lastErr);
            trySendError(lastErr);
        }

    }

    /**
     * The error is wrapped as a one-key object, for example {"<provider>":"invalid params!"}, so
     * that the caller can tell which provider failed. Nothing is sent when no listener was given.
     */
    private void trySendError(String error) {
        if (iDataEnrichmentResult != null) {
            try {
                JSONObject jo = new JSONObject();
                jo.put(provider, error);
                iDataEnrichmentResult.onError(id, jo.toString());
            } catch (Exception e) {
                lastErr = e.getMessage();
                Log.e(TAG, "trySendError E: " + lastErr);
            }
        }
    }

    /**
     * Called once per task, from the task's onPostExecute or from a DelayThead retry. Its id
     * parameter is the task index, not the request id in the field. Apart from a deferred retry,
     * each call ends with exactly one processingItemFinish.
     */
    private void processingItemResult(int id, String data) {
        Log.d(TAG, "processingItemResult " + id + "  " + canExe);
        // Only the check of canExe is inside the lock. A call that finds it false hands its data
        // to a DelayThead, which sleeps about 100 ms and then calls this method again.
        synchronized (this) {
            if (!canExe) {
                // another result is being merged; retry after a short delay
                Log.e(TAG, "processingItemResult DENY " + id);
                new DelayThead(context, id, data).start();
                return;
            }
        }
        // This blocks other merges until processingItemFinish sets canExe back to true at the end
        // of this call.
        canExe = false;
        // A null or empty result means the task produced nothing usable, for example a failed
        // request or parse. It still counts down so that the run can complete.
        if (TextUtils.isEmpty(data)) {
            processingItemFinish();
        } else {
            try {
                JSONObject joItemResult = new JSONObject(data);
                // A false or missing "filled" flag means the task found nothing. That case goes to
                // the else branch, which finishes and returns without merging.
                boolean b = joItemResult.optBoolean(JSON_FILLED);
                if (b) {
                    // These are the single-string fields a task may fill. Each non-empty one is
                    // appended to an array in joResult.
                    String[] fields = {
                            J_FIRSTNAME,
                            J_LASTNAME,
                            J_CITY,
                            J_STATE,
                            J_COUNTRY,
                            J_TITLE,
                            J_COMPANY,
                            J_POSTALCODE,
                            J_STREET,
                            J_FB,
                            J_TWITTER,
                            J_LINKED,
                            J_SKYPE
                    };
                    int i = 0;
                    for (i = 0; i < fields.length; i++) {
                        String val = joItemResult.optString(fields[i]);
                        if (!TextUtils.isEmpty(val)) {
                            isFound = true;
                            // Example: the first task gives firstname "Ann", so joResult gets
                            // ["Ann"]. A later "ann" is dropped by addNewStrValToJSONArray, while
                            // "Anna" is appended, giving ["Ann","Anna"].
                            JSONArray ja = joResult.optJSONArray(fields[i]);
                            if (ja == null) {
                                ja = new JSONArray().put(val);
                            } else {
                                addNewStrValToJSONArray(ja, val);
                            }
                            // Re-putting the key is needed only when the array was just created;
                            // for an existing array it stores the same instance again.
                            joResult.put(fields[i], ja);
                        }
                    }
                    String[] fields1 = {
                            JA_EMAILS,
                            JA_PHONES,
                            JA_WEB,
                            JA_ABOUT_COMPANY
                    };
                    for (i = 0; i < fields1.length; i++) {
                        // An incoming array becomes joResult's array as it is on first sight.
                        // Later arrays for the same key are merged into it with duplicates
                        // skipped.
                        JSONArray jsa = joItemResult.optJSONArray(fields1[i]);
                        if (jsa != null) {
                            // isFound is set for any array present in the result, even an empty
                            // one. So a result carrying only an empty "webs" array still leads to
                            // onResult rather than onDontFind.
                            isFound = true;
                            JSONArray ja = joResult.optJSONArray(fields1[i]);
                            if (ja == null) {
                                ja = jsa;
                            } else {
                                addNewJSONArrayToJSONArray(ja, jsa);
                            }
                            joResult.put(fields1[i], ja);
                        }
                    }
                } else {
                    // The return here is needed because the call after the try block would
                    // otherwise count this task down a second time.
                    processingItemFinish();
                    return;
                }
            } catch (Exception e) {
                // A parse or merge failure is only logged. Control falls through to the finish
                // below, so the task is still counted down and whatever was merged before the
                // failure stays in joResult.
                Log.e(TAG, "processingItemResult E: " + e.getMessage());
            }

            processingItemFinish();
        }
    }

    /**
     * Appends jo unless an existing item has the same VALUE, ignoring case. A jo with an empty
     * VALUE is never added. If an existing item is not a JSONObject, getJSONObject throws; the
     * exception is logged and nothing is added.
     */
    public static void addNewJSONObjectToJSONArray(JSONArray ja, JSONObject jo) {
        String etalon = jo.optString(VALUE);
        if (!TextUtils.isEmpty(etalon)) {
            try {
                String val;
                for (int i = 0; i < ja.length(); i++) {
                    val = ja.getJSONObject(i).optString(VALUE);
                    if (!TextUtils.isEmpty(val) && val.equalsIgnoreCase(etalon)) return;
                }
                // Putting at index ja.length() appends to the end of the array.
                ja.put(ja.length(), jo);
            } catch (Exception e) {
                Log.e(TAG, "addNewJSONObjectToJSONArray E: " + e.getMessage());
            }
        }
    }

    /**
     * Handles arrays of strings and arrays of objects, with the kind decided from the first
     * element of newArr only. Example: [{"value":"x"},"y"] is treated as objects, so "y" is
     * skipped because optJSONObject returns null for it.
     */
    public static void addNewJSONArrayToJSONArray(JSONArray ja, JSONArray newArr) {
        boolean bItemString = false;
        // For an empty newArr, optJSONObject(0) is null, so the string branch is chosen; the loop
        // then runs zero times and ja is unchanged.
        JSONObject jo = newArr.optJSONObject(0);
        if (jo == null) bItemString = true;
        int i;
        for (i = 0; i < newArr.length(); i++) {
            if (bItemString) {
                String val = newArr.optString(i);
                addNewStrValToJSONArray(ja, val);
            } else {
                jo = newArr.optJSONObject(i);
                if (jo != null) {
                    addNewJSONObjectToJSONArray(ja, jo);
                }
            }
        }
    }

    /**
     * This is a linear, case-insensitive membership test. Example: with ja ["Acme"], the value
     * "ACME" is not added but "Acme Ltd" is. Empty entries already in ja are never treated as
     * matches.
     */
    public static void addNewStrValToJSONArray(JSONArray ja, String val) {
        for (int i = 0; i < ja.length(); i++) {
            String aVal = ja.optString(i);
            if (!TextUtils.isEmpty(aVal) && aVal.equalsIgnoreCase(val)) return;
        }
        try {
            ja.put(ja.length(), val);
        } catch (Exception e) {
            Log.e(TAG, "addNewStrValToJSONArray E: " + e.getMessage());
        }
    }

    /**
     * Runs once per finished task. The final callback is sent only when the count falls below 1,
     * so with three tasks only the third finish reports.
     */
    private void processingItemFinish() {
        cntThread--;
        // The check is "< 1" rather than "== 0", so that an extra decrement past zero would still
        // report rather than wait forever.
        if (cntThread < 1) {
            if (iDataEnrichmentResult != null) {
                if (isFound)
                    iDataEnrichmentResult.onResult(id, joResult.toString());
                else
                    iDataEnrichmentResult.onDontFind(id);
            }
        }
        // canExe is reset after the possible callback, so a queued DelayThead retry can go ahead
        // on its next attempt.
        canExe = true;
    }

    /**
     * Builds the request URL from the provider host, the value type, the value and params as the
     * API key. Example: type "email" gives ".../v2/person.json?email=<value>&apiKey=<params>", and
     * type "company" gives ".../v2/company/lookup.json?domain=<value>&apiKey=<params>".
     */
    private String getFullContactUrl(String type, String data) {
        String res = null;
        String providerType = "fullcontact.com";
        String lastSymbNetProtokol = "s";
        if (provider.equalsIgnoreCase(PROVIDER_DAAATA)) {
            providerType = "daaata.io";
        }
        // The first two %s are filled here with the protocol suffix and the host. The appended
        // "?%s=%s&apiKey=%s" is left as a template for the person-lookup types below.
        String personApi = String.format("http%s://api.%s/v2/person.json", lastSymbNetProtokol, providerType) + "?%s=%s&apiKey=%s";
        switch (type) {
            case "email":
            case "phone":
            case "twitter":
                res = String.format(personApi, type, data, params);
                break;
            case "company":
                // The company form inserts type ("company") into the path and uses the domain
                // parameter. fcProcesingData later looks for "lookup.json?domain" in the URL to
                // tell company responses apart.
                res = String.format("http%s://api.%s/v2/%s/lookup.json?domain=%s&apiKey=%s", lastSymbNetProtokol, providerType, type, data, params);
                break;
            default:
                Log.e(TAG, "getFullContactUrl - unkn type : " + type);
                break;
        }
        return res;
    }

    /**
     * Finds the first object in arr whose keyName value equals keyVal, ignoring case, and returns
     * its needNoda value. Example: chats [{"client":"Skype","handle":"abc"}] with keyName
     * "client", keyVal "skype" and needNoda "handle" gives "abc". It returns "" when arr is null,
     * nothing matches, or the matched object has no needNoda value.
     */
    public String getStrValueFromJSONArray(JSONArray arr, String keyName, String keyVal, String needNoda) {

        String res = "";
        if (arr != null)
            try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject oA = arr.optJSONObject(i);
                    if (oA != null) {
                        String sVal = oA.optString(keyName);
                        if (!TextUtils.isEmpty(sVal) && sVal.equalsIgnoreCase(keyVal)) {
                            String s = oA.optString(needNoda);
                            if (!TextUtils.isEmpty(s)) res = s;
                            // The search stops at the first match even when that object's needNoda
                            // is empty; later matching objects are not tried.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getStrValueFromJSONArray " + e.toString());
                res = "";
            }
        return res;
    }

    /**
     * One HTTP lookup per URL. The request and parsing run in doInBackground; onPostExecute feeds
     * the parsed result back into the outer merge on the main thread.
     */
    class ProcesingFullContactTask extends AsyncTask<Void, Void, Void> {
        /**
         * idd is the outer cntThread value at launch. msg collects a readable error from the
         * request methods. res is the parsed result JSON, or null when the request or parsing
         * failed.
         */
        private int idd;
        String msg;
        String res;
        String url;

        public ProcesingFullContactTask(int id, String url) {
            this.idd = id;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty response skips parsing and leaves res null, which processingItemResult
            // treats as a finished task with nothing found.
            String response = getFullContactRequest(url);
            if (!TextUtils.isEmpty(response))
                res = fcProcesingData(response);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Every task reaches this call whether or not it succeeded, which is what lets the
            // outer count reach zero.
            processingItemResult(idd, res);
        }

        //**** Work Full Contact  ******************************************************************
        private String getFullContactRequest(String url) {
            // This wrapper turns any exception from httpFullContact into an empty string plus a
            // message in msg, so doInBackground never sees a throw.
            Log.d(TAG, "getFullContactRequest " + idd, 1);
            String s = "";
            try {// may be run whis Provider=Daaata
                s = httpFullContact(url, context);
                // An empty body without a message set by httpFullContact gets a generic
                // unknown-error text, so msg is non-empty after any failure.
                if (TextUtils.isEmpty(s)) {
                    if (TextUtils.isEmpty(msg))
                        msg = context.getResources().getString(R.string.de_unkn_error);
                    s = "";
                }
            } catch (Exception e) {
                msg = String.format(context.getResources().getString(R.string.connect_error_msg) + "\n" + e.getMessage());
                Log.e(TAG, "getFullContactRequest; E1: " + e.getMessage(), 1);
                s = "";
            }
            return s;
        }

        /**
         * Returns the response body only for HTTP 200. Any other status, a bad URL, or a read
         * failure returns "" and records the reason in msg.
         */
        private String httpFullContact(String urlStr, Context context) throws Exception {

            // msg is cleared at the start of each request, so a message left from a previous call
            // cannot leak into this one.
            msg = "";
            URL url;
            try {
                url = new URL(urlStr);
            } catch (Exception e) {
                msg = "Url error: " + e.getMessage();
                Log.e(TAG, "httpFullContact; E: " + e.getMessage(), 1);
                return "";
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Caching is turned off so that each lookup reaches the server.
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(connectTimeoutMilisec);
            String s;
            try {
                BufferedReader rd;
                boolean redirect = false;
                // getResponseCode is what actually sends the GET. Only 301, 302 and 303 are
                // treated as redirects, and only one hop is followed.
                int rcode = conn.getResponseCode();
                if (rcode != HttpURLConnection.HTTP_OK) {
                    if (rcode == HttpURLConnection.HTTP_MOVED_TEMP
                            || rcode == HttpURLConnection.HTTP_MOVED_PERM
                            || rcode == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }

                if (redirect) {

                    // get redirect url from "location" header field
                    String newUrl = conn.getHeaderField("Location");

                    // get the cookie
                    String cookies = conn.getHeaderField("Set-Cookie");

                    // open the new connnection again
                    conn = (HttpURLConnection) new URL(newUrl).openConnection();
                    // The cookie from the redirect response is copied onto the new request by
                    // hand. The new connection gets none of the method, cache or timeout settings
                    // made on the first one.
                    conn.setRequestProperty("Cookie", cookies);
                    rcode = conn.getResponseCode();
                }

                if (rcode != HttpURLConnection.HTTP_OK) {

                    try {
                        // For error statuses the body comes from the error stream. If opening it
                        // fails, for example because getErrorStream returns null and the reader
                        // constructor throws, the normal input stream is tried instead.
                        rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    } catch (Exception e) {
                        Log.e(TAG, "httpFullContact; try open ErrorStream - failed! ", 1);
                        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    }

                } else {
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                conn.disconnect();
                // The body has already been read and the connection closed at this point. The
                // status code alone now decides between returning the body and returning "".
                if (rcode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "httpFullContact request Ok! " + idd, 1);
                    return sb.toString();
                } else {
                    Log.d(TAG, String.format("httpFullContact request %s", sb.toString()), 3);
                    // Statuses 202 and 404 both map to the not-found message rather than to a
                    // status-code error.
                    if (rcode == 202 || rcode == 404) {
                        msg = context.getResources().getString(R.string.fullContactDataNotFound);
                    } else {
                        try {
                            JSONObject jo = new JSONObject(sb.toString());
                            String msg1 = jo.optString("message");
                            // Example: a 403 body {"message":"Bad key"} gives msg "Response Code -
                            // 403\nmessage: Bad key". A body that is not JSON gives "Error: 403"
                            // instead.
                            msg = String.format("Response Code - %d%s", rcode, !TextUtils.isEmpty(msg1) ? "\nmessage: " + msg1 : "");
                            Log.e(TAG, "httpFullContact; " + msg, 1);
                        } catch (Exception e) {
                            Log.e(TAG, "httpFullContact; JSON error: " + e.getMessage(), 1);
                            msg = "Error: " + rcode;
                        }
                    }
                    return "";
                }
            } catch (Exception e) {
                Log.e(TAG, "httpFullContact; E2: " + e.getMessage(), 1);
                msg = "Connect error : " + e.getMessage();
                s = "";
            }
            return s;
        }

        /**
         * Turns one response into a per-task result JSON that starts with filled false; each fcExe
         * helper that finds something sets it to true. It returns null if the response is not
         * valid JSON.
         */
        private String fcProcesingData(String response) {
            Log.d(TAG, "fcProcesingData " + idd + ";  url - " + url.substring(0, 40), 5);
            String result = null;
            try {
                JSONObject jsondata = new JSONObject(response);
                JSONObject joResult = new JSONObject().put(JSON_FILLED, false);
                // Company lookups fill only the about_company lines. Person lookups fill names,
                // company and title, location and social fields.
                if (url.contains("lookup.json?domain")) {// it is request for a company info
                    fcExeContactInfoComp(jsondata, joResult);
                    fcExeSocialProfile(jsondata, joResult, true);
                } else {
                    fcExeContactInfo(jsondata, joResult);
                    fcExeOrganisation(jsondata, joResult);
                    fcExeDemographics(jsondata, joResult);
                    fcExeSocialProfile(jsondata, joResult, false);
                }
                Log.d(TAG, "fcProcesingData  finish", 5);
                result = joResult.toString();
            } catch (Exception e1) {
                Log.e(TAG, "procesingDataFC; E1: " + e1.getMessage(), 1);
            }
            return result;
        }

        /**
         * Collects company facts as display strings such as "Name : X" in the about_company array.
         * It stores the array and sets filled only when at least one line was added. It returns
         * early when "organization", "contactInfo" or "addresses" is missing.
         */
        private void fcExeContactInfoComp(JSONObject joResponse, JSONObject dest) {
            Log.d(TAG, "fcExeContactInfoComp " + idd, 5);
            // dest starts fresh in fcProcesingData, so this normally begins with a new array.
            JSONArray jsonArray = dest.optJSONArray(DataProvider.JA_ABOUT_COMPANY);
            if (jsonArray == null) jsonArray = new JSONArray();
            try {
                boolean bFind = false;
                String val = joResponse.optString("website");
                if (!TextUtils.isEmpty(val)) {
                    val = Utils.corectWithClearHttp(val);
                    if (!TextUtils.isEmpty(val)) {
                        jsonArray.put(jsonArray.length(), "Web : " + val);
                        bFind = true;
                    }
                }
                JSONObject contInfodata = joResponse.optJSONObject("organization");
                if (contInfodata == null) {
                    // With no organization block, only the website line can have been found; it is
                    // stored if present.
                    if (bFind) {
                        dest.put(DataProvider.JA_ABOUT_COMPANY, jsonArray);
                        dest.put(DataProvider.JSON_FILLED, true);
                    }
                    return;
                }
                String val1 = contInfodata.optString("name");
                if (!TextUtils.isEmpty(val1)) {
                    jsonArray.put(jsonArray.length(), "Name : " + val1);
                    bFind = true;
                }
                val1 = contInfodata.optString("overview");
                if (!TextUtils.isEmpty(val1)) {

                    jsonArray.put(jsonArray.length(), "Overview : " + val1);
                    bFind = true;
                }
                // A default of -1 means a missing or non-numeric count fails the > 0 test and adds
                // no line.
                int iVal = contInfodata.optInt("approxEmployees", -1);
                if (iVal > 0) {
                    jsonArray.put(jsonArray.length(), "Approx Employees : " + iVal);
                    bFind = true;
                }
                contInfodata = contInfodata.optJSONObject("contactInfo");
                if (contInfodata == null) {
                    if (bFind) {
                        dest.put(DataProvider.JA_ABOUT_COMPANY, jsonArray);
                        dest.put(DataProvider.JSON_FILLED, true);
                    }
                    return;
                }
                JSONArray arr = contInfodata.optJSONArray("emailAddresses");
                JSONArray jA = new JSONArray();
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject jo = (JSONObject) arr.get(i);
                            if (jo != null) {
                                String email = jo.optString("value");
                                String label = jo.optString("label");
                                if (!TextUtils.isEmpty(email)) {
                                    // An empty label also passes isDigitsOnly, so it is shown with
                                    // no brackets. Example: label "work" and email "a@b" give
                                    // "Email (work) : a@b", while a missing label gives "Email  :
                                    // a@b".
                                    String em = String.format("Email %s : %s",
                                            TextUtils.isDigitsOnly(label) ? "" : "(" + label + ")",
                                            email);
                                    jsonArray.put(jsonArray.length(), em);
                                    bFind = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                arr = contInfodata.optJSONArray("phoneNumbers");
                jA = new JSONArray();
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject jo = (JSONObject) arr.get(i);
                            if (jo != null) {
                                String ph = jo.optString("number");
                                String label = jo.optString("label");
                                if (!TextUtils.isEmpty(ph)) {
                                    ph = String.format("Phone %s : %s",
                                            TextUtils.isDigitsOnly(label) ? "" : "(" + label + ")",
                                            ph);

                                    jsonArray.put(jsonArray.length(), ph);
                                    bFind = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                arr = contInfodata.optJSONArray("addresses");
                String address;
                boolean bFindAddr;
                // Without an addresses array, the lines gathered so far are stored here, because
                // the store below happens only inside the address loop.
                if (arr == null) {
                    if (bFind) {
                        dest.put(DataProvider.JA_ABOUT_COMPANY, jsonArray);
                        dest.put(DataProvider.JSON_FILLED, true);
                    }
                    return;
                }
                // Only the first address with at least one non-empty part is added. Example:
                // addressLine1 "1 Main St", postalCode "12345" and locality "Springfield" give
                // "Address : 1 Main St, 12345, Springfield".
                for (int i = 0; i < arr.length(); i++) {
                    address = "";
                    bFindAddr = false;
                    try {
                        JSONObject jo = (JSONObject) arr.get(i);
                        if (jo == null) continue;

                        String val2 = jo.optString("addressLine1");
                        if (!TextUtils.isEmpty(val2)) {
                            address = val2;
                            bFindAddr = true;
                        }
                        val2 = jo.optString("addressLine2");
                        if (!TextUtils.isEmpty(val2)) {
                            address = address + " " + val2;
                            bFindAddr = true;
                        }
                        val2 = jo.optString("postalCode");
                        if (!TextUtils.isEmpty(val2)) {
                            if (TextUtils.isEmpty(address))
                                address = val2;
                            else
                                address = address + ", " + val2;
                            bFindAddr = true;
                        }
                        val2 = jo.optString("locality");
                        if (!TextUtils.isEmpty(val2)) {
                            if (TextUtils.isEmpty(address))
                                address = val2;
                            else
                                address = address + ", " + val2;
                            bFindAddr = true;
                        }
                        JSONObject jo1 = jo.optJSONObject("region");
                        if (jo1 != null) {
                            val2 = jo1.optString("name");
                            if (!TextUtils.isEmpty(val2)) {
                                if (TextUtils.isEmpty(address))
                                    address = val2;
                                else
                                    address = address + ", " + val2;
                                bFindAddr = true;
                            }
                        }
                        jo1 = jo.optJSONObject("country");
                        if (jo1 != null) {
                            val2 = jo1.optString("name");
                            if (!TextUtils.isEmpty(val2)) {
                                if (TextUtils.isEmpty(address))
                                    address = val2;
                                else
                                    address = address + ", " + val2;
                                bFindAddr = true;
                            }
                        }

                    } catch (Exception e) {
                    }
                    // Storing and returning here ends processing after the first usable address;
                    // later addresses are ignored.
                    if (bFindAddr) {
                        jsonArray.put(jsonArray.length(), "Address : " + address);

                        dest.put(DataProvider.JA_ABOUT_COMPANY, jsonArray);
                        dest.put(DataProvider.JSON_FILLED, true);
                        return;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "fcExeContactInfoComp E " + e.getMessage());
            }
        }

        /**
         * Maps the person's contact block: givenName to firstname, familyName to lastname, the
         * Skype handle from "chats", and website URLs into the webs array.
         */
        private void fcExeContactInfo(JSONObject joResponse, JSONObject dest) {
            Log.d(TAG, "fcExeContactInfo " + idd, 5);
            JSONObject contInfodata = joResponse.optJSONObject("contactInfo");
            String val;
            if (contInfodata != null) {
                try {
                    val = contInfodata.optString("givenName");
                    if (!TextUtils.isEmpty(val)) {
                        dest.put(DataProvider.JSON_FILLED, true);
                        dest.put(DataProvider.J_FIRSTNAME, val);
                    }
                    val = contInfodata.optString("familyName");
                    if (!TextUtils.isEmpty(val)) {
                        dest.put(DataProvider.JSON_FILLED, true);
                        dest.put(DataProvider.J_LASTNAME, val);
                    }
                    JSONArray arr = contInfodata.optJSONArray("chats");
                    if (arr != null) {
                        // The chats entry whose "client" is "skype", in any case, supplies its
                        // "handle".
                        val = getStrValueFromJSONArray(arr, "client", "skype", "handle");
                        if (!TextUtils.isEmpty(val)) {
                            dest.put(DataProvider.J_SKYPE, val);
                            dest.put(DataProvider.JSON_FILLED, true);
                        }
                    }
                    arr = contInfodata.optJSONArray("websites");
                    if (arr != null) {
                        JSONArray ja = dest.optJSONArray(DataProvider.JA_WEB);
                        if (ja == null) ja = new JSONArray();
                        boolean bFill = false;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject oA = arr.optJSONObject(i);

                            if (oA != null) {
                                val = oA.optString("url");
                                if (!TextUtils.isEmpty(val)) {
                                    // Each URL goes through Utils.corectWithClearHttp and is kept
                                    // only when the result is non-empty. The webs array is stored
                                    // only when at least one URL survives.
                                    val = Utils.corectWithClearHttp(val);
                                    if (!TextUtils.isEmpty(val)) {
                                        ja.put(ja.length(), val);
                                        bFill = true;
                                    }
                                }
                            }
                        }
                        if (bFill) {
                            dest.put(DataProvider.JA_WEB, ja);
                            dest.put(DataProvider.JSON_FILLED, true);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exeContactInfo contInfodata error" + e.getMessage());
                }
            }
        }

        /**
         * Picks one organization name, and its title, for company and title. Example: [A,
         * B(current), C(isPrimary), D(current)] gives C. With no isPrimary entry, the last current
         * one wins; with no flags, the first named one wins.
         */
        private void fcExeOrganisation(JSONObject joResponse, JSONObject dest) {
            Log.d(TAG, "fcExeOrganisation " + idd, 5);
            try {
                JSONArray arr = joResponse.optJSONArray("organizations");
                if (arr != null) {
                    String priorytyOrg = "";
                    String title = "";
                    // A non-object entry makes jO null. The call on it then throws, and the outer
                    // catch logs it and abandons the whole organizations array.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jO = arr.optJSONObject(i);
                        String orgTitle = jO.optString("title");
                        if (orgTitle == null) orgTitle = "";
                        String name = jO.optString("name");
                        if (name == null) name = "";
                        name = name.trim();
                        if (!TextUtils.isEmpty(name)) {
                            // Entries with a blank name are skipped entirely, even if they are
                            // flagged current or primary.
                            if (TextUtils.isEmpty(priorytyOrg)) {
                                priorytyOrg = name;
                                title = orgTitle;
                            }
                            boolean b = jO.optBoolean("current");
                            if (b) {
                                priorytyOrg = name;
                                title = orgTitle;
                            }
                            boolean pr = jO.optBoolean("isPrimary");
                            if (pr) {
                                priorytyOrg = name;
                                title = orgTitle;
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(priorytyOrg)) {
                        dest.put(DataProvider.J_COMPANY, priorytyOrg);
                        if (!TextUtils.isEmpty(title))
                            dest.put(DataProvider.J_TITLE, title);
                        dest.put(DataProvider.JSON_FILLED, true);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "fcExeOrganisation E1: " + e.getMessage());
            }
        }

        /**
         * Reads the facebook, twitter and linkedin profiles. For a person each goes to its own
         * field; for a company each becomes a line such as "twitter : x" in about_company. A
         * company response keys profiles by "typeName", a person response by "type".
         */
        private void fcExeSocialProfile(JSONObject joResponse, JSONObject dest, boolean forCompany) {
            Log.d(TAG, "fcExeSocialProfile " + idd, 1);
            JSONArray jsonArray = null;
            boolean bCompanyFind = false;
            String type = "type";
            if (forCompany) {
                type = "typeName";
                jsonArray = dest.optJSONArray(DataProvider.JA_ABOUT_COMPANY);
                if (jsonArray == null) jsonArray = new JSONArray();
            }
            JSONArray tArray = joResponse.optJSONArray("socialProfiles");
            if (tArray != null)

                try {
                    String[] typesProf = new String[]{DataProvider.J_FB, DataProvider.J_TWITTER, DataProvider.J_LINKED};
                    for (int i = 0; i < typesProf.length; i++) {
                        // The matching is by the profile type equalling "facebook", "twitter" or
                        // "linkedin", ignoring case, so these constants double as field names and
                        // match values.
                        String url = getStrValueFromJSONArray(tArray, type, typesProf[i], "url");
                        String user = getStrValueFromJSONArray(tArray, type, typesProf[i], "username");
                        String val;

                        if (!TextUtils.isEmpty(url)) {
                            url = Utils.corectWithClearHttp(url);
                            // The username is preferred over the URL. A profile is considered only
                            // when it has a non-empty url, so a username without a url is never
                            // used.
                            if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(user)) {
                                if (TextUtils.isEmpty(user))
                                    val = url;
                                else
                                    val = user;

                                if (forCompany) {
                                    bCompanyFind = true;
                                    jsonArray.put(jsonArray.length(), typesProf[i] + " : " + val);
                                } else {
                                    dest.put(typesProf[i], val);
                                    dest.put(DataProvider.JSON_FILLED, true);
                                }
                            }
                        }
                    }
                    if (forCompany && bCompanyFind) {
                        dest.put(DataProvider.JA_ABOUT_COMPANY, jsonArray);
                        dest.put(DataProvider.JSON_FILLED, true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fcExeSocialProfile E1 " + e.getMessage(), 1);
                }
        }

        /**
         * Copies city, state, country and postalCode from demographics.locationDeduced, taking the
         * "name" of each sub-object. A failure on one key is logged and the other keys are still
         * tried.
         */
        private void fcExeDemographics(JSONObject joResponse, JSONObject dest) {
            Log.d(TAG, "fcExeDemographics " + idd, 5);
            JSONObject jO = joResponse.optJSONObject("demographics");
            if (jO != null) {
                try {
                    jO = jO.optJSONObject("locationDeduced");
                    if (jO != null) {
                        String[] names = new String[]{DataProvider.J_CITY, DataProvider.J_STATE, DataProvider.J_COUNTRY, DataProvider.J_POSTALCODE};
                        for (int i = 0; i < names.length; i++) {
                            try {
                                JSONObject jI = jO.optJSONObject(names[i]);
                                if (jI != null) {
                                    String newVal = jI.optString("name");
                                    if (!TextUtils.isEmpty(newVal)) {
                                        dest.put(names[i], newVal);
                                        dest.put(DataProvider.JSON_FILLED, true);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "fcExeDemographics E1: " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fcExeDemographics E2: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Retries a merge that found canExe false. It runs processingItemResult on this new thread
     * after a short sleep, and may in turn spawn another DelayThead if the merge is still busy.
     */
    public class DelayThead extends Thread implements Runnable {
        private int id;
        private String data;
        private Context context;

        DelayThead(Context context, int id, String data) {
            Log.d(TAG, String.format("DelayThead idd = %d;", id));
            this.id = id;
            this.data = data;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format("DelayThead start idd = %d;", id));
                // The 100 ms pause gives the merge in progress time to finish. An interrupted
                // sleep is only logged and the retry still happens.
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, String.format("DelayThead idd = %d; E0 - %s", id, e.getMessage()));
            }

            processingItemResult(id, data);
        }


    }

    /**
     * One caller-name lookup for a single phone number. On success it produces a result with
     * firstname and lastname split from the returned name; otherwise it produces a filled-false
     * result.
     */
    private class TrCallerTask extends AsyncTask<Void, Void, String> {
        private final String TAG1 = TAG + " TrCallerTask";
        Context context;
        String number;
        String auth = "", url = "";
        int numberThread;
        boolean canRun = false;

        public TrCallerTask(Context context, String number, int numberThread) {

            this.context = context;
            this.number = number;
            this.numberThread = numberThread;

            try {
                // params must be JSON holding "auth". getString throws when "auth" is missing,
                // which is swallowed here and leaves canRun false, so the task only reports an
                // empty result.
                JSONObject jo = new JSONObject(params);
                auth = jo.getString("auth");
                url = jo.optString("url");
                if (!TextUtils.isEmpty(auth)) canRun = true;
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String res = null;
            Log.d(TAG1, "doInBackground;", 5);
            String object = null;
            // Without auth, no request is made and null is returned, which onPostExecute reports
            // as filled false.
            if (!canRun) {
                Log.e(TAG1, "doInBackground TrCallerTask; canRun = false");
            } else {
                try {
                    object = getCallerInfo(number);
                } catch (Exception e) {
                    Log.e(TAG1, "doInBackground TrCallerTask; object" + e.getMessage());
                }

                if (!TextUtils.isEmpty(object))
                    res = object;
            }
            return res;
        }

        /**
         * Returns the "name" of the first entry in the response's "data" array, or null if the
         * number has no known country prefix, the status is not 200, or the response has no usable
         * entry.
         */
        public String getCallerInfo(String number) throws JSONException {
            String res = null;
            JSONObject jo = new JSONObject();

            // The result holds the code looked up for the number's prefix and the remaining
            // national digits. A null result means no prefix matched, so no request is sent.
            String[] numberInfo = getCountryCode(number);
            if (numberInfo == null) return res;
            // An empty "url" in params falls back to a built-in search endpoint.
            if (TextUtils.isEmpty(url))
                url = String.format("https://%s.true%s.com/api/search", "www", "caller");

            // The request goes through RestClient as a GET, with auth as the Authorization header
            // and the country code and national number as separate parameters.
            RestClient client = new RestClient(url);
            client.addHeader("Authorization", auth);
            client.addParam("type", "4");
            client.addParam("countryCode", numberInfo[0]);
            client.addParam("q", numberInfo[1]);

            client.setConnectTimeout(connectTimeoutMilisec);

            try {
                client.execute(RestClient.GET_METHOD);
                Log.d(TAG1, "getCallerInfo response; " + client.getResponse(), 5);
                if (client.getResponseCode() == 200) {
                    String name;
                    JSONObject jsonObject = new JSONObject(client.getResponse());
                    JSONArray phoneinfoList = jsonObject.optJSONArray("data");
                    // A missing "data" array or an empty first entry throws here. The catch below
                    // logs it and returns null.
                    name = phoneinfoList.optJSONObject(0).optString("name");
                    if (!TextUtils.isEmpty(name)) res = name;


                }
            } catch (Exception e) {
                Log.e(TAG1, "getCallerInfo; " + e.getMessage());
            }
            return res;
        }

        private Map<String, String> country2phone = new HashMap<>();

        /**
         * Splits a phone string into the stored value for its calling-code prefix and the rest of
         * the digits. The table is filled on every call into the same map.
         */
        private String[] getCountryCode(String phone) {
            country2phone.put("93", "AF");
            country2phone.put("355", "AL");
            country2phone.put("213", "DZ");
            country2phone.put("376", "AD");
            country2phone.put("244", "AO");
            country2phone.put("1268", "AG");
            country2phone.put("54", "AR");
            country2phone.put("374", "AM");
            country2phone.put("61", "AU");
            country2phone.put("43", "AT");
            country2phone.put("994", "AZ");
            country2phone.put("1242", "BS");
            country2phone.put("973", "BH");
            country2phone.put("880", "BD");
            country2phone.put("1246", "BB");
            country2phone.put("375", "BY");
            country2phone.put("32", "BE");
            country2phone.put("501", "BZ");
            country2phone.put("229", "BJ");
            country2phone.put("975", "BT");
            country2phone.put("591", "BO");
            country2phone.put("387", "BA");
            country2phone.put("267", "BW");
            country2phone.put("55", "BR");
            country2phone.put("673", "BN");
            country2phone.put("359", "BG");
            country2phone.put("226", "BF");
            country2phone.put("257", "BI");
            country2phone.put("855", "KH");
            country2phone.put("237", "CM");
            country2phone.put("1", "CA");
            country2phone.put("238", "CV");
            country2phone.put("236", "CF");
            country2phone.put("235", "TD");
            country2phone.put("56", "CL");
            country2phone.put("86", "CN");
            country2phone.put("57", "CO");
            country2phone.put("269", "KM");
            country2phone.put("243", "CD");
            country2phone.put("242", "CG");
            country2phone.put("506", "CR");
            country2phone.put("225", "CI");
            country2phone.put("385", "HR");
            country2phone.put("53", "CU");
            country2phone.put("357", "CY");
            country2phone.put("420", "CZ");
            country2phone.put("45", "DK");
            country2phone.put("253", "DJ");
            country2phone.put("1767", "DM");
            country2phone.put("1809", "DO");
            country2phone.put("1829", "DO");
            country2phone.put("593", "EC");
            country2phone.put("20", "EG");
            country2phone.put("503", "SV");
            country2phone.put("240", "GQ");
            country2phone.put("291", "ER");
            country2phone.put("372", "EE");
            country2phone.put("251", "ET");
            country2phone.put("679", "FJ");
            country2phone.put("358", "FI");
            country2phone.put("33", "FR");
            country2phone.put("241", "GA");
            country2phone.put("220", "GM");
            country2phone.put("995", "GE");
            country2phone.put("49", "DE");
            country2phone.put("233", "GH");
            country2phone.put("30", "GR");
            country2phone.put("1473", "GD");
            country2phone.put("502", "GT");
            country2phone.put("224", "GN");
            country2phone.put("245", "GW");
            country2phone.put("592", "GY");
            country2phone.put("509", "HT");
            country2phone.put("504", "HN");
            country2phone.put("36", "HU");
            country2phone.put("354", "IS");
            country2phone.put("91", "IN");
            country2phone.put("62", "ID");
            country2phone.put("98", "IR");
            country2phone.put("964", "IQ");
            country2phone.put("353", "IE");
            country2phone.put("972", "IL");
            country2phone.put("39", "IT");
            country2phone.put("1876", "JM");
            country2phone.put("81", "JP");
            country2phone.put("962", "JO");
            country2phone.put("7", "KZ");
            country2phone.put("254", "KE");
            country2phone.put("686", "KI");
            country2phone.put("850", "KP");
            country2phone.put("82", "KR");
            country2phone.put("965", "KW");
            country2phone.put("996", "KG");
            country2phone.put("856", "LA");
            country2phone.put("371", "LV");
            country2phone.put("961", "LB");
            country2phone.put("266", "LS");
            country2phone.put("231", "LR");
            country2phone.put("218", "LY");
            country2phone.put("423", "LI");
            country2phone.put("370", "LT");
            country2phone.put("352", "LU");
            country2phone.put("389", "MK");
            country2phone.put("261", "MG");
            country2phone.put("265", "MW");
            country2phone.put("60", "MY");
            country2phone.put("960", "MV");
            country2phone.put("223", "ML");
            country2phone.put("356", "MT");
            country2phone.put("692", "MH");
            country2phone.put("222", "MR");
            country2phone.put("230", "MU");
            country2phone.put("52", "MX");
            country2phone.put("691", "FM");
            country2phone.put("373", "MD");
            country2phone.put("377", "MC");
            country2phone.put("976", "MN");
            country2phone.put("382", "ME");
            country2phone.put("212", "MA");
            country2phone.put("258", "MZ");
            country2phone.put("95", "MM");
            country2phone.put("264", "NA");
            country2phone.put("674", "NR");
            country2phone.put("977", "NP");
            country2phone.put("31", "NL");
            country2phone.put("64", "NZ");
            country2phone.put("505", "NI");
            country2phone.put("227", "NE");
            country2phone.put("234", "NG");
            country2phone.put("47", "NO");
            country2phone.put("968", "OM");
            country2phone.put("92", "PK");
            country2phone.put("680", "PW");
            country2phone.put("507", "PA");
            country2phone.put("675", "PG");
            country2phone.put("595", "PY");
            country2phone.put("51", "PE");
            country2phone.put("63", "PH");
            country2phone.put("48", "PL");
            country2phone.put("351", "PT");
            country2phone.put("974", "QA");
            country2phone.put("40", "RO");
            country2phone.put("7", "RU");
            country2phone.put("250", "RW");
            country2phone.put("1869", "KN");
            country2phone.put("1758", "LC");
            country2phone.put("1784", "VC");
            country2phone.put("685", "WS");
            country2phone.put("378", "SM");
            country2phone.put("239", "ST");
            country2phone.put("966", "SA");
            country2phone.put("221", "SN");
            country2phone.put("381", "RS");
            country2phone.put("248", "SC");
            country2phone.put("232", "SL");
            country2phone.put("65", "SG");
            country2phone.put("421", "SK");
            country2phone.put("386", "SI");
            country2phone.put("677", "SB");
            country2phone.put("252", "SO");
            country2phone.put("27", "ZA");
            country2phone.put("34", "ES");
            country2phone.put("94", "LK");
            country2phone.put("249", "SD");
            country2phone.put("597", "SR");
            country2phone.put("268", "SZ");
            country2phone.put("46", "SE");
            country2phone.put("41", "CH");
            country2phone.put("963", "SY");
            country2phone.put("992", "TJ");
            country2phone.put("255", "TZ");
            country2phone.put("66", "TH");
            country2phone.put("670", "TL");
            country2phone.put("228", "TG");
            country2phone.put("676", "TO");
            country2phone.put("1868", "TT");
            country2phone.put("216", "TN");
            country2phone.put("90", "TR");
            country2phone.put("993", "TM");
            country2phone.put("688", "TV");
            country2phone.put("256", "UG");
            country2phone.put("380", "UA");
            country2phone.put("971", "AE");
            country2phone.put("44", "GB");
            country2phone.put("1", "US");
            country2phone.put("598", "UY");
            country2phone.put("998", "UZ");
            country2phone.put("678", "VU");
            country2phone.put("379", "VA");
            country2phone.put("58", "VE");
            country2phone.put("84", "VN");
            country2phone.put("967", "YE");
            country2phone.put("260", "ZM");
            country2phone.put("263", "ZW");
            country2phone.put("995", "GE");
            country2phone.put("886", "TW");
            country2phone.put("37497", "AZ");
            country2phone.put("90392", "CY");
            country2phone.put("373533", "MD");
            country2phone.put("252", "SO");
            country2phone.put("995", "GE");
            country2phone.put("672", "NF");
            country2phone.put("687", "NC");
            country2phone.put("689", "PF");
            country2phone.put("262", "YT");
            country2phone.put("590", "GP");
            country2phone.put("590", "GP");
            country2phone.put("508", "PM");
            country2phone.put("681", "WF");
            country2phone.put("682", "CK");
            country2phone.put("683", "NU");
            country2phone.put("690", "TK");
            country2phone.put("1264", "AI");
            country2phone.put("1441", "BM");
            country2phone.put("246", "IO");
            country2phone.put("1284", "VG");
            country2phone.put("1345", "KY");
            country2phone.put("500", "FK");
            country2phone.put("350", "GI");
            country2phone.put("1664", "MS");
            country2phone.put("290", "SH");
            country2phone.put("1649", "TC");
            country2phone.put("1670", "MP");
            country2phone.put("1787", "PR");
            country2phone.put("1939", "PR");
            country2phone.put("1684", "AS");
            country2phone.put("1671", "GU");
            country2phone.put("1340", "VI");
            country2phone.put("852", "HK");
            country2phone.put("853", "MO");
            country2phone.put("298", "FO");
            country2phone.put("299", "GL");
            country2phone.put("594", "GF");
            country2phone.put("590", "GP");
            country2phone.put("596", "MQ");
            country2phone.put("262", "RE");
            country2phone.put("35818", "AX");
            country2phone.put("297", "AW");
            country2phone.put("599", "AN");
            country2phone.put("47", "SJ");
            country2phone.put("247", "AC");
            country2phone.put("290", "TA");
            country2phone.put("381", "CS");
            country2phone.put("970", "PS");
            country2phone.put("212", "EH");

            // All non-digits are removed first, so "+44 (0)20-1234" becomes "440201234" before the
            // prefix search.
            String newNumber = phone.replaceAll("\\D", "");

            // take the shortest leading digit sequence that is a known calling code
            boolean bFound = false;
            String queue = "";
            // Digits are added one at a time and the search stops at the first prefix present as a
            // key. Example: "4412345" tries "4", which is not a key, then "44", which is, and
            // returns the value for "44" with "12345".
            for (char aChar : newNumber.toCharArray()) {
                queue += aChar;
                if (country2phone.containsKey(queue)) {
                    bFound = true;
                    break;
                }
            }
            // A number whose digits never form a key, including an empty string, gives null.
            if (!bFound) return null;
            Log.d(TAG1, String.format("getCountryCode code %s; phone %s", country2phone.get(queue), newNumber.substring(queue.length())), 5);
            return new String[]{country2phone.get(queue), newNumber.substring(queue.length())};
        }


        /**
         * Runs on the main thread and always calls processingItemResult exactly once, with a
         * filled-false result, a name result or null, so the outer count always goes down.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jo = new JSONObject();
                if (TextUtils.isEmpty(s)) {
                    jo.put(DataProvider.JSON_FILLED, false);
                    processingItemResult(numberThread, jo.toString());
                } else {
                    // The split is at the last space. Example: "Ann Marie Smith" gives firstname
                    // "Ann Marie" and lastname "Smith".
                    int idx = s.lastIndexOf(" ");
                    // With no space, or a space only at index 0, the whole string goes to lastname
                    // and firstname is left out.
                    if (idx > 0) {
                        jo.put(DataProvider.J_FIRSTNAME, s.substring(0, idx));
                        jo.put(DataProvider.J_LASTNAME, s.substring(idx + 1));
                    } else {
                        jo.put(DataProvider.J_LASTNAME, s);
                    }
                    jo.put(DataProvider.JSON_FILLED, true);
                    Log.d(TAG1, "onPostExecute  jo " + jo.toString(), 5);
                    processingItemResult(numberThread, jo.toString());
                }

            } catch (Exception e) {
                Log.e(TAG1, "onPostExecute  E " + e.getMessage());
                // If building the JSON fails, null is passed on, which processingItemResult treats
                // as a finished task with no data.
                processingItemResult(numberThread, null);
            }
        }
    }
}
