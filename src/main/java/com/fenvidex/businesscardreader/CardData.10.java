package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * This order is matched by index with the CRM field-name arrays in both send methods, so an
     * entry can't be added, removed or moved here without doing the same there. MiddleName must
     * stay before FirstName, and JobDepartment before JobPosition, because the later field in each
     * pair uses the value saved from the earlier one.
     */
    private static final String[] bcrFieldsForStandartCrm = {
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
            "Description"
    };

    /**
     * Builds a Nimble "person" record from field slot 0 of each card field and posts it. Returns
     * true only when the server answers 201. An empty last name, an unknown prefixed field name or
     * any exception gives false.
     */
    private boolean sendToNimbleCrm(Context ctx) throws Exception {
       try {
           // Parallel to bcrFieldsForStandartCrm. A name with "_" is split into a prefix that
           // picks the handling and a suffix used as the type. For example "ph_work fax" gives a
           // phone of type "work fax", and "adr_zip" gives the address key "zip".
           String[] crmFieldsForNimbleCrm = {
                   "nameC",
                   "first name",
                   "last name",
                   "ph_work",
                   "ph_mobile",
                   "ph_work fax",
                   "department",
                   "title",
                   "parent company",
                   "URL_",
                   "email_",
                   "adr_street",
                   "adr_city",
                   "adr_state",
                   "adr_zip",
                   "adr_country",
                   "skype id",
                   "twitter",
                   "facebook",
                   "linkedin",
                   "description_"
           };

           JSONObject jo = new JSONObject();
           String name = "";
           String department = "";
           JSONArray jaPh = new JSONArray();
           JSONObject joAdr = new JSONObject();
           boolean bAddress = false;
           boolean bPh = false;
           for (int fieldIndex = 0; fieldIndex < bcrFieldsForStandartCrm.length; fieldIndex++) {
               String value = this.getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim();
               // A non-empty middle name is only held here. It goes out as part of FirstName, so
               // "nameC" is never sent on its own in that case.
               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("MiddleName")) {
                   if (!TextUtils.isEmpty(value)){
                       name = value;
                       continue;
                   }
               }
               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("FirstName")) {
                  // For example first "John" and middle "Q" give "John Q". With no middle name the
                  // trim removes the trailing space.
                  value = String.format("%s %s",value, name).trim();
                  name = value;
               }
               // A card without a last name aborts the whole save, and nothing is sent.
               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("LastName")){
                   if (TextUtils.isEmpty(value)) {
                       ErrorLog.set(0, String.format(ctx.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                       return false;
                   }
               }

               // The department is never sent as its own field. It is appended to the job title,
               // so "Manager" and "Sales" give "Manager Sales".
               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
                   department = value;
                   continue;
               }

               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("JobPosition")) {
                   value =  String.format("%s %s", value, department).trim();
               }

               // Empty values are skipped, so the record only holds fields the card actually has.
               if (TextUtils.isEmpty(value)) {
                   continue;
               }

               if (crmFieldsForNimbleCrm[fieldIndex].contains("_")) {
                   String[] fld = crmFieldsForNimbleCrm[fieldIndex].split("_");
                   // The prefix is matched exactly as written, so "URL" and "description" are
                   // case-sensitive here.
                   switch (fld[0]) {
                       case "ph":
                           bPh = true;
                           // All phone fields gather in one array, which is attached as "phone"
                           // after the loop.
                           JSONObject jso = crToNimbleFieldItem(value, fld[1]);
                           jaPh.put(jaPh.length(), jso);
                           break;
                       case "adr":
                           bAddress = true;
                           // Address parts gather in one object and are sent as a single work
                           // address after the loop.
                           joAdr.put(fld[1], value);
                           break;
                       case "description":
                       case "URL":
                           jso = crToNimbleFieldItem(value, "other");
                           JSONArray ja = new JSONArray().put(jso);
                           jo.put(fld[0], ja);
                           break;

                       // When the value is not one valid email but has spaces, each
                       // space-separated token is checked. The first valid token is typed "work"
                       // and the rest "other". If no token is valid, the whole raw string is still
                       // sent as a work email.
                       case "email":
                           ja = new JSONArray();
                           if (!Utils.isEmailValid(value)) {
                               if (value.contains(" ")) {
                                   String[] s = value.split(" ");
                                   boolean bfirst = false;
                                   for (String em : s) {
                                       if (Utils.isEmailValid(em)) {
                                           if (bfirst) {
                                               JSONObject jse = crToNimbleFieldItem(em,"other");
                                               ja.put(ja.length(), jse);
                                           } else {
                                               JSONObject jse = crToNimbleFieldItem(em,"work");
                                               ja.put(ja.length(), jse);
                                               bfirst = true;
                                           }
                                       }
                                   }
                                   if (ja.length() == 0) {
                                        JSONObject jse = crToNimbleFieldItem(value,"work");
                                        ja.put(ja.length(), jse);
                                   }
                               } else {
                                   JSONObject jse= crToNimbleFieldItem(value,"work");
                                   ja.put(ja.length(), jse);
                               }
                           } else {
                               JSONObject jse = crToNimbleFieldItem(value,"work");
                               ja = new JSONArray().put(jse);
                           }
                           jo.put("email", ja);
                           break;
                       default:
                           ErrorLog.set(0, "Unknown field: " + fld[0], "", false, ErrorLog.TypeTask.SAVE);
                           return false;

                   }
               } else {
                   JSONObject jso = crToNimbleFieldItem(value, "");
                   JSONArray ja = new JSONArray().put(jso);
                   jo.put(crmFieldsForNimbleCrm[fieldIndex],ja);
               }
           }

           if (bAddress) {
               // The address object goes out as its JSON text, used as the value of one "work"
               // address item.
               JSONObject jse = crToNimbleFieldItem(joAdr.toString(),"work");
               JSONArray ja = new JSONArray().put(jse);
               jo.put("address", ja);
           }

           if (bPh){
               jo.put("phone", jaPh);
           }

           // The Nimble body wraps the gathered fields under "fields" and marks the record as a
           // person.
           JSONObject json = new JSONObject().put("fields", jo).put("record_type","person");
           Log.d("CardData", "sendToNimbleCrm jo: " + json.toString(), 5);

           try {
               String[] res = nimbleCrmRequest(ctx, 3, "contact", null, json, true);
               if (res == null) {
                   return false;
               }
               if ("201".equals(res[0])) {
                   return true;
               } else {
                   if (res == null) {
                       return false;
                   }
                   // On a non-201 reply, the body's "message" is shown if it has one. Otherwise
                   // the raw body becomes the message and the detail is blanked, so the text is
                   // not reported twice.
                   JSONObject jo1 = new JSONObject(res[1]);
                   String error = jo1.optString("message");
                   if (TextUtils.isEmpty(error)) {
                       error = res[1];
                       res[1] = "";
                   }
                   ErrorLog.set(Integer.parseInt(res[0]), "", error, res[1], false, ErrorLog.TypeTask.LOGIN);
                   return false;
               }
           } catch (Exception e) {
               Log.e("CardData", "sendToNimbleCrm E1: " +e.getMessage());
           }
       } catch (Exception e) {
           Log.e("CardData", "sendToNimbleCrm; E: " +e.getMessage());
       }
       return false;
   }
    
   /**
    * Sends one request to the Nimble v1 API with a bearer token from the stored security key.
    * Returns {status code as text, body}, or null if the call throws.
    */
   private String[] nimbleCrmRequest(Context ctx, int method, String extURL, String[] param, JSONObject jo, boolean firstAttempt) throws Exception {
       String[] ss;
       String url = "https://api.nimble.com/api/v1/" + extURL;
       Log.d("CardData","nimbleCrmRequest; url: "+url);
        RestClient client = new RestClient(url);
       Log.d("CardData","nimbleCrmRequest(); Security set = " + !TextUtils.isEmpty(Crm.getCrmSecurityKey(ctx)));
       client.addHeader("Content-Type", "application/json;charset=UTF-8");
       client.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(ctx));
       client.addHeader("accept", "application/json;charset=UTF-8");
       client.addHeader("Accept-Encoding", "gzip, deflate, compress");
       if (param != null){
           for (int i = 0; i < param.length; i++) {
               // Each param entry must look like "key=value". An entry without "=" makes tmp[1]
               // throw.
               String[] tmp = param[i].split("=");
               client.addParam(tmp[0], tmp[1]);
           }
       }
       if (jo != null) {
           client.setJSON(jo);
           Log.d("CardData", "nimbleCrmRequest; json = " + jo.toString());
       }

       try {
           client.execute(method);
           String response = client.getResponse();
           int code = client.getResponseCode();
           Log.d("CardData", "nimbleCrmRequest;  code: " + code + ";  response = " + response, 5);

           // Expired token: refresh once and repeat the request
           if (client.getResponseCode() == 401) {
               JSONObject jResponce = new JSONObject(response);
               String error = jResponce.optString("error");
               String error_description = jResponce.optString("error_description");
               // On a 401 with an invalid or expired token, it refreshes once and repeats the
               // request with firstAttempt false. That way a second 401 is returned as-is and does
               // not loop.
               if ((error.equals("invalid_token") || error_description.contains("Access token expired"))
                       && firstAttempt) {
                   if (Crm.nimbleRefresh(ctx)) {
                      return nimbleCrmRequest(ctx, method, extURL, param, jo, false);
                   }
               }
           }

           ss = new String[]{code + "", response};
       } catch (Exception e) {
           Log.e("CardData", "nimbleCrmRequest; E: " +e.getMessage());
           ss = null;
       }
    return ss;
   }

    /**
     * Builds a person, or a lead when Crm.isLeadNeedSave says so, for ProsperWorks and posts it.
     * Success is a 200 reply. An empty name or any failure returns false.
     */
    private boolean sendToProsperworksCrm(Context ctx) throws Exception {
       try {
           boolean isLeadSave = Crm.isLeadNeedSave(ctx);
           // Parallel to bcrFieldsForStandartCrm. A name with a space is split into a prefix
           // ("ph", "adr", "soc") and a category or address key.
           String [] crmFieldsForPWCrm = {
                   "nameC",
                   "firstName",
                   "name",
                   "ph work",
                   "ph mobile",
                   "ph other",
                   "department",
                   "title",
                   "company_name",
                   "web",
                   "email",
                   "adr street",
                   "adr city",
                   "adr state",
                   "adr postal_code",
                   "adr country",
                   "SKYPE",
                   "soc twitter",
                   "soc facebook",
                   "soc linkedin",
                   "details"
           };

           JSONObject jo = new JSONObject();
           String name = "";
           String descr = "";
           String department = "";
           JSONArray jaPh = new JSONArray();
           JSONArray jaSocial = new JSONArray();
           JSONObject joAdr = new JSONObject();
           boolean bAddress = false;

           for (int fieldIndex = 0; fieldIndex < bcrFieldsForStandartCrm.length; fieldIndex++) {
               String value = getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim();
               if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("MiddleName")) {
                   if (!TextUtils.isEmpty(value)) {
                       name = value;
                       continue;
                   }
               } else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("FirstName")) {
                   // FirstName is never sent by itself. It only builds up the name that LastName
                   // then completes.
                   name = String.format("%s %s", value, name).trim();
               } else {
                   if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("LastName")) {
                       // ProsperWorks gets one full name. For example "John", "Q" and "Smith" give
                       // "John Q Smith" in "name". The check runs after joining, so a card with
                       // only a first or middle name still passes.
                       value = String.format("%s %s", name, value).trim();
                       if (TextUtils.isEmpty(value)) {
                           ErrorLog.set(0, String.format(ctx.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                           return false;
                       }
                   }

                   if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
                       department = value;
                       continue;
                   }

                   if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("JobPosition")) {
                       value = String.format("%s %s", value, department).trim();
                   }

                   if (TextUtils.isEmpty(value)) {
                       continue;
                   }

                   if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Web")) {
                       JSONObject jso = new JSONObject()
                               .put("url", value)
                               .put("category", "work");
                       jo.put("websites", new JSONArray().put(jso));
                   } else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("skype")) {
                       // Skype has no field of its own here. It is kept in descr, and Description
                       // later puts it first.
                       descr = String.format("Skype: %s;\r", value).trim();
                   } else if (crmFieldsForPWCrm[fieldIndex].contains(" ")) {
                       String[] sa = crmFieldsForPWCrm[fieldIndex].split(" ");
                       JSONObject jso;
                       switch (sa[0]) {
                           case "ph":
                               jso = new JSONObject().put("number", value).put("category", sa[1]);
                               jaPh.put(jaPh.length(), jso);
                               break;
                           case "adr":
                               bAddress = true;
                               joAdr.put(sa[1], value);
                               break;
                           case "soc":
                               jso = new JSONObject().put("url", value).put("category", sa[1]);
                               jaSocial.put(jaSocial.length(), jso);
                               break;
                           default:
                              Log.e("CardData", "sendToProsperworksCrm();UNKN TYPE  " +sa[0]);
                       }
                   } else if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("email")) {
                       // The helper writes the email(s) into jo directly. Its return is non-null
                       // only for a lead with a second valid address, and that text goes into
                       // descr so it ends up in Description.
                       String extraEmail = prosperworksEmailProces(value, jo, isLeadSave);
                       if (!TextUtils.isEmpty(extraEmail)) {
                            descr = descr + extraEmail;
                       }
                   } else {
                       if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Company")) {
                           // Whatever descr holds at this point is put in front of the company
                           // name.
                           value = String.format("%s %s", descr, value).trim();
                           // A company is linked only for people, not leads. It is found by name
                           // or created, and its id is sent as a number.
                           if (!isLeadSave) {
                               String id = seekProsperworksCompanyId(ctx, value);
                               if (!TextUtils.isEmpty(id))  {
                                   jo.put("company_id", Utils.strToInt(id,-1));
                               }
                           }
                       }

                       if (bcrFieldsForStandartCrm[fieldIndex].equalsIgnoreCase("Description")) {
                           value = String.format("%s %s", descr, value).trim();
                       }

                       if (!TextUtils.isEmpty(value)){
                          jo.put(crmFieldsForPWCrm[fieldIndex],value);
                       }
                   }
               }
           }

           // The assignee is the stored security key read as an int, or 1 when it doesn't parse.
           jo.put("assignee_id", Utils.strToInt(CrmData.getCrmSecurityKey(ctx), 1)) ;
           if (jaPh.length() > 0){
               jo.put("phone_numbers", jaPh);
           }

           if (jaSocial.length() > 0) {
               jo.put("socials", jaSocial);
           }

           if (bAddress) {
              jo.put("address", joAdr);
           }

           // Every record sent from here is tagged "BCR".
           jo.put("tags",new JSONArray().put("BCR"));

           String extURL = "people/";
           if (isLeadSave){
               extURL = "leads/";
           }

           Log.d("CardData", "sendToProsperworksCrm(); send to crm jo = " + jo.toString(), 5);
           try {
                   String[] res = requestToProsperWorksCrm(ctx,
                           CrmData.getCrmUserName(ctx),
                           CrmData.getCrmPassword(ctx),
                           3,
                           extURL,
                           "",
                           jo);
               if (res == null) {
                   return false;
               } else {
                   if ("200".equalsIgnoreCase(res[0])) {
                       Log.d("CardData", "sendToProsperworksCrm(); SUCC", 5);
                       return true;
                   } else {
                       String msg = "";
                       try  {
                           JSONObject jo1 = new JSONObject(res[1]);
                           msg = jo1.optString("message");
                       } catch (Exception e) {
                           Log.e("CardData", "sendToProsperworksCrm; Ey:" + e.getMessage());
                       }
                       ErrorLog.set(Utils.strToInt(res[0], 0), "", msg, res[1], false, ErrorLog.TypeTask.SAVE);
                       return false;
                   }
               }
           } catch (Exception e) {
               Log.e("CardData", "sendToProsperworksCrm; E1:" + e.getMessage());
               return  false;
           }
       } catch (Exception e) {
           Log.e("CardData", "sendToProsperworksCrm; E1:" +e.getMessage());
           return  false;
       }
   }

    /**
     * Writes the email(s) into jo. A lead gets a single "email" object. A person gets an "emails"
     * array with the first valid address as "work" and any later ones as "other". For a lead, the
     * first extra valid address is returned as "Email: …;\r" and the loop stops. In every other
     * case it returns null.
     */
    private String prosperworksEmailProces(String email, JSONObject jo, boolean isLead) {
        try {
            JSONArray ja = new JSONArray();
            if (!Utils.isEmailValid(email)){
                if (email.contains(" ")){
                    String[] s = email.split(" ");
                    boolean bfirst =false;
                    for (String em : s){
                        if (Utils.isEmailValid(em)){
                            if (bfirst) {
                                if (isLead) {
                                    return "Email: " + em + ";\r";
                                } else {
                                    JSONObject jso = new JSONObject().put("email", em).put("category", "other");
                                    ja.put(ja.length(), jso);
                                    jo.put("emails", ja);
                                }
                            } else {
                                JSONObject jso = new JSONObject().put("email", em).put("category", "work");
                                if (isLead) {
                                    jo.put("email", jso);
                                } else {
                                    ja.put(0, jso);
                                    jo.put("emails", ja);
                                }
                                bfirst = true;
                            }
                        }
                    }
                } else {
                   JSONObject jso = new JSONObject().put("email", email).put("category", "work");
                    if (isLead) {
                        jo.put("email", jso);
                    } else {
                        ja.put(0, jso);
                        jo.put("emails", ja);
                    }
                }
            } else {
              JSONObject  jso = new JSONObject().put("email", email).put("category", "work");
                if (isLead) {
                    jo.put("email", jso);
                } else {
                    ja.put(0, jso);
                    jo.put("emails", ja);
                }
            }
        } catch (Exception e){
            Log.e("CardData", "prosperworksEmailProces; E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends one request to the ProsperWorks developer API, with the token, user email and
     * application name in headers. Returns {status code as text, body}, or null if the call
     * throws.
     */
    private String[] requestToProsperWorksCrm(Context ctx, String username, String password, int method, String extURL, String param, JSONObject jo) throws Exception {
        String[] ss;
        String url = "https://api.prosperworks.com/developer_api/v1/" + extURL;
        Log.d("CardData","requestToProsperWorksCrm; url: "+ url, 5);
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-PW-AccessToken", password);
        client.addHeader("X-PW-Application", "developer_api");
        client.addHeader("X-PW-UserEmail", username);
        if (!TextUtils.isEmpty(param)) {
            // param holds "key:value" pairs, one per line. A pair without ":" makes tmp[1] throw.
            String[] prms = param.split("\n");
            if (prms.length > 1) {
                for (String s : prms){
                    String[] tmp = s.split(":");
                    client.addParam(tmp[0], tmp[1]);
                }
            } else {
                String[] tmp = param.split(":");
                client.addParam(tmp[0], tmp[1]);
            }
        }

        if (jo != null) {
            client.setJSON(jo);
            Log.d("CardData", "requestToProsperWorksCrm; json = " + jo.toString(), 4);
        }

        try {
            client.execute(method);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToProsperWorksCrm;  code: " + code + ";  response = " + response, 3);
            ss = new String[]{code + "", response};
        } catch (Exception e) {
            Log.e("CardData", "requestToProsperWorksCrm; E: " + e.getMessage(), 1);
            ss = null;
        }
        return ss;
    }

    /**
     * Finds a company's id by name. The search reply is scanned for a name equal to it, ignoring
     * case, and a new company is created when none matches or the search isn't 200. Returns null
     * for an empty name or on failure.
     */
    private String seekProsperworksCompanyId (Context ctx, String company){
        if (TextUtils.isEmpty(company)){
            return null;
        }
        Log.d("CardData", "seekProsperworksCompanyId()  company - " + company, 5);
        try {
            String extURL = "companies/search";
            String[] res = requestToProsperWorksCrm(ctx,
                    CrmData.getCrmUserName(ctx),
                    CrmData.getCrmPassword(ctx),
                    3,
                    extURL,
                    "",
                    new JSONObject().put("name", company));
            if (res == null) {
                return null;
            } else {
                if ("200".equalsIgnoreCase(res[0])) {
                    JSONArray arr = new JSONArray(res[1]);
                    try {
                        int len = arr.length();
                        if (len == 0) {
                            return createProsperworksCompany(ctx, company);
                        }

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jo = arr.getJSONObject(i);
                            String name = jo.getString("name");
                            if (name.equalsIgnoreCase(company)) {
                                return jo.getString("id");
                            }
                        }
                        return createProsperworksCompany(ctx, company);
                    } catch (Exception e) {
                        Log.e("CardData", "seekProsperworksCompanyId(); addCompany E: " + e.getMessage());
                    }
                }
             return  createProsperworksCompany(ctx, company);
            }
        } catch (Exception e) {
            Log.e("CardData", "seekProsperworksCompanyId(); findCompany E: " + e.getMessage());
        }

        return null;
    }

    private String createProsperworksCompany (Context ctx, String company){
        if (TextUtils.isEmpty(company)){
            return null;
        }
        Log.d("CardData", "createProsperworksCompany;  "+company, 5);
        try {
            // The assignee falls back to -1 when the key doesn't parse, and it is sent as text
            // here, unlike the number used for people.
            int ass_id = Utils.strToInt(CrmData.getCrmSecurityKey(ctx),-1);
            String[] resAdd = requestToProsperWorksCrm(ctx,
                    CrmData.getCrmUserName(ctx),
                    CrmData.getCrmPassword(ctx),
                    3,
                    "companies","",
                    new JSONObject()
                            .put("name", company)
                            .put("tags", new JSONArray().put("BCR"))
                            .put("assignee_id", String.valueOf(ass_id)));
            if (resAdd == null) {
                return null;
            } else {
                if ("200".equalsIgnoreCase(resAdd[0])) {
                    // Only a 200 reply yields an id. Any other status returns null, and no company
                    // is linked.
                    return new JSONObject(resAdd[1]).getString("id");
                }
            }
        } catch (Exception e){
            Log.e("CardData", "createProsperworksCompany;  E: "+e.getMessage());
        }
        return null;
    }
}
