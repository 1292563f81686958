package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds CRM records from this card's fields and sends them to Apptivo or Solve CRM. Each target
 * has two parallel arrays: the card field name at index i maps to the CRM field name at the same
 * index.
 */
public class CardData {

    /**
     * Order matters here. MiddleName and JobDepartment must come before FirstName and JobPosition,
     * and skype to linkedin must come before Description, because those values are merged into the
     * later fields.
     */
    private static final String[] bcrFieldsForSolveCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
    /**
     * The five "address" entries are joined into one "businessaddress" string in array order. For
     * example, "1 Main St, Springfield, IL, 62701, USA".
     */
    private static final String[] crmFieldsForSolveCrm = {"MiddleName", "firstname", "lastname", "businessphonemain",
            "cellularphone", "businessfax", "JobDepartment", "jobtitle", "company_name", "website", "businessemail",
            "address", "address", "address", "address", "address", "skype", "twitter", "facebook", "linked",
            "background"};

    // return true if send success
    private boolean sendToApptivoCrm(Context c, String accessKey, String apiKey) throws Exception {
        // The Apptivo map works the same way. A "ph " prefix marks a phone entry and an "adr "
        // prefix marks an address part. The word after the space becomes the phoneType or the
        // address key.
        String[] bcrFieldsForApptivoCrm =
                new String[]{"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
                        "JobPosition", "Company", "Web","Email","StreetAddress","City","Region","ZipCode","Country",
                        "skype","twitter","facebook","linkedin","DescrWithoutUrls"};

        String[] crmFieldsForApptivoCrm =
                new String[]{"MiddleName", "firstName", "lastName", "ph Business", "ph Mobile", "ph Fax", "JobDepartment",
                        "jobTitle", "companyName", "website", "email", "adr addressLine1", "adr city", "adr state", "adr zipCode",
                        "adr countryName", "skypeName", "twitterURL", "faceBookURL", "linkedInURL", "description"};

        // The loop reads both arrays with the same index, so a length mismatch would shift every
        // mapping.
        if(bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length){
            Log.e("CardData", "sendToApptivoCrm; bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length");
            return false;
        }
        // midlName and department hold their values only until FirstName and JobPosition are
        // reached later in the loop.
        String fValStr, midlName = "", department = "";
        boolean bAddress = false, bEmail = false, bPhone = false;
        JSONObject jsAdr = new JSONObject();
        JSONObject json = new JSONObject();
        JSONArray jsPhArr = new JSONArray();
        JSONArray jsEmArr = new JSONArray();

        // Decides whether a lead or a contact is created. This choice also sets the endpoint, the
        // action and the id field read from the response.
        final boolean isLead = Crm.isLeadNeedSave(c);

        for(int i=0; i<bcrFieldsForApptivoCrm.length; i++){
            fValStr = getField(bcrFieldsForApptivoCrm[i], 0).trim();
            // combine some field
            if(bcrFieldsForApptivoCrm[i].equalsIgnoreCase("MiddleName")){
                midlName = fValStr.trim();
                continue;
            }else if(bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobDepartment")){
                department = fValStr;
                continue;
            }
            // For example, FirstName "John" with MiddleName "Paul" gives "John Paul". trim() drops
            // the trailing space when the first name is empty.
            if(bcrFieldsForApptivoCrm[i].equalsIgnoreCase("FirstName")&&(!TextUtils.isEmpty(midlName))) fValStr = (String.format("%s %s", fValStr, midlName)).trim();
            if(bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobPosition")&&(!TextUtils.isEmpty(department))) fValStr = (String.format("%s %s", fValStr, department)).trim();
            //email
            if(bcrFieldsForApptivoCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(fValStr)){
                // Several addresses may have been read into one field, separated by spaces. Each
                // valid token is added: the first becomes "Business" and the rest become "Other".
                if(!Utils.isEmailValid(fValStr)){
                    if(fValStr.contains(" ")){
                        String[] tmpArr = fValStr.split(" ");
                        String tpEm;
                        for(String em: tmpArr){
                            if(Utils.isEmailValid(em)){
                                tpEm = "Other";
                                if (bEmail == false) {
                                    bEmail = true;
                                    tpEm = "Business";
                                }
                                String jsAdrStr = String.format("{\"emailAddress\": %s,\"emailType\":\"%s\"}", JSONObject.quote(em), tpEm);
                                JSONObject jsAddrTmp = new JSONObject(jsAdrStr);
                                jsEmArr.put(jsAddrTmp);
                            }
                        }
                        // If no token was valid, the spaces are removed and the joined string is
                        // sent below as one Business address.
                        if(bEmail == false){
                            fValStr = fValStr.replace(" ", "");
                        }
                    }
                    // This also covers an invalid value with no spaces. It is still sent as-is, as
                    // the Business address.
                    if(bEmail == false){
                        bEmail = true;
                        String jsAdrStr = String.format("{\"emailAddress\": %s,\"emailType\":\"Business\"}", JSONObject.quote(fValStr));
                        JSONObject jsAddrTmp = new JSONObject(jsAdrStr);
                        jsEmArr.put(jsAddrTmp);
                    }
                }else{
                    bEmail = true;
                    String jsAdrStr = String.format("{\"emailAddress\": %s,\"emailType\":\"Business\"}", JSONObject.quote(fValStr));
                    JSONObject jsAddrTmp = new JSONObject(jsAdrStr);
                    jsEmArr.put(jsAddrTmp);
                }
                continue;
            }// === address =======================================================
            else if(crmFieldsForApptivoCrm[i].contains("adr ") && !TextUtils.isEmpty(fValStr)){
                if (bAddress == false) {
                    bAddress = true;
                }
                // For example, "adr city" stores the value under the key "city" in the single
                // address object.
                jsAdr.put(crmFieldsForApptivoCrm[i].split(" ")[1], fValStr);
                continue;
            }else if(crmFieldsForApptivoCrm[i].contains("ph ") && !TextUtils.isEmpty(fValStr)){
                if (bPhone == false) {
                    bPhone = true;
                }
                String[] tmpArr = crmFieldsForApptivoCrm[i].split(" ");
                // For example, "ph Mobile" gives {"phoneType":"Mobile","phoneNumber":...}. quote()
                // escapes the scanned text so it stays valid JSON.
                String jsAdrStr = String.format("{\"phoneType\": \"%s\",\"phoneNumber\":%s}", tmpArr[1], JSONObject.quote(fValStr));
                JSONObject jsAddrTmp = new JSONObject(jsAdrStr);
                jsPhArr.put(jsAddrTmp);
            }else if(!TextUtils.isEmpty(fValStr)){
                json.put(crmFieldsForApptivoCrm[i], fValStr);
            }
        }

        // The address, phone and email arrays are attached only when at least one value was found,
        // so empty sections are never sent.
        if(bAddress == true){
            jsAdr.put("addressAttributeId", "address_section_attr_id");
            JSONArray ja = new JSONArray();
            ja.put(jsAdr);
            json.put("addresses", ja);
        }
        if(bPhone == true){
            json.put("phoneNumbers", jsPhArr);
        }
        if(bEmail == true){
            json.put("emailAddresses", jsEmArr);
        }
        String extURL, objectName, action;
        if(isLead){
            extURL = "leads";
            objectName = "leadData";
            action = "a:createLead";
        }else{
            extURL = "v6/contacts";
            objectName = "contactData";
            action = "a:save\nac:contacts";
        }

        Log.d("CardData", "sendToApptivoCrm; send to crm: " + json.toString(), 1);
        try{
            // response[0] is the HTTP status as text and response[1] is the body. A null response
            // means the request did not complete.
            String[] response = Crm.requestToApptivoCrm(c, accessKey, apiKey, 1, extURL, action, objectName, json);
            if(response == null){
                return false;
            }else {
                if (response[0].equalsIgnoreCase("200")) {
                    // A 200 status with an empty body counts as failure, because the new record's
                    // id has to be read from the body.
                    if (TextUtils.isEmpty(response[1])) {
                        Log.d("CardData", "sendToApptivoCrm; FAIL", 5);
                        return false;
                    }
                    Log.d("CardData", "sendToApptivoCrm; SUCC", 5);
                    // "Attach" holds a JSON array of objects with "filePath" and "isImgFile". A
                    // missing isImgFile is treated as an image.
                    String attachFiles = getField("Attach", 0);
                    if (!TextUtils.isEmpty(attachFiles)) {
                        try{
                            JSONObject jsonKeyObj = new JSONObject(response[1]);
                            JSONObject jsonItem;
                            String contactId;
                            if(isLead){
                                jsonItem = jsonKeyObj.getJSONObject("lead");
                                contactId = jsonItem.getString("id");
                            }else{
                                jsonItem = jsonKeyObj.getJSONObject("contact");
                                // Contacts return a numeric contactId, while leads return an "id"
                                // string. Both are passed on as text.
                                contactId = String.valueOf(jsonItem.getInt("contactId"));
                            }

                            JSONArray jsonArrFiles = new JSONArray(attachFiles);
                            if(jsonArrFiles.length() > 0){
                                for(int i=0; i< jsonArrFiles.length(); i++){
                                    jsonItem = jsonArrFiles.getJSONObject(i);
                                    String attachFileName;
                                    if(jsonItem == null){
                                        Log.e("CardData", "sendToApptivoCrm; attach file null json: item " + i);
                                    }else{
                                        String baseFileName = jsonItem.optString("filePath");
                                        if(jsonItem.optBoolean("isImgFile", true)){
                                            attachFileName = "bcr_img";
                                        }else{
                                            attachFileName = "bcr_voice_note";
                                        }
                                        // This gives names like "bcr_img_0." or
                                        // "bcr_voice_note_1."; apptivoAttachFile appends the file
                                        // extension after the dot.
                                        attachFileName = String.format("%s_%d.", attachFileName, i);

                                        // An attachment failure only shows a toast. The record
                                        // already exists, so the method still returns true.
                                        if(!apptivoAttachFile(c, accessKey, apiKey, baseFileName, attachFileName, contactId, isLead))
                                            showToastAttachError(c);
                                    }
                                }
                            }
                        }catch(Exception e){
                            Log.e("CardData", "sendToApptivoCrm; attach file E: " + e.getMessage());
                            showToastAttachError(c);
                        }
                    }
                    return true;
                }
            }
        }catch(Exception e){
            Log.e("CardData", "sendToApptivoCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uploads one file as a base64 document linked to the given contact or lead id. Returns true
     * only on HTTP 200 with a non-null body.
     */
    private boolean apptivoAttachFile(Context c, String accesKey, String apiKey, String baseFileName,
                      String attachFileName, String id, boolean bLead) {
        if(TextUtils.isEmpty(baseFileName)) return false;
        String attachFileNameWithExt;
        try {
            File file = new File(baseFileName);
            // File.length() returns 0 for a missing file as well as an empty one, so both cases
            // stop here.
            long file_size = file.length();
            if(file_size == 0) return false;

            final String encodeFileStr = Utils.fileToBase64(baseFileName);
            if(TextUtils.isEmpty(encodeFileStr)) return false;

            int objectId = 2;   // 2-contact   4-lead
            if(bLead) objectId = 4;

            final String extURL = "document";
            String url = Crm.getApptivoCrmApiUrl() + extURL;
            Log.d("CardData", "apptivoAttachFile; url: " + url, 5);
            RestClient client = new RestClient(url);

            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // The same extension is sent as docType, so the name and the type stay consistent.
            attachFileNameWithExt = attachFileName + Utils.getFileExt(baseFileName);

            client.addParam("docName", attachFileNameWithExt);
            client.addParam("docTitle", "doc title");
            client.addParam("docType", Utils.getFileExt(baseFileName));
            client.addParam("docSize", String.valueOf(file_size));
            client.addParam("a", "uploadDoc");
            client.addParam("objectId", String.valueOf(objectId));
            client.addParam("objectRefId", id);
            client.addParam("apiKey", apiKey);
            client.addParam("accessKey", accesKey);

            client.addParam("encodedDocStr", encodeFileStr);

            try {
                client.execute(2);
                String response = client.getResponse();
                int code = client.getResponseCode();
                Log.d("CardData", String.format("apptivoAttachFile; send file;  code - %d   response - %s ", code, response), 5);
                if ((code == 200) && (response != null)) return true;
            }catch(Exception e){
                Log.e("CardData", String.format("apptivoAttachFile; E23 %s", e.getMessage()));
            }
        }catch(Exception e){
            Log.e("CardData", "apptivoAttachFile; E: " + e.getMessage());
        }
        return false;
    }

    // return true if send success
    private boolean sendToSolveCrm(Context c, String userKey, String apiKey) throws Exception {
        // Unlike the Apptivo path, the Solve field arrays are static and shared. This check guards
        // their index pairing.
        if(bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length){
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }
        // social gathers the messenger and profile values into the description. address joins the
        // address parts. cmIdStr holds the id of the company created first.
        String fValStr, midlName = "", department = "", social="", address = "", cmIdStr="";
        JSONObject json = new JSONObject();
        for(int i=0; i<bcrFieldsForSolveCrm.length; i++){
            fValStr = getField(bcrFieldsForSolveCrm[i], 0).trim();
            // combine some field
            if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName")){
                midlName = fValStr.trim();
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment")){
                department = fValStr;
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") && !TextUtils.isEmpty(fValStr)){
                // Each entry ends in "; \r". For example, "skype:jdoe; \rtwitter:@jd; \r" is
                // appended to Description.
                social += "skype:" + fValStr + "; \r";
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") && !TextUtils.isEmpty(fValStr)){
                social += "twitter:" + fValStr + "; \r";
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") && !TextUtils.isEmpty(fValStr)){
                social += "facebook:" + fValStr + "; \r";
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") && !TextUtils.isEmpty(fValStr)){
                social += "linkedin:" + fValStr + "; \r";
                continue;
            }else if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")){
                if(!TextUtils.isEmpty(fValStr)){
                    try{
                        String cmDeals = String.format("{\"name\":%s}", JSONObject.quote(fValStr));
                        JSONObject json2 = new JSONObject(cmDeals);
                        String[] response = Crm.requestToSolveCrm(c, userKey, apiKey, 3, "companies", "", json2);
                        if(response != null){
                            if(!response[0].equalsIgnoreCase("201")){
                                Log.e("CardData", "sendToSolveCrm; create company Fail");
                            }else{
                                JSONObject tmpJsonObj = new JSONObject(response[1]);
                                tmpJsonObj = tmpJsonObj.optJSONObject("item");
                                if(tmpJsonObj != null) cmIdStr = tmpJsonObj.optString("id");
                            }
                        }
                    }catch(Exception e) {
                        Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                    }
                }
                continue;
            }

            // Social handles are added even when Description itself is empty. In that case trim()
            // leaves only the social text.
            if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(social)) fValStr = (String.format("%s %s", fValStr, social)).trim();
            if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName")&&(!TextUtils.isEmpty(midlName))) fValStr = (String.format("%s %s", fValStr, midlName)).trim();
            if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition")&&(!TextUtils.isEmpty(department))) fValStr = (String.format("%s %s", fValStr, department)).trim();
            //email
            if(bcrFieldsForSolveCrm[i].equalsIgnoreCase("email")){
                if(TextUtils.isEmpty(fValStr)) continue;
                // Solve takes only one email. From a space-separated value, the first valid token
                // is kept. If none is valid, the value becomes empty and is skipped below.
                if(!Utils.isEmailValid(fValStr)){
                    if(fValStr.contains(" ")){
                        String[] tmpArr = fValStr.split(" ");
                        fValStr = "";
                        for(String em: tmpArr){
                            if(Utils.isEmailValid(em)){
                                fValStr = em;
                                break;
                            }
                        }
                    }
                }
            }

            // Empty values are never sent, so Solve keeps its own value for those fields.
            if(TextUtils.isEmpty(fValStr)) continue;

            if(crmFieldsForSolveCrm[i].equalsIgnoreCase("address")){
                String delim = ", ";
                // No separator goes before the first address part, so the joined string never
                // starts with ", ".
                if(TextUtils.isEmpty(address)) delim = "";
                address += (delim + fValStr);
            }else
            json.put(crmFieldsForSolveCrm[i], fValStr);
        }
        if(!TextUtils.isEmpty(address)) json.put("businessaddress", address);
        if(!TextUtils.isEmpty(cmIdStr)){
            // The company id is inserted into the JSON without quotes.
            JSONObject o = new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", cmIdStr));
            json.put("relateditems", o);
        }
        String extURL = "contacts/";

        Log.d("CardData", "sendToSolveCrm; send to crm", 1);
        try{
            String[] response = Crm.requestToSolveCrm(c, userKey, apiKey, 3, extURL, "", json);
            if(response == null){
                return false;
            }else if(response[0].equalsIgnoreCase("201")){
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);
                return true;
            }else{
                JSONObject tmpJsonObj = new JSONObject(response[1]);
                tmpJsonObj = tmpJsonObj.optJSONObject("errors");
                String description = "";
                // Only the first key under "errors" is reported, and only when its message is not
                // empty.
                if(tmpJsonObj != null) description = tmpJsonObj.optString((String) tmpJsonObj.keys().next());
                if(!TextUtils.isEmpty(description)){
                    // Both calls parse the status text as an integer. A non-numeric status raises
                    // an exception, which is caught below and logged.
                    String errDescr[] = Utils.getSmartDescriptionError(c, "solvecrm", Integer.parseInt(response[0]), "", description);
                    ErrorLog.set(Integer.parseInt(response[0]), errDescr[0], errDescr[1], errDescr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            }
        }catch(Exception e){
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }
        return false;
    }
}
