package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import ezvcard.property.Email;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * The order here sets the column order of the Google Sheet row, and standartNames in
     * sendToGoogleSheet must follow it index for index.
     */
    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
            "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "Description"
    };

    private String getWorkbooksOrganisationId(Context ctx, String company, boolean isFirstAttempt, boolean isLead) {
        Log.d("CardData", "getWorkbooksOrganisationId;", 5);
        String res = "";
        if (TextUtils.isEmpty(company))
            return res;

        try {
            String url = "https://secure.workbooks.com/crm/organisations.api";
            RestClient client = new RestClient(url);
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            client.addParam("_ff[]", "name");
            client.addParam("_ft[]", "eq");
            client.addParam("_fc[]", company);
            client.addParam("_select_columns[]", "name");
            client.addParam("_select_columns[]", "id");
            workbooksSetCredential(ctx, client, isLead);
            client.execute(1);
            // get
            int code = client.getResponseCode();
            String response = client.getResponse();

            Log.d("CardData", String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s",
                            isFirstAttempt, code, Utils.subStr(response, 200, true)), 5);

            if (code == 200) {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.optBoolean("success", false);
                if (!success) {
                    // A response without success is taken to mean the session has lapsed. One
                    // re-login is tried, and the call recurses with isFirstAttempt=false, so it
                    // can retry at most once.
                    if (isFirstAttempt) {
                        String loginStatus = Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), "");
                        // If the login fails, or this is already the second attempt, control falls
                        // through to the create step below instead of returning.
                        if (!TextUtils.isEmpty(loginStatus))
                            return getWorkbooksOrganisationId(ctx, company, false, isLead);
                    }
                } else {
                    int total = jsonObject.optInt("total", 0);
                    // The lookup is an exact name match ("eq"), and the first matching
                    // organisation's id is used.
                    if (total > 0) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        JSONObject json = array.getJSONObject(0);
                        res = json.optString("id");

                        // An empty id falls through and a new organisation is created with the
                        // same name.
                        if (!TextUtils.isEmpty(res)) {
                            return res;
                        }
                    }
                }

                // organisation not found: add it
                client = new RestClient(url);
                client.addParam("client", "api");
                client.addParam("api_version", "1");
                // lock_version 0 and id 0 here, sent with execute(2), create a new record instead
                // of updating one.
                client.addParam("lock_version", "0");
                client.addParam("id", "0");
                client.addParam("name", company);
                workbooksSetCredential(ctx, client, isLead);
                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                client.execute(2);
                // get
                code = client.getResponseCode();
                response = client.getResponse();

                Log.d("CardData", String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s",
                        isFirstAttempt, code, Utils.subStr(response, 200, true)), 5);

                if (code == 200) {
                    JSONObject jsonObject1 = new JSONObject(response);
                    boolean isAdded = jsonObject1.optBoolean("success", false);
                    // A failed create returns "" rather than retrying. Callers get "" for an empty
                    // company, for any failure, and for any exception.
                    if (!isAdded) {
                        return "";
                    }
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
                    res = jsonObject2.optString("id");
                    if (!TextUtils.isEmpty(res)) {
                        return res;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getWorkbooksOrganisationId; E: " + e.getMessage());
        }
        return "";
    }


    private boolean sendToGoogleSheet(Context context) {
        Log.d("CardData", "sendToGoogleSheet;", 3);
        ErrorLog.Clear();

        try {
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(Crm.getCrmUrl(context));
            Log.d("CardData", "sendToGoogleSheet; spreadsheetId: " + spreadsheetId, 5);
            if(TextUtils.isEmpty(spreadsheetId)) {
                // An error already recorded by the URL parsing is kept and not overwritten by the
                // generic invalid-URL message.
                if(!ErrorLog.isError()){
                    ErrorLog.set(0, context.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }

            String token = Crm.getGoogleSheetToken(context, false);
            Log.d("CardData", "sendToGoogleSheet; token received: " + !TextUtils.isEmpty(token), 5);
            if(TextUtils.isEmpty(token)){
                if(!ErrorLog.isError()){
                    ErrorLog.set(0, context.getString(R.string.g_sheet_auth_error), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }

            String[] sa = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if (sa == null) {
                Log.e("CardData", "sendToGoogleSheet; prorerty : null");
                return false;
            }
            Log.d("CardData", "sendToGoogleSheet; prorerty : " + sa[0] + "  " + sa[1], 5);
            // sa[0] holds the HTTP status as text and sa[1] holds the body, which is the
            // spreadsheet JSON that isSheetByName reads.
            if (!sa[0].equalsIgnoreCase("200")) {
                Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE);
                return false;
            }

            String sheetName = "BCR";
            // The title match ignores case, so an existing sheet named "bcr" counts as present and
            // gets no header row.
            boolean isExistSheet = isSheetByName(sa[1], sheetName);
            Log.d("CardData", String.format("sendToGoogleSheet; sheet %s exists - %s", sheetName, isExistSheet), 5);
            if (!isExistSheet) {
                // add sheet name
                Log.d("CardData", "sendToGoogleSheet; try add Sheet : ", 5);
                String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?fields=replies/addSheet", spreadsheetId);
                // The new sheet is placed at index 0 with a 1000 x 26 grid, which leaves room for
                // the 21 columns written below.
                String data = String.format("{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}", sheetName);

                sa = Crm.getGoogleSheetResponse(url, 3, token, "", data);
                if (sa == null) {
                    ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }

                if (!sa[0].equalsIgnoreCase("200")) {
                    if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE)){
                        ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    }
                    return false;
                }
            }

            //  add data
            String[] standartNames = new String[]{
                context.getString(R.string.MiddleName),
                context.getString(R.string.FirstName),
                context.getString(R.string.LastName),
                context.getString(R.string.Work),
                context.getString(R.string.Mobile),
                context.getString(R.string.Fax),
                context.getString(R.string.JobDepartment),
                context.getString(R.string.JobPosition),
                context.getString(R.string.Company),
                context.getString(R.string.Web),
                context.getString(R.string.Email),
                context.getString(R.string.street),
                context.getString(R.string.City),
                context.getString(R.string.state),
                context.getString(R.string.ZipCode),
                context.getString(R.string.Country),
                context.getString(R.string.Skype),
                context.getString(R.string.Twitter),
                context.getString(R.string.Facebook),
                context.getString(R.string.Linkedin),
                context.getString(R.string.Description)
            };

            JSONArray jsonArray0 = new JSONArray();
            JSONArray jsonArrayTitle = null;

            // A header row is only built when the BCR sheet was just created, so an existing sheet
            // gets data rows only. The row goes in before jsonArray0, so it becomes the first
            // appended row.
            if(!isExistSheet){
                jsonArrayTitle = new JSONArray();
            }

            for (int j = 0; j < bcrFieldsForStandartCrm.length; j++) {
                // first name goes before middle name
                int k = j;
                // Swaps indices 0 and 1 so that the first name fills column A and the middle name
                // column B, while every other field keeps its own index. For example, j=0 reads
                // bcrFieldsForStandartCrm[1] ("FirstName"), and j=1 reads [0] ("MiddleName").
                switch (j) {
                    case 0:
                        k = 1;
                        break;
                    case 1:
                        k = 0;
                        break;
                }

                // Both the value row and the title row are read through k, so each header stays
                // above its own value. The standartNames array must keep the same order as
                // bcrFieldsForStandartCrm for this to hold.
                String value = getField(bcrFieldsForStandartCrm[k], 0).trim();
                jsonArray0.put(j, value);
                if (!isExistSheet) {
                    jsonArrayTitle.put(j, standartNames[k]);
                }
            }

            // With append, the range only tells the API which table to look for; rows go after the
            // last row of that table. All 21 columns are written even though the range names only
            // A:B.
            String range = sheetName + "!A1:B";
            String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange", spreadsheetId, range);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("majorDimension", "ROWS");
            jsonObject.put("range", range);
            JSONArray jsonArray = new JSONArray();
            if (!isExistSheet) {
                jsonArray.put(jsonArrayTitle);
            }
            jsonArray.put(jsonArray0);
            jsonObject.put("values", jsonArray);
            Log.d("CardData", "add data js  " + jsonObject.toString(), 5);

            sa = Crm.getGoogleSheetResponse(url, 3, token, "", jsonObject.toString());
            if (sa != null) {
                Log.d("CardData", "sendToGoogleSheet; sa : " + sa[0] + "  " + sa[1], 5);
                if (sa[0].equalsIgnoreCase("200")) {
                    return true;
                }
            }

            // This is reached both when sa is null and when the status is not 200. The generic
            // add-data error is set only if tryProcessErrorGoogleSheet did not handle the
            // response.
            if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE)){
                ErrorLog.set(0, context.getString(R.string.g_sheet_add_data_error), "", true, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheet; E: " + e.getMessage());
        }
        return false;
    }


    private boolean isSheetByName(String sheets, String name) {
        // Returns false for an empty body, unparsable JSON, or missing keys. The caller then tries
        // to add the sheet, and that request fails if the sheet really does exist.
        if (!TextUtils.isEmpty(sheets)) {
            try {
                JSONObject obj = new JSONObject(sheets);
                JSONArray array = obj.getJSONArray("sheets");
                int len = array.length();
                for (int j = 0; j < len; j++) {
                    JSONObject jsonObject = (JSONObject) array.get(j);
                    JSONObject jsonObjProperties = jsonObject.getJSONObject("properties");
                    String actName = jsonObjProperties.getString("title");
                    if (name.equalsIgnoreCase(actName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "isSheetByName E: " + e.getMessage());
            }
        }
        return false;
    }



    private boolean sendToMsDynamicsCrm(Context context) {
        ErrorLog.Clear();
        try {
            String token = Crm.msdynamicsCrmGetToken(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context), true);
            if(TextUtils.isEmpty(token)){
                if(!ErrorLog.isError()){
                    ErrorLog.set(0, context.getString(R.string.autorization_error), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            if(Utils.isDebugMode(context)) {
                Log.d("CardData", "sendToMsDynamicsCrm  token - " + token, 5);
            }

            boolean isLead = Crm.isLeadNeedSave(context);
            Log.d("CardData", "sendToMsDynamicsCrm  lead - " + isLead, 5);

            // A lead and a contact differ in both the JSON body and the entity set, LeadSet or
            // ContactSet.
            JSONObject jsonObject = isLead? msDynamicsGetLeadJson(context) : msDynamicsGetContactJson(context, token);

            String ext = isLead? "Lead" : "Contact";
            String relUrl = String.format("/xrmservices/2011/organizationdata.svc/%sSet", ext);
            String url = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), relUrl);
            Log.d("CardData", "sendToCrm; Json: " + jsonObject.toString(), 5);
            String[] resp = msDynamicsRequest(url, token, 3, "", jsonObject.toString());
            if(resp == null) {
                return false;
            }
            String response = resp[1];
            int code = Utils.strToInt(resp[0], 0);

            if (!TextUtils.isEmpty(response)) {
                Log.d("CardData", "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
            }

            if (code == 201) {
                // This takes the new record's GUID from the 201 body: the text between "guid'" and
                // the next "')". If either marker is missing, substring throws and the outer catch
                // returns false.
                String id = response.substring(response.indexOf("guid'") + 5, response.indexOf("')"));
                Log.d("CardData", "sendToCrm; response id = " + id, 5);

                // Attachment failures are caught here and only logged, so the record still counts
                // as saved.
                try {
                    String attach = getField("Attach", 0);
                    if (!TextUtils.isEmpty(attach)) {
                        JSONArray jsonArray = new JSONArray(attach);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonItem;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonItem = jsonArray.getJSONObject(i);
                                if (jsonItem == null) {
                                    Log.e("CardData", "sendToCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String fileFullPath = jsonItem.optString("filePath");
                                String alias = jsonItem.optString("cardNote");
                                // Files are named by their position, file_0., file_1. and so on,
                                // and msDynamicsAttachFile appends the source file's extension.
                                String fileName = String.format("file_%d.", i);
                                msDynamicsAttachFile(context, token, fileFullPath, fileName, id, alias, isLead);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToMsDynamicsCrm; E125: " + e.getMessage());
                }
                return true;

            } else if (code == 401) {
                // On a 401 the security key is fetched again. The whole send repeats only when the
                // key actually changed, which stops endless recursion when the fresh key matches
                // the old one.
                String oldKey = Crm.getCrmSecurityKey(context);
                String newKey = Crm.getMsdynamicsCrmConstantBaseUrl(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context), true);
                if (!newKey.equalsIgnoreCase(oldKey)) {
                    Log.d("CardData", "sendToMsDynamicsCrm; try 2nd attempt", 5);
                    return sendToMsDynamicsCrm(context);
                }
            } else {
                // Any other status is parsed as error.message.value. If that text is empty, or the
                // body is not this JSON, no ErrorLog entry is set and false is returned.
                JSONObject jo = new JSONObject(response);
                jo = jo.getJSONObject("error");
                jo = jo.getJSONObject("message");
                String errorText = jo.optString("value");
                if (!TextUtils.isEmpty(errorText)){
                    ErrorLog.set(code, "", errorText, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrm; E: " + e.getMessage());
        }
        return false;
    }


    private boolean msDynamicsAttachFile(Context context, String token, String uploadFilPath, String fileName,
                                         String contactId, String note, boolean isLead) {
        if (TextUtils.isEmpty(uploadFilPath)) {
            return false;
        }

        try {
            File f = new File(uploadFilPath);
            // A missing file also reports length 0, so it is skipped before any Base64 encoding
            // happens.
            if(f.length() == 0){
                return false;
            }
            String base64 = Utils.fileToBase64(uploadFilPath);
            if (TextUtils.isEmpty(base64)) {
                return false;
            }

            String relUrl = "/xrmservices/2011/organizationdata.svc/AnnotationSet";
            String url = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), relUrl);

            JSONObject jsonObject = new JSONObject();
            JSONObject objectTo = new JSONObject();

            // An empty note becomes the text "Note", so the annotation never has blank text.
            jsonObject.put("NoteText", TextUtils.isEmpty(note) ? "Note" : note);
            objectTo.put("Id", contactId);
            if (isLead)
                objectTo.put("LogicalName", "lead");
            else
                objectTo.put("LogicalName", "contact");

            jsonObject.put("ObjectId", objectTo);
            jsonObject.put("DocumentBody", base64);
            jsonObject.put("FileName", fileName + Utils.getFileExt(uploadFilPath));
            String[] retVal;
            try {
                retVal = msDynamicsRequest(url, token, 3, "", jsonObject.toString());
                // If msDynamicsRequest returned null, retVal[0] throws, and the inner catch logs
                // it and returns false.
                Log.d("CardData", String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", retVal[0], Utils.subStr(retVal[1], 200, true)), 5);
                if ("201".equalsIgnoreCase(retVal[0]))
                    return true;
            } catch (Exception e) {
                Log.e("CardData", String.format("msDynamicsAttachFile; E23 %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsAttachFile; E: " + e.getMessage());
        }

        return false;
    }

    private String[] msDynamicsRequest(String url, String key, int requestType, String pars, String json) {

        try {
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Accept", "application/json");

            // the key is either cookies as JSON or a bearer token
            try {
                // A key that parses as a JSON object is treated as a cookie set. Anything else
                // makes JSONObject throw, and the catch sends the key as a Bearer token instead.
                JSONObject jsonObject = new JSONObject(key);
                if (!Crm.msdynamicsFillCookiesFromJson(client, jsonObject)) {
                    // Returns a status of "0", so callers comparing it against 201 treat this as a
                    // failure.
                    return new String[]{"0", "Unknown error!"}; // cookies could not be applied
                }
            } catch (Exception e) {
                Log.d("CardData", "msDynamicsRequest; auth dont cookie:", 3);
                client.addHeader("Authorization", "Bearer " + key);
            }

            if(!TextUtils.isEmpty(json)){
                client.setJSON(json);
            }

            Log.d("CardData", "msDynamicsRequest; url: " + url, 3);
            client.execute(requestType);
            // The result is always {status as text, body}, and null is returned only when an
            // exception occurs.
            return new String[]{"" + client.getResponseCode(), client.getResponse()};
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsRequest; E: " + e.getMessage());
        }
        return null;
    }


    /**
     * Returns null if the JSON cannot be built, so callers must allow for a null item.
     */
    private JSONObject crToNimbleFieldItem(String _value, String _modifier) {
        JSONObject oValue;
        try {
            oValue = new JSONObject()
                    .put("value", _value)
                    .put("modifier", _modifier);
        } catch (Exception e) {
            oValue = null;
        }
        return oValue;
    }

}
