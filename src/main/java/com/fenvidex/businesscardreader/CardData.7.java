package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of the CardData class. It holds the field-name mapping tables and the
// helpers that build JSON payloads for the CRM services from the scanned card's fields.
// Members used here but declared elsewhere in the class:
//   public String getField(String FieldName, int ItemNum)
public class CardData {
    /**
     * Maps the card's field names for the MS Dynamics lead builder. Each index must line up with
     * the CRM-side table used with it. For example, index 6 JobDepartment must be read before
     * index 7 JobPosition so the department can be merged into the position.
     */
    private static final String[] bcrFieldsForStandartCrm =
    {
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
     * Insightly order differs from the standard table: Company sits at 6, JobDepartment at 7 and
     * JobPosition at 8. Country must stay at index 15 because addLeadToInsightlyCrm skips it by
     * that hard-coded index.
     */
    private static final String[] bcrFieldsForInsightlyCrm =
    {
        "MiddleName",
        "FirstName",
        "LastName",
        "Work",
        "Mobile",
        "Fax",
        "Company",
        "JobDepartment",
        "JobPosition",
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
        "DescrWithoutUrls"
    };

    /**
     * This table has no Country entry, so it holds 20 items. Both Oro CRM tables must keep exactly
     * this length and order, or the builders log an error and return null.
     */
    private static final String[] bcrFieldsForOroCrm =
    {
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
        "skype",
        "twitter",
        "facebook",
        "linkedin",
        "Description"
    };

    /**
     * Pairs with bcrFieldsForOroCrm by index. The three "phoneNumber" slots hold Work, Mobile and
     * Fax. The four "soc" slots are gathered into the notes text instead of being sent as their
     * own keys. Entries starting with "address " give their second word as the address key.
     */
    private static final String[] crmFieldsForLeadOroCrm =
    {
        "middleName",
        "firstName",
        "lastName",
        "phoneNumber",
        "phoneNumber",
        "phoneNumber",
        "JobDepartment",
        "jobTitle",
        "companyName",
        "website",
        "email",
        "address street",
        "address city",
        "address region",
        "address postalCode",
        "soc",
        "soc",
        "soc",
        "soc",
        "notes",
    };

    /**
     * Pairs with bcrFieldsForOroCrm by index. "address street" yields the key "street" inside the
     * single address object.
     */
    private static final String[] crmFieldsForContactOroCrm =
    {
        "middleName",
        "firstName",
        "lastName",
        "phoneNumber",
        "phoneNumber",
        "fax",
        "JobDepartment",
        "jobTitle",
        "companyName",
        "website",
        "email",
        "address street",
        "address city",
        "address region",
        "address postalCode",
        "skype",
        "twitter",
        "facebook",
        "linkedIn",
        "description"
    };

    /**
     * Returns null if building the object throws, so callers must handle a null result.
     */
    private JSONObject getContJson(String typ, String label, String detail)
    {
        JSONObject j = null;
        try
        {
            j = new JSONObject();
            j.put("TYPE", typ);
            j.put("LABEL", label);
            j.put("DETAIL", detail);
        }
        catch (Exception e)
        {
            j = null;
        }

        return j;
    }

    /**
     * Sends one lead built from item 0 of each card field and returns whatever
     * Crm.requestToInsightly returns. Returns null without sending anything when the two tables
     * differ in length.
     */
    private String[] addLeadToInsightlyCrm(Context _context, String apikey, boolean showCountries)
      throws Exception
    {
        String[] err = null;
        // Must match bcrFieldsForInsightlyCrm index for index. "soc" entries at 16–19 are folded
        // into the description at index 20, which comes after them, so the text is complete by
        // then.
        String[] crmFieldsForInsightlyLeadCrm =
        {
            "MiddleName",
            "FIRST_NAME",
            "LAST_NAME",
            "PHONE_NUMBER",
            "MOBILE_PHONE_NUMBER",
            "FAX_NUMBER",
            "ORGANIZATION_NAME",
            "department",
            "TITLE",
            "WEBSITE_URL",
            "EMAIL_ADDRESS",
            "ADDRESS_STREET",
            "ADDRESS_CITY",
            "ADDRESS_STATE",
            "ADDRESS_POSTCODE",
            "ADDRESS_COUNTRY",
            "soc",
            "soc",
            "soc",
            "soc",
            "LEAD_DESCRIPTION"
        };

        // A length mismatch would make the paired lookups go out of bounds or send values under
        // the wrong keys, so the request is skipped.
        if (bcrFieldsForInsightlyCrm.length != crmFieldsForInsightlyLeadCrm.length)
        {
            Log.e("CardData", "addLeadToInsightlyCrm; crmFieldsForInsightlyLeadCrm.length != bcrFieldsForInsightlyCrm.length");
        }
        else
        {
            String value = "";
            String partName = "";
            String text = "";
            String specialties = "";
            JSONObject json = new JSONObject();
            for (int i = 0; i < bcrFieldsForInsightlyCrm.length; i++)
            {
                value = getField(bcrFieldsForInsightlyCrm[i], 0).trim();
                // MiddleName is at index 0, ahead of FirstName, so partName is set before it is
                // appended. For example, "John" with "Paul" becomes FIRST_NAME "John Paul".
                if (bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName"))
                {
                    partName = value;
                }
                else if (crmFieldsForInsightlyLeadCrm[i].equalsIgnoreCase("soc") && (!TextUtils.isEmpty(value)))
                {
                    // Social entries build up as, for example, "skype: abc; \r" and are appended
                    // to the description later.
                    text += bcrFieldsForInsightlyCrm[i] + ": " + value + "; \r";
                }
                else if (bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment"))
                {
                    // The department is not sent under its own key. JobPosition at index 8 reads
                    // it and appends it to TITLE.
                    specialties = value;
                }
                else
                {
                    if (bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName"))
                    {
                        if (!TextUtils.isEmpty(partName))
                        {
                            value = String.format("%s %s", value, partName).trim();
                        }
                    }

                    if (bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition"))
                    {
                        if (!TextUtils.isEmpty(specialties))
                        {
                            value = String.format("%s %s", value, specialties).trim();
                        }
                    }

                    if (bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls"))
                    {
                        if (!TextUtils.isEmpty(text))
                        {
                            value = String.format("%s %s", value, text).trim();
                        }
                    }

                    // Index 15 is the "Country" field
                    if ((i == 15) && (!showCountries))
                    {
                        continue;
                    }
                    if (!TextUtils.isEmpty(value))
                    {
                        json.put(crmFieldsForInsightlyLeadCrm[i], value);
                    }
                }
            }
            // A placeholder space is sent when the raw last name is empty. This check uses the
            // untrimmed field, so a last name made only of whitespace is neither sent (it trims to
            // empty) nor replaced by the placeholder.
            if (TextUtils.isEmpty(getField("LastName", 0)))
            {
                json.put("LAST_NAME", " ");
            }

            Log.d("CardData", "json - " + json.toString());
            String crmReport = "leads/";
            err = Crm.requestToInsightly(_context, apikey, 3, crmReport, "", json.toString());
        }

        return err;
    }

    /**
     * Builds {typ: label, "primary": isPrimary}. Returns null on failure, and that null is then
     * put into the caller's array as is.
     */
    private JSONObject getSubJsonForOroCrm(String typ, String label, boolean isPrimary)
    {
        JSONObject j = null;
        try
        {
            j = new JSONObject();
            j.put(typ, label);
            j.put("primary", isPrimary);
        }
        catch (Exception e)
        {
            Log.e("CardData", "getSubJsonForOroCrm; E:" + e.getMessage());
            j = null;
        }

        return j;
    }

    /**
     * Returns {"contact": {...}}, or null on a length mismatch or any JSON error. Company and a
     * non-empty Web are not sent as their own keys; they are appended to the description instead.
     */
    private JSONObject getContactJsonForOroCrm()
    {
        JSONObject j = null;
        if (bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length)
        {
            Log.e("CardData", "getContactJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length");
        }
        else
        {
            String specialties = "";
            String compName = "";
            String website = "";
            String value = "";
            boolean bPhoneSave = false;
            boolean bAddress = false;
            boolean bEmail = false;
            JSONObject adres = null;

            JSONArray emails = new JSONArray();
            JSONArray phones = new JSONArray();
            try
            {
                JSONObject json = new JSONObject();
                // Company (8) and Web (9) come before Description (19), so compName and website
                // are already set when the description is built.
                for (int i = 0; i < bcrFieldsForOroCrm.length; i++)
                {
                    value = getField(bcrFieldsForOroCrm[i], 0).trim();
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment"))
                    {
                        specialties = value;
                    }
                    else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value))
                    {
                        website = value;
                    }
                    else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Company"))
                    {
                        compName = value.trim();
                    }
                    else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Email"))
                    {
                        if(!TextUtils.isEmpty(value))
                        {
                            if(!Utils.isEmailValid(value))
                            {
                                if(value.contains(" "))
                                {
                                    String[] s = value.split(" ");
                                    for(String em : s)
                                    {
                                        if(Utils.isEmailValid(em))
                                        {
                                            boolean primary = false;
                                            if(!bEmail)
                                            {
                                                bEmail = true;
                                                primary = true;
                                            }
                                            emails.put(getSubJsonForOroCrm("email", em, primary));
                                        }
                                    }
                                    if(!bEmail)
                                    {
                                        value = value.replace(" ", "");
                                    }
                                }
                                if(!bEmail)
                                {
                                    emails.put(getSubJsonForOroCrm("email", value, true));
                                    bEmail = true;
                                }
                            }
                            else
                            {
                                bEmail = true;
                                emails.put(getSubJsonForOroCrm("email", value, true));
                            }
                        }
                    }
                    else if (crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(value))
                    {
                        // Only the first non-empty phone among Work, Mobile and Fax is marked
                        // primary. Fax maps to "fax" in the contact table, so only Work and Mobile
                        // reach this branch.
                        phones.put(getSubJsonForOroCrm("phone", value, !bPhoneSave));
                        if(!bPhoneSave)
                        {
                            bPhoneSave = true;
                        }
                    }
                    else if (crmFieldsForContactOroCrm[i].contains("address") && !TextUtils.isEmpty(value))
                    {
                        if(!bAddress)
                        {
                            adres = new JSONObject();
                            bAddress = true;
                        }
                        // The key is the second word of the table entry, for example "address
                        // city" becomes "city". Every address entry must contain exactly one
                        // space.
                        adres.put(crmFieldsForContactOroCrm[i].split(" ")[1], value);
                    }
                    else
                    {
                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description"))
                        {
                            if (!TextUtils.isEmpty(compName))
                            {
                                value = String.format("%s;\r %s", value, compName).trim();
                            }
                            if (!TextUtils.isEmpty(website))
                            {
                                value = String.format("%s;\r %s", value, website).trim();
                            }
                        }
                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition"))
                        {
                            if (!TextUtils.isEmpty(specialties))
                            {
                                value = String.format("%s %s", value, specialties).trim();
                            }
                        }
                        if (!TextUtils.isEmpty(value))
                        {
                            json.put(crmFieldsForContactOroCrm[i], value);
                        }
                    }
                }
                // The contact takes an array, "addresses", holding the one address object. The
                // lead below takes a single "address" object instead.
                if(bAddress)
                {
                    JSONArray adr = new JSONArray();
                    adr.put(adres);
                    json.put("addresses", adr);
                }
                if(bPhoneSave)
                {
                    json.put("phones", phones);
                }

                if(bEmail)
                {
                    json.put("emails", emails);
                }
                j = new JSONObject();
                j.put("contact", json);
            }
            catch (Exception e)
            {
                Log.e("CardData", "getContactJsonForOroCrm; E:" + e.getMessage());
                j = null;
            }
        }
        return j;
    }

    /**
     * Returns {"lead": {...}}, or null on a length mismatch or a JSON error. Only the first
     * non-empty phone becomes phoneNumber; later ones go into notes as "Mobile:123;\r".
     */
    private JSONObject getLeadJsonForOroCrm()
    {
        JSONObject j = null;
        if (bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length)
        {
            Log.e("CardData", "getLeadJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length");
        }
        else
        {
            String specialties = "";
            String text = "";
            String others = "";
            String value = "";
            boolean bPhoneSave = false;
            boolean bAddress = false;
            JSONObject adres = null;
            try
            {
                JSONObject json = new JSONObject();
                for (int i = 0; i < bcrFieldsForOroCrm.length; i++)
                {
                    value = getField(bcrFieldsForOroCrm[i], 0).trim();
                    // JobDepartment (6) is read before JobPosition (7), and it is appended to
                    // jobTitle rather than sent on its own.
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment"))
                    {
                        specialties = value;
                    }
                    else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc") && (!TextUtils.isEmpty(value)))
                    {
                        text += String.format("%s:%s;\r",bcrFieldsForOroCrm[i],value);
                    }
                    else
                    {
                        if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(value))
                        {
                            if(bPhoneSave)
                            {
                                others += String.format("%s:%s;\r",bcrFieldsForOroCrm[i],value);
                                // The continue skips this field entirely, so a later phone never
                                // overwrites the first phoneNumber.
                                continue;
                            }
                            bPhoneSave = true;
                        }

                        if (crmFieldsForLeadOroCrm[i].contains("address") && !TextUtils.isEmpty(value))
                        {
                            if(!bAddress)
                            {
                                adres = new JSONObject();
                                bAddress = true;
                            }
                            adres.put(crmFieldsForLeadOroCrm[i].split(" ")[1], value);
                        }
                        else
                        {
                            // Description (19) comes after all phones and social fields, so
                            // "others" and "text" are complete by then. The result is sent as
                            // "notes".
                            if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description"))
                            {
                                if (!TextUtils.isEmpty(others))
                                {
                                    value = String.format("%s %s", value, others).trim();
                                }
                                if (!TextUtils.isEmpty(text))
                                {
                                    value = String.format("%s %s", value, text).trim();
                                }
                            }
                            if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition"))
                            {
                                if (!TextUtils.isEmpty(specialties))
                                {
                                    value = String.format("%s %s", value, specialties).trim();
                                }
                            }
                            if (!TextUtils.isEmpty(value))
                            {
                                json.put(crmFieldsForLeadOroCrm[i], value);
                            }
                        }
                    }
                }
                // The lead name prefers the untrimmed company. Otherwise it is first plus last
                // name, which gives just " " when both are empty.
                if (!TextUtils.isEmpty(getField("Company", 0)))
                {
                    json.put("name", getField("Company", 0));
                }
                else
                {
                    json.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
                }

                json.put("dataChannel", 1);
                if(bAddress)
                {
                    json.put("address", adres);
                }
                j = new JSONObject();
                j.put("lead", json);
            }
            catch (Exception e)
            {
                Log.e("CardData", "getLeadJsonForOroCrm; E:" + e.getMessage());
                j = null;
            }
        }
        return j;
    }

    /**
     * Walks the response depth-first and records the first "errors" array found, as "KEY - first
     * error", then returns true. It returns false for an empty body, for no errors found, or when
     * parsing fails.
     */
    private boolean obtainErrorOraCrm(String body)
    {
        if (TextUtils.isEmpty(body))
        {
            return false;
        }

        try
        {
            JSONObject jo = new JSONObject(body);
            Iterator<String> itr = jo.keys();
            String key;
            JSONObject element;
            JSONArray ja;
            while (itr.hasNext())
            {
                key = itr.next();
                element = jo.optJSONObject(key);
                if(element != null)
                {
                    ja = element.optJSONArray("errors");
                    if(ja != null)
                    {
                        ErrorLog.set(0, (key.toUpperCase() + " - " + ja.get(0)), "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }
                    // Nested objects are searched recursively, so an error inside a child object
                    // is also caught.
                    if(obtainErrorOraCrm(element.toString()))
                    {
                        return true;
                    }
                }
                else
                {
                    ja = jo.optJSONArray(key);
                    JSONObject js;
                    if(ja != null)
                    {
                        for(int i = 0; i < ja.length(); i++)
                        {
                            // getJSONObject throws when an array item is not an object. The catch
                            // below then ends the whole search, returning false.
                            js = ja.getJSONObject(i);
                            if(js != null)
                            {
                                if(obtainErrorOraCrm(js.toString()))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("CardData", "obtainErrorOraCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns null if building the object throws.
     */
    private JSONObject getAmoCrmFieldItem(String value, String enumm)
    {
        JSONObject j = null;

        try
        {
            j = new JSONObject();
            j.put("value", value);
            j.put("enum", enumm);
        }
        catch (Exception e)
        {
            j = null;
        }

        return j;
    }

    /**
     * Builds a flat lead object from item 0 of each standard field. Returns null if any put
     * throws.
     */
    private JSONObject msDynamicsGetLeadJson(Context context)
    {
        // Must match bcrFieldsForStandartCrm index for index. The loop does not check the lengths,
        // so a shorter table here would throw and produce null.
        String[] crmFieldsForMsDynamicsCrm =
        {
            "MiddleName",
            "FirstName",
            "LastName",
            "Telephone1",
            "MobilePhone",
            "Fax",
            "Department",
            "JobTitle",
            "CompanyName",
            "WebSiteUrl",
            "email",
            "Address1_Line1",
            "Address1_City",
            "Address1_StateOrProvince",
            "Address1_PostalCode",
            "Address1_Country",
            "soc",
            "soc",
            "soc",
            "soc",
            "Description"
        };

        String middl = "";
        String depart = "";
        String departmentLocale = context.getString(R.string.JobDepartment);
        String descr = "";

        boolean bEmail = false;
        JSONObject jo = new JSONObject();
        try
        {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++)
            {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();
                // The description comes from DescrWithoutUrls, not from Description.
                if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i]))
                {
                    val = getField("DescrWithoutUrls", 0).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName"))
                {
                    if (!TextUtils.isEmpty(val))
                    {
                        middl = val;
                    }
                }
                else
                {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
                    {
                        // MiddleName (0) is read first. FirstName "John" with middle name "Paul"
                        // gives "John Paul"; with no middle name the trim removes the trailing
                        // space.
                        val = String.format("%s %s", val, middl).trim();
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment"))
                    {
                        if (!TextUtils.isEmpty(val))
                        {
                            depart = val;
                            // A non-empty department is only merged into JobTitle, never sent as
                            // Department.
                            continue;
                        }
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition"))
                    {
                        if (!TextUtils.isEmpty(depart))
                        {
                            if (TextUtils.isEmpty(val))
                            {
                                // With no position the title becomes the localized label plus the
                                // department. Otherwise it is, for example, "Manager (Sales)".
                                val = departmentLocale + ": " + depart;
                            }
                            else
                            {
                                val = String.format("%s (%s)", val, depart);
                            }
                        }
                    }

                    if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("email"))
                    {
                        if(!TextUtils.isEmpty(val))
                        {
                            int cntEmail = 1;
                            // At most two valid addresses are taken, as EMailAddress1 and
                            // EMailAddress2. For example, "a@x b@y c@z" gives a and b, and c is
                            // dropped. The "email" key itself is never sent.
                            if(!Utils.isEmailValid(val) && val.contains(" "))
                            {
                                boolean bfirst = false;
                                String[] s = val.split(" ");
                                for(String em : s)
                                {
                                    if(Utils.isEmailValid(em))
                                    {
                                        bEmail = true;
                                        if(!bfirst)
                                        {
                                            bfirst = true;
                                            val = em;
                                            jo.put("EMailAddress"+ cntEmail++,em);
                                            continue;
                                        }
                                        jo.put("EMailAddress" + cntEmail++,em);
                                        break;
                                    }
                                }
                            }
                            // This runs when the value is valid, or has no valid pieces, or has no
                            // spaces. The value is sent with its spaces removed as EMailAddress1.
                            if(!bEmail)
                            {
                                val = val.replace(" ", "");
                                jo.put("EMailAddress" + cntEmail++,val);
                                bEmail = true;
                            }
                        }
                    }
                    else if (crmFieldsForMsDynamicsCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val))
                    {
                        // The trim after each append removes the trailing "\r", so entries join as
                        // "skype:abc;twitter:def;".
                        descr = String.format("%s%s:%s;\r", descr, bcrFieldsForStandartCrm[i], val).trim();
                    }
                    else
                    {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
                        {
                            // Social entries are placed ahead of the description text.
                            val = (descr + " " + val).trim();
                        }

                        if (!TextUtils.isEmpty(val))
                        {
                            jo.put(crmFieldsForMsDynamicsCrm[i], val);
                        }
                    }
                }
            }
            jo.put("Subject", "Business Card Reader");
        }
        catch (Exception e)
        {
            Log.e("CardData", "msDynamicsGetLeadJson; E: " + e.getMessage());
            jo = null;
        }
        return jo;
    }

}
