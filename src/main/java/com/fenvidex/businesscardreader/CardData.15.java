package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    private static final String[] bcrFieldsForPipelineDealsCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
            "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForPipelineDealsCrm = {"MiddleName", "first_name", "last_name", "phone",
            "mobile", "fax", "JobDepartment", "position", "company_name", "website", "email", "work_address_1",
            "work_city", "work_state", "work_postal_code", "work_country", "instant_message", "twitter", "facebook_url",
            "linked_in_url", "summary"};

    private boolean sendToPipelineDealsCrm(Context context, String password) throws Exception {
        // add new contact to pipelineDealsCRM
        int code;

        // Both arrays are matched by index, so entry j of one maps to entry j of the other. A
        // length mismatch would misalign every field, so the send is refused.
        if (bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }
        String typePerson = "Contact";
        // The record is stored as a Lead instead of a Contact when that preference is set.
        if(Crm.isLeadNeedSave(context)){
            typePerson = "Lead";
        }
        String midlName = "";
        String department = "";
        String fName;
        JSONObject json = new JSONObject();
        for (int j = 0; j < bcrFieldsForPipelineDealsCrm.length; j++) {
            fName = getField(bcrFieldsForPipelineDealsCrm[j], 0).trim();
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("MidlName")){
                midlName = fName.trim();
                continue;
            }
            // The department is held back instead of sent on its own. It is appended to
            // JobPosition, which comes later in the array, e.g. "Manager" and "Sales" give
            // "Manager Sales".
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("JobDepartment")){
                department = fName;
                continue;
            }
            // If a middle name was stored by an earlier iteration, it is appended after the first
            // name.
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("FirstName")){
                if(!TextUtils.isEmpty(midlName)){
                    fName = String.format("%s %s", fName, midlName).trim();
                }
            }
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("JobPosition")){
                if(!TextUtils.isEmpty(department)){
                    fName = String.format("%s %s", fName, department).trim();
                }
            }
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("email")){
                // An empty email is skipped rather than rejected, so a card without an email can
                // still be saved.
                if(TextUtils.isEmpty(fName)) {
                    continue;
                }
                if(!Utils.isEmailValid(fName)){
                    // For an invalid value containing spaces, the first token that validates is
                    // used. If none does, or if there is no space, the whole send fails with an
                    // invalid-address error in ErrorLog.
                    if(fName.contains(" ")){
                        String[] s = fName.split(" ");
                        String validEm = "";
                        for(String em: s){
                            if(Utils.isEmailValid(em)){
                                validEm = em;
                                break;
                            }
                        }
                        if(TextUtils.isEmpty(validEm)){
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fName, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                        fName = validEm;
                    }
                    else{
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fName, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            }
            // Empty values are left out of the JSON so they do not overwrite anything with blanks.
            if (!TextUtils.isEmpty(fName)){
                json.put(crmFieldsForPipelineDealsCrm[j], fName);
            }
        }
        json.put("type", typePerson);
        JSONObject jo = new JSONObject();
        jo.put("person", json);

        String extURL = "people.json";
        Log.d("CardData", "sendToPipelineDealsCrm; send to crm",5);
        String[] res = Crm.requestToPipelineDealsCrm(context, password, 3, extURL, "", jo);
        if (res == null) {
            return false;
        }
        // Only status "200" counts as success here. Every other code is parsed for an error
        // message.
        if (res[0].equalsIgnoreCase("200")) {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC",5);
            return true;
        } else {
            code = Utils.strToInt(res[0], 0);
            try {
                JSONArray ja = new JSONArray(res[1]);
                String msg = "";
                String[] smErr;
                if (ja != null) {
                    jo = (JSONObject) ja.getJSONObject(0);
                    if (jo != null) {
                        msg = jo.optString("msg");
                    }
                    if (TextUtils.isEmpty(msg)) {
                        // A reply without a "msg" is sent to the catch, so that the raw-body
                        // fallback below records it instead.
                        throw new Exception("");
                    }
                    smErr = Utils.getSmartDescriptionError(context, "pipelinedealscrm", code, "", msg);
                    ErrorLog.set(code, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipelineDealsCrm; response E: " + e.getMessage());
            }
            if (!TextUtils.isEmpty(res[1])) {
                // The raw response body is logged only when no structured error was already set,
                // so a more specific message is not overwritten.
                if (!ErrorLog.isError()) {
                    ErrorLog.set(code, res[1], "", false, ErrorLog.TypeTask.SAVE);
                }
            }
            return false;
        }
    }

    private String getIdAmoCustomField(String json){
        String RESULT = null;
        try {
            JSONObject jo = new JSONObject(json);
            jo = jo.getJSONObject("response");
            jo = jo.getJSONObject("account");
            int curUser = jo.getInt("current_user");
            JSONArray ja = jo.getJSONObject("custom_fields").getJSONArray("contacts");
            // Returns "currentUser;fieldId" when a "BCR Note" contacts field exists, e.g.
            // "42;123". Otherwise it returns "42; " with a blank id, and null if parsing fails.
            for(int i = 0; i < ja.length(); i++){
                jo = ja.getJSONObject(i);
                String name = jo.optString("name");
                if(TextUtils.isEmpty(name)) continue;
                if (name.equalsIgnoreCase("BCR Note")) {
                    name = jo.optString("id");
                    return curUser+";"+name;
                }
            }
            RESULT = curUser+"; ";
        } catch (Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return RESULT;
    }

    private String getAmoCustomField(Context context, String cookies){
        Log.d("CardData", "getAmoCustomField", 5);
        // The field id is cached in GlobalVariables, so the account lookup and field creation run
        // at most once while it stays set.
        if(!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)){
            return GlobalVariables.amoCrmCustomField;
        }
        try {
            String url = Utils.trimEndingW(Crm.getCrmUrl(context)) + "/private/api/v2/json/accounts/current";
            String[] sa = requestToAmoCrm(context, url, 1, "", true);
            if (sa == null) {
                return "";
            }
            String res = getIdAmoCustomField(sa[1]);
            if (TextUtils.isEmpty(res)) {
                return "";
            }
            String[] s = res.split(";");
            // A blank second part means no "BCR Note" field exists yet, so one is created below
            // with the current user id (s[0]) as its origin.
            if (!TextUtils.isEmpty(s[1].trim())) {
                GlobalVariables.amoCrmCustomField = s[1].trim();
                return s[1].trim();
            }
            url = Utils.trimEndingW(Crm.getCrmUrl(context)) + "/private/api/v2/json/fields/set";
            String js = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":1,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}", "BCR Note", s[0]);
            Log.d("CardData", "getAmoCustomField create field " + js);
            sa = requestToAmoCrm(context, url, 3, js, true);
            if (sa == null) {
                return "";
            }
            if (sa[0].equalsIgnoreCase("200")) {
                JSONObject jo = new JSONObject(sa[1]);
                jo = jo.getJSONObject("response");
                jo = jo.getJSONObject("fields");
                JSONArray ja = jo.getJSONArray("add");
                jo = ja.getJSONObject(0);
                GlobalVariables.amoCrmCustomField = jo.optString("id");
                Log.d("CardData", "getAmoCustomField create field id:" + GlobalVariables.amoCrmCustomField);
                return GlobalVariables.amoCrmCustomField;
            }
            Log.e("CardData", "getAmoCustomField failed req:" + sa[1]);
            return "";
        }catch (Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }
        return "";
    }

    private String getPipedriveCustomField(Context context, String password) {
        // find or create custom field "BCR Note"
        Log.d("CardData", "getPipedriveCustomField", 5);
        try {
        	String[] res = Crm.requestToPipedriveCrm(context, password, 1, "personFields", "", null);
            if (res == null) {
                return "";
            }
            else if (!res[0].equalsIgnoreCase("200")) {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + res[0]);
                return "";
            }
            JSONObject jo;
            JSONArray ja = new JSONObject(res[1]).optJSONArray("data");
            String key;
            String name;
            String customFld = "BCR Note";
            if (ja != null) {                    
                // The field list is scanned from the end, so if several fields are named "BCR
                // Note", the last one wins.
                for (int i = ja.length()-1; i > -1; i--) {
                    jo = (JSONObject) ja.get(i);
                    // A null entry aborts the whole lookup with "". No new field is created in
                    // that case.
                    if (jo == null) {
                        return "";
                    }
                    key = jo.optString("key");
                    name = jo.optString("name");
                    if (name.equalsIgnoreCase(customFld)) {
                        Log.d("CardData", "getPipedriveCustomField Seek! key ; " + key + "  name : " + name,1);
                        return key;
                    }
                }
                // The field is created only when the list came back and no name matched. A missing
                // "data" array falls through to "".
                jo = new JSONObject();
                jo.put("name", customFld);
                jo.put("field_type", "text");
                res = Crm.requestToPipedriveCrm(context, password, 3, "personFields", "", jo);
                if (res == null) {
                    return "";
                }
                else if (!res[0].equalsIgnoreCase("201")) {
                    Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + res[0]);
                    return "";
                }
                else {            	
                    JSONObject jo1 = new JSONObject(res[1]).getJSONObject("data");
                    name = jo1.optString("name");
                    key = jo1.optString("key");
                    Log.d("CardData", "getPipedriveCustomField Create! key ; " + key + "  name : " + name,5);
                    return key;
                }                    
            }
        } catch (Exception e) {
           Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }
        return "";
    }

    private boolean sendToPipedriveCrm(Context context, String password) throws Exception {
        // add new contact to pipedriveCRM
        String[] bcrFieldsForPipedriveCrm = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax",
                "Company", "Email", "JobDepartment", "JobPosition", "Web", "StreetAddress", "City", "Region",
                "ZipCode", "Country", "twitter", "skype", "facebook", "linkedin", "DescrWithoutUrls"};
        // entries starting with ':' go into the custom note field
        String[] crmFieldsForPipedriveCrm = {"first_name", "MiddleName", "last_name", "phone work", "phone mobile",
                "phone other", "org_id", "email", ":department", ":title", ":website", ":address", ":city",
                ":state", ":zip", ":country", ":twitter", ":skype", ":facebook", ":linkedin", ":note"};

        if (bcrFieldsForPipedriveCrm.length != crmFieldsForPipedriveCrm.length) {
            Log.e("CardData", "sendToPipedriveCrm; bcrFieldsForPipedriveCrm.length != bcrFieldsForPipedriveCrm.length");
            return false;
        }
        // The available Pipedrive fields are fetched only in debug mode. The result does not
        // affect what gets sent.
        if(Utils.isDebugMode(context)){
            CustomFields.getPipedriveFields(context, password);
        }
        String name = "";
        String fName;
        JSONArray jaEmail = new JSONArray();
        boolean bEmailPrime = true;
        JSONArray jaPhone = new JSONArray();
        boolean bPhonePrime = true;
        String customFieldKey = "";
        String note = "";

        boolean bCustomfld = false;
        // The custom note field is used only when the preference equals exactly 1. Any other value
        // sends no note.
        if(Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1){
            customFieldKey = getPipedriveCustomField(context, password);
            if (!TextUtils.isEmpty(customFieldKey)) {
                bCustomfld = true;
            }
            else{
                bCustomfld = false;
            }
        }

        JSONArray ja = new JSONArray();
        JSONObject jo;
        JSONObject json = new JSONObject();
        for (int j = 0; j < bcrFieldsForPipedriveCrm.length; j++) {
            fName = getField(bcrFieldsForPipedriveCrm[j], 0).trim();
            // FirstName, MiddleName and LastName all contain "Name" and come first in the array,
            // so they are joined with spaces into one "name" value, e.g. "John", "", "Smith" gives
            // "John Smith". Empty parts add nothing because of the trim.
            if (bcrFieldsForPipedriveCrm[j].contains("Name")) {
                name = (name +" " + fName).trim();
            } else {
                if (!TextUtils.isEmpty(fName)) {
                   if (crmFieldsForPipedriveCrm[j].contains("phone")) {
                       // The CRM key holds the phone label after the space: "phone work" gives
                       // "work", "phone mobile" gives "mobile", and "phone other" gives "other".
                       jaPhone.put(getPipedriveTmpJson(crmFieldsForPipedriveCrm[j].split(" ")[1], fName, bPhonePrime));
                       // Only the first phone that is added is marked primary. After that the flag
                       // is false, and the phone array is attached further down.
                       bPhonePrime = false;
                   }  else if (crmFieldsForPipedriveCrm[j].contains("email")) {
                       // A field holding several words keeps only the tokens that pass validation.
                       // The first valid token is labelled "work" and marked primary, and the rest
                       // are labelled "other".
                       if(fName.contains(" ")){
                           String[] s = fName.split(" ");
                           for(int i = 0; i < s.length; i++){
                               if(Utils.isEmailValid(s[i])) {
                                   String lab = "other";
                                   if (bEmailPrime) {
                                       lab = "work";
                                   }
                                   jaEmail.put(getPipedriveTmpJson(lab, s[i], bEmailPrime));
                                   bEmailPrime = false;
                               }
                           }
                       }
                       else {
                           // A value without a space goes in as the work email without being
                           // checked against Utils.isEmailValid.
                           jaEmail.put(getPipedriveTmpJson("work", fName, bEmailPrime));
                           bEmailPrime = false;
                       }
                   } else if (bcrFieldsForPipedriveCrm[j].equalsIgnoreCase("Company")) {
                         String extURL = "organizations/find";
                         // Looks the company up by name before linking it, so the contact can
                         // reuse an existing organization instead of always creating one.
                         String[] res = Crm.requestToPipedriveCrm(context, password, 1, extURL, "term:" + fName, null);
                         if (res == null) {
                             continue;
                         }
                         if (res[0].equalsIgnoreCase("200")) {
                            try {
                                jo = new JSONObject(res[1]);
                                if (jo.optBoolean("success")) {
                                    ja = jo.optJSONArray("data");
                                    int org_id;
                                    if (ja == null) {
                                        Log.d("CardData", "sendToPipedriveCrm; company = null; " + fName, 1);
                                        org_id = addCompanyToPipedriveCrm(context, password, fName);
                                    } else {
                                        org_id = serchOrAddCompanyToPipedriveCrm(context, password, fName, ja);
                                    }
                                    // An org_id of -1 means the lookup and the create both failed.
                                    // The contact is then sent without org_id.
                                    if (org_id != -1) {
                                        json.put(crmFieldsForPipedriveCrm[j], org_id);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("CardData", "sendToPipedriveCrm; company E: " + e.getMessage());
                            }
                        }
                    } else if (crmFieldsForPipedriveCrm[j].contains(":")){
                       // Entries starting with ':' are collected only when the "BCR Note" custom
                       // field key was found or created. Otherwise these card values are dropped.
                       if(bCustomfld) {
                           int idx = crmFieldsForPipedriveCrm[j].indexOf(":");
                           String key = crmFieldsForPipedriveCrm[j].substring(idx+1, crmFieldsForPipedriveCrm[j].length());
                           // Each entry adds a "key : value;" segment ending in a carriage return.
                           // For example, City "Boston" adds "city : Boston;\r".
                           note += String.format("%s : %s;\r", key, fName);
                       }
                    } else {
                       json.put(crmFieldsForPipedriveCrm[j], fName);
                   }
                }
            }
        }

        if (!TextUtils.isEmpty(name)) {
            json.put("name", name);
        }
        // bPhonePrime is false only when at least one phone was added, so an empty phone array is
        // never sent.
        if(!bPhonePrime) {
            json.put("phone", jaPhone);
        }
        if(!bEmailPrime){
            json.put("email", jaEmail);
        }
        if(!TextUtils.isEmpty(note)){
            // customFieldKey is set here, because the note is only filled when bCustomfld is true.
            json.put(customFieldKey, note);
        }

        String extURL = "persons";
        Log.d("CardData", "sendToPipedriveCrm; send to crm custom field - " + bCustomfld,5);
        String[] res = Crm.requestToPipedriveCrm(context, password, 3, extURL, "", json);
        if (res == null) {
            return false;
        }
        else if (res[0].equalsIgnoreCase("201")) {
            Log.d("CardData", "sendToPipedriveCrm; SUCC",5);
            try {
                jo = new JSONObject(res[1]);
                // The person was already created with status 201. A missing success flag or id
                // only skips the attachments, and the send still counts as successful.
                if(!jo.optBoolean("success", false)) return true;
                jo = jo.getJSONObject("data");
                String contactId = jo.optString("id");
                if (TextUtils.isEmpty(contactId))return true;

                String attach = getField("Attach", 0);
                if(!TextUtils.isEmpty(attach)){
                    ja = new JSONArray(attach);
                    if(ja.length() > 0){
                        for(int i = 0; i < ja.length(); i++){
                            jo = (JSONObject) ja.getJSONObject(i);
                            if(jo == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + i);
                                continue;
                            }
                            String sourceFileName = jo.optString("filePath");
                            // Each attachment is named after its card note plus a 1-based index
                            // and a trailing dot. For example, "Meeting" at i = 0 gives
                            // "Meeting_1.".
                            String destFileName = String.format("%s_%d.", jo.optString("cardNote"), i+1);
                            // A failed attachment only shows a toast. The other files are still
                            // tried, and the contact is still reported as saved.
                            if(!pipedriveAttachFiles(context, password, sourceFileName, destFileName, contactId)){
                                showToastAttachError(context);
                            }
                        }
                    }
                }
            }catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        } else {
            try {
                Integer code = Integer.parseInt(res[0]);
                jo = new JSONObject(res[1]);
                String msg = jo.optString("error");
                String[] smErr;
                if (!TextUtils.isEmpty(msg)){
                    smErr = Utils.getSmartDescriptionError(context, "pipedrivecrm", code, "", msg);
                    ErrorLog.set(code, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e.getMessage());
            }
            return false;
        }
    }

    private int serchOrAddCompanyToPipedriveCrm(Context context, String password, String company, JSONArray ja) {
        int id = -1;
        try {
            JSONObject jo;
            String org1;
            for (int i = 0; i < ja.length(); i++) {
                jo = (JSONObject) ja.get(i);
                org1 = jo.optString("name");
                if (TextUtils.isEmpty(org1)) {
                    continue;
                }
                // The name match ignores case but must be otherwise exact. When nothing matches,
                // or the scan throws, a new organization is created.
                if (company.equalsIgnoreCase(org1)) {
                    id = jo.optInt("id");
                    Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                    return id;
                }
            }
        } catch (Exception e) {
        }
        try {
            // Any exception from the create is swallowed, so the caller gets -1.
            id = addCompanyToPipedriveCrm(context, password, company);
        } catch (Exception ex) {
        }
        return id;
    }

    private int addCompanyToPipedriveCrm(Context context, String password, String company) throws Exception {
        JSONObject jo;
        int id = -1;
        jo = new JSONObject();
        jo.put("name", company);
        String extURL = "organizations/";
        String[] res = Crm.requestToPipedriveCrm(context, password, 3, extURL, "", jo);
        if (res == null) {
            return id;
        } else if (res[0].equalsIgnoreCase("201")) {
            jo = new JSONObject(res[1]);
            // The id is returned only for status 201 with success true and a "data" object. Every
            // other path returns -1.
            if (jo.optBoolean("success")) {
                jo = jo.optJSONObject("data");
                if (jo != null) {
                    id = jo.optInt("id");
                    Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", company, id), 5);
                }
            }
        }
        return id;
    }

    /**
     * Builds one label/value/primary entry for the Pipedrive phone and email arrays. It returns
     * null if building the entry throws.
     */
    private JSONObject getPipedriveTmpJson(String label, String value, boolean primary){
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("label", label);
            jo.put("value",value);
            jo.put("primary", primary);
        } catch (Exception ex) {
            jo = null;
        }
        return jo;
    }

}
