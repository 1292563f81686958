package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class for contact/lead data and method for a send to CRM
 * 
 */
public class CardData {

    // "MiddleName" is sent to the CRM together with "FirstName"
    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company",
            "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook",
            "linkedin", "Description" };

    // Pipedrive
    private boolean pipedriveAttachFiles(Context context, String password, String uploadFilPath, String fileName,
            String contactId) {
        boolean result = false;
        // With no file path nothing is sent.
        if (TextUtils.isEmpty(uploadFilPath)) {
            return false;
        }
        try {
            String fullUrl = "https://api.pipedrive.com/v1/files?api_token=" + password;
            RestClient client = new RestClient(fullUrl);
            client.addMultipartFilePart("file", uploadFilPath);
            client.addMultipleParam("person_id", contactId);

            client.execute(7);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles; send file;  code - %d   responce - %s ",
                    responseCode, response), 5);
            if (responseCode == 201) {
                Log.d("CardData", "pipedriveAttachFiles; SUCC", 5);
                JSONObject jo = new JSONObject(response);
                if (jo.getBoolean("success")) {
                    // The id of the uploaded file is needed to address it in the rename request.
                    String photo_id = jo.getJSONObject("data").getString("id");

                    JSONObject jsonObject1 = new JSONObject();
                    // The stored name is the given base name plus the file's extension, and the
                    // description is the base name with all dots removed.
                    jsonObject1.put("name", fileName + Utils.getFileExt(uploadFilPath));
                    jsonObject1.put("description", fileName.replace(".", ""));
                    Log.d("CardData", "pipedriveAttachFiles; json: " + jsonObject1.toString(), 5);

                    String fullUrl_update = "https://api.pipedrive.com/v1/files/" + photo_id + "?api_token="
                            + password;
                    RestClient client_update = new RestClient(fullUrl_update);
                    client_update.setJSON(jsonObject1);
                    try {
                        client_update.execute(8);
                        response = client_update.getResponse();
                        responseCode = client_update.getResponseCode();
                        Log.d("CardData",
                                String.format("pipedriveAttachFiles; update file; code - %s   responce - %s ", responseCode, response), 5);

                        if (responseCode == 200) {
                            result = true;
                        }
                    } catch (Exception e) {
                        Log.e("CardData", String.format("pipedriveAttachFiles;  update file; E: %s", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles; E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Attaches a file to a bpm'online contact or lead in two steps: first create the file record
     * (201 expected), then upload its bytes into that record's Data (204 expected). isLead selects
     * both the collection and the id property.
     */
    private boolean bpmAttachFiles(Context context, String uploadFilePath, String fileName, String contactId,
            boolean isLead) {
        Log.d("CardData", "bpmAttachFiles(" + uploadFilePath + ", " + fileName + ", " + contactId + ")", 5);

        boolean result = false;
        if (TextUtils.isEmpty(uploadFilePath)) {
            return false;
        }
        String service_url = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        String make_call_url = isLead ? "FileLeadCollection" : "ContactFileCollection";
        String ASPXAUTH = CrmData.getCrmSecurityKey(context);

        JSONObject jo = new JSONObject();
        try {
            jo.put("Name", fileName + Utils.getFileExt(uploadFilePath));
            jo.put("Notes", "File added from BCR");
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            jo.put("Version", "1");

            jo.put(isLead ? "LeadId" : "ContactId", contactId);
        } catch (Exception e) {
            Log.e("CardData", "bpmAttachFiles; json; E: " + e.getMessage());
            return false;
        }

        Log.d("CardData", "bpmAttachFiles; jo for request: " + jo.toString(), 5);
        // step 1: create the file record
        String res[] = requestToBpmCrm(context, make_call_url, 3, jo.toString(), true);
        if ("201".equalsIgnoreCase(res[0])) {
            // OK([201] POST)
            String response;
            if (res[1].isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step1); response isEmpty.");
                return false;
            } else {
                response = res[1];
                Log.d("CardData", "bpmAttachFiles (step1); response = " + response, 7);
            }
            String fileID;
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // The created record is wrapped in "d"; its "Id" is the GUID used in the step 2
                // URL.
                jo = jsonResponse.optJSONObject("d"); // not contains JSONArray at the root
                fileID = jo.optString("Id");
            } catch (Exception e1) {
                Log.e("CardData", "bpmAttachFiles (step1); json; E: " + e1.getMessage());
                return false;
            }
            // Without a record id the upload URL cannot be built, so the record stays without
            // data.
            if (fileID == null || fileID.isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step2); fileID is empty or null.");
                return false;
            }
            // step 2: upload the file data
            String fullUrl = service_url;
            fullUrl += make_call_url + "(guid'" + fileID + "')/Data";
            try {
                RestClient client = new RestClient(fullUrl);
                client.addMultipartFilePart("FILES", uploadFilePath);
                // The upload is authenticated by the stored .ASPXAUTH cookie value, not by a
                // header.
                client.addCookies(".ASPXAUTH", ASPXAUTH);

                client.execute(10);
                response = client.getResponse();
                int responseCode = client.getResponseCode();
                Log.d("CardData", String.format(
                        "bpmAttachFiles; send file (step2);  code - %d   response - %s ", responseCode, response), 5);
                if (responseCode == 204) {
                    // OK(204) no content
                    Log.d("CardData", "bpmAttachFiles; success", 5);
                    result = true;
                }
            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles; E: " + e.getMessage());
            }
        } else {
            Log.e("CardData", "bpmAttachFiles (step1); code: " + res[0] + "; response: " + res[1]);
        }
        return result;
    }

    /**
     * Looks up a HubSpot contact by email; true means the profile request answered 200, which is
     * taken as the contact existing. An empty email returns false without a request.
     */
    private boolean hubspotSeekEmailDublicate1(Context context, String email) {
        boolean result = false;
        if (TextUtils.isEmpty(email)) {
            return result;
        }
        String password = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context);

        JSONObject jo = new JSONObject();

        try {
            String fullUrl = "https://api.hubapi.com/";
            String authorization_by_url = String.format("contacts/v1/contact/email/%s/profile", email);
            fullUrl += authorization_by_url;
            Log.d("CardData", "hubspotSeekEmailDublicate; url: " + fullUrl, 5);
            // Same authorization rule as when sending: the API key goes in the URL only when no
            // OAuth token is set.
            if (TextUtils.isEmpty(secret)) {
                fullUrl += "?hapikey=" + password;
            }

            RestClient client = new RestClient(fullUrl);
            if (!TextUtils.isEmpty(secret)) {
                client.addHeader("Authorization", "Bearer " + secret);
            }
            client.execute(1);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData",
                    String.format("hubspotSeekEmailDublicate; code - %d   responce - %s ", responseCode, response), 5);
            if (responseCode == 200) {
                result = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate; E: " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds a HubSpot contact from the card fields and posts it; on success uploads attachments,
     * adds a note and rewrites the "message" property. Returns false on invalid email, on any
     * non-200 response or on an exception. When firstAttempt is true, an expired OAuth token gets
     * one refresh and one resend with firstAttempt false, so it cannot recurse more than once.
     */
    private boolean sendToHubspotCrm(Context context, boolean firstAttempt) throws Exception {
        String descrip_tion = "";
        // Indexed in parallel with bcrFieldsForStandartCrm, so both arrays must keep the same
        // length and order. A "soc " entry is never sent as a property; the word after the space
        // becomes a label in the description.
        final String crmFieldsForHubspotCrm[] = { "MiddleName", "firstname", "lastname", "phone", "mobilephone", "fax",
                "department", "jobtitle", "company", "website", "email", "address", "city", "state", "zip", "country",
                "soc skype", "twitterhandle", "soc facebook", "soc linkedin", "message" };

        boolean oauth = true;

        String password = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context); // for oAuth
        String credention = "";
        // An empty security key means API-key mode: the password is sent as the hapikey parameter.
        // Otherwise the key is an OAuth token and is refreshed first when it is no longer valid.
        if (TextUtils.isEmpty(secret)) {
            oauth = false;
            credention = password;
        } else {
            // check token validity
            if (!Crm.isHubspotTokenValid(context)) {
                // refresh
                Crm.refreshHubspotToken(context);
                // Re-read after the refresh so credention holds the new token and not the expired
                // one.
                secret = Crm.getCrmSecurityKey(context);
            }
            credention = secret;
        }
        boolean bDebugMode = Utils.isDebugMode(context);
        if (bDebugMode) {
            Log.d("CardData", String.format("sendToHubspotCrm; password set: %b secret set: %b ",
                    !TextUtils.isEmpty(password), !TextUtils.isEmpty(secret)), 5);
            CustomFields.getHubspotFields(credention);
        }
        String midlName = "";
        String department = "";
        String social = "";

        JSONArray ja = new JSONArray();
        JSONObject jsonObject1 = new JSONObject();

        // The order of bcrFieldsForStandartCrm matters here. MiddleName comes before FirstName,
        // JobDepartment before JobPosition and Description last, so each merged value is already
        // collected when its target field is reached.
        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String val = getField(bcrFieldsForStandartCrm[i], 0).trim();
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
                val = getField("DescrWithoutUrls", 0).trim();

            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                midlName = val;
                continue;
            }
            // social fields are collected into the description
            if (crmFieldsForHubspotCrm[i].contains("soc ") && !TextUtils.isEmpty(val)) {
                String[] a = crmFieldsForHubspotCrm[i].split(" ");
                social += String.format("%s:%s; \r", a[1], val);
                continue;
            }
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                if (!TextUtils.isEmpty(val) && !Utils.isEmailValid(val)) {
                    String emails[] = val.split(" ");
                    if (emails.length > 1) {
                        if (!Utils.isEmailValid(emails[0])) {
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "",
                                    true, ErrorLog.TypeTask.SAVE);
                            return false; // exit
                        } else {
                            int indexSpase = val.indexOf(" ");
                            String otherEmail = "";
                            if (indexSpase > -1)
                                otherEmail = val.substring(indexSpase);
                            val = emails[0];
                            if (!TextUtils.isEmpty(otherEmail))
                                social += String.format("Email:%s;\r", otherEmail);
                        }
                    } else {
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + val, "", true, ErrorLog.TypeTask.SAVE);
                        return false; // exit
                    }
                }
            }
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = val;
                continue;
            }
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName))
                val = String.format("%s %s", val, midlName).trim();
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department))
                val = String.format("%s %s", val, department).trim();
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                if (!TextUtils.isEmpty(social))
                    val = String.format("%s %s", val, social).trim();
                // Kept so the later description update can append the attachment text to the same
                // value that was sent.
                descrip_tion = val;
            }

            // Empty values are left out of the request.
            if (!TextUtils.isEmpty(val)) {
                JSONObject jo = new JSONObject();
                jo.put("property", crmFieldsForHubspotCrm[i]);
                jo.put("value", val);
                ja.put(jo);
            }
        }

        String owner_id = Crm.getCrmKey(context);
        // The owner is only assigned when a CRM key is configured.
        if (!TextUtils.isEmpty(owner_id)) {
            JSONObject jo = new JSONObject();
            jo.put("property", "hubspot_owner_id");
            jo.put("value", owner_id);
            ja.put(jo);
        }

        JSONObject jo = new JSONObject();
        jo.put("properties", ja);

        String fullUrl = "https://api.hubapi.com/contacts/v1/contact";
        Log.d("CardData", "sendToHubspotCrm; json: " + jo.toString(), 5);
        RestClient client = new RestClient(fullUrl);

        client.addHeader("Content-Type", "application/json");

        if (oauth) {
            client.addHeader("Authorization", "Bearer " + credention);
            Log.d("CardData", "sendToHubspotCrm; OAuth ", 5);
        } else {
            client.addParam("hapikey", credention);
        }

        client.setJSON(jo);

        try {
            client.execute(3);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData",
                    String.format("sendToHubspotCrm; code - %d   responce - %s ", responseCode, response), 5);
            if (responseCode == 200) {
                Log.d("CardData", "sendToHubspotCrm; SUCC", 5);

                // Attachment failures never change the result: the contact already exists, so the
                // method still returns true.
                String attach = getField("Attach", 0);
                if (!TextUtils.isEmpty(attach)) {
                    try {
                        JSONObject respCreateContact = new JSONObject(response);
                        int contact_id = respCreateContact.getInt("vid");

                        JSONArray jsonArray = new JSONArray(attach);
                        boolean attachSucc = false;
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jo = jsonArray.getJSONObject(i);
                                if (jo == null) {
                                    Log.e("CardData", "sendToHubspotCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String sourceFileName = jo.optString("filePath");

                                // The name ends with a dot, for example note "Meeting" and item 2
                                // give "Meeting_2.".
                                String destFileName = String.format("%s_%d.", jo.optString("cardNote"), i);
                                String res = hubspotAddFile(context, sourceFileName, destFileName);
                                String savedPath;
                                long file_id;
                                if (!TextUtils.isEmpty(res)) {
                                    JSONObject respJson = new JSONObject(res);
                                    JSONArray respArray = respJson.getJSONArray("objects");
                                    // Only the first entry of "objects" is read. Its
                                    // "friendly_url" decides whether this attachment counts as
                                    // uploaded.
                                    file_id = respArray.getJSONObject(0).optLong("id", -1);
                                    savedPath = respArray.getJSONObject(0).optString("friendly_url");
                                    if (TextUtils.isEmpty(savedPath)) {
                                        Log.e("CardData",
                                                "sendToHubspotCrm; attach file Error item " + i);
                                        showToastAttachError(context);
                                        continue;
                                    } else {
                                        attachSucc = true;
                                        // These values are written back into the attach array,
                                        // which is then passed to the note and used for the
                                        // description text.
                                        jo.put("crm_path", savedPath);
                                        jo.put("file_id", file_id);
                                    }
                                } else {
                                    // other error
                                    showToastAttachError(context);
                                    continue;
                                }
                            }
                        }

                        // The note and the description update only run if at least one file was
                        // uploaded; items that failed stay in the array without "crm_path".
                        if (attachSucc) {
                            // add note to contact
                            if (hubspotAddNote(context, contact_id, jsonArray)) {
                                Log.d("CardData", "sendToHubspotCrm; Note added successfully", 5);
                            }

                            // update DESCRIPTION "message"
                            String newPartDescr = getPartDescrAboutAttach(jsonArray);

                            JSONArray jaToUpdate = new JSONArray();
                            JSONObject joContactUpd = new JSONObject();
                            joContactUpd.put("property", "message");
                            joContactUpd.put("value", descrip_tion + " \r " + newPartDescr);
                            jaToUpdate.put(joContactUpd);

                            JSONObject joFinalUpdate = new JSONObject();
                            joFinalUpdate.put("properties", jaToUpdate);

                            if (!hubspotUpdadeDescr(context, contact_id, joFinalUpdate)) {
                                Log.e("CardData", "sendToHubspotCrm attach descr update Er");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToHubspotCrm; E56: " + e.getMessage());
                    }
                }
                return true;
            } else {
                JSONObject jsonRespError;
                try {
                    jsonRespError = new JSONObject(response);
                } catch (Exception e9) {
                    // response is not JSON
                    ErrorLog.set(responseCode, "", "", response, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // The "is expired" text check restricts the retry to token expiry. Other 401
                // responses fall through to normal error reporting.
                if (oauth && firstAttempt && responseCode == 401 && response.contains("is expired")) {
                    // refresh the token and resend once
                    return Crm.refreshHubspotToken(context) ? sendToHubspotCrm(context, false) : false;
                }
                String msgError = jsonRespError.optString("message");
                if (!TextUtils.isEmpty(msgError)) {
                    String[] sAnalysMsgError = Utils.getSmartDescriptionError(context, "hubspotcrm", responseCode,
                            msgError, "");
                    // When index 2 of the smart description is "true", its message and detail are
                    // reported instead of the raw HubSpot message.
                    if ("true".equalsIgnoreCase(sAnalysMsgError[2])) {
                        ErrorLog.set(responseCode, sAnalysMsgError[0], sAnalysMsgError[1], true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    String stringErrorDetail = "";
                    try {
                        // Validation details are optional; a missing array leaves the detail
                        // empty.
                        JSONArray jsonValidResuls = jsonRespError.optJSONArray("validationResults");
                        if (jsonValidResuls != null) {
                            stringErrorDetail = jsonValidResuls.toString();
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToHubspotCrm; E0: " + e.getMessage());
                    }
                    ErrorLog.set(responseCode, msgError, "", stringErrorDetail, false, ErrorLog.TypeTask.SAVE);
                } else {
                    ErrorLog.set(responseCode, "", response, false, ErrorLog.TypeTask.SAVE);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uploads a file to the HubSpot file manager; returns the response or null
     */
    private String hubspotAddFile(Context context, String uploadFilPath, String fileName) {
        String result = null;
        String password = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context); // for oAuth
        if (TextUtils.isEmpty(uploadFilPath)) {
            return result;
        }

        try {
            String fullUrl = "https://api.hubapi.com/filemanager/api/v2/files";
            Log.d("CardData", "hubspotAddFile; url: " + fullUrl, 5);
            if (TextUtils.isEmpty(secret)) {
                fullUrl += "?hapikey=" + password;
            }

            RestClient client = new RestClient(fullUrl);
            if (!TextUtils.isEmpty(secret)) {
                client.addHeader("Authorization", "Bearer " + secret);
            }
            // The multipart part is named after the destination file name.
            client.addMultipartFilePart(fileName, uploadFilPath);
            try {
                client.execute(7);
                String response = client.getResponse();
                int responseCode = client.getResponseCode();
                Log.d("CardData",
                        String.format("hubspotAddFile; code - %d   responce - %s ", responseCode, response), 5);
                if (responseCode == 200) {
                    result = response;
                }
            } catch (Exception e) {
                Log.e("CardData", String.format("hubspotAddFile; E0 %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "hubspotAddFile; E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Overwrites contact properties by vid. It needs a non-empty password even in OAuth mode and
     * returns false without a request otherwise. OAuth is used only when the security key is set.
     * Success is 204.
     */
    private boolean hubspotUpdadeDescr(Context context, int contact_id, JSONObject jo) throws Exception {
        String password = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context); // for oAuth
        boolean oauth = true;
        boolean result = false;
        if (!TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(secret))
                oauth = false;
        } else {
            return result;
        }

        String fullUrl = "https://api.hubapi.com/contacts/v1/contact/vid/" + contact_id + "/profile";
        RestClient client = new RestClient(fullUrl);
        Log.d("CardData", "hubspotUpdadeDescr()  url = " + fullUrl);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");

        if (oauth) {
            client.addHeader("Authorization", "Bearer " + secret);
            client.addHeader("Content-Type", "application/json");
        } else {
            client.addParam("hapikey", password);
        }
        client.setJSON(jo);
        Log.d("CardData", "hubspotUpdadeDescr; json = " + jo.toString());

        try {
            client.execute(3);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData",
                    "hubspotUpdadeDescr;  code: " + responseCode + ";  response = " + response, 5);
            if (responseCode == 204) { // 204 no content
                Log.d("CardData", "sendCallToHubspotCrm;  Ok ", 5);
                result = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "hubspotUpdadeDescr; E: " + e.getMessage());
        }
        return result;
    }

}
