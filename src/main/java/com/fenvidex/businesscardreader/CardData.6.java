package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Saving of a business card to Zoho CRM and Insightly CRM, with helpers for attachments,
// campaigns and contact fields.
public class CardData {
    /**
     * This order matters. Web, Email and skype come before DescrWithoutUrls, so the extra emails,
     * website and Skype found earlier can be appended to the description. The entries also line up
     * by index with crmFieldsForInsightlyContactCrm.
     */
    private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter",
            "facebook", "linkedin", "DescrWithoutUrls"};

    private String skype = "";


    /**
     * Builds a single-row XML record for Leads or Contacts from the card fields. It posts the
     * record to Zoho, then uploads the attachments and adds the record to the campaign. It returns
     * true only when the insert response contains a record detail.
     */
    private boolean sendToZohoCrm(Context context, String username, String password, String authtoken) throws Exception {
        final String[] bcrFieldsForZohoCrm = {"MiddleName", "FirstName", "LastName",
                "Work", "Mobile", "Fax", "Company", "JobPosition", "skype", "Web", "Email",
                "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls", "twitter", "LeadSource"};
        final String[] crmFieldsForZohoCrm = {"MiddleName", "First Name", "Last Name",
                "Phone", "Mobile", "Fax", "Company", "Title", "Skype ID", "Website", "Email",
                "Street", "City", "State", "Zip Code", "Country", "Description", "Twitter", "Lead Source"};
        // Each field in the two arrays is matched to the other by position. An entry at index i is
        // read from the card and sent to the CRM field at the same index. If the lengths differ,
        // the method stops before logging in.
        if (bcrFieldsForZohoCrm.length != crmFieldsForZohoCrm.length) {
            Log.e("CardData", "sendToZohoCrm; bcrFieldsForZohoCrm.length != crmFieldsForZohoCrm.length");
            return false;
        }

        String sessionid = Crm.zohoCrmLogin(context, username, password, false);
        if (TextUtils.isEmpty(sessionid))
            return false;
        else {
            Log.d("CardData", "sendToZohoCrm; sessionid received", 5);
        }

        String xml = "";
        final boolean isLeadSave = Crm.isLeadNeedSave(context);
        final String savingDataTo = (isLeadSave ? "Leads" : "Contacts");
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            //generate xml
            Element root = document.createElement(savingDataTo);
            document.appendChild(root);
            Element row = document.createElement("row");
            root.appendChild(row);
            Attr row_attr = document.createAttribute("no");
            row_attr.setValue("1");
            row.setAttributeNode(row_attr);
            boolean flDepartmentSaved = false;
            String midlName = "";
            // MiddleName comes first in the array, so midlName is already set when FirstName is
            // reached. For example, FirstName "John" and MiddleName "Paul" are sent as "John
            // Paul". MiddleName itself is never sent on its own.
            for (int i = 0; i < bcrFieldsForZohoCrm.length; i++) {
                String bcr_fld = bcrFieldsForZohoCrm[i];
                String fld = getField(bcr_fld, 0);
                if (bcr_fld.equalsIgnoreCase("MiddleName"))
                    midlName = fld;
                else {
                    if (bcr_fld.equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName))
                        fld = String.format("%s %s", fld, midlName).trim();
                    if (!TextUtils.isEmpty(fld)) {
                        String crm_fld = crmFieldsForZohoCrm[i];
                        if (!isLeadSave) {
                            // For Contacts, the company text goes into Department together with
                            // JobDepartment. For example, "Acme" and "Sales" become "Acme Sales".
                            // flDepartmentSaved then stops line 100 from adding Department a
                            // second time.
                            if (crm_fld.equalsIgnoreCase("Company")) {
                                fld = String.format("%s %s", fld, getField("JobDepartment", 0)).trim();
                                crm_fld = "Department";
                                flDepartmentSaved = true;
                            } else if (crm_fld.equalsIgnoreCase("Street") || crm_fld.equalsIgnoreCase("City")
                                    || crm_fld.equalsIgnoreCase("State") || crm_fld.equalsIgnoreCase("Country"))
                                crm_fld = "Mailing " + crm_fld;
                            else if (crm_fld.equalsIgnoreCase("Zip Code"))
                                crm_fld = "Mailing Zip";
                        }
                        addItemToXmlForZohoCrm(document, row, crm_fld, fld);
                    }
                }
            }
            // An empty Last Name is sent as a single space, so the record still has that field
            // filled. Leads get the same treatment for an empty Company.
            if (TextUtils.isEmpty(getField("LastName", 0)))
                addItemToXmlForZohoCrm(document, row, "Last Name", " ");
            if (TextUtils.isEmpty(getField("Company", 0)) && isLeadSave)
                addItemToXmlForZohoCrm(document, row, "Company", " ");
            // This runs only when no Company was written into Department, so JobDepartment is
            // still saved on its own.
            if (!isLeadSave && !flDepartmentSaved && !TextUtils.isEmpty(getField("JobDepartment", 0)))
                addItemToXmlForZohoCrm(document, row, "Department", getField("JobDepartment", 0));
            addItemToXmlForZohoCrm(document, row, "Lead Status", "Attempted to Contact");

            //convert xml document to string
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            Transformer transformer =
                    TransformerFactory.newInstance().newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
            Log.d("CardData", "sendToZohoCrm; XML = " + xml, 5);
        } catch (ParserConfigurationException e1) {
            Log.e("CardData", "sendToZohoCrm; E1: " + e1.getMessage());
        } catch (TransformerException e2) {
            Log.e("CardData", "sendToZohoCrm; E2: " + e2.getMessage());
        }

        // An empty stored domain falls back to "com", which gives crm.zoho.com.
        String domen = Crm.zohoGetTmp2Value(context, "zhdomn");
        if (TextUtils.isEmpty(domen))
            domen = "com";
        String url = String.format("https://crm.zoho.%s/crm/private/json/%s/insertRecords", domen, savingDataTo);
        RestClient rc = new RestClient(url);
        rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        rc.addParam("scope", "crmapi");
        rc.addParam("authtoken", sessionid);
        rc.addParam("xmlData", xml);
        try {
            rc.execute(2);
        } catch (Exception e) {
            Log.e("CardData", "sendToZohoCrm; E: " + e.getMessage());
            return false;
        }
        String jsonString = rc.getResponse();
        Log.d("CardData", "sendToZohoCrm; response = " + jsonString, 5);

        if (jsonString == null)
            return false;
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            json = json.getJSONObject("response");
            json = json.getJSONObject("result");
            // getJSONObject throws when "response" or "result" is missing. The catch below then
            // works with whatever object json last held.
            if (json != null) {
                JSONArray ja_res_search = json.getJSONObject("recorddetail").optJSONArray("FL");
                JSONObject record = ja_res_search.getJSONObject(0);
                String cont_id = record.getString("content");
                if (!TextUtils.isEmpty(cont_id)) {
                    String attaches = getField("Attach", 0);
                    if (!TextUtils.isEmpty(attaches)) {
                        JSONArray arr_attaches = new JSONArray(attaches);
                        if (arr_attaches.length() > 0) {
                            for (int j = 0; j < arr_attaches.length(); j++) {
                                // json is reused here for each attachment item, so from this point
                                // it no longer holds the "result" object.
                                json = arr_attaches.getJSONObject(j);
                                if (json == null)
                                    Log.e("CardData", "sendToZohoCrm; attach file null json: item " + j);
                                else {
                                    final String full_file_name = json.optString("filePath");
                                    // The name is cardNote, an underscore, the index and a
                                    // trailing dot. For example, "Meeting" at index 2 gives
                                    // "Meeting_2.".
                                    final String file_name = String.format("%s_%d.", json.optString("cardNote"), j);
                                    // A failed attachment only shows a toast. The record is
                                    // already saved, so the method still returns true.
                                    if (!zohoAttachFile(context, sessionid, cont_id, full_file_name, file_name, isLeadSave))
                                        showToastAttachError(context);
                                }
                            }
                        }
                    }
                }
                // The campaign link is attempted even when no content id was read. The result of
                // the link does not change the return value.
                if (Utils.isCampaign(context))
                    zohoAddContactToCampaign(context, sessionid, cont_id, isLeadSave);
                return true;
            }
        } catch (Exception e) {
            if (json != null) {
                JSONObject error = json.optJSONObject("error");
                String messageErr = error.optString("message");
                String codeErr = error.optString("code");
                // Only this exact code and message lead to a new token and a full resend. Any
                // other error is logged and gives false.
                if ("4834".equalsIgnoreCase(codeErr) && "Invalid Ticket Id".equalsIgnoreCase(messageErr)) {
                    String tok = Crm.zohoCrmCreateToken(context, username, password);
                    if (!TextUtils.isEmpty(tok)) {
                        Log.e("CardData", "sendToZohoCrm; repeat try ");
                        // This is a recursive call. A new login happens on each repeat, and the
                        // repeating stops once token creation returns empty.
                        return sendToZohoCrm(context, username, password, "");
                    }
                }
                if (TextUtils.isEmpty(messageErr))
                    messageErr = "";
                if (TextUtils.isEmpty(codeErr))
                    codeErr = "";
                boolean known_err = true;
                // Empty values were turned into "" above. Only when both the message and the code
                // are empty is the error recorded as unknown, with the localized text.
                if (TextUtils.isEmpty(messageErr) && TextUtils.isEmpty(codeErr)) {
                    messageErr = context.getString(R.string.unknown_error);
                    known_err = false;
                }
                ErrorLog.set(rc.getResponseCode(), codeErr, messageErr, jsonString, known_err, ErrorLog.TypeTask.SAVE);
            }
            Log.e("CardData", "sendToZohoCrm; E:" + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Adds a saved Lead or Contact to the stored campaign with the status "Planned". Nothing is
     * sent without a session id or a campaign id.
     */
    private void zohoAddContactToCampaign(Context context, final String sessionid, final String id_cont, final boolean isLead) {
        if (TextUtils.isEmpty(sessionid))
            return;
        String id_campaign = Crm.zohoGetTmp2Value(context, "campaign_id");
        if (TextUtils.isEmpty(id_campaign)) {
            return;
        }
        try {
            String modul = "Contacts";
            String defins = "CONTACTID";
            if (isLead) {
                modul = "Leads";
                defins = "LEADID";
            }
            String xml = String.format("<%s><row no=\"1\"><FL val=\"%s\">%s</FL><FL val=\"member_status\">Planned</FL></row></%s>", modul, defins, id_cont, modul);
            String domen = Crm.zohoGetTmp2Value(context, "zhdomn");
            if (TextUtils.isEmpty(domen))
                domen = "com";
            String url = String.format("https://crm.zoho.%s/crm/private/json/Campaigns/updateRelatedRecords", domen);
            Log.d("CardData", "zohoAddContactToCampaign; url = " + url + "; xml = " + xml, 5);
            RestClient rc = new RestClient(url);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            rc.addParam("scope", "crmapi");
            rc.addParam("authtoken", sessionid);
            rc.addParam("relatedModule", modul);
            rc.addParam("xmlData", xml);
            rc.addParam("id", id_campaign);
            try {
                rc.execute(2);
            } catch (Exception e) {
                Log.e("CardData", "zohoAddContactToCampaign; E: " + e.getMessage());
                return;
            }
            int code_resp = rc.getResponseCode();
            final String jsonString = rc.getResponse();
            Log.d("CardData", "zohoAddContactToCampaign; result " + code_resp + ";  " + jsonString, 5);
            try {
                JSONObject json = new JSONObject(jsonString);
                json = json.getJSONObject("response");
                json = json.getJSONObject("result");
                // A response without result.success throws here. The stored campaign settings are
                // then cleared.
                json.getJSONObject("success");
            } catch (Exception e) {
                // no success result: the saved campaign is no longer valid
                Log.e("CardData", "zohoAddContactToCampaign; clear pred campaign param");
                Crm.zohoSetTmp2Value(context, "campaign_save_crm", "F", false);
                Crm.zohoSetTmp2Value(context, "campaign_name", "", false);
                // The last of the three writes passes true, unlike the two before it.
                Crm.zohoSetTmp2Value(context, "campaign_id", "", true);
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("zohoAddContactToCampaign; E: %s", e.getMessage()));
        }
    }


    /**
     * Uploads one file to the Lead or Contact with the given id. It returns true only for a
     * non-null response with HTTP 200.
     */
    private boolean zohoAttachFile(Context context, final String sessionid, final String id, final String upload_file_path, final String file_name, final boolean isLead) throws Exception {
        if (TextUtils.isEmpty(upload_file_path))
            return false;
        if (TextUtils.isEmpty(sessionid))
            return false;
        else {
            Log.d("CardData", "zohoAttachFile; sessionid received", 5);
        }
        String modul = "Leads";
        if (!isLead)
            modul = "Contacts";
        String domen = Crm.zohoGetTmp2Value(context, "zhdomn");
        if (TextUtils.isEmpty(domen))
            domen = "com";
        String url = String.format("https://crm.zoho.%s/crm/private/json/%s/uploadFile?scope=crmapi&id=" + id + "&authtoken=" + sessionid, domen, modul);
        // The session id is part of the URL, so it is masked before the URL goes to the log.
        Log.d("CardData", "zohoAttachFile; url = " + url.replace(sessionid, "***"), 5);
        RestClient rc = new RestClient(url);
        rc.addMultipartFilePart("content", upload_file_path);
        try {
            rc.execute(7);
        } catch (Exception e) {
            Log.e("CardData", "zohoAttachFile; E: " + e.getMessage());
            return false;
        }
        String response = rc.getResponse();
        int responseCode = rc.getResponseCode();
        Log.d("CardData", "zohoAttachFile; response = " + response + " code = " + responseCode, 5);
        if (response == null)
            return false;
        if (responseCode != 200)
            return false;
        return true;
    }

    /**
     * Looks up an Insightly organisation whose name matches the trimmed company name, ignoring
     * case, and returns its ID. If no exact match is found it returns "", and the same holds after
     * a create attempt.
     */
    private String addCompanyIfNeedToInsightly(Context context, final String code_autoriz, final String company) {
        String result = "";
        String urlLocal = "organisations/Search/";
        Log.d("CardData", "addCompanyIfNeedToInsightly; url: " + urlLocal, 5);
        String param = "organisation_name:" + company.trim();
        String json = "";
        String[] temp_res = Crm.requestToInsightly(context, code_autoriz, 1, urlLocal, param, json);
        if (temp_res == null)
            return result;
        if (!temp_res[0].equalsIgnoreCase("200")) {
            return result;
        }
        try {
            // A body shorter than 10 characters, such as "[]", counts as "not found" and leads to
            // a create request.
            if (temp_res[1].length() >= 10) {
                //компания найдена
                JSONArray jsonArr = new JSONArray(temp_res[1]);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject organisation = jsonArr.optJSONObject(i);
                    String name_organ = organisation.optString("ORGANISATION_NAME");
                    if (TextUtils.isEmpty(name_organ))
                        continue;
                    // Only an exact name match counts. Other organisations in the search result
                    // are skipped.
                    if (name_organ.equalsIgnoreCase(company.trim())) {
                        //компания с таким именем есть в базе
                        result = organisation.optString("ORGANISATION_ID");
                        return result;
                    }
                }
            } else {//компания НЕ найдена - добавляем компанию
                param = "";
                json = new JSONObject().put("ORGANISATION_NAME", company.trim()).toString();
                urlLocal = "organisations/";
                Log.d("CardData", "addCompanyIfNeedToInsightly; try add company" + company, 5);
                temp_res = Crm.requestToInsightly(context, code_autoriz, 3, urlLocal, param, json);
                if (temp_res == null)
                    return result;
                // The search expects HTTP 200, but the create expects HTTP 201.
                if (!temp_res[0].equalsIgnoreCase("201")) {
                    return result;
                }
                new JSONObject(temp_res[1]);
            }
        } catch (Exception e) {
            Log.e("CardData", "addCompanyIfNeedToInsightly; E: " + e.getMessage());
            return result;
        }

        return result;
    }

    /**
     * Builds one Insightly contact from the card and posts it. It returns the raw result array
     * from requestToInsightly, or null when the two field arrays differ in length.
     */
    private String[] addContactToInsightlyCrm(Context context, final String code_autoriz, final boolean withCountry) throws Exception {
        final String[] crmFieldsForInsightlyContactCrm = {"MiddleName", "FIRST_NAME", "LAST_NAME",
                "ph WORK", "ph MOBILE", "ph FAX", "company", "department", "TITLE", "web", "email EMAIL",
                "adr STREET", "adr CITY", "adr STATE", "adr POSTCODE", "adr COUNTRY", "SKYPE",
                "SOCIAL_TWITTER", "SOCIAL_FACEBOOK", "SOCIAL_LINKEDIN", "BACKGROUND"};
        if (bcrFieldsForInsightlyCrm.length != crmFieldsForInsightlyContactCrm.length) {
            Log.e("CardData", "addContactToInsightlyCrm; crmFieldsForInsightlyContactCrm.length != bcrFieldsForInsightlyCrm.length");
            return null;
        }
        String midlName = "";
        String department = "";
        String email_add = "";
        String website = "";
        String skype_add = "";
        JSONArray jsonArray_cont = new JSONArray();
        boolean found_cont = false;
        JSONObject json_addr = new JSONObject();
        boolean found_addr = false;
        String param = "";

        JSONObject jsonCont = new JSONObject();
        String company_id = "";
        for (int i = 0; i < bcrFieldsForInsightlyCrm.length; i++) {
            String bcr_fld = bcrFieldsForInsightlyCrm[i];
            String fld = getField(bcr_fld, 0).trim();
            if (bcr_fld.equalsIgnoreCase("MiddleName"))
                midlName = fld;
            else if (bcr_fld.equalsIgnoreCase("Company") && !TextUtils.isEmpty(fld)) {
                // The organisation is searched for, or created, once for each card that has a
                // non-empty company.
                company_id = addCompanyIfNeedToInsightly(context, code_autoriz, fld);
            } else if (bcr_fld.equalsIgnoreCase("JobDepartment"))
                department = fld;
            else if (bcr_fld.equalsIgnoreCase("JobPosition"))
                department += " " + fld;
            else if (bcr_fld.equalsIgnoreCase("Web") && !TextUtils.isEmpty(fld))
                website += fld;
            else if (bcr_fld.equalsIgnoreCase("Skype") && !TextUtils.isEmpty(fld))
                skype_add += fld;
            else {
                // Each extra is appended as ";\r\nLabel: value". For example, "Met at expo" with
                // website "a.com" gives "Met at expo;\r\nWebsite: a.com".
                if (bcr_fld.equalsIgnoreCase("DescrWithoutUrls")) {
                    if (!TextUtils.isEmpty(email_add))
                        fld = String.format("%s;\r\nEmail: %s", fld, email_add);
                    if (!TextUtils.isEmpty(website))
                        fld = String.format("%s;\r\nWebsite: %s", fld, website);
                    if (!TextUtils.isEmpty(skype_add))
                        fld = String.format("%s;\r\nSkype: %s", fld, skype_add);
                }
                if (bcr_fld.equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName))
                    fld = String.format("%s %s", fld, midlName).trim();
                // Without withCountry the country is not sent at all, not even inside the address.
                if (bcr_fld.equalsIgnoreCase("Country") && !withCountry)
                    continue;
                String insightly_fld = crmFieldsForInsightlyContactCrm[i];
                // A name such as "ph WORK" is split into a kind and a subtype. For example, this
                // one becomes a PHONE entry of type WORK, and "adr CITY" becomes the CITY key of
                // the address.
                if (insightly_fld.contains(" ") && !TextUtils.isEmpty(fld)) {
                    String[] st = insightly_fld.split(" ");
                    switch (st[0].toLowerCase()) {
                        case "ph":
                            jsonArray_cont.put(getContJson("PHONE", st[1], fld));
                            found_cont = true;
                            break;
                        case "email":
                            // Text with spaces may hold several addresses. The first valid one
                            // becomes the WORK email, and later valid ones are collected into
                            // email_add, each followed by ";".
                            if (fld.contains(" ")) {
                                String[] em_arr = fld.split(" ");
                                boolean em_found = false;
                                for (int j = 0; j < em_arr.length; j++) {
                                    if (Utils.isEmailValid(em_arr[j])) {
                                        if (em_found) //email уже найден - пишем в другое поле
                                            email_add = String.format("%s%s;", email_add, em_arr[j]);
                                        else {
                                            em_found = true;
                                            jsonArray_cont.put(getContJson("EMAIL", "WORK", em_arr[j]));
                                            found_cont = true;
                                        }
                                    }
                                }
                                // If no single part is valid, the text is tried again with its
                                // spaces removed, for addresses split by recognition.
                                if (!em_found) {
                                    String em = fld.replace(" ", "");
                                    if (Utils.isEmailValid(em)) {
                                        jsonArray_cont.put(getContJson("EMAIL", "WORK", em));
                                        found_cont = true;
                                    }
                                }

                            } else {
                                if (Utils.isEmailValid(fld)) {
                                    jsonArray_cont.put(getContJson("EMAIL", "WORK", fld));
                                    found_cont = true;
                                }
                            }
                            break;
                        case "adr":
                            json_addr.put(st[1], fld);
                            found_addr = true;
                            break;
                    }
                } else if (!TextUtils.isEmpty(fld))
                    jsonCont.put(insightly_fld, fld);

            }
        }
        // An empty last name is sent as a single space, as in the Zoho save.
        if (TextUtils.isEmpty(getField("LastName", 0)))
            jsonCont.put("LAST_NAME", " ");
        if (found_addr) {
            json_addr.put("ADDRESS_TYPE", "WORK");
            JSONArray json_arr_ = new JSONArray();
            json_arr_.put(json_addr);
            jsonCont.put("ADDRESSES", json_arr_);
        }
        if (found_cont) {
            jsonCont.put("CONTACTINFOS", jsonArray_cont);
        }

        // The contact is linked to the organisation only when an ID came back. The role is the
        // department and position text.
        if (!TextUtils.isEmpty(company_id)) {
            JSONObject json_ = new JSONObject();
            json_.put("ORGANISATION_ID", company_id);
            json_.put("ROLE", department);
            JSONArray json_arr_ = new JSONArray();
            json_arr_.put(json_);
            jsonCont.put("LINKS", json_arr_);
        }
        Log.d("CardData", "json - " + jsonCont.toString());
        String url = "Contacts/";
        String[] temp_res = Crm.requestToInsightly(context, code_autoriz, 3, url, param, jsonCont.toString());
        return temp_res;
    }

}
