/*
 * Holds the settings of the CRM connection that is currently selected and answers questions about
 * it through static methods. Calling setCurrentCrm or setDfaultCurrentCrm loads a CrmLogInfo
 * record into shared static state. Getters read fields from that record, and when no record is
 * selected they fall back to string and boolean resources or to SharedPreferences. The save
 * methods write a field into the record and call its save method. The first instance built fixes
 * the context and the multi-mode flag, so it must be built before any getter that reads resources;
 * other helpers query the log and crm tables through DBManager.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class CrmData {

    private static final String LOG_TAG = "CrmData";
    /**
     * Application-wide context, set only by the first constructor call; every getter that calls
     * context.getString or getResources depends on it being non-null.
     */
    private static Context context;
    /**
     * Chooses per-CRM resource arrays indexed by crm_id, as opposed to single string resources,
     * and turns on the database queries in isLoggedSaved and getCountLoggedCrm.
     */
    private static boolean isMultiMode = false;
    private static boolean isCognitoIgnore = false;
    /**
     * Marks that the constructor has already run, so later constructions leave context and flags
     * untouched.
     */
    private static CrmData instance = null;
    /**
     * The selected CRM record; null means no selection, or the last selection threw, and getters
     * then use resource or preference fallbacks.
     */
    private static CrmLogInfo curCrmLogInfo = null;

    /**
     * Builds the record for the given id; any exception leaves no selection at all, not the
     * previous one, and is reported as false.
     */
    public static boolean setCurrentCrm(int crm_id) {
        boolean isOk = false;
        try {
            curCrmLogInfo = new CrmLogInfo(crm_id);
            isOk = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "setCurrentCrm ERROR position - "+crm_id);
            curCrmLogInfo = null;
        }
        return isOk;
    }

    /**
     * Same as setCurrentCrm but uses CrmLogInfo's no-argument constructor; on failure the current
     * record is likewise cleared to null.
     */
    public static boolean setDfaultCurrentCrm() {
        boolean isOk = false;
        try {
            curCrmLogInfo = new CrmLogInfo();
            isOk = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "setDfaultCurrentCrm E - "+e.getMessage());
            curCrmLogInfo = null;
        }
        return isOk;
    }

    /**
     * Returns false until the constructor has set context, so early callers never reach Utils.
     */
    public static boolean isDebugMode() {
        boolean res = false;
        if (context != null) {
            res = Utils.isDebugMode(context);
        }
        return res;
    }

    public static boolean isMultiMode() {
        return isMultiMode;
    }

    public static boolean isCognitoIgnore() {
        return isCognitoIgnore;
    }

    /**
     * Writes the key into the current record and persists it with save(false); with no selection
     * nothing is stored and the user only sees a toast.
     */
    public static void saveCrmSecurityKey(Context context, String secureKey, boolean canBeEmpty) {
        Log.d(LOG_TAG, "saveCrmSecurityKey ...", 1);
        if (curCrmLogInfo != null) {
            curCrmLogInfo.secret = secureKey;
            curCrmLogInfo.save(false);
        } else {
            Log.e(LOG_TAG, "saveCrmSecurityKey error save key!!! (curCrmLogInfo - empty!)");
            Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
        }
    }

    public static void saveCrmPsw(Context context, String psw, boolean canBeEmpty) {
        Log.d(LOG_TAG, "saveCrmPsw ...", 1);
        if (curCrmLogInfo != null) {
            curCrmLogInfo.psw = psw;
            curCrmLogInfo.save(false);
        } else {
            Log.e(LOG_TAG, "saveCrmKey error save psw!!! (curCrmLogInfo - empty!)");
            Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
        }
    }

    public static void saveCrmKey(Context context, String crmKeyStr, boolean canBeEmpty) {
        Log.d(LOG_TAG, "saveCrmKey ...", 1);
        if (curCrmLogInfo != null) {
            curCrmLogInfo.key = crmKeyStr;
            curCrmLogInfo.save(false);
        } else {
            Log.e(LOG_TAG, "saveCrmKey error save key!!! (curCrmLogInfo - empty!)");
            Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the record's paw_url, or an empty string with an error log when nothing is selected.
     */
    public static String get_prefs_crm_password_additional_info_url() {
        String sRes = "";
        if (curCrmLogInfo != null) {
            sRes = curCrmLogInfo.paw_url;
        } else {
            Log.e(LOG_TAG, "get_prefs_crm_password_add_info_url - unkn currPos");
        }
        return sRes;
    }

    /**
     * In multi mode the text comes from a resource array at position crm_id, so that array needs
     * an entry for every id in use. In single mode the Act premium type gets its own note.
     */
    public static String get_prefs_crm_password_add_info() {
        String sRes = null;
        if (isMultiMode) {
            if (curCrmLogInfo != null) {
                sRes = context.getResources().getStringArray(R.array.prefs_crm_password_add_info_array)[curCrmLogInfo.crm_id];
            } else {
                sRes = "";
                Log.e(LOG_TAG, "prefs_crm_password_add_info - unkn currPos");
            }
        } else {
            if (curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
                sRes = context.getString(R.string.act_db_name_note);
            } else {
                sRes = context.getString(R.string.prefs_crm_password_add_info);
            }
        }

        return sRes;
    }

    /**
     * Non-empty only for the Salesforce type; every other type, and no selection, gives "".
     */
    public static String get_prefs_crm_add_info() {
        String sRes = "";
        if (curCrmLogInfo != null) {
            if (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")) {
                sRes = context.getString(R.string.prefs_crm_add_info);
            }
        }
        return sRes;
    }

    /**
     * Salesforce and Act premium reuse the secret field under different titles, security key
     * versus database name; other types get an empty title.
     */
    public static String get_prefs_crm_secret_key_title() {
        String res = "";
        if (curCrmLogInfo != null) {
            if (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")) {
                res = context.getString(R.string.prefs_crm_security_key_title);
            } else if (curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
                res = context.getString(R.string.act_db_name_title);
            }
        }
        return res;
    }

    /**
     * vtiger always shows custom fields; every other case follows the crm_show_custom_fields
     * resource.
     */
    public static String get_crm_show_custom_fields() {
        String sRes;
        if (curCrmLogInfo != null) {
            if (curCrmLogInfo.type.equalsIgnoreCase("vtigercrm")) {
                sRes = "yes";
            } else {
                sRes = context.getString(R.string.crm_show_custom_fields);
            }
        } else {
            sRes = context.getString(R.string.crm_show_custom_fields);
        }
        return sRes;
    }

    /**
     * Salesforce and Act premium always ask for the extra key, because their secret holds the
     * security key or database name; others follow the resource.
     */
    public static String get_crm_use_additionla_security_key() {
        String sRes;
        if (curCrmLogInfo != null) {
            if (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")
                    || curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")
                    ) {
                sRes = "yes";
            } else {
                sRes = context.getString(R.string.crm_use_additionla_security_key);
            }
        } else {
            sRes = context.getString(R.string.crm_use_additionla_security_key);
        }
        return sRes;
    }

    /**
     * Maps show_login 1 to "yes" and any other value to "no"; defaults to "yes" when nothing is
     * selected.
     */
    public static String get_crm_show_login_field() {
        String sRes = "yes";
        if (curCrmLogInfo != null) {
            sRes = curCrmLogInfo.show_login == 1 ? "yes" : "no";
        } else {
            Log.e(LOG_TAG, "get_crm_show_login_field_array - unkn currPos");
        }

        return sRes;
    }

    public static String get_crm_show_password_field() {
        String sRes = context.getString(R.string.crm_show_password_field);
        return sRes;
    }

    /**
     * Same 1 to "yes" mapping as the login field, applied to custom_url.
     */
    public static String get_crm_custom_url_support() {
        String sRes = "yes";
        if (curCrmLogInfo != null) {
            sRes = curCrmLogInfo.custom_url == 1 ? "yes" : "no";
        } else {
            Log.e(LOG_TAG, "crm_custom_url_support_array - unkn currPos");
        }

        return sRes;
    }

    public static String get_crm_provider() {
        String sRes = "";
        if (curCrmLogInfo != null) {
            sRes = curCrmLogInfo.provider;
        } else {
            Log.e(LOG_TAG, "crmProviderArray - unkn currPos");
        }
        return sRes;
    }

    /**
     * When the build-wide crm_type resource is "actselcrm", the Act type chosen by the user and
     * stored under "actcrmtype" replaces it if non-empty. Otherwise the selected record's type
     * wins over the resource.
     */
    public static String get_crm_type() {
        String sRes = context.getString(R.string.crm_type);
        if (sRes.equalsIgnoreCase("actselcrm")) {
            String tmp_s = Crm.getPrefsByKey(context, "actcrmtype");
            if (!TextUtils.isEmpty(tmp_s)) {
                sRes = tmp_s;
            }
        } else {
            if (curCrmLogInfo != null) {
                sRes = curCrmLogInfo.type;
            }
        }
        return sRes;
    }

    /**
     * The record's def_url has priority; the resource is used only with no selection.
     */
    public static String get_crm_default_url() {
        return curCrmLogInfo != null ? curCrmLogInfo.def_url : context.getString(R.string.crm_default_url);
    }

    /**
     * Debug defaults come from arrays indexed by crm_id in multi mode, and from single resources
     * otherwise or when nothing is selected.
     */
    public static String get_crmUrlDebug() {
        String sRes = null;
        if (isMultiMode) {
            sRes = curCrmLogInfo != null ? context.getResources().getStringArray(R.array.crmUrlDebug_array)[curCrmLogInfo.crm_id] : context.getString(R.string.crmUrlDebug);
        } else {
            sRes = context.getString(R.string.crmUrlDebug);
        }
        return sRes;
    }

    public static String get_crmUserNameDebug() {
        String sRes = null;
        if (isMultiMode) {
            if (curCrmLogInfo != null) {
                sRes = context.getResources().getStringArray(R.array.crmUserNameDebug_array)[curCrmLogInfo.crm_id];
            } else {
                sRes = "";
                Log.e(LOG_TAG, "get_crmUserNameDebug - unkn currPos");
            }
        } else {
            sRes = context.getString(R.string.crmUserNameDebug);
        }
        return sRes;
    }

    public static String get_crmPasswordDebug() {
        String sRes = null;
        if (isMultiMode) {
            if (curCrmLogInfo != null) {
                // The inner null check repeats the outer one, so the array lookup is what runs
                // here.
                sRes = curCrmLogInfo != null ? context.getResources().getStringArray(R.array.crmPasswordDebug_array)[curCrmLogInfo.crm_id] : "";
            } else {
                sRes = "";
                Log.e(LOG_TAG, "get_crmPasswordDebug - unkn currPos");
            }
        } else {
            sRes = context.getString(R.string.crmPasswordDebug);
        }
        return sRes;
    }

    /**
     * In multi mode an empty array entry falls back to the generic password title; in single mode
     * both branches return that same generic title.
     */
    public static String get_prefs_crm_psw_title() {
        String sRes = null;
        if (isMultiMode) {
            if (curCrmLogInfo != null) {
                sRes = context.getResources().getStringArray(R.array.prefs_crm_psw_title_array)[curCrmLogInfo.crm_id];
                if (TextUtils.isEmpty(sRes)) {
                    sRes = context.getString(R.string.prefs_crm_password_title);
                }
            } else {
                sRes = context.getString(R.string.prefs_crm_password_title);
            }
        } else {
            if (curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
                sRes = context.getString(R.string.prefs_crm_password_title);
            } else {
                sRes = context.getString(R.string.prefs_crm_password_title);
            }
        }
        return sRes;
    }

    public static String get_crmSecurityKeyDebug() {
        String sRes = null;
        if (isMultiMode) {
            if (curCrmLogInfo != null) {
                sRes = context.getResources().getStringArray(R.array.crmSecurityKeyDebug_array)[curCrmLogInfo.crm_id];
            } else {
                sRes = "";
                Log.e(LOG_TAG, "get_crmSecurityKeyDebug - unkn currPos");
            }
        } else {
            sRes = context.getString(R.string.crmSecurityKeyDebug);
        }
        return sRes;
    }

    /**
     * Returns "" with an error log when nothing is selected.
     */
    public static String getTmp2Field() {
        String tmp2 = "";
        if (curCrmLogInfo != null) {
            tmp2 = curCrmLogInfo.tmp2;
        } else {
            Log.e(LOG_TAG, "getTmp2Field - unkn currPos");
        }
        return tmp2;
    }

    /**
     * Only saves when needSaveNow is true; otherwise the new value lives in memory until some
     * later save of the same record.
     */
    public static void setTmp2Field(String val, boolean needSaveNow) {
        if (curCrmLogInfo != null) {
            curCrmLogInfo.tmp2 = val;
            if (needSaveNow) {
                curCrmLogInfo.save(true);
            }
        } else {
            Log.e(LOG_TAG, "setTmp2Field - unkn curCrmLogInfo");
        }
    }

    /**
     * Only meaningful in multi mode: true when a log row with logged = 1 joins a crm row whose
     * name or tp equals crmName. Single mode always answers false.
     */
    public static boolean isLoggedSaved(String crmName) {
        boolean result = true;
        if (isMultiMode) {
            // quotes are doubled so the name cannot break out of the SQL literal
            String safeName = crmName != null ? crmName.replace("'", "''") : null;
            // Both placeholders are %1$s, so only the first argument is used and safeName fills
            // both comparisons.
            String sql = String.format("select c._id from log l, crm c where c._id = l.crm_id and (c.name = '%1$s' or c.tp = '%1$s') and logged = 1", safeName, safeName);
            String[] arrRes = DBManager.getSingleRow(null, sql, 1);
            if (arrRes == null) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only the first construction sets context, the multi-mode flag and the Cognito flag; later
     * calls with other arguments change nothing.
     */
    public CrmData(Context ctx, boolean isMultiMode) {
        if (instance == null) {
            context = ctx;
            CrmData.isMultiMode = isMultiMode;
            instance = this;
            isCognitoIgnore = ctx.getResources().getBoolean(R.bool.cognito_ignore);
        }
    }

    /**
     * Lowercases, strips every "crm" and trims, for example "Salesforce CRM" becomes "salesforce
     * crm", then "salesforce ", then "salesforce".
     */
    private static String getShortNameCrm(String fullName) {
        String tmp_val = fullName.toLowerCase();
        tmp_val = tmp_val.replaceAll("crm", "").trim();
        return tmp_val;
    }

    /**
     * Normalizes the stored value to "1" or "0": "1" stays, while "2", "" or a missing value all
     * become "0", since equalsIgnoreCase(null) is false.
     */
    public static String getBillingType() {
        String billing_type_val = Crm.getPrefsByKey(context, "type_billing");
        if (!"1".equalsIgnoreCase(billing_type_val)) {
            billing_type_val = "0";
        }
        return billing_type_val;
    }

    /**
     * Any value other than "0" is stored as "1", and the preference is written only when it
     * differs from the current normalized value.
     */
    public static void setBillingType(String val) {
        if (!val.equals("0")) {
            val = "1";
        }
        String billing_type_val = getBillingType();
        if (!billing_type_val.equalsIgnoreCase(val)) {
            Log.e(LOG_TAG, "setBillingType - new val: " + val);
            Crm.savePrefsByKey(context, "type_billing", val);
        }
    }

    /**
     * @return  Returns full crm name
     */
    public static String getFullNameCurrentCrm() {
        return curCrmLogInfo != null ? curCrmLogInfo.crmName : context.getString(R.string.intro_crm_name);
    }

    /**
     * The record's multi_save flag, 1 meaning true, wins; the crm_multitype_data_support resource
     * is used only with no selection.
     */
    public static boolean isMultitypeSaveSupport() {
        boolean sRes = true;
        if (curCrmLogInfo != null) {
            sRes = (curCrmLogInfo.multi_save == 1);
        } else {
            sRes = context.getResources().getBoolean(R.bool.crm_multitype_data_support);
        }
        return sRes;
    }

    public static boolean isWillSaveLeadDefault() {
        boolean sRes = true;
        if (curCrmLogInfo != null) {
            sRes = (curCrmLogInfo.lead == 1);
        } else {
            sRes = context.getResources().getBoolean(R.bool.crm_lead_data_support);
        }
        return sRes;
    }

    /**
     * With no selection the "need_lead" preference is read, and isWillSaveLeadDefault supplies its
     * default when that key was never written.
     */
    public static boolean isLeadNeedSave(Context context) {
        boolean sRes = true;
        if (curCrmLogInfo != null) {
            sRes = (curCrmLogInfo.is_lead == 1);
        } else {
            SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            sRes = prefs.getBoolean("need_lead", isWillSaveLeadDefault());
        }
        return sRes;
    }

    /**
     * Stores true as is_lead 1 and false as 0, matching the == 1 test in isLeadNeedSave; with no
     * selection the preference key is written instead.
     */
    public static void saveIsLeadNeedSave(Context context, boolean isNeed) {
        if (curCrmLogInfo != null) {
            int is_lead = 0;
            if (isNeed) {
                is_lead++;
            }
            curCrmLogInfo.is_lead = is_lead;
            curCrmLogInfo.save(true);
        } else {
            Crm.savePrefsByKey(context, "need_lead", isNeed);
        }
    }

    /**
     * Each field is overwritten only when the new value is non-empty or canBeEmpty is true. For
     * example, an empty password with canBeEmpty false keeps the stored one. The record is then
     * saved once.
     */
    public static void saveCrmAccountInfo(Context context, String crm_url, String crm_user_name, String crm_pwd, String crm_data2crm_key, String crm_secure_key, boolean canBeEmpty) {
        if (curCrmLogInfo != null) {
            if (!TextUtils.isEmpty(crm_url) || canBeEmpty) {
                curCrmLogInfo.url = crm_url;
            }
            if (!TextUtils.isEmpty(crm_user_name) || canBeEmpty) {
                curCrmLogInfo.login = crm_user_name;
            }
            if (!TextUtils.isEmpty(crm_pwd) || canBeEmpty) {
                curCrmLogInfo.psw = crm_pwd;
            }
            if (!TextUtils.isEmpty(crm_data2crm_key) || canBeEmpty) {
                curCrmLogInfo.key = crm_data2crm_key;
            }
            if (!TextUtils.isEmpty(crm_secure_key) || canBeEmpty) {
                curCrmLogInfo.secret = crm_secure_key;
            }
            curCrmLogInfo.save(false);
        } else {
            Log.e(LOG_TAG, "saveIsLeadNeedSave error saveCrmAccountInfo!!! (curCrmLogInfo - empty!)");
            Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no selection the key comes from the "data2crmkey" preference, defaulting to "".
     */
    public static String getData2CrmKey(Context context) {
        return curCrmLogInfo != null ? curCrmLogInfo.key : context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("data2crmkey", "");
    }

    /**
     * With a selected record both branches return the record's key; the provider only decides
     * which preference key, "data2crmkey" or "crmKey", is used when nothing is selected.
     */
    public static String getCrmKey(Context context) {
        return (Crm.getCrmProvider(context).equalsIgnoreCase("data2crm")) ?
                getData2CrmKey(context)
                : ((curCrmLogInfo != null) ? curCrmLogInfo.key : Crm.getPrefsByKey(context, "crmKey"));

    }

    /**
     * An empty stored URL, or no selection, gives the default URL, which itself prefers the
     * record's def_url over the resource.
     */
    public static String getCrmUrl(Context context) {
        String crmUrl = "";
        if (curCrmLogInfo != null) {
            crmUrl = curCrmLogInfo.url;
        }
        if (TextUtils.isEmpty(crmUrl)) {
            crmUrl = get_crm_default_url();
        }
        return crmUrl;
    }

    public static String getCrmUserName(Context context) {
        return curCrmLogInfo != null ? curCrmLogInfo.login : Crm.getPrefsByKey(context, "crmUserName");
    }

    public static String getCrmPassword(Context context) {
        return curCrmLogInfo != null ? curCrmLogInfo.psw : Crm.getPrefsByKey(context, "crmPwd");
    }

    public static String getCrmSecurityKey(Context context) {
        return curCrmLogInfo != null ? curCrmLogInfo.secret : Crm.getPrefsByKey(context, "crmSecureKey");
    }

    /**
     * Passes false to DBManager.getLoggedArray regardless of showWhatSave, and may return null.
     */
    public static String[] getLoggedNameArray(boolean showWhatSave) {
        String[] arrRes = DBManager.getLoggedArray(false);
        if (arrRes != null) {
            Log.d(LOG_TAG, "getLoggedNameArray = " + arrRes.length, 5);
        }
        return arrRes;
    }

    /**
     * Counts logged rows in multi mode only. A null row or a non-numeric value is caught and gives
     * 0, as does single mode.
     */
    public static int getCountLoggedCrm() {
        int countLogged = 0;
        if (isMultiMode) {
            String sql = "select count(*) from log where logged = 1";
            String[] arrRes = DBManager.getSingleRow(null, sql, 1);
            try {
                countLogged = Integer.parseInt(arrRes[0]);
                Log.d(LOG_TAG, "getCountLoggedCrm = " + countLogged, 5);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getCountLoggedCrm E " + e.getMessage());
            }
        }
        return countLogged;
    }

    /**
     * provider and data2crmKey are accepted but not read here.
     */
    public static boolean isLoggedCrm(String provider, String data2crmKey, String crmName, String login, String secKey,
            String psw, String show_login) {
        boolean result = true;
        // Salesforce counts as logged as soon as a login or security key is present
        if (!crmName.equalsIgnoreCase("Salesforce CRM") || TextUtils.isEmpty(login) && TextUtils.isEmpty(secKey)) {
            // Secret values are masked as "***" in the debug log; only login and the show_login
            // flag appear in clear.
            if (Utils.isDebugMode(context)) {
                Log.d(LOG_TAG, String.format("isLoggedCrm  crmName - %s; login - %s; secKey - %s; psw - %s; show_login - %s",
                        crmName, login, TextUtils.isEmpty(secKey) ? "" : "***", TextUtils.isEmpty(psw) ? "" : "***", show_login), 5);
            }
            // && binds before ||. For a non-Salesforce CRM with login "bob" and an empty password
            // this gives false; with an empty login, show_login "no" and password "x" it stays
            // true.
            if (TextUtils.isEmpty(login) && "yes".equalsIgnoreCase(show_login) || TextUtils.isEmpty(psw)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Copies the static record into a local first so the null check and the field reads use the
     * same object; returns false when nothing is selected.
     */
    public static boolean isLoggedCurrentCrm() {
        CrmLogInfo crmLogInfo = curCrmLogInfo;
        boolean result;
        if (crmLogInfo == null) {
            result = false;
        } else {
            String showLogin = crmLogInfo.show_login == 1 ? "yes" : "no";
            result = isLoggedCrm(crmLogInfo.provider, crmLogInfo.key, crmLogInfo.crmName, crmLogInfo.login,
                    crmLogInfo.secret, crmLogInfo.psw, showLogin);
        }
        return result;
    }

    /**
     * Unlike isLoggedCurrentCrm, this overload does not check for null, so callers must pass a
     * record.
     */
    public static boolean isLoggedCrm(CrmLogInfo crmLogInfo) {
        String showLogin = crmLogInfo.show_login == 1 ? "yes" : "no";
        return isLoggedCrm(crmLogInfo.provider, crmLogInfo.key, crmLogInfo.crmName, crmLogInfo.login,
                crmLogInfo.secret, crmLogInfo.psw, showLogin);
    }

    /**
     * Appends rows to the caller's list without clearing it. The crm table gives id, name and lead
     * ordered by name, and onLogged is ignored there; the log table gives id, nameConn and logged,
     * filtered to logged = 1 when onLogged is set.
     */
    public static void fillArray(ArrayList<GlobalVariables.CrmInfo> crmArrayList, boolean onLogged, boolean fromTableCrm) {
        Log.d(LOG_TAG, String.format("fillArray arr (logged = %s) or data from crm (fromTablCrm = %s)", onLogged, fromTableCrm), 5);
        try {
            SQLiteDatabase sdb = DBManager.getInstance().openDatabase();
            String sql_code = "select _id,nameConn,logged from log";
            if (fromTableCrm) {
                sql_code = "select _id,name,lead from crm order by name";
            }
            if (!fromTableCrm && onLogged) {
                sql_code += " where logged = 1";
            }
            Cursor cursor = sdb.rawQuery(String.format(sql_code), null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        // Column order in both queries matches the CrmInfo constructor: int id,
                        // string name, int flag.
                        crmArrayList.add(new GlobalVariables.CrmInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
                    } while (cursor.moveToNext());
                } else {
                    Log.e(LOG_TAG, "fillArray dont find ");
                }
                cursor.close();
            }
            // Only reached on the success path; if an exception is thrown, the catch below logs it
            // and the list keeps the rows added before the failure.
            DBManager.getInstance().closeDatabase();
            Log.d(LOG_TAG, "fillArray items - " + crmArrayList.size(), 5);
        } catch (Exception e) {
            Log.e(LOG_TAG, "fillArray E " + e.getMessage());
        }
    }
}
