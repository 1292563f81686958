package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    // Card fields read for the Close.io export, in the order of its CRM field table
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    /**
     * Builds one Close.io lead from the card fields and posts it to "lead/". Returns true only on
     * a 200 reply with a non-empty body. A card with no name, phone, email, url or title is logged
     * as a blank-contact error and is never sent.
     */
    private boolean sendToCloseioCrm(Context context, String defaultPref) throws Exception {
        // Must keep the same length and order as bcrFieldsForStandartCrm. The prefix before the
        // space picks the branch ("ph", "adr", "cus"), and the word after it becomes the JSON key
        // or phone type.
        String[] crmFieldsForCloseioCrm = {"nameC", "nameC", "nameC", "ph office", "ph mobile", "ph fax", "cus department", "title", "name", "url", "email" ,
                "adr address_1", "adr city", "adr state", "adr zipcode", "adr country", "cus skype", "cus twitter", "cus facebook", "cus linkedin", "description"};

        String contact = "";
        String title = "";
        String midlName = "";

        boolean bAddress = false;
        boolean bEmail = false;
        boolean bCustom = false;
        boolean bContact = false;
        boolean bUrl = false;
        boolean bPhone = false;

        String crPh = null;
        String crEm = null;
        String crUrl = null;

        JSONObject jo = null;

        JSONObject jsAdr = new JSONObject();
        JSONObject json = new JSONObject();
        JSONObject jsCustom = new JSONObject();

        JSONArray jsPhArr = new JSONArray();
        JSONArray jsEmArr = new JSONArray();
        JSONArray jsUrlArr = new JSONArray();

        for (int i = 0; i < bcrFieldsForStandartCrm.length; ++i) {
            String val = getField(bcrFieldsForStandartCrm[i], 0).trim();

            // A non-empty middle name is only remembered here. It is emitted later with FirstName.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) {
                midlName = val;
                continue;
            }

            // Gives "John Q" for first "John" and middle "Q". With no middle name the trailing
            // space is removed by the trim below.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                val += (" " + midlName);
                midlName = "";
                val.trim();
            }

            // All three name fields map to "nameC" and are concatenated, each followed by a space.
            // "John", "Q", "Smith" become "John Q Smith " with a trailing space, and that value is
            // sent as the contact name.
            if (crmFieldsForCloseioCrm[i].equalsIgnoreCase("nameC") && !TextUtils.isEmpty(val)) {
                contact += (val.trim() + " ");
                bContact = true;
                continue;
            }

            // An empty Company adds nothing to the lead.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company") && TextUtils.isEmpty(val)) {
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(val)) {
                title = val;
            }else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(val)) {
                // A value that fails validation but contains spaces is treated as several
                // addresses. The first valid one is typed "office" and the rest "other".
                if (!Utils.isEmailValid(val)) {
                    if (val.contains(" ")) {
                        String[] s = val.split(" ");
                        for (String em : s) {
                            if (Utils.isEmailValid(em)) {
                                String tpEm = "other";
                                if (!bEmail) {
                                    tpEm = "office";
                                    bEmail = true;
                                }
                                crEm =  String.format("{\"email\": %s,\"type\":\"%s\"}", JSONObject.quote(em), tpEm);
                                jo = new JSONObject(crEm);
                                jsEmArr.put(jo);
                            }
                        }

                        // When no part was valid, the spaces are removed and the joined value is
                        // sent as one office email.
                        if (!bEmail) {
                            val = val.replace(" ", "");
                        }
                    }

                    if (!bEmail) {
                        bEmail = true;
                        crEm =  String.format("{\"email\": %s,\"type\":\"office\"}", JSONObject.quote(val));
                        jo = new JSONObject(crEm);
                        jsEmArr.put(jo);
                    }
                } else {
                    bEmail = true;
                    crEm =  String.format("{\"email\": %s,\"type\":\"office\"}", JSONObject.quote(val));
                    jo = new JSONObject(crEm);
                    jsEmArr.put(jo);
                }
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(val)) {
                // Same splitting rule as for email. Every valid part becomes a "url" entry.
                if (!Utils.isUrlValid(val)) {
                    if (val.contains(" ")) {
                        String[] s = val.split(" ");
                        for (String em : s) {
                            if (Utils.isUrlValid(em)) {
                                if (!bUrl) {
                                    bUrl = true;
                                }
                                crUrl =  String.format("{\"url\": %s,\"type\":\"url\"}", JSONObject.quote(em));
                                jo = new JSONObject(crUrl);
                                jsUrlArr.put(jo);
                            }
                        }

                        if (!bUrl) {
                            val = val.replace(" ", "");
                        }
                    }

                    if (!bUrl) {
                        bUrl = true;
                        crUrl =  String.format("{\"url\": %s,\"type\":\"url\"}", JSONObject.quote(val));
                        jo = new JSONObject(crUrl);
                        jsUrlArr.put(jo);
                    }
                } else {
                    bUrl = true;
                    crUrl =  String.format("{\"url\": %s,\"type\":\"url\"}", JSONObject.quote(val));
                    jo = new JSONObject(crUrl);
                    jsUrlArr.put(jo);
                }
            } else if (crmFieldsForCloseioCrm[i].contains("cus ") && !TextUtils.isEmpty(val)) {
                bCustom = true;
                // The custom key is the word after "cus", so "cus skype" is stored as
                // custom.skype.
                jsCustom.put(crmFieldsForCloseioCrm[i].split(" ")[1], val);
            } else if (crmFieldsForCloseioCrm[i].contains("ph ") && !TextUtils.isEmpty(val)) {
                if (!bPhone) {
                    bPhone = true;
                }
                String[] a = crmFieldsForCloseioCrm[i].split(" ");
                // The phone type is the word after "ph", for example office, mobile or fax.
                crPh =  String.format("{\"type\": \"%s\",\"phone\":%s}",  a[1], JSONObject.quote(val));
                jo = new JSONObject(crPh);
                jsPhArr.put(jo);
            } else if (crmFieldsForCloseioCrm[i].contains("adr ") && !TextUtils.isEmpty(val)) {
                bAddress = true;
                // All address parts go into one object, which is sent below as a single business
                // address.
                jsAdr.put(crmFieldsForCloseioCrm[i].split(" ")[1], val);
            } else if (!TextUtils.isEmpty(val)) {
                json.put(crmFieldsForCloseioCrm[i], val);
            }
        }
        if (bAddress) {
            jsAdr.put("label", "business");
            JSONArray ja = new JSONArray();
            ja.put(jsAdr);
            json.put("addresses", ja);
        }
        if (bCustom) {
            json.put("custom", jsCustom);
        }

        // Address, company, custom fields or description alone do not count as a contact, so such
        // a card is rejected.
        if (!bContact && !bPhone && !bEmail && !bUrl && TextUtils.isEmpty(title)) {
            String msg = context.getString(R.string.errSaveBlankContactCloseio);
            ErrorLog.set(0, msg, "", true, ErrorLog.TypeTask.SAVE);
            return false;
        } else {
            JSONObject jsonContact = new JSONObject();
            if (bPhone) {
                jsonContact.put("phones", jsPhArr);
            }
            if (bEmail) {
                jsonContact.put("emails", jsEmArr);
            }
            if (bUrl) {
                jsonContact.put("urls", jsUrlArr);
            }

            // Name and title are always sent, even when empty, as long as any other contact data
            // exists.
            jsonContact.put("name", contact);
            jsonContact.put("title", title);

            JSONArray ja = new JSONArray();
            ja.put(jsonContact);
            json.put("contacts", ja);
        }

        String extURL = "lead/";

        Log.d("CardData", "sendToCloseioCrm; send to crm: " + json.toString(), 1);

        // request
        try {
            // res[0] is the HTTP status as text and res[1] is the body. A null result means no
            // usable reply.
            String[] res = Crm.requestToCloseioCrm(context, defaultPref, 3, extURL, "", json);

            if (res == null) {
                return false;
            } else if (res[0].equalsIgnoreCase("200")) {
                if (!TextUtils.isEmpty(res[1])) {
                    Log.d("CardData", "sendToCloseioCrm; SUCC", 1);
                    return true;
                }

                Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
            } else {
                // A 400 body is passed on to obtainErrorCloseioCrm. A 401 gets a service-specific
                // description. Any other status returns false with no error entry.
                if (res[0].equalsIgnoreCase("400")) {
                    if (!TextUtils.isEmpty(res[1])) {
                        obtainErrorCloseioCrm(res[1], 0);
                    }
                    Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
                }

                if (res[0].equalsIgnoreCase("401")) {
                    String[] smErr = Utils.getSmartDescriptionError(context, "closeiocrm", 401, "", "");
                    ErrorLog.set(401, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"),
                            ErrorLog.TypeTask.SAVE);
                }
            }

            return false;
        } catch(Exception e) {
            Log.e("CardData", "sendToCloseioCrm; response E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Wraps a value as {"value": key}, adding {"metadata": {"stype": val}} when val is non-empty.
     * Returns null if the JSON cannot be built.
     */
    private JSONObject getJsonItemForSalesforceIQCrm (String key, String val) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(String.format("{\"value\" : %s}", JSONObject.quote(key)));
            if (!TextUtils.isEmpty(val)) {
                JSONObject joo = new JSONObject(String.format("{\"stype\" : %s}", JSONObject.quote(val)));
                jObj.put("metadata", joo);
            }
        } catch (Exception e) {
            jObj = null;
        }
        return jObj;
    }

    /**
     * Builds a SalesforceIQ contact under "properties" and posts it to "contacts". Returns true
     * only on a 200 reply.
     */
    private boolean sendToSalesforceIQCrm(Context context, String dbase, String defaultPref) throws Exception {
        // Parallel to crmFieldsForSalesForceIQCrm. Here FirstName comes before MiddleName, so
        // names read "First Middle Last". JobDepartment must precede JobPosition, because the
        // title uses the department.
        String[] bcrFieldsForSalesForceIQCrm = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
        // "ign" fields are never sent. The five "adr" fields are merged into one address string.
        String[] crmFieldsForSalesForceIQCrm = {"name", "name", "name", "ph work", "ph mobile", "ph fax", "department", "title", "company", "ign web", "email", "adr", "adr", "adr", "adr", "adr", "ign skype", "twhan", "ign facebook", "liurl", "ign descr"};

        String name = "";
        String department = "";
        String company = "";
        String title = "";
        String adr = "";

        boolean bEmail = false;
        boolean bPh = false;
        boolean bExpiriens = false;

        JSONArray phArr = new JSONArray();
        JSONArray emailArr = new JSONArray();
        JSONObject jChield = new JSONObject();
        JSONObject json = new JSONObject();
        for (int i = 0; i < bcrFieldsForSalesForceIQCrm.length; ++i) {
            String val = getField(bcrFieldsForSalesForceIQCrm[i], 0).trim();
            if (crmFieldsForSalesForceIQCrm[i].equalsIgnoreCase("name") && !TextUtils.isEmpty(val)) {
                name += (val + " ");
            }else if (crmFieldsForSalesForceIQCrm[i].equalsIgnoreCase("adr") && !TextUtils.isEmpty(val)) {
                // Parts are joined with ", ", giving "Main St, Springfield, IL" with no leading
                // separator.
                String delim = ", ";
                if (TextUtils.isEmpty(adr)) delim = "";
                adr += (delim + val);
            } else if (crmFieldsForSalesForceIQCrm[i].contains("ph ") && !TextUtils.isEmpty(val)) {
                String[] s = crmFieldsForSalesForceIQCrm[i].split(" ");
                bPh = true;
                phArr.put(getJsonItemForSalesforceIQCrm(val, s[1]));
            } else if (crmFieldsForSalesForceIQCrm[i].contains("ign ") && !TextUtils.isEmpty(val)) {
                continue;
            }else if (bcrFieldsForSalesForceIQCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(val)) {
                department = val;
            } else if (bcrFieldsForSalesForceIQCrm[i].equalsIgnoreCase("JobPosition")) {
                // Position and department are combined, so "Manager" and "Sales" become "Manager
                // Sales". A department alone still yields a title.
                title = String.format("%s %s", val, department).trim();
                if (!TextUtils.isEmpty(title.trim())) {
                    bExpiriens = true;
                }
            } else if (bcrFieldsForSalesForceIQCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(val)) {
                company = val;
                bExpiriens = true;
            } else if (bcrFieldsForSalesForceIQCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(val)) {
                // Same splitting rule as the Close.io export. Only the first valid address gets
                // the "work" type, and later ones get no metadata.
                if (!Utils.isEmailValid(val)) {
                    if (val.contains(" ")) {
                        String[] s = val.split(" ");
                        for (String em : s) {
                            if (Utils.isEmailValid(em)) {
                                String type = "";
                                if (!bEmail) {
                                    type = "work";
                                }
                                emailArr.put(getJsonItemForSalesforceIQCrm(em, type));
                                bEmail = true;
                            }
                        }

                    }
                    if (!bEmail) {
                        emailArr.put(getJsonItemForSalesforceIQCrm(val.replace(" ", ""), ""));
                        bEmail = true;
                    }
                } else {
                    emailArr.put(getJsonItemForSalesforceIQCrm(val, "work"));
                }
                // The whole email array is put under "email" each time this branch runs.
                json.put(crmFieldsForSalesForceIQCrm[i], emailArr);
            } else if (!TextUtils.isEmpty(val)) {
                JSONArray ja = new JSONArray();
                ja.put(getJsonItemForSalesforceIQCrm(val, ""));

                json.put(crmFieldsForSalesForceIQCrm[i], ja);
            }
        }

        if (!TextUtils.isEmpty(adr)) {
            JSONArray ja = new JSONArray();
            ja.put(getJsonItemForSalesforceIQCrm(adr.trim(), ""));
            json.put("address", ja);
        }

        if (!TextUtils.isEmpty(name)) {
            JSONArray ja = new JSONArray();
            ja.put(getJsonItemForSalesforceIQCrm(name.trim(), ""));
            json.put("name", ja);
        }

        // Job title and company are sent together as metadata of a single experience entry.
        if (bExpiriens) {
            JSONObject joo = new JSONObject();

            if (!TextUtils.isEmpty(title)) {
                joo.put("job_title", title);
            }
            if (!TextUtils.isEmpty(company)) {
                joo.put("company_name", company);
            }
            JSONObject j1 = new JSONObject();
            j1.put("metadata", joo);
            JSONArray ja = new JSONArray();
            ja.put(j1);
            json.put("experience", ja);
        }
        if (bPh) {
            json.put("phone", phArr);
        }

        JSONObject jo = new JSONObject();
        jo.put("properties", json);
        String extURL = "contacts";

        Log.d("CardData", "sendToSalesforceIQCrm; send to crm: " + jo.toString(), 1);

        // request
        try {
            String[] res = Crm.requestToSalesforceIQCrm(context, dbase, defaultPref, 3, extURL, "", jo);

            if (res == null) {
                return false;
            } else if (res[0].equalsIgnoreCase("200")) {
                Log.d("CardData", "sendToSalesforceIQCrm; SUCC", 1);

                return true;
            } else {
                String msg = "";
                String descr = "";

                try {
                    // A body that is not JSON leaves msg and descr empty. The error is still
                    // logged from the status code.
                    JSONObject jo1 = new JSONObject(res[1]);
                    msg = jo1.optString("errorMessage");
                    descr = jo1.optString("userMessage");
                } catch (Exception e) {
                }
                // parseInt assumes res[0] is numeric. A non-numeric status throws and is caught
                // below, so the method returns false without an error entry.
                String[] smErr = Utils.getSmartDescriptionError(context, "salesforceiqcrm", Integer.parseInt(res[0]), msg, descr);
                ErrorLog.set(Integer.parseInt(res[0]), smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"),
                        ErrorLog.TypeTask.SAVE);
            }

            return false;
        } catch(Exception e) {
            Log.e("CardData", "sendToSalesforceIQCrm; response E: " + e.getMessage());
        }

        return false;
    }

}
