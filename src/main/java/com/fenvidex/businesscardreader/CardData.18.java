package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

//    Map fields from BCR's data to SuiteCRM/ SugarCRM
private static final String[] bcrFieldsForSuiteCrm = {
        "MiddleName",
        "FirstName",
        "LastName",
        "Work", // work phone
        "Mobile", // mobile phone
        "Home", // home phone
        "Fax", // fax
        "Company", // company
        "JobPosition", // title
        "JobDepartment",
        "Web", // website
        "Email", // email
        "Email", // email
        "StreetAddress", //primary address
        "City", // City
        "Region", // State
        "ZipCode", // zip
        "Country", // country
        "LeadSource",
        "DescrWithoutUrls",
};

    private static final String[] crmFieldsForSuiteCrm = {
            "MiddleName",
            "first_name",
            "last_name",
            "phone_work",
            "phone_mobile",
            "phone_home",
            "phone_fax",
            "account_name", // company
            "title",
            "department",
            "website", // website
            "email", // email
            "email1", // email 2
            "primary_address_street",
            "primary_address_city",
            "primary_address_state", // state
            "primary_address_postalcode",
            "primary_address_country", // country
            "lead_source",
            "description",
    };


    //Map fields for BaseCrm

    private static final String[] bcrFieldsForBaseCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForBaseCrm = {"MiddleName", "first_name", "last_name", "phone", "mobile", "fax",
            "organization_name", "title", "website", "email", "line1", "city", "state", "postal_code",
            "country", "skype", "twitter", "facebook", "linkedin", "description"};

    private boolean sendToBaseCrm(Context context, String sUserName, String sPassword) throws Exception {
        boolean ret = false;

        if(bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length){
            Log.e("CardData","sendToBaseCrm; bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length");
            return ret;
        }

        String sHeader = Crm.baseCrmLogin(context, sUserName, sPassword, false);
        if (TextUtils.isEmpty(sHeader)) {
            return ret;
        }
        boolean isLead = Crm.isLeadNeedSave(context);

        String s, field, mName = "";
        String url = "leads";
        if (!isLead)
            url = "contacts";

        boolean isAddress = false;
        JSONObject jsonData = new JSONObject();
        JSONObject jsonAddr = new JSONObject();
        for (int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
            s = getField(bcrFieldsForBaseCrm[i], 0);
            field = bcrFieldsForBaseCrm[i];
            if(field.equalsIgnoreCase("MiddleName")){
                mName = s;
            } else
            if(field.equalsIgnoreCase("Company") && !isLead ) {
                if (!TextUtils.isEmpty(s)) {
                    //seek company
                    int id = baseAddCompany(context, s);
                    if (id != -1) {
                        jsonData.put("contact_id", id);
                    }
                }
            } else
            {
                if (field.equalsIgnoreCase("FirstName")) {
                    if(!TextUtils.isEmpty(mName)) {
                        String sMid = String.format("%s %s", s, mName).trim();
                        s = sMid;
                    }
              }

                if (field.equalsIgnoreCase("JobPosition")) {
                    String sPos = getField("JobDepartment", 0);
                    if(!TextUtils.isEmpty(sPos)) {
                        sPos = String.format("%s %s", s, sPos).trim();
                        s = sPos;
                    }
                }

                if(field.equalsIgnoreCase("Email")) {
                    if(!TextUtils.isEmpty(s))
                    {
                        //check email
                        if(s.contains(" ")){
                            String[] emes = s.split(" ");
                            boolean isGoodEmail = false;
                            for(int j = 0; j < emes.length; j++){
                                if(!isGoodEmail && Utils.isEmailValid(emes[j]) ) {
                                    isGoodEmail = true;
                                    s = emes[j];
                                    break;
                                }
                            }
                            if(!isGoodEmail) {
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + s, "", true, ErrorLog.TypeTask.SAVE);
                                return ret;
                            }
                        } else
                        if(!Utils.isEmailValid(s)){
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + s, "", true, ErrorLog.TypeTask.SAVE);
                            return ret;
                        }
                    }
                }

                if(!TextUtils.isEmpty(s)) {
                    if (crmFieldsForBaseCrm[i].equalsIgnoreCase("line1") ||
                            crmFieldsForBaseCrm[i].equalsIgnoreCase("city") ||
                            crmFieldsForBaseCrm[i].equalsIgnoreCase("postal_code") ||
                            crmFieldsForBaseCrm[i].equalsIgnoreCase("state") ||
                            crmFieldsForBaseCrm[i].equalsIgnoreCase("country")) {
                        isAddress = true;
                        jsonAddr.put(crmFieldsForBaseCrm[i], s);
                    } else {
                        jsonData.put(crmFieldsForBaseCrm[i], s);
                    }
                }
            }
        }

        if(isAddress) {
            jsonData.put("address", jsonAddr);
        }

        JSONObject jso = new JSONObject();
        jso.put("data", jsonData);
        Log.d("CardData","jsonData = " + jso.toString());
        final String[] sRes = baseRequest(context, 3, url, "", jso.toString());
        if(sRes == null)
            return ret;

        Log.d("CardData","sendToBaseCrm; client.getResponse() " + sRes[1] + "; code - " + sRes[0], 1);
        String sResponse = sRes[1];
        if(!sRes[0].equalsIgnoreCase("200")) {
            if (sResponse == null) {
                ErrorLog.set(Utils.strToInt(sRes[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
            } else {
                String sCode = "";
                String sDes = "";
                try {
                    JSONObject jsondata = new JSONObject(sResponse);
                    JSONArray ja = jsondata.optJSONArray("errors");
                    if (ja == null)
                        throw new Exception("");
                    JSONObject jo0 = ja.optJSONObject(ja.length()-1);
                    jo0 = jo0.optJSONObject("error");
                    sCode = jo0.optString("details");
                    sDes = jo0.optString("message");
                } catch (Exception e) {
                    if (!TextUtils.isEmpty(e.getMessage()))
                        Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
                }
                ErrorLog.set(Utils.strToInt(sRes[0], 0), sDes, sCode, false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData","sendToBaseCrm; Error code: " + sDes + "; message: " + sCode);
                return ret;
            }
            return ret;
        }

        if (sResponse == null) {
            ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
            return ret;
        }
        Log.d("CardData","sendToBaseCrm; response = " + sResponse, 5);
        ret = true;
        return ret;
    }

    private static int baseAddCompany(Context context, String comp) {
        int id = -1;
        if(TextUtils.isEmpty(comp))
            return id;

        String s;
        try {
            s = String.format("name=%s\nis_organization=true\n", comp);
            String url = "contacts";
            String[] response = baseRequest(context, 1, url, s, "");
            // parse result
            if(response != null) {
                if (response[0].equalsIgnoreCase("200")) {
                    try {
                        JSONObject jsondata = new JSONObject(response[1]);
                        JSONArray ja = jsondata.getJSONArray("items");
                        if (ja.length() > 0) {
                            JSONObject jo = ja.getJSONObject(0);
                            jo = jo.getJSONObject("data");
                            id = jo.getInt("id");
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "baseAddCompany; E0: " + e.getMessage());
                    }
                }
            }
            if(id > -1) {
                return id;
            }

            // company not found, create it
            JSONObject jo = new JSONObject();
            jo.put("name", comp);
            jo.put("is_organization", true);

            jo = new JSONObject().put("data", jo);

            s = jo.toString();
            Log.d("CardData", "baseAddCompany; jo: " + s, 5);
            response = baseRequest(context, 3, "contacts", "", s);

            if(response != null) {
                if (response[0].equalsIgnoreCase("200")) {
                    JSONObject jsondata = new JSONObject(response[1]);
                    jo = jsondata.getJSONObject("data");
                    id = jo.getInt("id");
                }
            }
        } catch (Exception e) {
            Log.e("CardData","baseAddCompany; E: " + e.getMessage());
        }
        return id;
    }

    private static String[] baseRequest(Context context, int requestMethod, String url, String sParams, String sJson) {
        String[] s = null;
        String sUrl = "https://api.getbase.com/v2/" + url;
        Log.d("CardData","baseRequest; url: " + sUrl, 5);
        RestClient client = new RestClient(sUrl);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json"); // header accept json
        client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context)); // header own key
         // params, one "name=value" per line
        if(!TextUtils.isEmpty(sParams)) {
            String[] s1 = sParams.split("\n");
            if (s1 != null && s1.length > 0) {
                for (int i = 0; i < s1.length; i++) {
                    String[] s2 = s1[i].split("=");
                    client.addParam(s2[0], s2[1]);
                }
            }
        }
        if(!TextUtils.isEmpty(sJson)){
            client.setJSON(sJson);
        }
        try {
            client.execute(requestMethod);

            String sResponse = client.getResponse();
            int nCode = client.getResponseCode();

            Log.d("CardData", "baseRequest; " + " code: " + nCode + "; " +
                    " response = " + Utils.subStr(sResponse, 10000, true), 5);

            s = new String[]{"" + nCode, sResponse};
        } catch (Exception e) {
            Log.e("CardData","baseRequest; E: " + e.getMessage());
        }
        return s;
    }

    private String suiteSeekCompanyId(Context context, String comp, String sessionId) {
        String s = null;
        try{
            if(TextUtils.isEmpty(sessionId))
                return s;

            String sINT = "{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}";
            String sBaseURL = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context));
            String sUrl = sBaseURL + "?method=search_by_module"
                    + "&input_type=json"
                    + "&response_type=json"
                    + "&rest_data="
                    + URLEncoder.encode(String.format(sINT, sessionId, JSONObject.quote(comp)), "UTF-8");
            Log.d("CardData", "suiteSeekCompanyId; company = " + comp, 5);
            Log.d("CardData", "suiteSeekCompanyId; url = " + sUrl, 5);

            String[] sRes = suiteRequest(context, 1, sUrl, "", "");
            if(sRes == null)
                return s;

            if(!sRes[0].equalsIgnoreCase("200")){
                return s;
            }

            if(sRes[1].length() < 100){
                return s;
            }

//RESULT:  entry_list > records > 0 > name > value +  records > 0  > id > value
            JSONObject jo = new JSONObject(sRes[1]);
            JSONArray ja = jo.getJSONArray("entry_list");
            for(int i = 0; i < ja.length(); i++){
                JSONArray records = ja.getJSONObject(i).getJSONArray("records");
                if(records.length() == 0)
                    return "";
                String s1;
                for(int j = 0; j < records.length(); j++){
                    jo = records.getJSONObject(j);
                    JSONObject jo2 = jo.optJSONObject("name");
                    s1 = suiteGetValueFromJson(jo2);
                    if(!TextUtils.isEmpty(s1) && s1.equalsIgnoreCase(comp)) {
                        jo2 = jo.optJSONObject("id");
                        s = suiteGetValueFromJson(jo2);
                        return s;
                    }
                }
            }

            return "";
        }catch(Exception e){
            Log.e("CardData", String.format("suiteSeekCompanyId; E - %s", e.getMessage()));
        }

        return s;
    }

    private String suiteGetValueFromJson(JSONObject jo) {
        String sValue = "";
        if(jo != null) {
            try {
                sValue = jo.getString("value");
                if (TextUtils.isEmpty(sValue))
                    return "";
            } catch (Exception e) {}
        }
        return sValue;
    }

    private String suiteGetCompanyId(Context context, String comp, String sessionId) {
        String s = "";
        if(TextUtils.isEmpty(comp))
            return s;

        try{
            s = suiteSeekCompanyId(context, comp, sessionId);
            if(TextUtils.isEmpty(s)){
                s = suiteCreateAccount(context, comp, sessionId);
            }
        }catch(Exception e){
            Log.e("CardData", "suiteGetCompanyId; E: " + e.getMessage());
            s = "";
        }
        return s;
    }

    private String suiteCreateAccount(Context context, String sCompName, String sessionId) throws Exception{
        Log.d("CardData","suiteCreateAccount; " + sCompName, 5);
        String s = null;
        if(TextUtils.isEmpty(sessionId))
            return s;

        String sSavingDataTo = "Accounts";

        JSONObject jso = new JSONObject();
        jso.put("name", sCompName);
        jso.put("assigned_user_id", CrmData.getCrmSecurityKey(context));
        jso.put("lead_source", "BCR");
        jso.put("status", "New");

        JSONObject jso2 = new JSONObject();
        jso2.put("session", sessionId);
        jso2.put("module", sSavingDataTo);
        jso2.put("name_value_list", jso);

        String sJson = jso2.toString();
        String sBaseURL = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context));
        Log.d("CardData", "suiteCreateAccount; jso2 = " + jso2.toString(), 5);
        String sExtraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJson, "UTF-8");

        String[] sRes = suiteRequest(context, 3, sBaseURL, "", sExtraData);
        if(sRes == null)
            return s;

        try {
            if (!sRes[0].equalsIgnoreCase("200")) {
                return s;
            }
            s = new JSONObject(sRes[1]).getString("id");
        }catch (Exception e) {
            Log.e("CardData", String.format("suiteCreateAccount; E - %s" , e.getMessage()));
        }


        return s;
    }

    private boolean sendToSuiteCrm(Context context, String sUserName, String sPassword, String sBaseURL, String sSecretKey) throws Exception {
        boolean ret = false;
        String sHeader = Crm.suiteLoginCrm(context, sUserName, sPassword, sBaseURL, true);
        if (TextUtils.isEmpty(sHeader)) {
            return ret;
        }
        Log.d("CardData", "sendToSuiteCrm; sessionid = " + sHeader, 5);
        boolean isLead = Crm.isLeadNeedSave(context);

        String sSavingDataTo = "Leads";

        if(!isLead)
            sSavingDataTo = "Contacts";

        String s, field, mName = "";
        JSONObject jso = new JSONObject();
        for (int i = 0; i < bcrFieldsForSuiteCrm.length; i++) {
            s = getField(bcrFieldsForSuiteCrm[i], 0);
            field = bcrFieldsForSuiteCrm[i];
            if(field.equalsIgnoreCase("MiddleName")){
                mName = s;
            } else {
                if (field.equalsIgnoreCase("FirstName")) {
                    if(!TextUtils.isEmpty(mName)) {
                        String sMid = String.format("%s %s", s, mName).trim();
                        s = sMid;
                    }
                }
                if (field.equalsIgnoreCase("Company") && !TextUtils.isEmpty(s)) {
                    if (isLead) {
                        jso.put("account_name", s);
                    } else {
                        // find account id or create a new account
                        String accId = suiteGetCompanyId(context, s, sHeader);
                        if(!TextUtils.isEmpty(accId))
                            jso.put("account_id", accId);
                    }
                } else {
                    if(!TextUtils.isEmpty(s))
                        jso.put(crmFieldsForSuiteCrm[i], s);
                }
            }
        }

        jso.put("assigned_user_id", sSecretKey);
        jso.put("lead_source", "BCR");
        jso.put("status", "New");
        JSONObject jso2 = new JSONObject();
        jso2.put("session", sHeader);
        jso2.put("module", sSavingDataTo);
        jso2.put("name_value_list", jso);

        String sJson = jso2.toString();
        String sURL = Crm.getSuiteCrmApiUrl(sBaseURL);
        Log.d("CardData", "sendToSuiteCrm; jso2 = " + jso2.toString(), 5);
        String sExtraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJson, "UTF-8");
        String[] sRes = suiteRequest(context, 3, sURL, "", sExtraData);
        if(sRes == null)
            return ret;

        JSONObject jsondata = null;
        try {
            if(!"200".equalsIgnoreCase(sRes[0]))
                return ret;

            jsondata = new JSONObject(sRes[1]);
            s = jsondata.getString("id");
            if(TextUtils.isEmpty(s))
                return ret;

            //send attachments
            String sAttach = getField("Attach", 0);
            if(!TextUtils.isEmpty(sAttach)) {
                JSONArray ja = new JSONArray(sAttach);
                if(ja.length() > 0) {
                    String sNote = "";
                    String sFilePath = "";
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        if (jo == null) {
                            Log.e("CardData", "sendToSuiteCrm; attach file null json: item " + i);
                            continue;
                        }
                        sFilePath = jo.optString("filePath");
                        String sFileName = String.format("file_%d.", i);
                        sNote = jo.optString("cardNote");
                        suiteAttachFile(context, sHeader, sSecretKey, sBaseURL, sFilePath, sFileName, s, sNote, isLead);
                    }
                }
            }

            ret = true;
        } catch (Exception e) {
            String code = jsondata.optString("name");
            String desc = jsondata.optString("description");
            ErrorLog.set(0, code, desc, false, ErrorLog.TypeTask.SAVE);
        }

        return ret;
    }

    private String[] suiteRequest(Context context, int requestMethod, String url, String sParams, String sJson) {
        String[] s = null;
        String sUrl = url;
        RestClient client = new RestClient(sUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // params, one "name:value" per line
        if(!TextUtils.isEmpty(sParams)) {
            String[] s1 = sParams.split("\n");
            if (s1 != null && s1.length > 0) {
                for (int i = 0; i < s1.length; i++) {
                    String[] s2 = s1[i].split(":");
                    client.addParam(s2[0], s2[1]);
                }
            }
        }
        if(!TextUtils.isEmpty(sJson)){
            Log.d("CardData","suiteRequest; extraData: " + sJson, 5);
            client.setJSON(sJson);
        }

        client.setUsedSelfSignedCertificat(true);
        try {
            client.execute(requestMethod);

            String sResponse = client.getResponse();
            int nCode = client.getResponseCode();

            Log.d("CardData", "suiteRequest; " + " code: " + nCode + "; " +
                    " response = " + Utils.subStr(sResponse, 10000, true), 5);

            s = new String[]{"" + nCode, sResponse};
        } catch (Exception e) {
            Log.e("CardData","suiteRequest; E: " + e.getMessage());
        }
        return s;
    }

    private String[] suiteRequestSendFile(Context context, String sUrl, String sParams) {
        String[] s = null;
        RestClient client = new RestClient(sUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        try {
            // params
            String sExtraData =  "method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" + URLEncoder.encode(sParams, "UTF-8");
            client.setJSON(sExtraData);
            client.setUsedSelfSignedCertificat(true);

            client.execute(3);

            String sResponse = client.getResponse();
            int nCode = client.getResponseCode();

            Log.d("CardData","suiteRequestSendFile;  code: " + nCode + ";  response = " + Utils.subStr(sResponse, 10000, true), 5);

            s = new String[]{"" + nCode, sResponse};
        } catch (Exception e) {
            Log.e("CardData","suiteRequestSendFile; E: " + e.getMessage());
        }
        return s;
    }

    /**
     * Attaches a local file to a lead or contact in the CRM as a note.
     * @param fileName name of the attachment, the file's extension is appended
     * @param sCardId id of the lead or contact
     * @return true if the file was sent
     */
    private boolean suiteAttachFile(Context context,
            String sSessionId, String sSecretKey, String sBaseURL, String uploadFilPath, String fileName,
            String sCardId, String sDescr, boolean isLead) throws Exception {
        boolean ret = false;
        if(TextUtils.isEmpty(sSessionId))
            return ret;

        try {
            // read the file, encode to Base64 string and put in json object
            JSONObject jso;
            String sEncodeFile = Utils.fileToBase64(uploadFilPath);// get file Base64 encoded

            if(TextUtils.isEmpty(sEncodeFile))
                return ret;

            // create a note linked to the lead or contact
            jso = new JSONObject();
            jso.put("assigned_user_id", sSecretKey);
            if(isLead) {
                jso.put("lead_id", sCardId);
                jso.put("parent_id", sCardId);
                jso.put("parent_type", "Leads");
            }
            else {
                jso.put("contact_id", sCardId);
            }
            jso.put("name", "BCR file");
            jso.put("description", sDescr);

            JSONObject jso2 = new JSONObject();
            jso2.put("session", sSessionId);
            jso2.put("module_name", "Notes");
            jso2.put("name_value_list", jso);

            String sJson = jso2.toString();
            String sURL = Crm.getSuiteCrmApiUrl(sBaseURL);
            Log.d("CardData", "suiteAttachFile; jso2 = " + jso2.toString(), 5);
            String sExtraData =  "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(sJson, "UTF-8");
            String[] sRes = suiteRequest(context, 3, sURL, "", sExtraData);
            if(sRes[0].equalsIgnoreCase("200")){

                String id = new JSONObject(sRes[1]).getString("id");

                JSONObject jsoAtt = new JSONObject();
                JSONObject jsoData = new JSONObject();
                jsoData.put("id", id);
                //attachment name
                String sExt = Utils.getFileExt(uploadFilPath);
                jsoData.put("filename", fileName + sExt);
                jsoData.put("file", sEncodeFile); // encoded string


                jsoAtt.put("session", sSessionId);
                jsoAtt.put("note", jsoData);

                String sFileData = jsoAtt.toString();
                Log.d("CardData","suiteAttachFile; fileData = " + (sFileData.length() > 140 ? sFileData.substring(0, 140) : sFileData), 5);

                String[] sResAtt = suiteRequestSendFile(context, sURL, sFileData);
                if(sResAtt[0].equals("200") && (sResAtt[1] != null)) {


                    ret = true;
                }
            }

        } catch (Exception ex) {
            Log.e("CardData", String.format("suiteAttachFile; E: %s", ex.getMessage()));
        }

        return ret;
    }
}
