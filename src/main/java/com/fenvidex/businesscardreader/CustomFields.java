/*
 * Builds JSON arrays that map business card fields to labels and CRM fields, and fetches editable
 * field lists from two CRM APIs. createDefaultJSONCF makes one object per entry of fields and
 * pairs it with the same index of localizeResource. The HubSpot and Pipedrive defaults start from
 * that array and add, by index, a CRM field name and a fixed flag. Because of this, every parallel
 * array must keep the same order and length of 21. The two fetch methods trim each remote field
 * definition to a few properties plus its response index. Every method returns null on failure
 * instead of throwing.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFields {
    private static final String TAG = "CustomFields";
    /**
     * Keys used inside each field-mapping object.
     */
    public static final String PR_FIELD = "field";
    public static final String PR_LOCALIZE_RES_NAME = "localizeResName";
    public static final String PR_OCR_LABEL = "ocrLabel";
    public static final String PR_LOCALIZE_LABEL = "localizeLabel";
    public static final String PR_FIX = "fixed";
    public static final String PR_IGNORE = "ignore";
    public static final String PR_VISIBLE = "visible";
    public static final String PR_CRM_FIELD = "crm_field";
    public static final String PR_FIELD_ADDITION_PROP = "field_ext_set";
    public static final String PR_CRM_SPECIAL_TYPE = "crm_sp_type";



    /**
     * Card field names. Index i matches localizeResource[i] and the cardFieldName and fixed arrays
     * in the default builders.
     */
    private static String[] fields = {
            "FirstName",
            "MiddleName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description"
    };

    /**
     * String resource names, one per entry of fields. Where a name differs from its field, as
     * "street" does for StreetAddress, it is also stored under PR_LOCALIZE_RES_NAME.
     */
    private static String[] localizeResource = {
            "FirstName",
            "MiddleName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "street",
            "City",
            "state",
            "ZipCode",
            "Country",
            "Skype",
            "Twitter",
            "Facebook",
            "Linkedin",
            "Note"
    };

    /**
     * The label is read from the string resource named in localizeResource. getIdentifier returns
     * 0 for a missing name, and getString then throws. The catch turns the whole result into null.
     * Example: at index 0 both names are "FirstName", so localizeResName is omitted; at index 11
     * it is set to "street". Every object starts fixed, not ignored and visible.
     */
    public static JSONArray createDefaultJSONCF(Context context) {
        JSONArray arr = null;
        try {
            arr = new JSONArray();
            Resources res = context.getResources();
            for (int i=0; i < fields.length; i++) {
                JSONObject jo = new JSONObject();
                jo.put(PR_FIELD, fields[i]);
                jo.put(PR_LOCALIZE_LABEL, true);
                if (!localizeResource[i].contentEquals(fields[i])) jo.put(PR_LOCALIZE_RES_NAME, localizeResource[i]);
                int id = res.getIdentifier(localizeResource[i], "string", context.getPackageName());
                jo.put(PR_OCR_LABEL, res.getString(id));
                jo.put(PR_FIX, true);
                jo.put(PR_IGNORE, false);
                jo.put(PR_VISIBLE, true);
                // Passing length() as the index appends to the end of the array.
                arr.put(arr.length(), jo);
            }
        } catch (Exception e) {
            Log.e(TAG, "createDefaultJSONCF E: " + e.getMessage());
            arr = null;
        }
        return arr;
    }

    /**
     * Index i of cardFieldName names the CRM property for fields[i]. A false in fixed clears
     * PR_FIX, and a true keeps the default true. For example, MiddleName maps to "firstname" and
     * becomes unfixed. Several fields share "message".
     */
    public static JSONArray getDefaultHubspot(Context context){
        String[] cardFieldName =        {"firstname", "firstname", "lastname", "phone", "mobilephone", "fax", "message", "jobtitle", "company", "website",  "email",   "address",  "city",    "state",    "zip",       "country", "message",         "twitterhandle", "message", "message", "message"};
        boolean[] fixed =                 {true,        false,       true,       true,    true,         true,  false,     true,       true,      true,       true,      true,       true,      true,      true,        true,       false,             true,          false,     false,      true};

        JSONArray oldArr, arr = null;
        try {
            oldArr = createDefaultJSONCF(context);
            context.getResources();
            for (int i=0; i < fields.length; i++) {
                // If createDefaultJSONCF returned null, this call throws, and the catch returns
                // null.
                JSONObject jo = oldArr.getJSONObject(i);
                if (!fixed[i]) jo.put(PR_FIX, false);
                jo.put(PR_CRM_FIELD, cardFieldName[i]);
            }

            arr = oldArr;
            // Appends a 22nd entry that has no PR_FIELD. It is hidden, unfixed and tagged with the
            // special type "owner", and carries the CRM property hubspot_owner_id.
            JSONObject jo = new JSONObject();
            jo.put(PR_CRM_FIELD, "hubspot_owner_id");
            jo.put(PR_FIX, false);
            jo.put(PR_IGNORE, false);
            jo.put(PR_VISIBLE, false);
            jo.put(PR_CRM_SPECIAL_TYPE, "owner");
            arr.put(arr.length(), jo);
            Log.d(TAG, "getDefaultHubspot arr " + arr.toString(), 5);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultHubspot E: " + e.getMessage());
            arr = null;
        }
        return arr;
    }

    public static JSONArray getDefaultPipedrive(Context context){
        // Most fields map to the single "BCR Note" field. Name parts share "name", and the three
        // phone fields share "phone".
        String[] cardFieldName =        {"name",    "name",       "name", "phone", "phone",    "phone", "BCR Note",    "BCR Note",     "org_id", "BCR Note",  "email",   "BCR Note",  "BCR Note",    "BCR Note", "BCR Note",  "BCR Note", "BCR Note",  "BCR Note"    , "BCR Note", "BCR Note", "BCR Note"};
        boolean[] fixed =                 {false,     false,       false,    true,    true,       true,   false,        false,         true,     false,     true,      false,       false,        false,      false,       false,      false,        false,        false,     false,      false};

        JSONArray oldArr, arr = null;
        try {
            oldArr = createDefaultJSONCF(context);
            context.getResources();
            for (int i=0; i < fields.length; i++) {
                JSONObject jo = oldArr.getJSONObject(i);
                if (!fixed[i]) jo.put(PR_FIX, false);
                jo.put(PR_CRM_FIELD, cardFieldName[i]);
                // Phone-mapped fields record their kind under PR_FIELD_ADDITION_PROP: Work gives
                // "work", Mobile gives "mobile", and Fax gives "other".
                if ("phone".equalsIgnoreCase(cardFieldName[i])){
                    if ("fax".equalsIgnoreCase(jo.getString(PR_FIELD))) jo.put(PR_FIELD_ADDITION_PROP, "other");
                    else jo.put(PR_FIELD_ADDITION_PROP, jo.getString(PR_FIELD).toLowerCase());
                }

            }

            arr = oldArr;
            Log.d(TAG, "getDefaultPipedrive arr " + arr.toString(), 5);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultPipedrive E: " + e.getMessage());
            arr = null;
        }
        return arr;
    }

    /**
     * Requests personFields through Crm.requestToPipedriveCrm. The call expects res[0] to be the
     * status text and res[1] the body. It returns null when the response is missing, the status is
     * not 200, the body's success flag is false or absent, or parsing throws.
     */
    public static JSONArray getPipedriveFields(Context context, String key){

        try {
            String[] res = Crm.requestToPipedriveCrm(context, key, 1, "personFields", "", null);
            if (res == null) return null;
            if ("200".equalsIgnoreCase(res[0])) {
                Log.d(TAG, "getPipedriveFields; SUCC", 5);
                JSONObject jo = new JSONObject(res[1]);
                boolean result = jo.optBoolean("success", false);
                if (!result) {
                    return null;
                }
                JSONArray respArr = jo.getJSONArray("data");
                JSONArray ja = new JSONArray();
                String[] importantProperty = {"name", "key", "field_type"};
                for (int i = 0; i < respArr.length(); i++) {
                    jo = respArr.getJSONObject(i);
                    // Entries whose bulk_edit_allowed is false are dropped; a missing flag counts
                    // as true, so such entries are kept. Fields of type visible_to are also
                    // dropped.
                    boolean isRO = jo.optBoolean("bulk_edit_allowed", true);
                    if (!isRO) continue;
                    String s = jo.optString("field_type", "");
                    if ("visible_to".equalsIgnoreCase(s)) continue;

                    JSONObject trimJo = new JSONObject();

                    for (int k = 0; k < importantProperty.length; k++) {
                        // A missing name, key or field_type becomes an empty string.
                        String val = jo.optString(importantProperty[k], "");
                        trimJo.put(importantProperty[k], val);
                    }

                    JSONArray options = jo.optJSONArray("options");
                    if (options != null){
                        trimJo.put("options", options);
                    }
                    trimJo.put("mandatory", jo.optBoolean("mandatory_flag", false));


                    // no is the position in the response array, so skipped entries leave gaps. For
                    // example, if entry 1 is dropped, the kept entries carry 0, 2 and 3.
                    trimJo.put("no", i);
                    ja.put(ja.length(), trimJo);
                }
                Log.d(TAG, "getPipedriveFields; res arr len:" + ja.length(), 5);
                Log.d(TAG, "getPipedriveFields; res arr " + ja.toString(), 5);
                return ja;
            }
        } catch (Exception e) {
            Log.e(TAG, "getPipedriveFields; E56: " + e.getMessage());
        }
        return null;
    }

    /**
     * Sends an authenticated GET to the HubSpot contact properties endpoint using the key as a
     * bearer token. Only code 200 is parsed, and the body must be a top-level JSON array. Any
     * other code, or any exception, yields null.
     */
    public static JSONArray getHubspotFields(String key){
        String url = "https://api.hubapi.com/properties/v1/contacts/properties";
        RestClient restClient = new RestClient(url);
        restClient.addHeader("Content-Type", "application/json");
        restClient.addHeader("Authorization", "Bearer " + key);

        JSONArray ja = new JSONArray();
        try {
            restClient.execute(RestClient.GET_METHOD);
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d(TAG, String.format("getHubspotFields; code - %d  responce - %s ", code, response), 5);

            if (code == 200) {
                Log.d(TAG, "getHubspotFields; SUCC", 5);
                String[] importantProperty = {"name", "label", "type", "fieldType"};
                try {
                    JSONArray respArr = new JSONArray(response);
                    for (int i = 0; i < respArr.length(); i++) {
                        JSONObject jo = respArr.getJSONObject(i);
                        // A property is kept only when readOnlyValue is explicitly false. A
                        // missing flag defaults to true and drops the property, as do datetime
                        // types and hs_persona.
                        boolean isRO = jo.optBoolean("readOnlyValue", true);
                        if (isRO) continue;
                        String dataType = jo.optString("type", "");
                        if ("datetime".equalsIgnoreCase(dataType)) continue;
                        String name = jo.optString("name", "");
                        if ("hs_persona".equalsIgnoreCase(name)) continue;
                        JSONObject trimJo = new JSONObject();

                        for (int k = 0; k < importantProperty.length; k++) {
                            String val = jo.optString(importantProperty[k], "");
                            trimJo.put(importantProperty[k], val);
                        }
                        JSONArray options = jo.optJSONArray("options");
                        // Each option is reduced to label, value and displayOrder, stored as no
                        // with a default of 0. An empty list adds no options key.
                        if (options != null && options.length() > 0){
                            JSONArray newOptions = new JSONArray();
                            for (int k =0; k < options.length(); k++){
                                JSONObject jso = options.getJSONObject(k);
                                JSONObject jsoN = new JSONObject();
                                jsoN.put("label", jso.optString("label", ""));
                                jsoN.put("value", jso.optString("value", ""));
                                jsoN.put("no", jso.optInt("displayOrder", 0));
                                newOptions.put(newOptions.length(), jsoN);
                            }
                            if (newOptions.length() > 0) {
                                trimJo.put("options", newOptions);
                            }
                        }
                        trimJo.put("no", i);
                        ja.put(ja.length(), trimJo);
                    }
                    Log.d(TAG, "getHubspotFields; res arr len:" + ja.length(), 5);
                    Log.d(TAG, "getHubspotFields; res arr " + ja.toString(), 5);
                    // ja is returned only after the whole array has been processed. A parse error
                    // at any entry falls through to the final null.
                    return ja;
                } catch (Exception e) {
                    Log.e(TAG, "getHubspotFields; E1: " + e.getMessage());
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, "getHubspotFields; E: " + ex.getMessage());
        }

        return null;
    }
}
