package com.fenvidex.businesscardreader;

import android.location.Location;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import ezvcard.property.Address;
import ezvcard.property.Email;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CardData {

    /**
     * Key names for the JSON data. None of these constants is used by the methods in this file.
     */
    private static final String TYPE_TAG = "type";
    private static final String VALUE_TAG = "value";
    private static final String CAPSULE_ADR = "address";
    private static final String CAPSULE_PH = "ph";
    private static final String CAPSULE_EMAIL = "email";
    private static final String CAPSULE_WEB = "website";
    private static final String FIELD_TAG = "field";
    private static final String FIELD_COMPONENT_TAG = "fieldComponent";

    /**
     * Only these markers are searched for in the source text, and the matching is done after
     * lowercasing. A capitalised entry here would never match.
     */
    private static final String[] instantMessengers    = new String[] {"skype"};
    private static final String[] socialNetworks       = new String[] {"facebook.com", "twitter.com", "linkedin.com"};
    private static final String[] socialNetworksShort  = new String[] {"facebook", "twitter", "linkedin"};

    /**
     * Each bcrFields array is paired by index with the crmFields array of the same CRM, so both
     * must keep the same length and order. The OroCRM pair is 20 against 20. PipelineDeals, Solve
     * and Infusionsoft are 21 against 21. SuiteCRM, SalesForce and Megaplan are 20 against 20, and
     * Vtiger is 17 against 17.
     */
    private static final String[] bcrFieldsForBpmCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobDepartment", "JobPosition", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"
    };

    private static final String[] bcrFieldsForOroCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company",
            "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "skype", "twitter", "facebook", "linkedin", "Description"
    };

    /**
     * Repeated target names such as "phoneNumber", "soc" or "address" mean several card fields go
     * into one CRM field. Removing a repeat would shift every later pair out of line.
     */
    private static final String[] crmFieldsForLeadOroCrm = {
            "middleName", "firstName", "lastName", "phoneNumber", "phoneNumber",
            "phoneNumber", "JobDepartment", "jobTitle", "companyName", "website",
            "email", "address street", "address city", "address region",
            "address postalCode", "soc", "soc", "soc", "soc", "notes"
    };

    private static final String[] crmFieldsForContactOroCrm = {
            "middleName", "firstName", "lastName", "phoneNumber", "phoneNumber",
            "fax", "JobDepartment", "jobTitle", "companyName", "website",
            "email", "address street", "address city", "address region",
            "address postalCode", "skype", "twitter", "facebook", "linkedIn", "description"
    };

    private static final String[] bcrFieldsForPipelineDealsCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "Description"
    };

    private static final String[] crmFieldsForPipelineDealsCrm = {
            "MiddleName", "first_name", "last_name", "phone", "mobile",
            "fax", "JobDepartment", "position", "company_name", "website",
            "email", "work_address_1", "work_city", "work_state",
            "work_postal_code", "work_country", "instant_message", "twitter", "facebook_url", "linked_in_url", "summary"
    };

    private static final String[] bcrFieldsForSolveCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "Description"
    };

    private static final String[] crmFieldsForSolveCrm = {
            "MiddleName", "firstname", "lastname", "businessphonemain", "cellularphone",
            "businessfax", "JobDepartment", "jobtitle", "company_name", "website",
            "businessemail", "address", "address", "address", "address",
            "address", "skype", "twitter", "facebook", "linked", "background"
    };

    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "Description"
    };

    /**
     * "Email" appears twice so that one card email can fill both "email" and "email1" at the same
     * positions in crmFieldsForSuiteCrm.
     */
    private static final String[] bcrFieldsForSuiteCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Home", "Fax", "Company", "JobPosition", "JobDepartment", "Web",
            "Email", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "LeadSource", "DescrWithoutUrls"
    };

    private static final String[] crmFieldsForSuiteCrm = {
            "MiddleName", "first_name", "last_name", "phone_work", "phone_mobile",
            "phone_home", "phone_fax", "account_name", "title", "department", "website",
            "email", "email1", "primary_address_street", "primary_address_city", "primary_address_state",
            "primary_address_postalcode", "primary_address_country", "lead_source", "description"
    };

    private static final String[] bcrFieldsForVtigerCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobPosition", "JobDepartment", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "Description"
    };

    private static final String[] crmFieldsForVtigerCrm = {
            "MiddleName", "firstname", "lastname", "phone", "mobile",
            "fax", "company", "title", "department", "website",
            "email", "lane", "city", "state", "code", "country", "description"
    };

    private static final String[] bcrFieldsForHighriseCrmMain = {
            "FirstName", "LastName", "JobPosition", "Company", "linkedin", "Description"
    };

    private static final String[] crmFieldsForHighriseCrmMain = {
            "first-name", "last-name", "title", "company-name", "linkedin_url", "background"
    };

    private static final String[] bcrFieldsForHighriseEmailsCrm = {"Email"};
    private static final String[] crmFieldsForHighriseEmailsCrm = {"Work"};

    private static final String[] bcrFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};
    private static final String[] crmFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};

    private static final String[] bcrFieldsForHighriseWebCrm = {"Web"};
    private static final String[] crmFieldsForHighriseWebCrm = {"Work"};

    private static final String[] bcrFieldsForHighriseMessengersCrm = {"Skype"};
    private static final String[] crmFieldsForHighriseMessengersCrm = {"Work"};

    private static final String[] bcrFieldsForHighriseTwitterCrm = {"twitter"};
    private static final String[] crmFieldsForHighriseTwitterCrm = {"Personal"};

    private static final String[] bcrFieldsForHighriseAddressesCrm = {"StreetAddress", "City", "Region", "ZipCode", "Country"};
    private static final String[] crmFieldsForHighriseAddressesCrm = {"street", "city", "state", "zip", "country"};

    private static final String[] bcrFieldsForHighriseCustomCrm = {"JobDepartment", "facebook", "LeadSource", "Status"};
    private static final String[] crmFieldsForHighriseCustomCrm = {"Department", "Facebook", "Source", "Status"};

    private static final String[] bcrFieldsForBaseCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobPosition", "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Description"
    };

    private static final String[] crmFieldsForBaseCrm = {
            "MiddleName", "first_name", "last_name", "phone", "mobile",
            "fax", "organization_name", "title", "website", "email",
            "line1", "city", "state", "postal_code", "country",
            "skype", "twitter", "facebook", "linkedin", "description"
    };

    private static final String[] bcrFieldsForInsightlyCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobDepartment", "JobPosition", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"
    };

    private static final String[] bcrFieldsForSalesForceCrm = {
            "MiddleName", "FirstName", "LastName", "Company", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"
    };

    private static final String[] crmFieldsForSalesForceCrm = {
            "MiddleName", "FirstName", "LastName", "Company", "Phone",
            "MobilePhone", "Fax", "Department", "Title", "Website",
            "Email", "Street", "City", "State",
            "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"
    };

    private static final String[] bcrFieldsForMegaplanCrm = {
            "FirstName", "LastName", "MiddleName", "Company", "JobDepartment",
            "JobPosition", "Work", "Mobile", "Fax", "Email",
            "Skype", "Facebook", "Twitter", "Web", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "Description"
    };

    private static final String[] crmFieldsForMegaplanCrm = {
            "FirstName", "LastName", "MiddleName", "ParentCompany", "JobDepartment",
            "Position", "Phones", "Phones","Phones", "Email",
            "Skype", "Facebook", "Twitter", "Site", "adr",
            "adr", "adr", "adr", "adr", "Description"
    };

    private static final String[] bcrFieldsForInfusionsoftCrm = {
            "MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "Company", "JobDepartment",
            "JobPosition", "Web", "Email", "StreetAddress", "City",
            "Region", "ZipCode", "Country", "skype", "twitter",
            "facebook", "linkedin", "Description"
    };

    private static final String[] crmFieldsForInfusionsoftCrm = {
            "MiddleName", "FirstName", "LastName",
            "Phone1 Work", "Phone2 Mobile", "Fax1 Work", "CompanyID", "department",
            "JobTitle", "Website", "Email", "StreetAddress1", "City",
            "State", "PostalCode", "Country", "soc", "soc",
            "soc", "soc", "ContactNotes"
    };

    public static final String ABOUT_COMPANY_NOTE    = "AboutCompany";
    public static final String VOICE_NOTE            = "VoiceNote";
    public static final String IMG_NOTE              = "ImgNote";

    private boolean bValidatePhoneNumber             = true;
    private boolean bValideteWebSite                 = true;
    private boolean bAddCountryCodeToPhoneNumber     = true;
    private String FirstName = "", LastName = "", MiddleName = "", ExtraName = "", FullName = "";
    private String Address = "";
    private String Email = "";
    String Work = "", Home = "", Mobile = "", Fax = ""; // Phones Work, Home, Mobile, Fax
    private String Web = "";
    private String Attach = "";
    private String Company = "";
    private String Job = "";
    private String JobPosition = "";
    private String JobDepartment = "";
    private String StreetAddress = "";
    private String Country = "";
    private String City = "";
    private String ZipCode = ""; // Address
    private String Note = "", VoiceNote = "", ImgNote = "", ImgNote1 = "", Sourse = "";
    private String skype = "", facebook = "", twitter = "", linkedin = "";
    private String Region = "";
    private boolean isSeekLocationFullAddress = false;
    private String locationStr = "";
    private String locationUrlStr = "";
    private String locationFullAddress = "";
    private String locationRegion = "";
    private String locationCity = "";
    private String locationCountry = "";
    private String countryDef = "";
    private Location locationGPS = null;
    private Location locationNetwork = null;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long LOCATION_TIME_DIFF_MILSEC = 10 * 60 * 1000;

    private String AboutCompanyNote = "";
    private String AuthorInfo ="";
    private String timeStamp = "";

    private ArrayList<NameValuePair> customDataArray = new ArrayList<>();

    private static final String LOG_TAG         = "CardData";

    /**
     * The literal 00 is an octal zero, which is the same as 0.
     */
    private long storageDataTime = 00;

    private String[] arrExcludeSalesForceFld = null;

    /**
     * Records the storage time when json is given
     * @param jsonStr input json
     * @return always false
     */
    public boolean setDataFromJson(String jsonStr) {
        // Only the time stamp is recorded. No field is read from the JSON, and the result is false
        // even for non-null input.
        if (jsonStr != null) {
            storageDataTime = new Date().getTime();
        }
        return false;
    }


    /**
     * Simple validation of phone numbers
     */
    private String ValidatePhoneNumber(String phNumner) {

        // When phone validation is off, the raw text is returned untouched, with no trimming and
        // no letter-to-digit swaps.
        if (!bValidatePhoneNumber)
            return phNumner;

        String newPhNumner = "";

        // Null and empty input both give an empty string, never null.
        if (TextUtils.isEmpty(phNumner)) return newPhNumner;

        // Only the first character after trimming is tested, so a separator such as a space before
        // the dash is skipped. An input made only of spaces gets past the empty check above, and
        // substring(0, 1) then throws on the empty trimmed string.
        boolean isPlus = phNumner.trim().substring(0, 1).matches("[-*^]");

        // a leading "-", "*" or "^" is taken as "+"
        if (isPlus) newPhNumner = "+";

        // replace
        // "O" or "o" to "0"
        // "l", "i", "I" to "1"
        String s = phNumner.replaceAll("[oO]","0");
        // The letter swaps run before digits are filtered, so OCR text such as "+1 (555) O12-345l"
        // becomes "+1555012345" and keeps the misread digits.
        s = s.replaceAll("[liI]","1");

        // keep only digits and "+"
        String dgtStr = s.replaceAll("[^\\d+]","");
        // A "+" already present in the text is kept by the filter, so a leading "-" followed by
        // "+" gives "++" at the start.
        newPhNumner += dgtStr;

        //////////////////////////////////////////////
        // Google Phone Numbers

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Without a leading symbol and with country codes turned off, the digit string is
            // returned as it is and libphonenumber is never called.
            if (isPlus || this.bAddCountryCodeToPhoneNumber) {
                // countryDef is the region used when the number has no international prefix. With
                // an empty region, a number without "+" cannot be parsed and falls into the catch.
                Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse(newPhNumner, countryDef);
                newPhNumner = phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }

        } catch (NumberParseException e) {
            // On a parse failure the filtered digit string built above is returned, so one bad
            // number never stops the card from filling.
            Log.e(LOG_TAG,"ValidatePhoneNumber; E: " + e.getMessage());
        }
        //////////////////////////////////////////////

        Log.d(LOG_TAG, "ValidatePhNumber; phNumner=" + s + "; newPhNumner=" + newPhNumner + "; isPlus - " + isPlus, 8);

        return newPhNumner;

    }

    public boolean isLocationStrEmpty() {
        return TextUtils.isEmpty(locationStr);
    }

    /**
     * Simple validation of emails addresses
     */
    private String ValidateEmail(String email) {

        String newEmail = "";

        if (TextUtils.isEmpty(email)) return newEmail;

        // replace all symbols except "a", "b", "c", ... "z", "A", "B", "C", ... "Z",
        //   "0", "1", ... "9", ".", "_", "@", "-" with "";
        newEmail = email.replaceAll("[^A-Za-z0-9._@\\-]","");

        Log.d(LOG_TAG,"ValidateEmail; email=" + email + "; newEmail=" + newEmail + ";", 8);

        return newEmail;

    }

    /**
     * Simple validation of instant messengers
     */
    private String ValidateInstantMessenger(String instantMessenger) {

        String newInstantMessenger = "";

        if (TextUtils.isEmpty(instantMessenger)) return newInstantMessenger;

        // replace all symbols except "a", "b", "c", ... "z", "A", "B", "C", ... "Z",
        //   "0", "1", ... "9", ".", "_", "@", "-" with "";
        newInstantMessenger = instantMessenger.replaceAll("[^A-Za-z0-9._@\\-]","");

        Log.d(LOG_TAG,"ValidateInstantMessenger; instantMessenger=" + instantMessenger + "; newEmail=" + newInstantMessenger + ";", 8);

        return newInstantMessenger;

    }


    /**
     * Simple validation of social networks names
     */
    private String ValidateSocialNetworksName(String socialNetworks) {

        String newInstantMessenger = "";

        if (TextUtils.isEmpty(socialNetworks)) return newInstantMessenger;

        // replace all symbols except "a", "b", "c", ... "z", "A", "B", "C", ... "Z",
        //   "0", "1", ... "9" with "";
        newInstantMessenger = socialNetworks.replaceAll("[^A-Za-z0-9]","");

        Log.d(LOG_TAG,"ValidateSocialNetworksName; instantMessenger=" + newInstantMessenger + "; newEmail=" + newInstantMessenger + ";", 8);

        return newInstantMessenger;

    }


    /**
     * Method for resetting all fields card data
     */
    public void clear() {
        FullName = "";
        FirstName = "";
        LastName = "";
        MiddleName = "";
        ExtraName = "";
        Attach = "";
        Work = "";
        Home = "";
        Mobile = "";
        Fax = "";
        Company = "";
        Job = "";
        JobPosition = "";
        JobDepartment = "";
        Address = "";
        ZipCode = "";
        Country = "";
        Region = "";
        City = "";
        StreetAddress = "";
        Email = "";
        Web = "";
        Note = "";
        VoiceNote = "";
        ImgNote = "";
        AboutCompanyNote = "";
        skype = "";
        facebook = "";
        twitter = "";
        linkedin = "";
        Sourse = "";
        locationFullAddress = "";
        clearCustomData();
    }

    /**
     * Parse text and fill the fields card data
     * @param strText text for parsing
     * @return false if the text is null, else true
     */
    public boolean setDataFromText(String strText)
    {
        boolean bRet = true;

        if (strText == null) return false;

        String FieldName  = "";
        String FieldValue = "";

        // Line splitting accepts both "\n" and "\r\n". The cleanup below removes any stray
        // carriage returns.
        String socnetLinks [] =  strText.split("\\r?\\n");

        ArrayList<String> webPagesArray = new ArrayList<>();

        for (String s : socnetLinks) {
            if (TextUtils.isEmpty(s)) continue;
            String s1;
            s1 = s.replaceAll("\n", "");
            s1 = s1.replaceAll("\r", "").trim();
            // A line that becomes blank after trimming ends the current field, so a value never
            // continues across a blank line.
            if (TextUtils.isEmpty(s1)) {
                if (!TextUtils.isEmpty(FieldName) && !TextUtils.isEmpty(FieldValue)) {
                    if (!setDataCheckWeb(FieldName, FieldValue)) // укажем что может быть и исключительно web страница
                        webPagesArray.add(FieldValue);
                }
                FieldName = "";
                FieldValue = "";
                continue;
            }
            else if (s1.contains(":")) {
                if (!TextUtils.isEmpty(FieldName) && !TextUtils.isEmpty(FieldValue)) {
                    if (!setDataCheckWeb(FieldName, FieldValue)) // укажем что может быть и исключительно web страница
                        webPagesArray.add(FieldValue);
                }

                int cPos = s1.indexOf(":");
                FieldName = s1.substring(0, cPos).trim();
                FieldValue = s1.substring(cPos+1, s1.length()).trim();
            }
            else if (!TextUtils.isEmpty(FieldName)) {
                FieldValue += " " + s1;
            }
        }

        // The last field has no blank line or new name after it, so it is flushed here.
        if (!TextUtils.isEmpty(FieldName) && !TextUtils.isEmpty(FieldValue)) {
            if (!setDataCheckWeb(FieldName, FieldValue)) // укажем что может быть и исключительно web страница
                webPagesArray.add(FieldValue);
        }

        // A single unclaimed value is always stored as Web, even if it is a social network link.
        if (webPagesArray.size() == 1)
            setData("Web", webPagesArray.get(0), true); // считаем что как минимум одна веб страница в любом случае есть
        else {
            int countWeb = 0;
            for (int i = 0; i < webPagesArray.size(); i++){
                // seekSocialNetwork is called for every value here, so it also takes effect on the
                // links it recognises. Only values it rejects count as web pages.
                if (!seekSocialNetwork(webPagesArray.get(i))) {
                    countWeb++;
                    setData("Web", webPagesArray.get(i), true);
                }
            }
            // If every candidate was a social link, the first one is still kept as Web, so at
            // least one web page is stored.
            if (countWeb == 0 && webPagesArray.size() > 0)
                setData("Web", webPagesArray.get(0), true);
        }

        storageDataTime = new Date().getTime();

        // instant messengers and social networks in the source text
        String strBeginSource = "Text:";
        int cursourceStart = strText.indexOf(strBeginSource);
        // The test uses "> 0", so "Text:" at the very start of the input is ignored. Sourse is
        // also left unchanged when the marker is missing, so a value from an earlier parse is
        // rescanned.
        if (cursourceStart > 0) {
            Sourse = strText.substring(cursourceStart+strBeginSource.length());
            Log.i(LOG_TAG, "setDataFromText; text = " + Utils.subStr(Sourse, 10, true), 7);
        }

        if (!TextUtils.isEmpty(Sourse)) {
            socnetLinks = Sourse.split("\\r?\\n");

            for (String s : socnetLinks) {
                if (s == null) continue;
                s = s.replaceAll("\n", "");
                s = s.replaceAll("\r", "").trim().toLowerCase(Locale.US);
                if (TextUtils.isEmpty(s)) continue;
                boolean isSn = false;
                for (String im : instantMessengers) {
                    // Only the first messenger found on a line is used. The handle is the rest of
                    // the line after the marker, for example "skype: john.d" gives "john.d" after
                    // the colon is removed.
                    if (s.contains(im)) {
                        int cPos = s.indexOf(im);
                        FieldName = im;
                        FieldValue = ValidateInstantMessenger(s.substring(cPos + im.length()).trim());
                        setData(FieldName, FieldValue, true);
                        isSn = true;
                        break;
                    }
                }
                // Lines with no messenger are offered to the social-network search instead, so a
                // single line never sets both.
                if (!isSn) {
                    seekSocialNetwork(s);
                }
            }
        }

        // This runs last so that it sees every field set above, including Web and the social
        // links.
        fixAbyErr();

        return bRet;
    }

}
