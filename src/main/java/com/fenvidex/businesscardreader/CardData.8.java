package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * App-side field names; index i here lines up with index i of every per-CRM field array
     * (Dynamics, Workbooks, Workbooks leads), so entries may only be added or reordered in all of
     * them at once.
     */
    private static final String[] bcrFieldsForStandartCrm   = {
            "MiddleName",
            "FirstName",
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
            "Description"};

    private String VoiceNote                                    = "";
    private String ImgNote                                      = "";

    // Microsoft Dynamics CRM fun
    private JSONObject msDynamicsGetContactJson(Context context, String token) {
        String[] crmFieldsForMsDynamicsCrm   = {
                "MiddleName",
                "FirstName",
                "LastName",
                "Telephone1",
                "MobilePhone",
                "Fax",
                "Department",
                "JobTitle",
                "Company",
                "WebSiteUrl",
                "email",
                "Address1_Line1",
                "Address1_City",
                "Address1_StateOrProvince",
                "Address1_PostalCode",
                "Address1_Country",
                "soc",          //Skype
                "soc",          //twitter
                "soc",          //facebook
                "soc",          //linkedin
                "Description"};
        String middl = "";
        String descr = "";
        String companyLocale = context.getString(R.string.Company);
        String departmentLocale = context.getString(R.string.JobDepartment);
        String value;

        int cntEmail;
        boolean bEmail = false;
        JSONObject jo = new JSONObject();
        String[] s;
        try {
            cntEmail = 1;
            for(int fieldIndex=0; fieldIndex < bcrFieldsForStandartCrm.length; fieldIndex++)
            {
                value = getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim();
                if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[fieldIndex]))
                    value = getField("DescrWithoutUrls",0).trim();

                // MiddleName comes first in the array so it is captured before FirstName is built;
                // a non-empty middle name is never sent as its own field.
                if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value))
                    middl = value;
                else
                {
                    // Builds "First Middle", e.g. "John" and "Paul" give "John Paul"; with no
                    // middle name the trailing space is trimmed away.
                    if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("FirstName"))
                        value = String.format("%s %s", value, middl).trim();

                    if ((bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("web") ||
                            bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("fax"))
                            && !TextUtils.isEmpty(value))
                        descr = String.format("%s %s: %s;\r", descr, bcrFieldsForStandartCrm[fieldIndex], value).trim();
                    else if (crmFieldsForMsDynamicsCrm[fieldIndex].equalsIgnoreCase("soc") && !TextUtils.isEmpty(value))
                        descr = String.format("%s %s: %s;\r", descr, bcrFieldsForStandartCrm[fieldIndex], value).trim();
                    else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("company") && !TextUtils.isEmpty(value)) {
                        // When an account is found or created, the contact is linked to it through
                        // ParentCustomerId; otherwise the company name is kept as a text line in
                        // the description.
                        String accountId = msDynamicsGetAccountId(context, token, value.trim());
                        if (!TextUtils.isEmpty(accountId)) {
                            JSONObject jsonObject = new JSONObject(
                                    String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accountId));
                            jo.put("ParentCustomerId", jsonObject);
                        }
                        else
                            descr = String.format("%s %s: %s;\r", descr, companyLocale, value).trim();
                    } else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("jobdepartment") && !TextUtils.isEmpty(value)
                            ) {
                        descr = String.format("%s %s: %s;\r", descr, departmentLocale,
                                        value).trim();
                    } else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                        // A value that is not one valid address but has spaces is split, and at
                        // most the first two valid parts are sent as EMailAddress1 and
                        // EMailAddress2.
                        if (!Utils.isEmailValid(value) && value.contains(" ")) {
                            // take at most the first two valid addresses
                            s = value.split(" ");
                            boolean bfirst = false;
                            for (String cEm : s) {
                                if (Utils.isEmailValid(cEm)) {
                                    bEmail = true;
                                    if (bfirst) {
                                        jo.put("EMailAddress" + cntEmail++, cEm);
                                        break;
                                    }
                                    else {
                                        value = cEm;
                                        jo.put("EMailAddress" + cntEmail++, cEm);
                                        bfirst = true;
                                    }
                                } // if (Utils.isEmailValid(cEm))
                            } // for (String cEm : s)
                        } // if (!Utils.isEmailValid(value) && value.contains(" "))
                        // bEmail is set by the first email field handled, so only the first
                        // non-empty Email field falls back to sending the whole value with spaces
                        // removed.
                        if (!bEmail) {
                            value = value.replace(" ","");
                            jo.put("EMailAddress" + cntEmail++, value);
                            bEmail = true;
                        }
                    } else {
                        // Description is last in the field list, so descr already holds every note
                        // collected above (web, fax, social, company, department) when it is
                        // merged here.
                        if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Description"))
                            value = String.format("%s %s", descr, value).trim();
                        if (!TextUtils.isEmpty(value))
                            jo.put(crmFieldsForMsDynamicsCrm[fieldIndex], value);
                    }
                }
            } // for(int fieldIndex=0; fieldIndex < bcrFieldsForStandartCrm.length; fieldIndex++)
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetContactJson; E: " + e.getMessage());
            // Any failure while building the object returns null instead of a partial contact.
            jo = null;
        }

        return jo;
    }

    /**
     * Looks up an account by exact name and creates one when none matches; returns null on a
     * non-200 lookup, a non-201 create, no response or any exception.
     */
    private String msDynamicsGetAccountId(Context context, String token, String company) {
        String accountId = null;
        try {
            // First send filter requset
            String subUrl = "/xrmservices/2011/organizationdata.svc/AccountSet?$select=Name,AccountId&$top=20&$filter="
                            + URLEncoder.encode(String.format("Name eq '%s'", company.replace("'", "''")), "UTF-8");
            String urlReq = String.format("%s%s",
                                Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);
            String[] sa = msDynamicsRequest(urlReq, token, 1, "", "");
            if(sa != null) {
                Log.d("CardData", String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ",
                        sa[0], sa[1]));

                if(Utils.strToInt(sa[0], 0) == 200) {
                    JSONArray ja =  new JSONObject(sa[1]).getJSONObject("d").
                            getJSONArray("results");
                    // With several matches, the first returned account is used.
                    if (ja.length() > 0)
                        accountId = ja.getJSONObject(0).optString("AccountId");
                    else {
                        subUrl = "/xrmservices/2011/organizationdata.svc/AccountSet";
                        JSONObject jo  = new JSONObject().put("Name", company);
                        urlReq = String.format("%s%s",
                                Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);
                        sa = msDynamicsRequest(urlReq, token, 3, "", jo.toString());
                        if(sa != null) {
                            Log.d("CardData", String.format("msDynamicsGetAccountId create acc res: code - %s;  response - %s ",
                                sa[0], sa[1].substring(0, Math.min(sa[1].length(),100))));

                            if (Utils.strToInt(sa[0], 0) == 201)
                                accountId = new JSONObject(sa[1]).getJSONObject("d").
                                        optString("AccountId");
                            else
                                Log.e("CardData", "msDynamicsGetAccountId code <> 201 ");
                        }
                    }
                } else
                    Log.e("CardData", String.format("msDynamicsGetAccountId code <> 200 "));
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetAccountId; E: " + e.getMessage());
            accountId = null;
        }

        return accountId;
    }

    /**
     * Saves the card as a Workbooks person, or as a sales lead when leads are enabled, then
     * attaches a note with the collected description and notes for image and voice links.
     * firstAttempt limits the re-login and retry to a single recursive call.
     */
    private boolean sendToWorkbooks(Context context, boolean firstAttempt) {
        int code;
        String response;
        JSONObject jo;
        JSONArray ja;
        Log.d("CardData", "sendToWorkbooks;",3);
        ErrorLog.Clear();  // clear error
        String[] crmFieldsForWorkbooksCrm   = {
                "person_middle_name",
                "person_first_name",
                "person_last_name",
                "main_location[telephone]",
                "main_location[mobile]",
                "main_location[fax]",
                "JobDepartment",
                "person_job_title",
                "employer_name",
                "website",
                "main_location[email]",
                "main_location[street_address]",
                "main_location[town]",
                "main_location[county_province_state]",
                "main_location[postcode]",
                "main_location[country]",
                "a Skype",
                "a Twitter",
                "a Facebook",
                "a Linkedin",
                "Description"
        };
        int id;
        String name;
        String value;

        String url = "https://secure.workbooks.com/crm/people.api";

        // isLead selects both the endpoint and the lead field names from
        // crmFieldsForLeadsWorkbooksCrm ("p" for person-party, "o" for org-party).
        boolean isLead = Crm.isLeadNeedSave(context);

        String[] crmFieldsForLeadsWorkbooksCrm   = {
                "p",
                "p",
                "p",
                 "o",
                "o",
                 "o",
                "JobDepartment",
                "p",
                "o",
                "o",
                "o",
                "o",
                "o",
                "o",
                "o",
                "o",
                "a Skype",
                "a Twitter",
                "a Facebook",
                "a Linkedin",
                "Description"};


        try {

            if (isLead)
                url = "https://secure.workbooks.com/crm/sales_leads.api";

            RestClient client = new RestClient(url);
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            client.addParam("lock_version", "0");
            client.addParam("id", "0");
            client.addParam("__method", "POST");

            if (!workbooksSetCredential(context, client, isLead))
                return false;

            String descr    = "";
            String[] sa;

            name = String.format("%s %s", getField("FirstName",0), getField("MiddleName",0)).trim();
            name = String.format("%s %s", name, getField("LastName",0)).trim();
            // A name is required; with first, middle and last all empty the save is refused and an
            // error recorded.
            if(TextUtils.isEmpty(name))
            {
                name = String.format(context.getString(R.string.prefs_crm_not_filled_msg),
                        context.getString(R.string.LastName));
                ErrorLog.set(0, name, "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }

            workbooksAddParams(client, isLead, "p", "name", name);

            for(int fieldIndex=0; fieldIndex < bcrFieldsForStandartCrm.length; fieldIndex++) {
                value = getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim();
                if(bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Description")) {
                    value = getField("DescrWithoutUrls",0).trim();
                    // The description text is prepended, but since Description is the last field,
                    // descr holds only the social lines collected before it.
                    descr = String.format("%s %s", value, descr);
                }
                else if (!TextUtils.isEmpty(value)) {
                    // Entries containing a space (the social ones) are not sent as fields; the
                    // word after the space labels a description line, e.g. "a Skype" gives "Skype:
                    // value;".
                    if(crmFieldsForWorkbooksCrm[fieldIndex].contains(" ")) {
                        sa = crmFieldsForWorkbooksCrm[fieldIndex].split(" ");
                        descr = String.format("%s %s: %s;\r", descr, sa[1], value);
                    }
                    else {
                        if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Company")) {
                            if (isLead)
                                workbooksAddParams(client, isLead, crmFieldsForLeadsWorkbooksCrm[fieldIndex],
                                        "name", value);
                            else {
                                // For people the company is linked through an organisation id; if
                                // none is returned the company is dropped.
                                String id1 = getWorkbooksOrganisationId(context, value.trim(), true, isLead);
                                if (!TextUtils.isEmpty(id1))
                                    client.addParam("employer_link", id1);
                            }
                        } else
                            workbooksAddParams(client, isLead, crmFieldsForLeadsWorkbooksCrm[fieldIndex],
                                    crmFieldsForWorkbooksCrm[fieldIndex], value);
                    }
                }
            }

            // This string only feeds the debug log; the authenticity token is skipped so it is not
            // written out.
            String combinedParams = "";
            for (NameValuePair p : client.getParams())
            {
                if ("_authenticity_token".equals(p.getName()))
                    continue;
                String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
                // The separator is added only after the first parameter is in place, so the result
                // has no leading "&".
                if (combinedParams.length() > 1)
                    combinedParams  +=  "&" + paramString;
                else
                    combinedParams += paramString;
            }
            Log.d("CardData", "sendToWorkbooks ;params: " + combinedParams, 5);

            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            try {
                client.execute(6);
            } catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks; E0: " + e.getMessage());
                return false;
            }

            code = client.getResponseCode();
            response = client.getResponse();
            Log.d("CardData", String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s", firstAttempt,
                    code, Utils.subStr(response, 10000, true)), 5);

            if (code == 200) {
                jo = new JSONObject(response);
                boolean bs = jo.optBoolean("success", false);
                boolean bEr = !bs;

                // on the first attempt a failed save logs in again and retries
                if (bEr && firstAttempt && !TextUtils.isEmpty(Crm.workbooksCrmLogin(context,
                        Crm.getCrmUserName(context), Crm.getCrmPassword(context), "")))
                    return sendToWorkbooks(context, false);

                if (bEr) {
                    id = 0;
                    name = "";
                    if(jo != null) {
                        // Only the first error field and its first message are turned into the
                        // user-facing error, formatted "key : message".
                        JSONObject joError = jo.optJSONObject("errors");
                        if(joError != null) {
                            Log.e("CardData", String.format("sendToWorkbooks; error response - %s",
                                    joError.toString()));
                            ja = joError.names();
                            if(ja != null) {
                                name = ja.optString(0);
                                if(!TextUtils.isEmpty(name)) {
                                    joError = joError.optJSONObject(name);
                                    if(joError != null) {
                                        ja = joError.names();
                                        if(ja != null) {
                                            name = ja.optString(0);
                                            if(!TextUtils.isEmpty(name)) {
                                                name = joError.optString(name);
                                                if(!TextUtils.isEmpty(name))
                                                    name = ja.optString(0) +
                                                        " : " + name;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if(!TextUtils.isEmpty(name))
                            ErrorLog.set(id, name, "", true, ErrorLog.TypeTask.SAVE);
                    }
                } else {
                    ja = jo.optJSONArray("affected_objects");
                    if (ja != null) {
                        jo = ja.optJSONObject(0);
                        Log.d("CardData", String.format("sendToWorkbooks; JSON person info - %s",
                                Utils.subStr(jo.toString(), 10000, true)), 5);
                        id = jo.optInt("id");
                        // The note, photo and voice links attach to the id of the first affected
                        // object; an id of 0 or missing skips them but still counts as success.
                        if (id > 0) {
                            url = "https://secure.workbooks.com/notes.api";

                            RestClient client1 = new RestClient(url);
                            client1.addParam("client", "api");
                            client1.addParam("api_version", "1");
                            client1.addParam("lock_version", "0");
                            client1.addParam("id", "0");
                            client1.addParam("__method", "POST");
                            name = "Person";
                            if(isLead)
                                name ="SalesLead";
                            client1.addParam("resource_type", "Private::Crm::" + name);
                            client1.addParam("resource_id", "" + id);
                            client1.addParam("subject", "Business Card Reader Info");
                            client1.addParam("text", descr);

                            if (workbooksSetCredential(context, client1, isLead)) { // add note

                                combinedParams = "";
                                for (NameValuePair p : client1.getParams()) {
                                    if ("_authenticity_token".equals(p.getName()))
                                        continue;
                                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                                    if (combinedParams.length() > 1)
                                        combinedParams += "&" + paramString;
                                    else
                                        combinedParams += paramString;
                                }
                                Log.d("CardData", "sendToWorkbooks ;notes params: " + combinedParams, 5);

                                client1.addHeader("Content-Type", "application/x-www-form-urlencoded");

                                try {
                                    client1.execute(6);
                                    Log.d("CardData", String.format("sendToWorkbooks; note code - %d  response - %s",
                                            client1.getResponseCode(), Utils.subStr(client1.getResponse(), 10000, true)), 5);
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks; add note E10: " + e.getMessage());
                                    if (client1 != null)
                                        Log.d("CardData", String.format("sendToWorkbooks; add note result: code - %d" +
                                                        "  response - %s",
                                                client1.getResponseCode(), client1.getResponse()), 5
                                        );

                                }

                                if (!TextUtils.isEmpty(ImgNote))
                                    workbooksAddNoteUrl(context, id,
                                            context.getString(R.string.BCR_photo), ImgNote, isLead);

                                if (!TextUtils.isEmpty(VoiceNote))
                                    workbooksAddNoteUrl(context, id,
                                            context.getString(R.string.BCR_voice), VoiceNote, isLead);
                            } // if (workbooksSetCredential(context, client1, isLead)) // add note
                        } // if(id > 0)
                    } // if(ja != null)

                    // Success is reported even when adding the notes fails.
                    return true;
                }  // if(bEr)
            } // if(code == 200)
            else {
                // unauthorized
                if (code == 401 && firstAttempt)
                {
                    jo = new JSONObject(CrmData.getCrmKey(context));
                    id = jo.getInt("db_id");
                    name = Crm.workbooksCrmLogin(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context),
                            "" + id);
                    if(!TextUtils.isEmpty(name)) // next step
                        return sendToWorkbooks(context, false);
                }
            } // if(code == 200)
        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooks; E: " + e.getMessage());
        }

        return false;
    }

    /**
     * For leads, keys are wrapped in the party prefix, e.g. ("p", "name") gives
     * person_lead_party[name] and ("o", "main_location[town]") gives
     * org_lead_party[main_location][town]. An unknown leadType leaves the prefix empty.
     */
    private void workbooksAddParams(RestClient client, boolean isLead, String leadType, String key, String val) {
        if (isLead)
        {
            String pred = "";
            switch (leadType)
            {
                case "p":
                    pred = "person";
                    break;
                case "o":
                    pred = "org";
                    break;
            } // swich(leadType)
            if(key.contains("[")) {
                int idx = key.indexOf("[");
                String main = key.substring(0, idx);
                client.addParam(String.format("%s_lead_party[%s]%s", pred, main,
                        key.substring(idx,key.length())),val);
            }
            else
                client.addParam(String.format("%s_lead_party[%s]",pred,key),val);
        }
        else
            client.addParam(key, val);
    }

    /**
     * Stored note values may carry a "label: " prefix; only the text after the first ": " is sent
     * as the link.
     */
    private boolean workbooksAddNoteUrl(Context context, int personId, String subj,
                                        String url, boolean isLead) {
        try {
            String delim = ": ";
            int idx = url.indexOf(delim);
            if (idx > -1)
                url = url.substring(idx + delim.length());

            String external_href = "https://secure.workbooks.com/external_link_notes.api";
            RestClient client = new RestClient(external_href);
            client.addParam("client", "api");
            client.addParam("lock_version", "0");
            client.addParam("__method", "POST");
            String resource  ="Person";
            if (isLead)
                resource = "SalesLead";
            client.addParam("resource_type", "Private::Crm::" + resource);
            client.addParam("resource_id", "" + personId);
            client.addParam("subject", subj);
            client.addParam("external_href", url);

            if (workbooksSetCredential(context, client, isLead)) { // add url as note

                String combinedParams = "";
                for (NameValuePair p : client.getParams()) {
                    if ("_authenticity_token".equals(p.getName()))
                        continue;
                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                    if (combinedParams.length() > 1)
                        combinedParams += "&" + paramString;
                    else
                        combinedParams += paramString;
                }
                Log.d("CardData", "workbooksAddNoteUrl ;params: " + combinedParams, 5);

                client.addHeader("Content-Type", "application/x-www-form-urlencoded");

                try {
                    client.execute(6);
                    Log.d("CardData", String.format("workbooksAddNoteUrl;code - %d  response - %s",
                            client.getResponseCode(), Utils.subStr(client.getResponse(), 10000, true)), 5);
                } catch (Exception e) {
                    Log.e("CardData", "workbooksAddNoteUrl; add url E10: " + e.getMessage());
                    if (client != null)
                        Log.d("CardData", String.format("workbooksAddNoteUrl; add url result: code - %d" +
                                        "  response - %s",
                                client.getResponseCode(), client.getResponse()), 5
                        );
                }
            }
        } catch (Exception e) {
        }
        // Always returns false, whatever the outcome of the request.
        return false;
    }

    /**
     * Adds the assignee, authenticity token and session cookie from the stored CRM key. Leads use
     * lead_id when present, otherwise id. Missing or unreadable key data records an error and
     * returns false, and the caller then skips the request.
     */
    private boolean workbooksSetCredential(Context context, RestClient client, boolean isLead) {
        try {
            JSONObject jo = new JSONObject(CrmData.getCrmKey(context));
            int db_id = jo.getInt("db_id"),
                    id    = jo.getInt("id");
            if (isLead)
                id = jo.optInt("lead_id", id);
            client.addParam("assigned_to", "" + id);
            client.addParam("_authenticity_token", jo.getString("token"));
            client.addCookies("Workbooks-Session", jo.getString("session_id"));
        } catch (Exception e) {
            String msg1 = context.getString(R.string.smartErrDescrActPrem401);
            ErrorLog.set(0, msg1, "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }

        return true;
    }

}
