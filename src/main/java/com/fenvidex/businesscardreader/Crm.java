package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static facade over the "Prefs" preference file, the current CRM connection kept by CrmData
 * (tables crm and log), the corporate licence key, and the per-CRM login and request code.
 */
public class Crm {

    private static final String LOG_TAG = "Crm";

    // Preference file shared with Prefs, CrmData, DB and the activities that read it directly.
    private static final String PREFS_NAME = "Prefs";

    // Corporate licence key, stored only after the licence server accepted it.
    private static final String PREF_CORPORATE_KEY = "corporate_key";

    // Fixed values for the card fields "LeadSource" and "LeadStatus"; the same values the
    // SugarCRM and Salesforce senders put in their requests.
    private static final String LEAD_SOURCE = "BCR";
    private static final String LEAD_STATUS = "Open - Not Contacted";

    // Types whose send methods upload the card image and voice note into the CRM record
    // (suiteAttachFile, zohoAttachFile, salesForceAttachFiles, bpmAttachFiles, bitrixAttachFile,
    // insightlyAttachFiles, hubspotAddFile, pipedriveAttachFiles, apptivoAttachFile,
    // msDynamicsAttachFile). Every other type gets S3 links in the description.
    private static final String[] ATTACH_FILE_CRM_TYPES = {"sugarcrm", "suitecrm", "fibrecrm", "zohocrm",
            "salesforcecrm", "bpmonline", "bitrix24", "insightlycrm", "hubspotcrm", "pipedrivecrm",
            "apptivocrm", "msdynamicscrm"};

    // Types whose save adds the card to a campaign (the same list the edit screen uses in multi mode).
    private static final String[] CAMPAIGN_CRM_TYPES = {"salesforcecrm", "bitrix24", "zohocrm"};

    // ---- preference store ----

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefsByKey(Context context, String key) {
        // Missing keys come back as an empty string, never null.
        return getPrefs(context).getString(key, "");
    }

    /**
     * A missing key gives 0. A key stored with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static int getIntPrefsByKey(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static long getLongPrefsByKey(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static boolean getBoolPrefsByKey(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void savePrefsByKey(Context context, String key, String value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putString(key, value);
        // commit() writes to disk before returning and blocks the calling thread; its boolean
        // result is not checked.
        ed.commit();
    }

    public static void savePrefsByKey(Context context, String key, boolean value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static void savePrefsByKey(Context context, String key, int value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public static void savePrefsByKey(Context context, String key, long value) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putLong(key, value);
        ed.commit();
    }

    // ---- current connection (kept by CrmData / CrmLogInfo) ----

    /**
     * CRM type the build is made for (R.string.crm_type): a single CRM type, "multicrm" or "actselcrm".
     */
    public static String getTypeCrmFromSet(Context context) {
        return context.getString(R.string.crm_type);
    }

    /**
     * Type of the current connection; for the "actselcrm" build the chosen Act! variant.
     */
    public static String getTypeOfCrm(Context context) {
        return CrmData.get_crm_type();
    }

    public static String getCrmProvider(Context context) {
        return CrmData.get_crm_provider();
    }

    public static String getCrmUrl(Context context) {
        return CrmData.getCrmUrl(context);
    }

    public static String getCrmUserName(Context context) {
        return CrmData.getCrmUserName(context);
    }

    public static String getCrmPassword(Context context) {
        return CrmData.getCrmPassword(context);
    }

    public static String getCrmSecurityKey(Context context) {
        return CrmData.getCrmSecurityKey(context);
    }

    public static String getCrmKey(Context context) {
        return CrmData.getCrmKey(context);
    }

    public static String getPrefsCrmPswTitle(Context context) {
        return CrmData.get_prefs_crm_psw_title();
    }

    public static void saveCrmAccountInfo(Context context, String url, String userName, String password,
                                          String data2crmKey, String secureKey, boolean canBeEmpty) {
        CrmData.saveCrmAccountInfo(context, url, userName, password, data2crmKey, secureKey, canBeEmpty);
    }

    public static void saveCrmPassword(Context context, String password, boolean canBeEmpty) {
        CrmData.saveCrmPsw(context, password, canBeEmpty);
    }

    public static boolean isLeadNeedSave(Context context) {
        return CrmData.isLeadNeedSave(context);
    }

    public static void saveIsLeadNeedSave(Context context, boolean isNeed) {
        CrmData.saveIsLeadNeedSave(context, isNeed);
    }

    public static String getLeadSource() {
        return LEAD_SOURCE;
    }

    public static String getLeadStatus() {
        return LEAD_STATUS;
    }

    /**
     * The tmp2 field of the current connection read as a JSON object; an empty or non-JSON value
     * gives an empty object.
     */
    private static JSONObject getTmp2Json() {
        JSONObject jo = null;
        String tmp2 = CrmData.getTmp2Field();
        if (!TextUtils.isEmpty(tmp2)) {
            try {
                jo = new JSONObject(tmp2);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getTmp2Json E " + e.getMessage());
            }
        }
        return jo != null ? jo : new JSONObject();
    }

    /**
     * One value ("campaign_id", "campaign_name", "campaign_save_crm", ...) of the current
     * connection's tmp2 field; "" when not set.
     */
    public static String getTmp2Value(Context context, String key) {
        return getTmp2Json().optString(key, "");
    }

    /**
     * Writes one value into the current connection's tmp2 field; the connection is saved to the
     * log table only when saveNow is true.
     */
    public static void setTmp2Value(Context context, String key, String value, boolean saveNow) {
        // This is a read-modify-write of the whole JSON, so other keys survive. A tmp2 that is not
        // a JSON object (bpmOnlineCrmLogin stores a bare cookie there) reads as no keys, and the
        // first write replaces it.
        JSONObject jo = getTmp2Json();
        try {
            jo.put(key, value);
            CrmData.setTmp2Field(jo.toString(), saveNow);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "setTmp2Value E " + e.getMessage());
        }
    }

    /**
     * Zoho keeps its values ("zhdomn" = data-centre domain, campaign_*) in the same tmp2 field.
     */
    public static String zohoGetTmp2Value(Context context, String key) {
        return getTmp2Value(context, key);
    }

    public static void zohoSetTmp2Value(Context context, String key, String value, boolean saveNow) {
        setTmp2Value(context, key, value, saveNow);
    }

    // ---- capability flags ----

    /**
     * Whether the build works with a CRM at all: it names a CRM type and its catalogue (table crm,
     * filled from R.array.crm_set_array) holds at least one CRM.
     */
    public static boolean isSupprtCrm(Context context) {
        // An empty R.string.crm_type means a build without CRM; the catalogue is then not queried.
        if (TextUtils.isEmpty(getTypeCrmFromSet(context))) {
            return false;
        }
        return DBManager.getSingleRow(null, "select _id from crm", 1) != null;
    }

    public static String isCrmSupportCustomFields(Context context) {
        return CrmData.get_crm_show_custom_fields();
    }

    /**
     * Comparison ignores case. A null type matches nothing and gives false.
     */
    public static boolean canAttachFileIntoCRM(String crmType) {
        boolean res = false;
        for (String type : ATTACH_FILE_CRM_TYPES) {
            if (type.equalsIgnoreCase(crmType)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Whether the campaign row is shown. In multi mode the edit screen itself looks for a logged
     * CRM of a campaign type and hides the row when there is none.
     */
    public static boolean isCampaignAllow(Context context) {
        // In multi mode the row is allowed whatever the current type.
        if (CrmData.isMultiMode()) {
            return true;
        }
        String type = getTypeOfCrm(context);
        for (String campaignType : CAMPAIGN_CRM_TYPES) {
            if (campaignType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An OAuth connection keeps its access token in the security key; an empty key means not logged.
     */
    public static boolean isOauthCRMLogged(Context context) {
        // Only presence is checked, not expiry.
        return !TextUtils.isEmpty(getCrmSecurityKey(context));
    }

    /**
     * HubSpot OAuth keeps the access token in the security key and its expiry time (ms) in the
     * login field (OauthWebViewActivity).
     */
    public static boolean isHubspotTokenValid(Context context) {
        boolean res = false;
        if (!TextUtils.isEmpty(getCrmSecurityKey(context))) {
            try {
                // The expiry is stored as text in the login field. An empty or non-numeric value,
                // as in API-key mode, gives false.
                long expired = Long.parseLong(getCrmUserName(context));
                // Valid only strictly before the stored time. refreshHubspotToken stores that time
                // 5 minutes before the real expiry.
                res = Calendar.getInstance().getTimeInMillis() < expired;
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "isHubspotTokenValid E " + e.getMessage());
            }
        }
        Log.d(LOG_TAG, "isHubspotTokenValid - " + res, 5);
        return res;
    }

    // ---- corporate licence ----

    public static String getCorporateKey(Context context) {
        return getPrefsByKey(context, PREF_CORPORATE_KEY);
    }

    /**
     * "" clears the key. A non-empty key is stored only from the screens that handle the licence
     * server's answer (BillingActivity and SocketClientTask, which runs for an activity) - the
     * code saves it there only after the server accepted it. A key handed in from anywhere else
     * (the install referrer) was never checked by the server and is not stored.
     */
    public static void saveCorporateKey(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            savePrefsByKey(context, PREF_CORPORATE_KEY, "");
        } else if (context instanceof Activity) {
            savePrefsByKey(context, PREF_CORPORATE_KEY, key);
        } else {
            Log.e(LOG_TAG, "saveCorporateKey; key not confirmed by the licence server - not saved");
        }
    }

    public static boolean isCorporateUser(Context context) {
        return !TextUtils.isEmpty(getCorporateKey(context));
    }

    /**
     * Whether the billing screen shows the corporate price page (saved by BillingActivity.updatePage).
     */
    public static boolean isBillingCorpPricePage(Context context) {
        return getBoolPrefsByKey(context, "page_corp_price");
    }

    // ---- UI ----

    /**
     * Asks which Act! variant is used: position 0 = Essentials ("actcrm"), 1 = Premium
     * ("actpremcrm"). The listener reads the checked position from the dialog's list.
     */
    public static void showDlgSelectActCrmType(Activity activity, DialogInterface.OnClickListener listener) {
        String[] items = {"Act! Essentials", "Act! Premium"};
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.select);
        // A null item listener means a tap only moves the check. Position 0 is pre-checked, so OK
        // always finds a choice.
        alert.setSingleChoiceItems(items, 0, null);
        alert.setPositiveButton(R.string.ok, listener);
        // Back cannot dismiss the dialog, so the listener always runs.
        alert.setCancelable(false);
        alert.show();
    }

    // ---- part 2: per-CRM logins, tokens, requests and URL builders ----

    // Public API hosts of the CRMs that have one fixed address (CRMs with an own address use the
    // URL the user typed). OAuth client ids and secrets are placeholders, as in OauthWebViewActivity.
    private static final String ZOHO_ACCOUNTS_URL = "https://accounts.zoho.%s/apiauthtoken/nb/create";
    /**
     * The order is the fallback try order after the stored data centre.
     */
    private static final String[] ZOHO_DOMAINS = {"com", "eu", "in"};
    private static final String SALESFORCE_OAUTH_URL = "https://%s.salesforce.com/services/oauth2/";
    private static final String SALESFORCE_CLIENT_ID = "YOUR_SALESFORCE_CLIENT_ID";
    private static final String SALESFORCE_CLIENT_SECRET = "YOUR_SALESFORCE_CLIENT_SECRET";
    private static final String NIMBLE_API_URL = "https://api.nimble.com/";
    private static final String NIMBLE_CLIENT_ID = "YOUR_NIMBLE_CLIENT_ID";
    private static final String NIMBLE_CLIENT_SECRET = "YOUR_NIMBLE_CLIENT_SECRET";
    private static final String HUBSPOT_API_URL = "https://api.hubapi.com/";
    private static final String HUBSPOT_CLIENT_ID = "YOUR_HUBSPOT_CLIENT_ID";
    private static final String HUBSPOT_CLIENT_SECRET = "YOUR_HUBSPOT_CLIENT_SECRET";
    private static final String HUBSPOT_REDIRECT_URI = "https://localhost/auth";
    private static final String BASE_API_URL = "https://api.getbase.com/";
    private static final String BASE_CLIENT_ID = "YOUR_BASE_CLIENT_ID";
    private static final String BASE_CLIENT_SECRET = "YOUR_BASE_CLIENT_SECRET";
    private static final String WORKBOOKS_API_URL = "https://secure.workbooks.com/";
    /**
     * The "common" tenant accepts accounts of any Azure AD directory, so no tenant id is needed.
     */
    private static final String MSONLINE_TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/token";
    private static final String MSDYNAMICS_CLIENT_ID = "YOUR_MSDYNAMICS_CLIENT_ID";
    private static final String GOOGLE_SHEETS_API_URL = "https://sheets.googleapis.com/v4/spreadsheets/";
    /**
     * GoogleAuthUtil.getToken takes the scope with the "oauth2:" prefix.
     */
    private static final String GOOGLE_SHEETS_SCOPE = "oauth2:https://www.googleapis.com/auth/spreadsheets";
    /**
     * Request code of the consent screen; the starting activity gets it back in onActivityResult.
     */
    private static final int GOOGLE_SHEETS_AUTH_REQUEST = 5556;
    private static final String ACT_API_URL = "https://api.act.com/act.web.api/api/";
    private static final String APPTIVO_API_URL = "https://api.apptivo.com/app/dao/";
    private static final String CLOSEIO_API_URL = "https://app.close.io/api/v1/";
    private static final String INSIGHTLY_API_URL = "https://api.insight.ly/v2.2/";
    private static final String ONEPAGE_API_URL = "https://app.onepagecrm.com/api/v3/";
    private static final String PIPEDRIVE_API_URL = "https://api.pipedrive.com/v1/";
    private static final String PIPELINEDEALS_API_URL = "https://api.pipelinedeals.com/api/v3/";
    private static final String SALESFORCEIQ_API_URL = "https://api.salesforceiq.com/v2/";
    private static final String SOLVE_API_URL = "https://secure.solve360.com/";
    private static final String PROSPERWORKS_API_URL = "https://api.prosperworks.com/developer_api/v1/";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json";
    // connect timeout (seconds) of the login running on this thread, see crmLogin
    private static final ThreadLocal<Integer> loginTimeoutSec = new ThreadLocal<Integer>();

    // region ---- shared request helpers ----

    /** Base address typed by the user: trimmed, without trailing "/", https:// when no scheme. */
    private static String crmBaseUrl(String url) {
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        if (!TextUtils.isEmpty(s) && !s.toLowerCase(Locale.US).startsWith("http"))
            s = "https://" + s;
        return s;
    }

    private static String crmBasicAuth(String user, String password) {
        // NO_WRAP keeps the value on one line; line breaks would break the header. ("key", "x")
        // gives "Basic " + Base64 of "key:x".
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    private static String crmMd5(String s) throws Exception {
        // Lowercase hex, 32 characters. It is used for the SuiteCRM password, the vTiger access
        // key and the Megaplan password.
        return crmHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String crmHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String crmJson(JSONObject body) {
        return body == null ? null : body.toString();
    }

    /** Adds query or form parameters given as "name:value" lines. */
    private static void crmAddParams(RestClient client, String params) {
        // Each line splits at its first colon only. Values may hold colons ("$filter:Name eq
        // 'a:b'"), names may not, and a value with "\n" would be split into a new line. Lines
        // without a colon, or starting with one, are dropped.
        if (TextUtils.isEmpty(params))
            return;
        for (String line : params.split("\n")) {
            int idx = line.indexOf(':');
            if (idx > 0)
                client.addParam(line.substring(0, idx), line.substring(idx + 1));
        }
    }

    /** Runs the request; {http status, body}, or null when no HTTP answer came. */
    private static String[] crmExecute(RestClient client, int method) {
        Integer timeout = loginTimeoutSec.get();
        // The value is in seconds; 15 gives 15000 ms. Null or 0 keeps RestClient's default.
        if (timeout != null && timeout > 0)
            client.setConnectTimeout(timeout * 1000);
        try {
            // Any failure of the request gives null, the same as no answer, so callers check only
            // for null.
            client.execute(method);
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmExecute; E: " + e.getMessage());
            return null;
        }
        int code = client.getResponseCode();
        // A status of 0 means no HTTP answer was read, which is treated like an exception.
        if (code == 0)
            return null;
        String response = client.getResponse();
        if (response != null)
            response = response.replaceFirst("\uFEFF", "");
        Log.d(LOG_TAG, "crmExecute; code: " + code, 5);
        // The status is kept as text, e.g. {"201", body}. res[1] may be null.
        return new String[]{"" + code, response};
    }

    /** Request with the given header name/value pairs, "name:value" params and an optional JSON body. */
    private static String[] crmRequest(String url, int method, String params, String body, String... headers) {
        RestClient client = new RestClient(url);
        // Headers are taken in name/value pairs. An odd trailing name has no value and is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2)
            client.addHeader(headers[i], headers[i + 1]);
        crmAddParams(client, params);
        if (body != null)
            client.setJSON(body);
        return crmExecute(client, method);
    }

    private static boolean crmIsOk(String[] res) {
        // Only three-character codes starting with "2" pass: "200", "201" and "204" do, "2" or
        // "20" do not.
        return res != null && res[0].startsWith("2") && res[0].length() == 3;
    }

    /**
     * The error is always logged. It goes into ErrorLog only when showError, with nulls turned
     * into "".
     */
    private static void crmLoginError(boolean showError, int code, String error, String description) {
        Log.e(LOG_TAG, "login error; code: " + code + "; " + error);
        if (showError)
            ErrorLog.set(code, error == null ? "" : error, description == null ? "" : description, false,
                    ErrorLog.TypeTask.LOGIN);
    }

    /** key when the check request answered 2xx, else "" (and the error is recorded). */
    private static String crmCheck(String[] res, String key, boolean showError) {
        if (crmIsOk(res))
            return key;
        String body = (res == null || res[1] == null) ? "" : res[1];
        // res[0] always comes from an int, so parseInt cannot throw. The body is cut to 300
        // characters, so a 1000-character error page keeps only its start.
        crmLoginError(showError, res == null ? 0 : Integer.parseInt(res[0]), "",
                body.length() > 300 ? body.substring(0, 300) : body);
        return "";
    }

    // endregion

    // region ---- login dispatcher ----

    /**
     * Logs in to (or checks the credentials of) a CRM of the given type; returns a non-empty
     * session, token or key on success and "" on failure (the reason is in ErrorLog when
     * showError). timeout is the connect timeout in seconds, 0 for the default.
     */
    public static String crmLogin(Context context, String crmType, String userName, String password, String url,
                                  String securityKey, int timeout, boolean showError) {
        // The old error is cleared first, so ErrorLog reports only this login.
        ErrorLog.Clear();
        // Set before any request of this login. Every branch below returns from inside the try, so
        // the whole login, with its requests, runs before the finally removes the timeout.
        loginTimeoutSec.set(timeout);
        final int GET = RestClient.GET_METHOD;
        try {
            // The type is matched case-insensitively. Null becomes "" and falls to default.
            String type = crmType == null ? "" : crmType.toLowerCase(Locale.US);
            switch (type) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return suiteLoginCrm(context, userName, password, url, showError);
                case "vtigercrm":
                    return vtigerCrmLogin(userName, password, url, true);
                case "zohocrm":
                    return zohoCrmCreateToken(context, userName, password);
                case "zurmocrm":
                    return zurmoCrmLogin(context, url, userName, password);
                case "bpmonline":
                    return bpmOnlineCrmLogin(context, userName, password, url);
                case "amocrm":
                    return amoCrmLogin(context, userName, password, url);
                case "highrisecrm":
                    return highriseCrmLogin(context, userName, password, url, showError);
                case "basecrm":
                    return baseCrmLogin(context, userName, password, showError);
                case "workbookscrm":
                    // A security key of digits only is a chosen database id, for example "12345".
                    // Otherwise GlobalVariables.workbooksDBId is used when it is above -1, else
                    // "", which lets workbooksCrmLogin look up the stored choice.
                    return workbooksCrmLogin(context, userName, password,
                            (securityKey != null && securityKey.matches("\\d+")) ? securityKey
                                    : (GlobalVariables.workbooksDBId > -1 ? "" + GlobalVariables.workbooksDBId : ""));
                case "msdynamicscrm":
                    return msdynamicsNewToken(context, url, userName, password, showError);
                case "salesforcecrm":
                    // With the new authorization, the security key is the refresh token; otherwise
                    // it is the Salesforce security token.
                    return Utils.isSalesForceNewAuthorize(context) ? salesForceCrmGetTokenNew(context, securityKey)
                            : salesForceCrmGetToken(context, userName, password, securityKey);
                case "nimblecrm":
                    // The password field holds the refresh token, the security key the access
                    // token.
                    return nimbleCrmLogin(context, password, securityKey, showError);
                case "googlesheet":
                    return googlesheetCrmLogin(context, url);
                case "actcrm":
                    // One contact ($top:1) is fetched only to test the token. The returned key is
                    // the token itself.
                    return crmCheck(requestToActCrm(context, password, GET, "contacts", "$top:1", null),
                            password, showError);
                case "actpremcrm":
                    return actPremAuthorize(userName, password, url, securityKey, showError);
                case "salesforceiqcrm":
                    return crmCheck(requestToSalesforceIQCrm(context, userName, password, GET, "contacts",
                            "_limit:1", null), password, showError);
                case "closeiocrm":
                    return crmCheck(requestToCloseioCrm(context, password, GET, "me/", "", null), password, showError);
                case "orocrm":
                    return crmCheck(requestToOroCrm(context, userName, password, url, GET, "user", "limit:1", null),
                            password, showError);
                case "solvecrm":
                    return crmCheck(requestToSolveCrm(context, userName, password, GET, "contacts", "limit:1", null),
                            password, showError);
                case "pipelinedealscrm":
                    return crmCheck(requestToPipelineDealsCrm(context, password, GET, "people.json", "per_page:1",
                            null), password, showError);
                case "megaplancrm": {
                    // Only AccessId is returned here; requestToMegaplanCrm gets both keys again
                    // for each request.
                    String[] keys = megaplanAuthorize(userName, password, url, showError);
                    return keys == null ? "" : keys[0];
                }
                case "apptivocrm":
                    // The user-name field is the Apptivo access key and the password the API key.
                    return crmCheck(requestToApptivoCrm(context, userName, password, GET, "v6/contacts",
                            "a:getAll\nstartIndex:0\nnumRecords:1", "", null), password, showError);
                case "capsulecrm":
                    // Capsule takes the token as the Basic user, with "x" as password.
                    return crmCheck(crmRequest(getCapsuleCrmApiUrl(url) + "users", GET, "", null,
                            "Accept", JSON_CONTENT_TYPE, "Authorization", crmBasicAuth(password, "x")), password, showError);
                case "onepagecrm":
                    return crmCheck(requestToOnePageCrm(context, userName, password, GET, "contacts.json",
                            "per_page:1", null), password, showError);
                case "pipedrivecrm":
                    return crmCheck(requestToPipedriveCrm(context, password, GET, "users/me", "", null),
                            password, showError);
                case "bitrix24": {
                    // forLog false keeps the secret code, since the request needs the real URL.
                    String hook = bitrixGetUrlWithWebhook(password, false);
                    if (TextUtils.isEmpty(hook)) {
                        crmLoginError(showError, 0, context.getString(R.string.bitrix_webhook_error), "");
                        return "";
                    }
                    // hook ends with the code and no slash, so this gives
                    // ".../rest/<id>/<code>/profile/".
                    return crmCheck(crmRequest(hook + "/profile/", GET, "", null), password, showError);
                }
                case "insightlycrm":
                    return crmCheck(requestToInsightly(context, password, GET, "Users/Me", "", ""), password, showError);
                case "hubspotcrm": {
                    String url1 = HUBSPOT_API_URL + "contacts/v1/lists/all/contacts/all";
                    // An empty security key means API-key mode. The password is then the hapikey
                    // query value, and it is what gets returned.
                    if (TextUtils.isEmpty(securityKey)) // API-key mode
                        return crmCheck(crmRequest(url1, GET, "hapikey:" + password + "\ncount:1", null),
                                password, showError);
                    String[] res = crmRequest(url1, GET, "count:1", null, "Authorization", "Bearer " + securityKey);
                    // The token is refreshed at most once, and only on 401. If the refresh fails,
                    // the 401 answer is what crmCheck reports.
                    if (res != null && "401".equals(res[0]) && refreshHubspotToken(context)) {
                        // The refresh stored a new access token in the security key. The retry and
                        // the returned value must use that one, not the parameter.
                        securityKey = CrmData.getCrmSecurityKey(context);
                        res = crmRequest(url1, GET, "count:1", null, "Authorization", "Bearer " + securityKey);
                    }
                    return crmCheck(res, securityKey, showError);
                }
                case "prosperworkscrm":
                    return crmCheck(crmRequest(PROSPERWORKS_API_URL + "account", GET, "", null,
                            "Content-Type", JSON_CONTENT_TYPE, "X-PW-AccessToken", password,
                            "X-PW-Application", "developer_api", "X-PW-UserEmail", userName), password, showError);
                default:
                    // An unknown type is only logged. Nothing is put in ErrorLog and "" is
                    // returned.
                    Log.e(LOG_TAG, "crmLogin; unknown crm type - " + crmType);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin; E: " + e.getMessage());
            // Exceptions from any branch, such as parse errors, are recorded as a login error when
            // showError.
            crmLoginError(showError, 0, "", e.getMessage());
        } finally {
            loginTimeoutSec.remove();
        }
        return "";
    }

    // endregion

    // region ---- logins and tokens ----

    /** SugarCRM/SuiteCRM REST v4.1 login; returns the session id. */
    public static String suiteLoginCrm(Context context, String userName, String password, String baseUrl,
                                       boolean showError) {
        try {
            JSONObject auth = new JSONObject().put("user_name", userName).put("password", crmMd5(password));
            JSONObject data = new JSONObject().put("user_auth", auth).put("application_name", "BCR")
                    .put("name_value_list", new JSONArray());
            RestClient client = new RestClient(getSuiteCrmApiUrl(baseUrl));
            client.addHeader("Content-Type", FORM_CONTENT_TYPE);
            // The body is form text with URL-encoded rest_data JSON. It is posted through setJSON
            // with the form content type.
            client.setJSON("method=login&input_type=json&response_type=json&rest_data="
                    + URLEncoder.encode(data.toString(), "UTF-8"));
            client.setUsedSelfSignedCertificat(true);
            String[] res = crmExecute(client, RestClient.POST_JSON_METHOD);
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            // A successful login answers with "id"; a failure gives name and description instead.
            String id = jo.optString("id");
            if (!TextUtils.isEmpty(id))
                return id;
            crmLoginError(showError, Integer.parseInt(res[0]), jo.optString("name"), jo.optString("description"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "suiteLoginCrm; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * vTiger webservice login (getchallenge + login with md5(token + access key)). Returns the
     * session name, or "sessionName userId" when onlySession is false; "" on failure.
     */
    public static String vtigerCrmLogin(String userName, String accessKey, String baseUrl, boolean onlySession) {
        try {
            String apiUrl = getVtigerCrmApiUrl(baseUrl);
            // Only hosts containing ".vtiger.com" get false. A null baseUrl throws here and ends
            // in the catch with "".
            boolean selfSigned = !baseUrl.toLowerCase(Locale.US).contains(".vtiger.com");
            RestClient client = new RestClient(apiUrl);
            client.addParam("operation", "getchallenge");
            client.addParam("username", userName);
            client.setUsedSelfSignedCertificat(selfSigned);
            String[] res = crmExecute(client, RestClient.GET_METHOD);
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            if (!jo.optBoolean("success")) {
                crmLoginError(true, Integer.parseInt(res[0]), jo.optJSONObject("error") == null ? "" :
                        jo.getJSONObject("error").optString("message"), "");
                return "";
            }
            String token = jo.getJSONObject("result").getString("token");
            client = new RestClient(apiUrl);
            client.addHeader("Content-Type", FORM_CONTENT_TYPE);
            client.addParam("operation", "login");
            client.addParam("username", userName);
            // The challenge token from the first request goes into the hash, so the two requests
            // must run in this order.
            client.addParam("accessKey", crmMd5(token + accessKey));
            client.setUsedSelfSignedCertificat(selfSigned);
            res = crmExecute(client, RestClient.POST_METHOD);
            if (res == null)
                return "";
            jo = new JSONObject(res[1]);
            if (!jo.optBoolean("success")) {
                crmLoginError(true, Integer.parseInt(res[0]), jo.optJSONObject("error") == null ? "" :
                        jo.getJSONObject("error").optString("message"), "");
                return "";
            }
            JSONObject result = jo.getJSONObject("result");
            String session = result.getString("sessionName");
            // Callers that need the user id split this at the single space.
            return onlySession ? session : session + " " + result.optString("userId");
        } catch (Exception e) {
            Log.e(LOG_TAG, "vtigerCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /** Zoho auth token: the stored one, else a new one (see zohoCrmCreateToken). */
    public static String zohoCrmLogin(Context context, String userName, String password, boolean showError) {
        // A stored token is returned without a request, so a refused token is not noticed here.
        String token = CrmData.getCrmKey(context);
        if (!TextUtils.isEmpty(token))
            return token;
        return zohoCreateToken(context, userName, password, showError);
    }

    /**
     * Creates a Zoho CRM auth token at the accounts server of the stored data centre (then the
     * others while the user is unknown there); stores the token as the CRM key and the data
     * centre as "zhdomn".
     */
    public static String zohoCrmCreateToken(Context context, String userName, String password) {
        return zohoCreateToken(context, userName, password, true);
    }

    private static String zohoCreateToken(Context context, String userName, String password, boolean showError) {
        ArrayList<String> domains = new ArrayList<String>();
        // Try order: the stored data centre first, then com, eu, in without repeats. A stored "eu"
        // gives eu, com, in.
        String stored = zohoGetTmp2Value(context, "zhdomn");
        if (!TextUtils.isEmpty(stored))
            domains.add(stored);
        for (String d : ZOHO_DOMAINS)
            if (!domains.contains(d))
                domains.add(d);
        String cause = "";
        for (String domain : domains) {
            String[] res = crmRequest(String.format(ZOHO_ACCOUNTS_URL, domain), RestClient.POST_METHOD,
                    "SCOPE:ZohoCRM/crmapi\nEMAIL_ID:" + userName + "\nPASSWORD:" + password
                            + "\nDISPLAY_NAME:BusinessCardReader", null, "Content-Type", FORM_CONTENT_TYPE);
            // With no answer, the next domain is tried, and the cause of an earlier domain is kept
            // for the error.
            if (res == null || res[1] == null)
                continue;
            // answer lines are KEY=VALUE: AUTHTOKEN, RESULT, CAUSE
            Matcher m = Pattern.compile("(?m)^AUTHTOKEN=(\\S+)").matcher(res[1]);
            // Success needs both RESULT=TRUE and an AUTHTOKEN line. A token without RESULT=TRUE is
            // ignored.
            if (res[1].contains("RESULT=TRUE") && m.find()) {
                CrmData.saveCrmKey(context, m.group(1), false);
                // The domain that issued the token is stored, so the next login tries it first.
                zohoSetTmp2Value(context, "zhdomn", domain, true);
                return m.group(1);
            }
            m = Pattern.compile("(?m)^CAUSE=(.*)$").matcher(res[1]);
            cause = m.find() ? m.group(1).trim() : "";
            // Only an unknown user moves on to the next data centre. Any other cause, such as a
            // wrong password, stops at once. After the last domain the loop ends with its cause.
            if (!"NO_SUCH_USER".equalsIgnoreCase(cause))
                break;
        }
        crmLoginError(showError, 0, cause, "");
        return "";
    }

    /** Zurmo REST login; stores "sessionId token" as the security key and returns it. */
    public static String zurmoCrmLogin(Context context, String url, String userName, String password) {
        try {
            String[] res = crmRequest(crmBaseUrl(url) + "/index.php/zurmo/api/login", RestClient.POST_METHOD, "",
                    null, "Accept", JSON_CONTENT_TYPE, "ZURMO_AUTH_USERNAME", userName,
                    "ZURMO_AUTH_PASSWORD", password, "ZURMO_API_REQUEST_TYPE", "REST");
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            if ("SUCCESS".equalsIgnoreCase(jo.optString("status"))) {
                JSONObject data = jo.getJSONObject("data");
                // The two parts are joined with one space.
                String session = data.getString("sessionId") + " " + data.getString("token");
                CrmData.saveCrmSecurityKey(context, session, false);
                return session;
            }
            crmLoginError(true, Integer.parseInt(res[0]), jo.optString("message"), "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "zurmoCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /** value of cookie name from the answer's Set-Cookie headers, "" if none */
    private static String crmCookie(RestClient client, String name) {
        String c = client.getCookies(name + "=");
        // "session_id=abc" gives "abc". No matching cookie gives "".
        return c.startsWith(name + "=") ? c.substring(name.length() + 1) : "";
    }

    /**
     * bpm'online AuthService login; stores the .ASPXAUTH cookie as the security key and the
     * BPMCSRF cookie in tmp2, returns .ASPXAUTH.
     */
    public static String bpmOnlineCrmLogin(Context context, String userName, String password, String url) {
        try {
            RestClient client = new RestClient(crmBaseUrl(url) + "/ServiceModel/AuthService.svc/Login");
            client.addHeader("Content-Type", JSON_CONTENT_TYPE);
            client.setJSON(new JSONObject().put("UserName", userName).put("UserPassword", password));
            String[] res = crmExecute(client, RestClient.POST_JSON_METHOD);
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            String aspxAuth = crmCookie(client, ".ASPXAUTH");
            // Code 0 means success. A missing Code reads as -1 and counts as failure, as does a
            // missing cookie.
            if (jo.optInt("Code", -1) == 0 && !TextUtils.isEmpty(aspxAuth)) {
                CrmData.saveCrmSecurityKey(context, aspxAuth, false);
                // This replaces the whole tmp2 field with the bare cookie value. getTmp2Value then
                // finds no keys for this connection.
                CrmData.setTmp2Field(crmCookie(client, "BPMCSRF"), true);
                return aspxAuth;
            }
            crmLoginError(true, Integer.parseInt(res[0]), jo.optString("Message"), "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "bpmOnlineCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /** amoCRM login by e-mail and API key; stores the session_id cookie as the CRM key and returns it. */
    public static String amoCrmLogin(Context context, String login, String apiKey, String domain) {
        try {
            RestClient client = new RestClient(crmBaseUrl(domain) + "/private/api/auth.php?type=json");
            client.addHeader("Content-Type", FORM_CONTENT_TYPE);
            client.addParam("USER_LOGIN", login);
            client.addParam("USER_HASH", apiKey);
            String[] res = crmExecute(client, RestClient.POST_METHOD);
            if (res == null)
                return "";
            // A missing "response" object throws into the catch, so no ErrorLog entry is made.
            JSONObject jo = new JSONObject(res[1]).getJSONObject("response");
            String session = crmCookie(client, "session_id");
            if (jo.optBoolean("auth") && !TextUtils.isEmpty(session)) {
                CrmData.saveCrmKey(context, session, false);
                return session;
            }
            crmLoginError(true, Integer.parseInt(res[0]), jo.optString("error"), "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "amoCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /** Highrise: reads the user's API token from me.xml (Basic user:password). */
    public static String highriseCrmLogin(Context context, String userName, String password, String baseUrl,
                                          boolean showError) {
        String[] res = crmRequest(getHighriseCrmApiUrl(baseUrl, "me.xml"), RestClient.GET_METHOD, "", null,
                "Authorization", crmBasicAuth(userName, password));
        if (res != null && "200".equals(res[0]) && res[1] != null) {
            // The first <token> element is taken. Other statuses, or a body without one, give the
            // authorization error.
            Matcher m = Pattern.compile("<token>([^<]+)</token>").matcher(res[1]);
            if (m.find())
                return m.group(1).trim();
        }
        crmLoginError(showError, res == null ? 0 : Integer.parseInt(res[0]),
                context.getString(R.string.autorization_error), "");
        return "";
    }

    /** Base CRM OAuth password grant; stores the access token as the CRM key and returns it. */
    public static String baseCrmLogin(Context context, String userName, String password, boolean showError) {
        try {
            String[] res = crmRequest(BASE_API_URL + "oauth2/token", RestClient.POST_METHOD,
                    "grant_type:password\nusername:" + userName + "\npassword:" + password + "\nscope:read write",
                    null, "Content-Type", FORM_CONTENT_TYPE,
                    "Authorization", crmBasicAuth(BASE_CLIENT_ID, BASE_CLIENT_SECRET));
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            String token = jo.optString("access_token");
            if (crmIsOk(res) && !TextUtils.isEmpty(token)) {
                CrmData.saveCrmKey(context, token, false);
                return token;
            }
            crmLoginError(showError, Integer.parseInt(res[0]), jo.optString("error"), jo.optString("error_description"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "baseCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Workbooks login. dbId "" uses the database chosen before (security key holding only the id,
     * else db_id of the stored key). On success stores the key JSON {session_id, token, db_id, id}
     * and returns the session id. When a database must be chosen, stores the databases JSON array
     * ([{"id":..,"name":..}]) as the security key for Utils.workbooksSelectDBAlterDlg.
     */
    public static String workbooksCrmLogin(Context context, String userName, String password, String dbId) {
        try {
            // The dbId order is: the argument, then a security key of digits only (the earlier
            // choice), then db_id of the stored key JSON. "" leaves logical_database_id out.
            if (TextUtils.isEmpty(dbId)) {
                String secKey = CrmData.getCrmSecurityKey(context);
                if (secKey != null && secKey.matches("\\d+"))
                    dbId = secKey;
                else {
                    try {
                        dbId = "" + new JSONObject(CrmData.getCrmKey(context)).getInt("db_id");
                    } catch (Exception e) {
                        dbId = "";
                    }
                }
            }
            RestClient client = new RestClient(WORKBOOKS_API_URL + "login.api");
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            client.addParam("username", userName);
            client.addParam("password", password);
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            client.addParam("json", "pretty");
            if (!TextUtils.isEmpty(dbId))
                client.addParam("logical_database_id", dbId);
            String[] res = crmExecute(client, RestClient.POST_METHOD);
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            String token = jo.optString("authenticity_token");
            if ("200".equals(res[0]) && !TextUtils.isEmpty(token)) {
                // The session id comes from the JSON; the Workbooks-Session cookie is the
                // fallback.
                String session = jo.optString("session_id", crmCookie(client, "Workbooks-Session"));
                JSONObject key = new JSONObject().put("session_id", session).put("token", token)
                        .put("db_id", jo.optInt("database_id", TextUtils.isEmpty(dbId) ? 0 : Integer.parseInt(dbId)))
                        .put("id", jo.optInt("user_id"));
                CrmData.saveCrmKey(context, key.toString(), false);
                return session;
            }
            JSONArray databases = jo.optJSONArray("databases");
            // The list is stored only when there is more than one database. With a single database
            // the previous security key stays.
            if (databases != null && databases.length() > 1)
                CrmData.saveCrmSecurityKey(context, databases.toString(), false);
            crmLoginError(true, Integer.parseInt(res[0]), jo.optString("failure_message", jo.optString("failure_reason")), "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "workbooksCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    /** scheme://host of the Dynamics address: the OAuth resource and the OData base. */
    private static String msdynamicsBaseUrl(String url) {
        try {
            URL u = new URL(crmBaseUrl(url));
            return u.getProtocol() + "://" + u.getAuthority();
        } catch (Exception e) {
            // A value URL cannot parse falls back to the trimmed base address.
            return crmBaseUrl(url);
        }
    }

    /** New MS Dynamics access token (Azure AD password grant); stored as the security key. */
    private static String msdynamicsNewToken(Context context, String url, String userName, String password,
                                             boolean showError) {
        try {
            String[] res = crmRequest(MSONLINE_TOKEN_URL, RestClient.POST_METHOD,
                    "grant_type:password\nresource:" + msdynamicsBaseUrl(url) + "\nclient_id:" + MSDYNAMICS_CLIENT_ID
                            + "\nusername:" + userName + "\npassword:" + password, null,
                    "Content-Type", FORM_CONTENT_TYPE);
            if (res == null)
                return "";
            JSONObject jo = new JSONObject(res[1]);
            String token = jo.optString("access_token");
            if (crmIsOk(res) && !TextUtils.isEmpty(token)) {
                CrmData.saveCrmSecurityKey(context, token, false);
                return token;
            }
            crmLoginError(showError, Integer.parseInt(res[0]), jo.optString("error"), jo.optString("error_description"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsNewToken; E: " + e.getMessage());
        }
        return "";
    }

    /** MS Dynamics key: the stored one (bearer token or cookie JSON), else a new token. */
    public static String msdynamicsCrmGetToken(Context context, String userName, String password, String url,
                                               boolean showError) {
        String key = CrmData.getCrmSecurityKey(context);
        if (!TextUtils.isEmpty(key))
            return key;
        return msdynamicsNewToken(context, url, userName, password, showError);
    }

    /**
     * Logs in again against the constant base address (scheme://host) of the Dynamics URL and
     * returns the new key; the old key when the login fails (so the caller does not repeat).
     */
    public static String getMsdynamicsCrmConstantBaseUrl(Context context, String url, String userName,
                                                         String password, boolean showError) {
        String key = msdynamicsNewToken(context, url, userName, password, showError);
        return TextUtils.isEmpty(key) ? CrmData.getCrmSecurityKey(context) : key;
    }

    /** Adds every name/value of the cookie JSON to the request; false when there is none. */
    public static boolean msdynamicsFillCookiesFromJson(RestClient client, JSONObject cookies) {
        if (client == null || cookies == null || cookies.length() == 0)
            return false;
        Iterator<String> names = cookies.keys();
        while (names.hasNext()) {
            String name = names.next();
            String value = cookies.optString(name);
            // An empty value ends with false. Cookies added before it stay on the client.
            if (TextUtils.isEmpty(value))
                return false;
            client.addCookies(name, value);
        }
        return true;
    }

    /** sandbox refresh tokens are kept as {"refresh_token":..} (IntroActivity2CrmSalesForce) */
    private static String[] salesForceRefreshTokenAndHost(String securityKey) {
        try {
            // A key that parses as {"refresh_token":..} is a sandbox token and goes to host
            // "test". Any other text is taken as the refresh token itself for host "login".
            return new String[]{new JSONObject(securityKey).getString("refresh_token"), "test"};
        } catch (Exception e) {
            return new String[]{securityKey, "login"};
        }
    }

    private static String salesForceSaveToken(Context context, String[] res, boolean showError) throws Exception {
        if (res == null)
            return "";
        JSONObject jo = new JSONObject(res[1]);
        String token = jo.optString("access_token");
        if (crmIsOk(res) && !TextUtils.isEmpty(token)) {
            // The argument order is url, user, password, CRM key, security key. The instance URL
            // becomes the CRM URL and the access token the CRM key.
            CrmData.saveCrmAccountInfo(context, jo.optString("instance_url"), "", "", token, "", false);
            return token;
        }
        crmLoginError(showError, Integer.parseInt(res[0]), jo.optString("error"), jo.optString("error_description"));
        return "";
    }

    /**
     * Salesforce username-password flow (password + security token); stores the instance URL as
     * the CRM URL and the access token as the CRM key, returns the token.
     */
    public static String salesForceCrmGetToken(Context context, String userName, String password,
                                               String securityKey) {
        try {
            String[] res = crmRequest(String.format(SALESFORCE_OAUTH_URL, "login") + "token", RestClient.POST_METHOD,
                    "grant_type:password\nclient_id:" + SALESFORCE_CLIENT_ID + "\nclient_secret:"
                            + SALESFORCE_CLIENT_SECRET + "\nusername:" + userName + "\npassword:" + password
                            + (securityKey == null ? "" : securityKey), null, "Content-Type", FORM_CONTENT_TYPE);
            return salesForceSaveToken(context, res, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesForceCrmGetToken; E: " + e.getMessage());
        }
        return "";
    }

    /** Salesforce refresh-token flow (security key = refresh token); stores and returns the new access token. */
    public static String salesForceCrmGetTokenNew(Context context, String securityKey) {
        if (TextUtils.isEmpty(securityKey))
            return "";
        try {
            String[] rt = salesForceRefreshTokenAndHost(securityKey);
            String[] res = crmRequest(String.format(SALESFORCE_OAUTH_URL, rt[1]) + "token", RestClient.POST_METHOD,
                    "grant_type:refresh_token\nclient_id:" + SALESFORCE_CLIENT_ID + "\nrefresh_token:" + rt[0],
                    null, "Content-Type", FORM_CONTENT_TYPE);
            return salesForceSaveToken(context, res, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesForceCrmGetTokenNew; E: " + e.getMessage());
        }
        return "";
    }

    /** Revokes the Salesforce refresh token (new auth) or access token, in the background. */
    public static void salesForceCrmRevokeToken(Context context) {
        // The new authorization revokes the refresh token from the security key; the old one
        // revokes the access token from the CRM key.
        final String[] rt = Utils.isSalesForceNewAuthorize(context)
                ? salesForceRefreshTokenAndHost(CrmData.getCrmSecurityKey(context))
                : new String[]{CrmData.getCrmKey(context), "login"};
        if (TextUtils.isEmpty(rt[0]))
            return;
        // rt was read before the thread starts, so clearing the stored tokens right after this
        // call does not change what is revoked. The answer is not checked.
        new Thread(new Runnable() {
            public void run() {
                crmRequest(String.format(SALESFORCE_OAUTH_URL, rt[1]) + "revoke", RestClient.POST_METHOD,
                        "token:" + rt[0], null, "Content-Type", FORM_CONTENT_TYPE);
            }
        }).start();
    }

    /**
     * Nimble: checks the access token (security key) and refreshes it once when it is refused;
     * returns the working access token.
     */
    public static String nimbleCrmLogin(Context context, String refreshToken, String accessToken, boolean showError) {
        String[] res = crmRequest(NIMBLE_API_URL + "api/v1/myself", RestClient.GET_METHOD, "", null,
                "Accept", JSON_CONTENT_TYPE, "Authorization", "Bearer " + accessToken);
        // The refresh is tried only on a 401 and only with a stored refresh token. There is one
        // retry, with the access token that nimbleRefresh just saved.
        if (res != null && "401".equals(res[0]) && !TextUtils.isEmpty(refreshToken) && nimbleRefresh(context)) {
            accessToken = CrmData.getCrmSecurityKey(context);
            res = crmRequest(NIMBLE_API_URL + "api/v1/myself", RestClient.GET_METHOD, "", null,
                    "Accept", JSON_CONTENT_TYPE, "Authorization", "Bearer " + accessToken);
        }
        return crmCheck(res, accessToken, showError);
    }

    /** OAuth refresh of Nimble (password = refresh token, security key = access token). */
    public static boolean nimbleRefresh(Context context) {
        try {
            String[] res = crmRequest(NIMBLE_API_URL + "oauth/token", RestClient.POST_METHOD,
                    "grant_type:refresh_token\nrefresh_token:" + CrmData.getCrmPassword(context) + "\nclient_id:"
                            + NIMBLE_CLIENT_ID + "\nclient_secret:" + NIMBLE_CLIENT_SECRET, null,
                    "Content-Type", FORM_CONTENT_TYPE);
            if (!crmIsOk(res))
                return false;
            JSONObject jo = new JSONObject(res[1]);
            // Argument order is url, user, password, CRM key, security key. The new refresh token
            // goes in the password and the access token in the security key.
            CrmData.saveCrmAccountInfo(context, "", "", jo.optString("refresh_token"), "",
                    jo.getString("access_token"), false);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "nimbleRefresh; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * OAuth refresh of HubSpot (user name = expiry in ms, password = refresh token, security key =
     * access token), stored the way OauthWebViewActivity stores the first tokens.
     */
    public static boolean refreshHubspotToken(Context context) {
        try {
            String[] res = crmRequest(HUBSPOT_API_URL + "oauth/v1/token", RestClient.POST_METHOD,
                    "grant_type:refresh_token\nclient_id:" + HUBSPOT_CLIENT_ID + "\nclient_secret:"
                            + HUBSPOT_CLIENT_SECRET + "\nredirect_uri:" + HUBSPOT_REDIRECT_URI + "\nrefresh_token:"
                            + CrmData.getCrmPassword(context), null, "Content-Type", FORM_CONTENT_TYPE);
            if (!crmIsOk(res))
                return false;
            JSONObject jo = new JSONObject(res[1]);
            // The expiry is stored 5 minutes early so a token is renewed before the server refuses
            // it. With expires_in 21600, it is now + 21,600,000 - 300,000 = now + 21,300,000 ms.
            // If expires_in is missing, the expiry lies 5 minutes in the past. The 1000L keeps the
            // product in long; an int would overflow above 2,147,483 s.
            long expired = System.currentTimeMillis() - 5 * 60 * 1000 + jo.optInt("expires_in", 0) * 1000L;
            // The expiry is written into the user-name field, where isHubspotTokenValid parses it.
            CrmData.saveCrmAccountInfo(context, "", "" + expired, jo.optString("refresh_token"), "",
                    jo.getString("access_token"), false);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshHubspotToken; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Revokes the OAuth refresh token of the current OAuth CRM in the background (HubSpot has a
     * revoke endpoint; Nimble and Infusionsoft tokens just expire once the caller clears them).
     */
    public static void oauthCrmRevokeToken(Context context) {
        final String type = getTypeOfCrm(context);
        final String refreshToken = CrmData.getCrmPassword(context);
        // Only HubSpot has a revoke request here. Every other type, or an empty refresh token,
        // returns without one.
        if (!"hubspotcrm".equalsIgnoreCase(type) || TextUtils.isEmpty(refreshToken)) {
            Log.d(LOG_TAG, "oauthCrmRevokeToken; no revoke endpoint for " + type, 5);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The token is part of the path, so it is URL-encoded.
                    crmRequest(HUBSPOT_API_URL + "oauth/v1/refresh-tokens/" + URLEncoder.encode(refreshToken, "UTF-8"),
                            RestClient.DELETE_METHOD, "", null);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "oauthCrmRevokeToken; E: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Google OAuth token for the Sheets API of the app's Google account; with askUser a needed
     * consent screen is started from an Activity context.
     */
    public static String getGoogleSheetToken(Context context, boolean askUser) {
        String email = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email))
            return "";
        try {
            // GoogleAuthUtil.getToken blocks on the network and throws when called on the main
            // thread. That exception lands in the generic catch and gives "".
            String token = GoogleAuthUtil.getToken(context, email, GOOGLE_SHEETS_SCOPE);
            return token == null ? "" : token;
        } catch (UserRecoverableAuthException e) {
            Log.e(LOG_TAG, "getGoogleSheetToken; consent needed");
            // Consent can be started only with askUser and an Activity context. The result arrives
            // with GOOGLE_SHEETS_AUTH_REQUEST, and this call still returns "".
            if (askUser && context instanceof Activity)
                ((Activity) context).startActivityForResult(e.getIntent(), GOOGLE_SHEETS_AUTH_REQUEST);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGoogleSheetToken; E: " + e.getMessage());
        }
        return "";
    }

    /** Test of a Google Sheet connection: token plus read access to the spreadsheet. */
    public static String googlesheetCrmLogin(Context context, String sheetUrl) {
        String id = getGooglesheetIdFromUrl(sheetUrl);
        if (TextUtils.isEmpty(id)) {
            crmLoginError(true, 0, context.getString(R.string.url_invalid), "");
            return "";
        }
        String token = getGoogleSheetToken(context, true);
        if (TextUtils.isEmpty(token)) {
            crmLoginError(true, 0, context.getString(R.string.g_sheet_auth_error), "");
            return "";
        }
        String[] res = getGoogleSheetProperty(id, token);
        if (res != null && "200".equals(res[0]))
            return token;
        // A Sheets error body gives a detailed ErrorLog entry; without one, the generic auth error
        // is recorded.
        if (!tryProcessErrorGoogleSheet(res, ErrorLog.TypeTask.LOGIN))
            crmLoginError(true, 0, context.getString(R.string.g_sheet_auth_error), "");
        return "";
    }

    // endregion

    // region ---- per-CRM requests ----

    public static String[] requestToActCrm(Context context, String password, int method, String extUrl, String params,
                                           JSONObject body) {
        // For Act! Essentials the password is the bearer token.
        return crmRequest(ACT_API_URL + extUrl, method, params, crmJson(body), "Content-Type", JSON_CONTENT_TYPE,
                "Accept", JSON_CONTENT_TYPE, "Authorization", "Bearer " + password);
    }

    /** Act! Web API token: GET act.web.api/authorize with Basic auth and the database name. */
    private static String actPremAuthorize(String userName, String password, String baseUrl, String db,
                                           boolean showError) {
        String[] res = crmRequest(crmBaseUrl(baseUrl) + "/act.web.api/authorize", RestClient.GET_METHOD, "", null,
                "Authorization", crmBasicAuth(userName, password), "Act-Database-Name", db == null ? "" : db);
        // The token comes as the whole body, possibly as a quoted JSON string. "\"abc\"" becomes
        // abc.
        if (res != null && "200".equals(res[0]) && !TextUtils.isEmpty(res[1]))
            return res[1].trim().replace("\"", "");
        crmLoginError(showError, res == null ? 0 : Integer.parseInt(res[0]), "", res == null ? "" : res[1]);
        return "";
    }

    /**
     * Act! Premium (Act! Web API at the user's address): bearer token cached as the CRM key and
     * renewed once on 401 (isRepeat = the renewed try); a non-empty note is added to the created
     * contact.
     */
    public static String[] requestToActPremCrm(Context context, String userName, String password, String baseUrl,
                                               String db, int method, String extUrl, String note, JSONObject body,
                                               boolean isRepeat) {
        // isRepeat skips the cached key, so the retry after a 401 always authorizes again. The
        // second call passes true, which caps retries at one.
        String token = isRepeat ? "" : CrmData.getCrmKey(context);
        if (TextUtils.isEmpty(token)) {
            token = actPremAuthorize(userName, password, baseUrl, db, true);
            if (TextUtils.isEmpty(token))
                return null;
            CrmData.saveCrmKey(context, token, false);
        }
        String apiUrl = crmBaseUrl(baseUrl) + "/act.web.api/";
        String[] res = crmRequest(apiUrl + extUrl, method, "", crmJson(body), "Content-Type", JSON_CONTENT_TYPE,
                "Accept", JSON_CONTENT_TYPE, "Authorization", "Bearer " + token);
        // Only the first try may recurse; a 401 on the retry is returned as it is.
        if (res != null && "401".equals(res[0]) && !isRepeat)
            return requestToActPremCrm(context, userName, password, baseUrl, db, method, extUrl, note, body, true);
        // The note is added only after a 201 with an id. A failed note is logged only and leaves
        // the returned answer unchanged.
        if (res != null && "201".equals(res[0]) && !TextUtils.isEmpty(note)) {
            try {
                String id = new JSONObject(res[1]).getString("id");
                JSONObject jsNote = new JSONObject().put("noteText", note)
                        .put("contacts", new JSONArray().put(new JSONObject().put("id", id)));
                crmRequest(apiUrl + "api/notes", RestClient.POST_JSON_METHOD, "", jsNote.toString(),
                        "Content-Type", JSON_CONTENT_TYPE, "Authorization", "Bearer " + token);
            } catch (Exception e) {
                Log.e(LOG_TAG, "requestToActPremCrm; note E: " + e.getMessage());
            }
        }
        return res;
    }

    /** Apptivo DAO request: action holds "name:value" lines ("a:createLead"), the body goes in objectName. */
    public static String[] requestToApptivoCrm(Context context, String accessKey, String apiKey, int method,
                                               String extUrl, String action, String objectName, JSONObject body) {
        RestClient client = new RestClient(getApptivoCrmApiUrl() + extUrl);
        crmAddParams(client, action);
        // The whole body goes as one parameter named objectName. The keys are added after the
        // action params.
        if (body != null && !TextUtils.isEmpty(objectName))
            client.addParam(objectName, body.toString());
        client.addParam("apiKey", apiKey);
        client.addParam("accessKey", accessKey);
        return crmExecute(client, method);
    }

    public static String[] requestToCloseioCrm(Context context, String apiKey, int method, String extUrl,
                                               String params, JSONObject body) {
        // The API key is the Basic user with an empty password, i.e. Base64 of "key:".
        return crmRequest(CLOSEIO_API_URL + extUrl, method, params, crmJson(body), "Content-Type", JSON_CONTENT_TYPE,
                "Authorization", crmBasicAuth(apiKey, ""));
    }

    /** Insightly v2.2: the API key alone, Base64-encoded, is the Basic credential. */
    public static String[] requestToInsightly(Context context, String apiKey, int method, String url, String params,
                                              String jsonBody) {
        // There is no colon and no password: Base64 of the key alone.
        return crmRequest(INSIGHTLY_API_URL + url, method, params, TextUtils.isEmpty(jsonBody) ? null : jsonBody,
                "Content-Type", "application/json;charset=UTF-8", "Authorization",
                "Basic " + Base64.encodeToString(apiKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /** Megaplan API v1 authorize: {AccessId, SecretKey} or null. */
    private static String[] megaplanAuthorize(String login, String password, String personalUrl, boolean showError) {
        try {
            // The password is sent as its MD5 hex, not as typed.
            String[] res = crmRequest(crmBaseUrl(personalUrl) + "/BumsCommonApiV01/User/authorize.api",
                    RestClient.GET_METHOD, "Login:" + login + "\nPassword:" + crmMd5(password), null,
                    "Accept", JSON_CONTENT_TYPE);
            if (res == null)
                return null;
            JSONObject jo = new JSONObject(res[1]);
            JSONObject status = jo.optJSONObject("status");
            if (status != null && "ok".equalsIgnoreCase(status.optString("code"))) {
                JSONObject data = jo.getJSONObject("data");
                return new String[]{data.getString("AccessId"), data.getString("SecretKey")};
            }
            crmLoginError(showError, Integer.parseInt(res[0]), status == null ? "" : status.optString("message"), "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "megaplanAuthorize; E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Megaplan request signed with the keys of a fresh authorize: X-Authorization =
     * AccessId:Base64(hex(HMAC-SHA1(SecretKey, method\n\ncontent type\ndate\nhost+uri))); body is
     * "name=value&..." sent as form fields.
     */
    public static String[] requestToMegaplanCrm(Context context, String autologin, String userPass,
                                                String personalUrl, String url, int method, String body) {
        // Every Megaplan request authorizes first, so each call costs two round trips.
        String[] keys = megaplanAuthorize(autologin, userPass, personalUrl, true);
        if (keys == null)
            return null;
        try {
            URL u = new URL(url);
            // Locale.US keeps day and month names in English whatever the device language. The
            // formatted string is both signed and sent, so it is built only once.
            String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
            String contentType = "application/x-www-form-urlencoded";
            // The lines are the method, an empty line, content type, date, then host plus path and
            // query (getFile). Any method other than GET is signed as "POST". The same date string
            // must go into the Date header.
            String toSign = (method == RestClient.GET_METHOD ? "GET" : "POST") + "\n\n" + contentType + "\n" + date
                    + "\n" + u.getHost() + u.getFile();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keys[1].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The signature is Base64 of the lowercase hex text of the HMAC, not of the raw 20
            // digest bytes.
            String signature = Base64.encodeToString(
                    crmHex(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            RestClient client = new RestClient(url);
            client.addHeader("Date", date);
            client.addHeader("Accept", JSON_CONTENT_TYPE);
            client.addHeader("Content-Type", contentType);
            client.addHeader("X-Authorization", keys[0] + ":" + signature);
            if (!TextUtils.isEmpty(body)) {
                // Body pairs are URL-decoded, then added again as form params. A pair without "="
                // or with an empty name is skipped.
                for (String pair : body.split("&")) {
                    int idx = pair.indexOf('=');
                    if (idx > 0)
                        client.addParam(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                                URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
            return crmExecute(client, method);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToMegaplanCrm; E: " + e.getMessage());
        }
        return null;
    }

    /** OnePageCRM API v3: Basic user id : API key. */
    public static String[] requestToOnePageCrm(Context context, String userName, String password, int method,
                                               String baseUrl, String params, JSONObject body) {
        return crmRequest(ONEPAGE_API_URL + baseUrl, method, params, crmJson(body), "Content-Type", JSON_CONTENT_TYPE,
                "Authorization", crmBasicAuth(userName, password));
    }

    /**
     * OroCRM REST API (collections are plural: "lead" goes to .../leads) with WSSE authentication
     * (PasswordDigest = Base64(SHA1(nonce + created + API key))).
     */
    public static String[] requestToOroCrm(Context context, String userName, String apiKey, String url, int method,
                                           String extUrl, String params, JSONObject body) {
        try {
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            // The 16 random bytes become 32 hex characters. The digest uses this hex text, and the
            // header carries Base64 of the same text, so both must use one nonce string.
            String nonce = crmHex(nonceBytes);
            // Created is formatted in UTC with a literal "+00:00", so the stamp and the zone shown
            // always agree.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = sdf.format(new Date());
            String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((nonce + created + apiKey).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            String wsse = String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
                    userName, digest, Base64.encodeToString(nonce.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    created);
            // The collection name must be plural: "lead" becomes "leads", while any name already
            // ending in "s" is kept as it is.
            String path = extUrl.endsWith("s") ? extUrl : extUrl + "s";
            return crmRequest(crmBaseUrl(url) + "/api/rest/latest/" + path, method, params, crmJson(body),
                    "Content-Type", JSON_CONTENT_TYPE, "Accept", JSON_CONTENT_TYPE,
                    "Authorization", "WSSE profile=\"UsernameToken\"", "X-WSSE", wsse);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToOroCrm; E: " + e.getMessage());
        }
        return null;
    }

    /** Pipedrive API v1: api_token query parameter; params are "name:value" lines (e.g. "term:Acme"). */
    public static String[] requestToPipedriveCrm(Context context, String apiToken, int method, String extUrl,
                                                 String params, JSONObject body) {
        // api_token is always the first line; caller params follow.
        return crmRequest(PIPEDRIVE_API_URL + extUrl, method,
                "api_token:" + apiToken + (TextUtils.isEmpty(params) ? "" : "\n" + params), crmJson(body),
                "Content-Type", JSON_CONTENT_TYPE);
    }

    /** PipelineDeals API v3: api_key query parameter. */
    public static String[] requestToPipelineDealsCrm(Context context, String apiKey, int method, String extUrl,
                                                     String params, JSONObject body) {
        return crmRequest(PIPELINEDEALS_API_URL + extUrl, method,
                "api_key:" + apiKey + (TextUtils.isEmpty(params) ? "" : "\n" + params), crmJson(body),
                "Content-Type", JSON_CONTENT_TYPE);
    }

    /** SalesforceIQ API v2: Basic API key : API secret (the user-name field holds the secret). */
    public static String[] requestToSalesforceIQCrm(Context context, String apiSecret, String apiKey, int method,
                                                    String extUrl, String params, JSONObject body) {
        // The first parameter (the user-name field) is the secret and goes second in the Basic
        // pair, key:secret.
        return crmRequest(SALESFORCEIQ_API_URL + extUrl, method, params, crmJson(body), "Content-Type",
                JSON_CONTENT_TYPE, "Accept", JSON_CONTENT_TYPE, "Authorization", crmBasicAuth(apiKey, apiSecret));
    }

    /** Solve360: Basic user e-mail : API token, JSON. */
    public static String[] requestToSolveCrm(Context context, String userKey, String apiKey, int method, String extUrl,
                                             String params, JSONObject body) {
        return crmRequest(SOLVE_API_URL + extUrl, method, params, crmJson(body), "Content-Type", JSON_CONTENT_TYPE,
                "Accept", JSON_CONTENT_TYPE, "Authorization", crmBasicAuth(userKey, apiKey));
    }

    /** Id of the record of a bpm'online lookup collection whose field equals value ("" if none). */
    public static String getIdByNameForCollectionInBpmOnlineCrm(String userName, String password, String baseUrl,
                                                                String collection, String fieldName, String value) {
        String[] res = crmRequest(getBpmOnlineCrmApiServiceUrl(baseUrl) + collection, RestClient.GET_METHOD,
                "$select:Id\n$filter:" + fieldName + " eq '" + value.replace("'", "''") + "'", null,
                "Accept", "application/json;odata=verbose", "Authorization", crmBasicAuth(userName, password));
        try {
            if (res != null && "200".equals(res[0])) {
                // The verbose OData answer wraps the records in d.results. With no match, "" is
                // returned.
                JSONArray results = new JSONObject(res[1]).getJSONObject("d").getJSONArray("results");
                if (results.length() > 0)
                    return results.getJSONObject(0).optString("Id");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getIdByNameForCollectionInBpmOnlineCrm; E: " + e.getMessage());
        }
        return "";
    }

    /** Creates a record {fieldName: value} in a bpm'online lookup collection; returns its Id ("" on failure). */
    public static String createIdByNameForCollectionInBpmOnlineCrm(String userName, String password, String baseUrl,
                                                                   String collection, String fieldName, String value) {
        try {
            String[] res = crmRequest(getBpmOnlineCrmApiServiceUrl(baseUrl) + collection, RestClient.POST_JSON_METHOD,
                    "", new JSONObject().put(fieldName, value).toString(),
                    "Content-Type", "application/json;odata=verbose", "Accept", "application/json;odata=verbose",
                    "Authorization", crmBasicAuth(userName, password));
            // Any 2xx, normally 201, counts; the new record sits in d.
            if (crmIsOk(res))
                return new JSONObject(res[1]).getJSONObject("d").optString("Id");
        } catch (Exception e) {
            Log.e(LOG_TAG, "createIdByNameForCollectionInBpmOnlineCrm; E: " + e.getMessage());
        }
        return "";
    }

    /** Google Sheets API v4 request with the OAuth token. */
    public static String[] getGoogleSheetResponse(String url, int method, String token, String params, String body) {
        // An empty body is sent as none.
        return crmRequest(url, method, params, TextUtils.isEmpty(body) ? null : body, "Content-Type",
                JSON_CONTENT_TYPE, "Authorization", "Bearer " + token);
    }

    /** Spreadsheet metadata (sheets[].properties) of the spreadsheet. */
    public static String[] getGoogleSheetProperty(String spreadsheetId, String token) {
        return getGoogleSheetResponse(GOOGLE_SHEETS_API_URL + spreadsheetId, RestClient.GET_METHOD, token,
                "fields:sheets.properties", "");
    }

    /** Records the error of a Sheets API answer ({"error":{code,message,status}}); false if there is none. */
    public static boolean tryProcessErrorGoogleSheet(String[] response, ErrorLog.TypeTask task) {
        if (response == null || TextUtils.isEmpty(response[1]))
            return false;
        try {
            JSONObject error = new JSONObject(response[1]).getJSONObject("error");
            String message = error.optString("message");
            // An error object without a message is not recorded and gives false.
            if (TextUtils.isEmpty(message))
                return false;
            ErrorLog.set(error.optInt("code", 0), error.optString("status"), message, true, task);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "tryProcessErrorGoogleSheet; E: " + e.getMessage());
        }
        return false;
    }

    // endregion

    // region ---- URL builders ----

    /** SugarCRM / SuiteCRM REST v4.1 endpoint. */
    public static String getSuiteCrmApiUrl(String baseUrl) {
        return crmBaseUrl(baseUrl) + "/service/v4_1/rest.php";
    }

    public static String getVtigerCrmApiUrl(String baseUrl) {
        return crmBaseUrl(baseUrl) + "/webservice.php";
    }

    /** bpm'online OData service; collection names are appended. */
    public static String getBpmOnlineCrmApiServiceUrl(String baseUrl) {
        return crmBaseUrl(baseUrl) + "/0/ServiceModel/EntityDataService.svc/";
    }

    public static String getHighriseCrmApiUrl(String baseUrl, String resource) {
        return crmBaseUrl(baseUrl) + "/" + resource;
    }

    /** Capsule API of the account address; resources ("person") are appended. */
    public static String getCapsuleCrmApiUrl(String personalUrl) {
        return crmBaseUrl(personalUrl) + "/api/";
    }

    public static String getApptivoCrmApiUrl() {
        return APPTIVO_API_URL;
    }

    public static String getSalesForceCrmApiSaveUrl(String instanceUrl, String path) {
        // One leading "/" of the path is dropped, so "/services/data" joins the base with a single
        // slash.
        return crmBaseUrl(instanceUrl) + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Bitrix24 REST base "https://portal/rest/<user id>/<code>" of an inbound webhook URL (""
     * when it is not one); forLog hides the secret code.
     */
    public static String bitrixGetUrlWithWebhook(String webhook, boolean forLog) {
        Matcher m = Pattern.compile("^(https?://[^/\\s]+/rest/\\d+/)([^/\\s]+)").matcher(webhook == null ? "" : webhook.trim());
        if (!m.find())
            return "";
        return m.group(1) + (forLog ? "***" : m.group(2));
    }

    /** User id part of a Bitrix24 webhook URL ("" when it is not one). */
    public static String bitrixGetUserIdFromWebhook(String webhook) {
        Matcher m = Pattern.compile("^https?://[^/\\s]+/rest/(\\d+)/").matcher(webhook == null ? "" : webhook.trim());
        return m.find() ? m.group(1) : "";
    }

    /** Spreadsheet id of a Google Sheets URL (".../spreadsheets/d/<id>/..."), "" if none. */
    public static String getGooglesheetIdFromUrl(String sheetUrl) {
        // The id is the run of letters, digits, "_" and "-" after "/spreadsheets/d/".
        Matcher m = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)").matcher(sheetUrl == null ? "" : sheetUrl);
        return m.find() ? m.group(1) : "";
    }

    // endregion

}
