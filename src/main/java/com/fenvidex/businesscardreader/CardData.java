package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import ezvcard.property.Url;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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

	public boolean setDataFromVCard(String tmp) {
		if (tmp == null) {
			return false;
		}
		storageDataTime = new Date().getTime();
		int cnt = 0;
		VCard vcard = null;
		try {

			vcard = Ezvcard.parse(tmp).first();
			if (!TextUtils.isEmpty(vcard.getStructuredName().getGiven())) {
				cnt++;
				setData("FirstName", vcard.getStructuredName().getGiven(),
						false);
			}

			if (!TextUtils.isEmpty(vcard.getStructuredName().getFamily())) {
				cnt++;
				setData("LastName", vcard.getStructuredName().getFamily(),
						false);
			}

			String midlN = "";
			if (vcard.getStructuredName().getAdditionalNames() != null
					&& vcard.getStructuredName().getAdditionalNames().size() > 0) {
				for (String s : vcard.getStructuredName().getAdditionalNames()) {
					midlN += " " + s;
				}

			}
			if (!TextUtils.isEmpty(midlN.trim())) {
				cnt++;
				setData("MiddleName", midlN.trim(), false);
			}

			List<Telephone> list = vcard.getTelephoneNumbers();
			if (vCardPhoneParser(list)) {
				cnt++;
			}
		} catch (Exception e) {
			// Returns true if any name or phone field was already stored before the failure. A
			// null structured name lands here, so e-mail, URL, organisation and address are then
			// never read.
			Log.e("CardData", "handleSendFile; E "
					+ e.getMessage());
			// Each later block has its own try, so one missing part (no org, no title, empty list)
			// skips just that field and keeps the count.
			return cnt > 0;
		}

		try {
			List<Email> emailList = vcard.getEmails();
			if (emailList != null) {
				Email em = null;
				// With one e-mail it is taken as is. With several, the first typed WORK wins, and
				// otherwise the first in the list. An empty list throws on get(0), which the empty
				// catch swallows.
				if (emailList.size() > 1) {
					for (Email e : emailList) {
						if (e.getTypes().contains(EmailType.WORK)) {
							em = e;
							break;
						}
					}
				}
				if (em == null)
					em = emailList.get(0);

				if (!TextUtils.isEmpty(em.getValue())) {
					cnt++;
					setData("email", em.getValue(), false);
				}

			}
		} catch (Exception e) {
		}

		try {
			List<Url> urllList = vcard.getUrls();
			if (urllList != null
					&& !TextUtils.isEmpty(vcard.getUrls().get(0).getValue())) {
				cnt++;
				setData("web", vcard.getUrls().get(0).getValue(), false);
			}
		} catch (Exception e) {
		}

		try {
			if (!TextUtils.isEmpty(vcard.getOrganization().getValues().get(0))) {
				cnt++;
				setData("Company", vcard.getOrganization().getValues()
						.get(0), false);
			}
		} catch (Exception e) {
		}

		try {
			if (!TextUtils.isEmpty(vcard.getTitles().get(0).getValue())) {
				cnt++;
				setData("JOB_POSITION", vcard.getTitles().get(0).getValue(),
						false);
			}
		} catch (Exception e) {
		}

		try {
			List<Address> adrList = vcard.getAddresses();
			if (adrList != null) {
				Address adr = null;
				if (adrList.size() > 1) {
					for (Address a : adrList) {
						if (a.getTypes().contains(AddressType.WORK)) {
							adr = a;
							break;
						}
					}
				}
				if (adr == null)
					adr = adrList.get(0);

				if (!TextUtils.isEmpty(adr.getStreetAddressFull())) {
					cnt++;
					setData("StreetAddress", adr.getStreetAddressFull(), false);
				}
				if (!TextUtils.isEmpty(adr.getCountry())) {
					cnt++;
					setData("Country", adr.getCountry(), false);
				}
				if (!TextUtils.isEmpty(adr.getRegion())) {
					cnt++;
					setData("Region", adr.getRegion(), false);
				}
				// A PO box takes precedence over the postal code for ZipCode. Each filled address
				// part adds one to cnt separately.
				if (!TextUtils.isEmpty(adr.getPoBox())) {
					cnt++;
					setData("ZipCode", adr.getPoBox(), false);
				} else if (!TextUtils.isEmpty(adr.getPostalCode())) {
					cnt++;
					setData("ZipCode", adr.getPostalCode(), false);
				}

				if (!TextUtils.isEmpty(adr.getLocality())) {
					cnt++;
					setData("City", adr.getLocality(), false);
				}

			}
		} catch (Exception e) {
		}
		return cnt > 0;
	}

	private boolean vCardPhoneParser(List<Telephone> list) {
		if (list == null) {
			return false;
		}
		if (list.size() == 0) {
			return false;
		}
		// A single number is stored as Work whatever its type, so type matching only happens with
		// two or more numbers.
		if (list.size() == 1) {
			setData("Work", list.get(0).getText(), false);
			return true;
		}

		// Slot order matters: FAX is matched first so a fax also typed WORK goes to Fax, not Work.
		// The last slot (HOME) is only a donor: it is never written out by setData, only used to
		// fill earlier empty slots.
		String[] phArr = new String[] { "FAX", "MOBILE", "WORK", "HOME" };
		String[] phArrVal = new String[phArr.length];
		TelephoneType[] tp = new TelephoneType[] { TelephoneType.FAX,
				TelephoneType.CELL, TelephoneType.WORK, TelephoneType.HOME };

		int i = 0;
		int j;

		for (i = 0; i < phArr.length; i++) {
			phArrVal[i] = "";
			String s = phArr[i];
			String tmp = "";
			int tmploc = -1;
			for (j = 0; j < list.size(); j++) {
				Telephone t = list.get(j);
				if (t.getTypes().contains(tp[i])) {
					// a fax number that is also marked as work wins at once
					if (i == 0 && t.getTypes().contains(TelephoneType.WORK)) {
						phArrVal[i] = t.getText();
						// Removing the match shrinks the list so later slots cannot claim the same
						// number. The loop breaks right after, so the index shift does no harm
						// here.
						list.remove(j);
						break;
					}
					// Without an early win, the last matching entry in the list is kept, and it is
					// removed only after the scan.
					tmp = t.getText();
					tmploc = j;
				}
			}
			if (TextUtils.isEmpty(phArrVal[i])) {
				if (!TextUtils.isEmpty(tmp)) {
					phArrVal[i] = tmp;
					list.remove(tmploc);
				}
			}
		}

		// fill empty slots from the home number or from untyped leftovers
		for (i = 0; i < phArr.length - 1; i++) {
			if (TextUtils.isEmpty(phArrVal[i])) {
				if (!TextUtils.isEmpty(phArrVal[phArr.length - 1])) {
					phArrVal[i] = phArrVal[phArr.length - 1];
					phArrVal[phArr.length - 1] = "";
				} else if (list.size() > 0) {
					phArrVal[i] = list.get(0).getText();
					list.remove(0);
				}
			}
		}

		for (i = 0; i < phArr.length - 1; i++) {
			if (!TextUtils.isEmpty(phArrVal[i])) {
				setData(phArr[i], phArrVal[i], false);
			}
		}

		return true;

	}

	private boolean seekSocialNetwork(String item) {
		int itemSocNetIndex = 0;
		for (itemSocNetIndex = 0; itemSocNetIndex < socialNetworks.length; itemSocNetIndex++) {
			if ((!item.contains(socialNetworks[itemSocNetIndex]))
					&& (!item.contains(socialNetworksShort[itemSocNetIndex])))
				continue;
			String FieldValue;
			int index;
			if (item.contains(socialNetworks[itemSocNetIndex])) {
				index = item.indexOf(socialNetworks[itemSocNetIndex]);
				FieldValue = "www." + item.substring(index).trim();
				FieldValue = Utils.validAndFixURL(FieldValue);
			} else {
				index = item.indexOf(socialNetworksShort[itemSocNetIndex]);
				FieldValue = "www."
						+ socialNetworks[itemSocNetIndex]
						+ "/"
						+ ValidateSocialNetworksName(item.substring(
								index + socialNetworksShort[itemSocNetIndex]
										.length()).trim());
			}
			setData(socialNetworksShort[itemSocNetIndex], FieldValue, true);
			return true;
		}
		return false;
	}

	private boolean setDataCheckWeb(String FieldName, String FieldValue) {
		if (FieldName.equalsIgnoreCase("web")) {
			return false;
		}
		setData(FieldName, FieldValue, true);
		return true;
	}

	private void fixAbyErr() {
		if (Company.contains("_ABBYY_")) {
			Log.i("CardData",
					"fixAbyErr have found _bla-bla_ , Company is - " + Company);
			Company = "";
			try {
				// take the company from the e-mail domain instead
				if (!TextUtils.isEmpty(Email)) {
					int index = Email.indexOf("@");
					if (index >= 0) {
						Company = Email.substring(index + 1);
						index = Company.indexOf(".");
						if (index >= 0) {
							Company = Company.substring(0, index);
						}

					}

				}
			} catch (Exception e) {
				Log.e("CardData", "fixAbyErr; E: " + e.getMessage());
				Company = "";
			}
		}

	}

	private void readExtraFields(Element subNode) {
		Element e;
		String fieldName;
		String fieldValue;
		NodeList nodeList = subNode.getElementsByTagName("fieldComponent");
		for (int j = 0; j < nodeList.getLength(); j++) {
			e = (Element) nodeList.item(j);
			fieldName = e.getAttribute("type");
			fieldValue = Utils.getXmlValue(e, "value");
			setData(fieldName, fieldValue, false);
			Log.i("CardData", "field name = " + fieldName
					+ "; fieldValue = " + fieldValue, 7);
		}

	}

	public boolean setDataFromXML(String DataXML) {
		if (DataXML == null) {
			return false;
		}
		// Only the first U+FEFF is removed, so a byte-order mark at the start does not reach the
		// XML parser.
		DataXML = DataXML.replaceFirst("\uFEFF", "");
		Document doc;
		try {
			doc = Utils.getDocument(DataXML);
			if (doc != null) {
				NodeList nodeList = doc.getElementsByTagName("field");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element e = (Element) nodeList.item(i);
					String fieldName = e.getAttribute("type");
					String fieldValue = Utils.getXmlValue(e, "value");
					// Top-level fields are stored with validation. Sub-components of Name, Job and
					// Address are then read without validation.
					setData(fieldName, fieldValue, true);
					Log.i("CardData", "field name = " + fieldName
							+ "; fieldValue = " + fieldValue, 7);
					if (isNeedExtansionForType(fieldName)) {
						readExtraFields(e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "setDataFromXML; E: " + e.getMessage());
			return false;
		}

		// Sourse is only set by a "Text" field, so this pass sees the raw recognised text after
		// all structured fields. It can overwrite any social or messenger value already set.
		if (!TextUtils.isEmpty(Sourse)) {

			String[] items = Sourse.split("\\r?\\n");
			for (String item : items) {

				if (item == null) {
					continue;
				}

				item = item.replaceAll("\n", "");
				item = item.replaceAll("\r", "").trim()
						.toLowerCase(Locale.US);

				if (TextUtils.isEmpty(item)) {
					continue;
				}
				boolean bInstMesFound = false;
				for (String itemMsg : instantMessengers) {
					// A line naming a messenger is never checked for social networks as well.
					if (item.contains(itemMsg)) {
						bInstMesFound = true;
						int index = item.indexOf(itemMsg);
						String FieldValue = item.substring(
								index + itemMsg.length()).trim();
						FieldValue = ValidateInstantMessenger(FieldValue);
						setData(itemMsg, FieldValue, true);
						break;
					}
				}

				if (!bInstMesFound) {
					seekSocialNetwork(item);
				}

			}

		}
		// The timestamp is set only on a successful parse, including a null document with no
		// fields.
		storageDataTime = new Date().getTime();
		return true;
	}

	private boolean isNeedExtansionForType(String FieldType) {
		if (FieldType.equalsIgnoreCase("Name")
				|| FieldType.equalsIgnoreCase("Job")
				|| FieldType.equalsIgnoreCase("Address")) {
			return true;
		}
		return false;
	}

	private boolean setData(String FieldName, String FieldValue,
			boolean bNeedValidationWebEmail) {

		Log.d("CardData", "NAME=" + FieldName + "; VALUE = "
				+ FieldValue);

		// Names are matched without case, so both camel-case and upper-snake forms map to the same
		// field. Unknown names make this return false and change nothing.
		if (FieldName.equalsIgnoreCase("Name")) {
			FullName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("FirstName")
				|| FieldName.equalsIgnoreCase("FIRST_NAME")) {
			FirstName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("LastName")
				|| FieldName.equalsIgnoreCase("LAST_NAME")) {
			LastName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("MiddleName")
				|| FieldName.equalsIgnoreCase("MIDDLE_NAME")) {
			MiddleName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ExtraName")
				|| FieldName.equalsIgnoreCase("EXTRA_NAME")) {
			ExtraName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Attach")) {
			Attach = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Work")) {
			Work = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Home")) {
			Home = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Phone")) {
			if (TextUtils.isEmpty(Work)) {
				Work = FieldValue;
			} else {
				Home = FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Mobile")) {
			if (TextUtils.isEmpty(Mobile)) {
				Mobile = FieldValue;
			} else {
				if (TextUtils.isEmpty(Work)) {
					Work = FieldValue;
				} else if (TextUtils.isEmpty(Home)) {
					Home = FieldValue;
				}

			}
		} else if (FieldName.equalsIgnoreCase("Fax")) {
			if (TextUtils.isEmpty(Fax)) {
				Fax = FieldValue;
			} else {
				if (TextUtils.isEmpty(Home)) {
					Home = FieldValue;
				}

			}
		} else if (FieldName.equalsIgnoreCase("Company")) {
			Company = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Job")) {
			Job = FieldValue;
		} else if (FieldName.equalsIgnoreCase("JobPosition")
				|| FieldName.equalsIgnoreCase("JOB_POSITION")) {
			JobPosition = FieldValue;
		} else if (FieldName.equalsIgnoreCase("JobDepartment")
				|| FieldName.equalsIgnoreCase("JOB_DEPARTMENT")) {
			JobDepartment = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Address")) {
			Address = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ZipCode")
				|| FieldName.equalsIgnoreCase("ZIP_CODE")) {
			ZipCode = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Region")
				|| FieldName.equalsIgnoreCase("REGION")) {
			Region = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Country")
				|| FieldName.equalsIgnoreCase("COUNTRY")) {
			Country = FieldValue;
		} else if (FieldName.equalsIgnoreCase("City")
				|| FieldName.equalsIgnoreCase("CITY")) {
			City = FieldValue;
		} else if (FieldName.equalsIgnoreCase("StreetAddress")
				|| FieldName.equalsIgnoreCase("STREET_ADDRESS")) {
			StreetAddress = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Email")) {
			if (bNeedValidationWebEmail) {
				FieldValue = ValidateEmail(FieldValue);
			}
			if (TextUtils.isEmpty(Email)) {
				Email = FieldValue;
			} else if (!Email.contains(FieldValue)) {
				Email += " " + FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Web")) {
			if (bNeedValidationWebEmail) {
				FieldValue = Utils.validAndFixURL(FieldValue);
			}
			if (TextUtils.isEmpty(Web)) {
				Web = FieldValue;
			} else if (!Web.contains(FieldValue)) {
				Web += " " + FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Note")) {
			Note = FieldValue;
		} else if (FieldName.equalsIgnoreCase("VoiceNote")) {
			VoiceNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("AboutCompany")) {
			AboutCompanyNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ImgNote")) {
			ImgNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Text")) {
			Sourse = FieldValue;
		} else if (FieldName.equalsIgnoreCase(instantMessengers[0])) {
			skype = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[0])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[0])) {
			facebook = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[1])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[1])) {
			twitter = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[2])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[2])) {
			linkedin = FieldValue;
		} else {
			return false;
		}
		return true;
	}

	// ---------- custom data
	public void clearCustomData() {
		customDataArray.clear();
	}

	/**
	 * Adds a pair even when the name already exists. getCustomData then returns the first one,
	 * while JSON output keeps the last, because put overwrites the key.
	 */
	public boolean setCustomData(String FieldName, String FieldValue) {
		customDataArray.add(new NameValuePair(FieldName, FieldValue));
		return true;
	}

	public String getCustomData(String FieldName) {
		for (NameValuePair customData : customDataArray) {
			if (customData.getName().equals(FieldName)) {
				return customData.getValue();
			}
		}
		return "";
	}

	private void addCustomFieldsToJson(JSONObject json) {

		for (NameValuePair customData : customDataArray) {
			// Empty values are left out of the JSON.
			if (!TextUtils.isEmpty(customData.getValue()))
				try {
					json.put(customData.getName(), customData.getValue());
				} catch (JSONException e) {
					Log.e("CardData",
							"addCustomFieldsToJson; E: " + e.getMessage(),
							1);
				}
		}
	}

	// ---------- /custom data

	private String getFullName() {
		// Each part is joined with one space and trimmed, so empty parts leave no double spaces.
		// For example, "Ann", "", "Lee", "" gives "Ann Lee".
		String FullNameTmp = FirstName + " ";
		FullNameTmp = (FullNameTmp + MiddleName).trim() + " ";
		FullNameTmp = (FullNameTmp + LastName).trim() + " ";
		return (FullNameTmp + ExtraName).trim().trim();
	}

	private String getFullAddress() {
		// Same joining as the full name, in the order street, city, region, zip, country.
		String FullAddressTmp = StreetAddress + " ";
		FullAddressTmp = (FullAddressTmp + City).trim() + " ";
		FullAddressTmp = (FullAddressTmp + Region).trim() + " ";
		FullAddressTmp = (FullAddressTmp + ZipCode).trim() + " ";
		return (FullAddressTmp + Country).trim().trim();
	}

    /**
     * Field names match case-insensitively, and an unknown name returns an empty string. ItemNum
     * is not read, so every item index gives the same value.
     */
    public String getField(String FieldName, int ItemNum) {
        String field = "";
        if (FieldName.equalsIgnoreCase("Name") || FieldName.equalsIgnoreCase("FullName")) {
            field = getFullName();
        } else if (FieldName.equalsIgnoreCase("CompanyPlusFullName")) {
            final String s2 = ", ";
            field = Company;
            if (!TextUtils.isEmpty(field) && !TextUtils.isEmpty(Company)) {
                field += s2;
            }
            field += getFullName();

        } else if (FieldName.equalsIgnoreCase("FirstName")) {
            field = FirstName;
        } else if (FieldName.equalsIgnoreCase("LastName")) {
            field = LastName;
        } else if (FieldName.equalsIgnoreCase("MiddleName")) {
            field = MiddleName;
        } else if (FieldName.equalsIgnoreCase("ExtraName")) {
            field = ExtraName;
        } else if (FieldName.equalsIgnoreCase("Attach")) {
            field = Attach;

        } else if (FieldName.equalsIgnoreCase("Work")) {
            // All four phone fields go through ValidatePhoneNumber, so the value returned can
            // differ from the stored number. The raw number is what goes to the local database and
            // to contacts.
            field = ValidatePhoneNumber(Work);

        } else if (FieldName.equalsIgnoreCase("Home")) {
            field = ValidatePhoneNumber(Home);

        } else if (FieldName.equalsIgnoreCase("Mobile")) {
            field = ValidatePhoneNumber(Mobile);

        } else if (FieldName.equalsIgnoreCase("Fax")) {
            field = ValidatePhoneNumber(Fax);

        } else if (FieldName.equalsIgnoreCase("Company")) {
            field = Company;
        } else if (FieldName.equalsIgnoreCase("Job")) {
            field = Job;
        } else if (FieldName.equalsIgnoreCase("JobPosition")) {
            field = JobPosition;
        } else if (FieldName.equalsIgnoreCase("JobDepartment")) {
            field = JobDepartment;
        } else if (FieldName.equalsIgnoreCase("Address")) {
            field = Address;
        } else if (FieldName.equalsIgnoreCase("ZipCode")) {
            field = ZipCode;
        } else if (FieldName.equalsIgnoreCase("Region")) {
            field = Region;
        } else if (FieldName.equalsIgnoreCase("Country")) {
            field = Country;
        } else if (FieldName.equalsIgnoreCase("City")) {
            field = City;
        } else if (FieldName.equalsIgnoreCase("FullAddress")) {
            field = getFullAddress();
        } else if (FieldName.equalsIgnoreCase("StreetAddress")) {
            field = StreetAddress;
        } else if (FieldName.equalsIgnoreCase("Email")) {
            field = Email;
        } else if (FieldName.equalsIgnoreCase("Web")) {
            field = Web;
        } else if (FieldName.equalsIgnoreCase("Text")) {
            // The "Text" key returns the Sourse field.
            field = Sourse;

        } else if (FieldName.equalsIgnoreCase("skype")) {
            field = skype;
        } else if (FieldName.equalsIgnoreCase("facebook")) {
            field = facebook;
        } else if (FieldName.equalsIgnoreCase("twitter")) {
            field = twitter;
        } else if (FieldName.equalsIgnoreCase("linkedin")) {
            field = linkedin;
        } else if (FieldName.equalsIgnoreCase("LeadSource")) {
            field = Crm.getLeadSource();
        } else if (FieldName.equalsIgnoreCase("LeadStatus")) {
            field = Crm.getLeadStatus();
        } else if (FieldName.equalsIgnoreCase("Latitude")) {
            field = getLatitude();
        } else if (FieldName.equalsIgnoreCase("Longitude")) {
            field = getLongitude();
        } else if (FieldName.equalsIgnoreCase("Description")) {
            // Collect notes, image and voice notes, timestamp, author info and location.
            final String s3 = "; \r";
            // Each non-empty part ends with "; \r", and image, voice and company notes also get a
            // space before it. For example, Note "met at fair" and timeStamp "t1" give "met at
            // fair; \rt1; \r". Empty parts add nothing, so an empty card gives "".
            String s1 = "";
            if (!TextUtils.isEmpty(Note)) {
                s1 += Note + s3;
            }
            if (!TextUtils.isEmpty(ImgNote)) {
                s1 += ImgNote + " " + s3;
            }
            if (!TextUtils.isEmpty(ImgNote1)) {
                s1 += ImgNote1 + " " + s3;
            }
            if (!TextUtils.isEmpty(VoiceNote)) {
                s1 += VoiceNote + " " + s3;
            }
            if (!TextUtils.isEmpty(AboutCompanyNote)) {
                s1 += AboutCompanyNote + " " + s3;
            }
            if (!TextUtils.isEmpty(timeStamp)) {
                s1 += timeStamp + s3;
            }
            if (!TextUtils.isEmpty(AuthorInfo)) {
                s1 += AuthorInfo + s3;
            }
            // The location text is added only when the location-saving preference is on. This
            // reads the preference from the billing context at call time.
            if (!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
                s1 += locationStr + s3;
            }

            // show note about app status and about fullname crm;
            if (!CrmData.isMultiMode() && Billing.getBillingPtr().getTotalCount() < 25) {

                String note_about_without_pay_version = BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version);
                String displayNameCurrentCrm = CrmData.getFullNameCurrentCrm();
                // The resource string takes the current CRM's full display name as its only format
                // argument.
                String av_version = String.format(note_about_without_pay_version, displayNameCurrentCrm);
                s1 += av_version + s3;
            }


            field = s1;

        } else if (FieldName.equalsIgnoreCase("DescrWithoutUrls")) {
            final String s3 = "; \r";
            // Same layout as "Description" but without the image and voice notes.
            String s1 = "";
            if (!TextUtils.isEmpty(Note)) {
                s1 += Note + s3;
            }
            if (!TextUtils.isEmpty(AboutCompanyNote)) {
                s1 += AboutCompanyNote + " " + s3;
            }
            if (!TextUtils.isEmpty(timeStamp)) {
                s1 += timeStamp + s3;
            }
            if (!TextUtils.isEmpty(AuthorInfo)) {
                s1 += AuthorInfo + s3;
            }
            if (!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
                s1 += locationStr + s3;
            }

            // show note about app status and about fullname crm;
            if (!CrmData.isMultiMode() && Billing.getBillingPtr().getTotalCount() < 25) {

                String note_about_without_pay_version = BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version);
                String displayNameCurrentCrm = CrmData.getFullNameCurrentCrm();
                String av_version = String.format(note_about_without_pay_version, displayNameCurrentCrm);
                s1 += av_version + s3;
            }


            field = s1;

        }
        return field;

    }

    public boolean setField(String FieldName, String FieldValue, int ItemNum) {
        // ItemNum is not read here either; every write goes through setData with false.
        return setData(FieldName, FieldValue, false);

    }


    public boolean setDataFromXML(Activity m) {
        boolean res = false;
        // Reads the bundled "data.txt" asset. If the asset cannot be read, the loader returns null
        // and that null is passed straight to the XML parser.
        String xml = loadAssetTextAsString(m, "data.txt");
        res = setDataFromXML(xml);
        return res;
    }


    /**
     * Joins lines with '\n' and adds no trailing newline, so any CRLF line endings come back as
     * LF. Returns null on an IOException. The reader is closed in finally on both paths.
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;

        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("CardData", "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("CardData", "Error closing asset " + name);
                }
            }
        }

        return null;
    }

    public void SaveDataToLocalDbForSycn(Context m) {
        Log.d("CardData", "SaveDataToLocalDbForSycn" + "; locationNetwork - " + locationNetwork + "; locationGPS - "
                + locationGPS, 7);
        // The flag is set to true before any work. It is only replaced at the end, after the urls
        // step, so an exception or a failed contact insert leaves it true.
        Crm.savePrefsByKey(m, "img_loc_path_insert", (boolean) true);
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            ContentValues cv = null;
            cv = new ContentValues();
            if (db != null && cv != null) {
                cv.put("date_time", storageDataTime);

                // Contact person;
                cv.put("first_name", FirstName);
                cv.put("last_name", LastName);
                cv.put("middle_name", MiddleName);
                cv.put("extra_name", ExtraName);

                cv.put("company", Company);
                cv.put("job_position", JobPosition);
                cv.put("job_department", JobDepartment);
                cv.put("note", Note);
                cv.put("sycn_enrichment", 0);
                cv.put("sycn_crm", 0);
                // db.insert returns -1 on failure, and that id is saved to prefs below. Child rows
                // are written only when the id is positive.
                long ContactId = db.insert("contact", null, cv);

                // Saved before the child rows, so the preference can point at a contact whose
                // phones or addresses were not all written.
                Crm.savePrefsByKey(m, "loc_db_save_cont_id", ContactId);

                if (ContactId > 0) {
                    // Save Phone;
                    if (!TextUtils.isEmpty(Work)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("number", Work);
                        // Phone type codes used here: Work 3, Home 1, Mobile 2, Fax 4. Each
                        // non-empty number gets its own row.
                        cv.put("type", 3);
                        db.insert("phone", null, cv);
                    }

                    // Save Phone;
                    if (!TextUtils.isEmpty(Home)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("number", Home);
                        cv.put("type", 1);
                        db.insert("phone", null, cv);
                    }

                    // Save Phone;
                    if (!TextUtils.isEmpty(Mobile)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("number", Mobile);
                        cv.put("type", 2);
                        db.insert("phone", null, cv);
                    }

                    // Save Phone;
                    if (!TextUtils.isEmpty(Fax)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("number", Fax);
                        cv.put("type", 4);
                        db.insert("phone", null, cv);
                    }

                    // Save address;
                    if (!TextUtils.isEmpty(ZipCode) || !TextUtils.isEmpty(Country) || !TextUtils.isEmpty(Region)
                            || !TextUtils.isEmpty(City) || !TextUtils.isEmpty(StreetAddress)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("type", 2);
                        cv.put("address", StreetAddress);
                        cv.put("country", Country);
                        cv.put("region", Region);
                        cv.put("city", City);
                        cv.put("zip_code", ZipCode);
                        db.insert("address", null, cv);
                    }

                    // Save email;
                    if (!TextUtils.isEmpty(Email)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("email", Email);
                        cv.put("type", 2);
                        db.insert("email", null, cv);
                    }

                    // Save web site;
                    if (!TextUtils.isEmpty(Web)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("url", Web);
                        cv.put("type", 5);
                        db.insert("web", null, cv);
                    }

                    // Save messenger;
                    if (!TextUtils.isEmpty(skype)) {
                        // cv is reused for every child row, and clear() drops the previous table's
                        // columns before each insert.
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("user_name", skype);
                        cv.put("type", 1); // skype;
                        db.insert("messenger", null, cv);
                    }

                    // Save social network;
                    if (!TextUtils.isEmpty(facebook)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("user_name", facebook);
                        cv.put("type", 1); // facebook;
                        db.insert("social_network", null, cv);
                    }

                    // Save social network;
                    if (!TextUtils.isEmpty(twitter)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("user_name", twitter);
                        cv.put("type", 2); // twitter;
                        db.insert("social_network", null, cv);
                    }

                    // Save social network;
                    if (!TextUtils.isEmpty(linkedin)) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("user_name", linkedin);
                        cv.put("type", 3); // linkedin;
                        db.insert("social_network", null, cv);
                    }

                    // Save location;
                    if (locationGPS != null) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("date_time", locationGPS.getTime());
                        // Provider 1 is the GPS fix and provider 2 is the network fix. Each
                        // non-null fix is stored as its own row.
                        cv.put("provider", 1);
                        cv.put("latitude", locationGPS.getLatitude());
                        cv.put("longitude", locationGPS.getLongitude());
                        cv.put("altitude", locationGPS.getAltitude());
                        cv.put("accuracy", locationGPS.getAccuracy());
                        db.insert("location", null, cv);
                    }
                    if (locationNetwork != null) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("date_time", locationNetwork.getTime());
                        cv.put("provider", 2);
                        cv.put("latitude", locationNetwork.getLatitude());
                        cv.put("longitude", locationNetwork.getLongitude());
                        cv.put("altitude", locationNetwork.getAltitude());
                        cv.put("accuracy", locationNetwork.getAccuracy());
                        db.insert("location", null, cv);
                    }


                    // Save local photo path;
                    String local_path_fs = Crm.getPrefsByKey(m, "path_image_uri_fs");
                    boolean bLocalPathEmpty = TextUtils.isEmpty(local_path_fs);
                    if (!bLocalPathEmpty) {
                        cv.clear();
                        cv.put("contact_id", ContactId);
                        cv.put("img", local_path_fs);
                        db.insert("urls", null, cv);
                        Log.d("CardData", "SaveDataToLocalDbForSycn; insert local urls " + local_path_fs, 1);
                    }
                    // Stores true when there was no local image path, and false once a urls row
                    // was inserted.
                    Crm.savePrefsByKey(m, "img_loc_path_insert", (boolean) bLocalPathEmpty);

                }

                DBManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.e("CardData", "SaveDataToLocalDbForSycn; E: " + e.getMessage());

        }

    }

    public void saveContactPersonal(Context m, String acc, String fullAcc) {
        // The group name comes from preferences, with "Business Card Reader Contacts" as the
        // default. The group is created when no existing id is found.
        String Group = PreferenceUtils.getStringValue(m, m.getString(R.string.prefs_contact_group_key),
                "Business Card Reader Contacts");

        String groupId = getGroupId(Group, m);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int rawContactInsertIndex = 0;
        Log.d("CardData", "saveContactPersonal; groupId - " + groupId, 7);
        if (TextUtils.isEmpty(groupId)) {
            groupId = createGroup(Group, m);
        }

        Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);
        // This raw-contact insert must stay at index 0. Every data row below back-references its
        // id through rawContactInsertIndex. Aggregation mode 3 is
        // RawContacts.AGGREGATION_MODE_DISABLED, so the new contact is not merged with existing
        // ones.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, acc)
                .withValue(RawContacts.ACCOUNT_NAME, fullAcc).withValue(RawContacts.AGGREGATION_MODE, 3).build());

        // Add Name;
        if (!TextUtils.isEmpty(FirstName) || !TextUtils.isEmpty(LastName) || !TextUtils.isEmpty(MiddleName)
                || !TextUtils.isEmpty(ExtraName)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, FirstName).withValue(StructuredName.FAMILY_NAME, LastName)
                    .withValue(StructuredName.MIDDLE_NAME, MiddleName)
                    .withValue(StructuredName.SUFFIX, ExtraName)

                    .build());
        }

        int TypePhone = 0;
        // Only one phone is written, picked in the order Work, then Mobile, then Fax. Home is
        // never written to contacts.
        if (!TextUtils.isEmpty(Work)) {
            TypePhone = Phone.TYPE_WORK;
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, Work)
                    .withValue(Phone.TYPE, TypePhone).build());
        } else if (!TextUtils.isEmpty(Mobile)) {
            TypePhone = Phone.TYPE_MOBILE;
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, Mobile)
                    .withValue(Phone.TYPE, TypePhone).build());
        } else if (!TextUtils.isEmpty(Fax)) {
            TypePhone = Phone.TYPE_FAX_WORK;
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, Fax)
                    .withValue(Phone.TYPE, TypePhone).build());
        }

        // Add to group;
        if (!TextUtils.isEmpty(groupId)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupId).build());
        }

        try {
            // A failure is only logged and nothing is returned to the caller.
            m.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("CardData", "addContact; E1: " + e.getMessage());
        }
    }

    /**
     * Keeps running success and failure counters for CRM sends. When more than one CRM is logged
     * in under multi-mode, nothing is counted.
     */
    private void saveResSendToCrm(Context m, boolean bSucc) {
        boolean multiMode = CrmData.isMultiMode();
        if (multiMode) {
            if (CrmData.getCountLoggedCrm() > 1) {
                return;
            }
        }
        int succ_crm = Crm.getIntPrefsByKey(m, "succ_crm");

        int fail_crm = Crm.getIntPrefsByKey(m, "fail_crm");
        // A success resets the failure count and clears the failure-log timestamp.
        if (bSucc) {
            if (fail_crm > 0) {
                Crm.savePrefsByKey(m, "fail_crm", 0);
            }
            Crm.savePrefsByKey(m, "dt_send_fail_log", "");

            ++succ_crm;
            Crm.savePrefsByKey(m, "succ_crm", succ_crm);
        } else {
            // Failures are not counted until at least one send has succeeded.
            if (succ_crm == 0) {
                return;
            }
            ++fail_crm;
            Crm.savePrefsByKey(m, "fail_crm", fail_crm);

            // From the third consecutive failure onward, an error log is sent each time while
            // dt_send_fail_log stays empty.
            if (fail_crm >= 3) {
                String DtSendFailLog = Crm.getPrefsByKey(m, "dt_send_fail_log");
                if (TextUtils.isEmpty(DtSendFailLog)) {
                    Utils.sendLogError(m, "log_err_save_crm");
                }
            }
        }
    }

    /**
     * Refreshes the time stamp, location, author info and country, then re-reads the three
     * validation flags from preferences. Call this before reading fields that depend on them.
     */
    public void updateAllValues(Context context) {
        updateTimeStampValue(context);
        updateLocationValue(context);
        updateAuthorInfoValue(context);
        updateCountryValue(context);

        bValidatePhoneNumber = isValidatePhoneNumber(context);
        bValideteWebSite = isValideteWebSite(context);
        bAddCountryCodeToPhoneNumber = isAddCountryCodeToPhoneNumber(context);
    }

	/**
	 * Fetches a readable address for the coordinates off the UI thread. isSeekLocationFullAddress
	 * is set in onPreExecute and cleared in onPostExecute, both on the main thread, so it blocks a
	 * second lookup while one is in flight.
	 */
	private class GetAddressTask extends AsyncTask<Void, Void, String> {
		Context context;
		String url;
		String res;
		
		public GetAddressTask(String url, Context context) {
			this.context = context;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSeekLocationFullAddress = true;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			res = Utils.httpAddressLocation(url);
			return res;
		}
		
		@Override		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isSeekLocationFullAddress = false;
			// An empty or null reply leaves the previous address untouched and does not rebuild
			// locationStr.
			if (!TextUtils.isEmpty(result)) {
				locationFullAddress = result;
				UpdateAddress(context);
			}
			Log.d("CardData", "GetAddressTask result = " + result, 1);
		}
		
	}

	/**
	 * Builds the timestamp note from storageDataTime using the device's own date and time formats.
	 */
	private void updateTimeStampValue(Context context) { 
		DateFormat outDateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeStamp = String.format(context.getResources().getString(R.string.contact_timestamp_label), 
					outDateFormat.format(new Date(storageDataTime)));
		DateFormat outTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		timeStamp += " " + outTimeFormat.format(new Date(storageDataTime));
	}
	
	private void updateCountryValue(Context context) {
		countryDef = context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * Falls back to the first device account when there is no token mail. The owner name is read
	 * only on API 14 and newer. AuthorInfo is set only if a name or email was found, and otherwise
	 * keeps its old value.
	 */
	private void updateAuthorInfoValue(Context context) {
		String AuthorName = "";
		String AuthorEmail = "";
		try {
			AuthorEmail = GoogleHelper.getInstance().getTokenMail();
			if (TextUtils.isEmpty(AuthorEmail)) {
				AuthorEmail = Utils.getFirstAccountName(context);
			}
		} catch (Exception e) {
			Log.e("CardData", "updateAuthorInfoValue; E: (can't get E-mail) " + e.getMessage(), 1);
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
				AuthorName = Utils.getOwnerName(context);
			}
		} catch (Exception e) {
			Log.e("CardData", "updateAuthorInfoValue; E: (can't get Name) " + e.getMessage(), 1);
		}
		if (!TextUtils.isEmpty(AuthorName) || !TextUtils.isEmpty(AuthorEmail)) {
			// Trimming drops the joining space when one of the two parts is empty.
			AuthorInfo = String.format(context.getResources().getString(R.string.contact_author_label), (AuthorName + " " + AuthorEmail).trim());
		}
	}
	
	/**
	 * Picks one fix from the GPS and network locations set by setLocation. Returns null only when
	 * both are null, and a lone non-null fix is returned as is.
	 */
	private Location getLocation() {
		Location location = null;
		if (locationGPS != null || locationNetwork != null) {
			if (locationGPS != null && locationNetwork != null) {
				// Absolute age gap between the two fixes, in milliseconds; either provider may
				// hold the newer fix.
				long timeDiff = locationGPS.getTime() - locationNetwork.getTime();
				if (timeDiff < 0) timeDiff *= -1;
				// When both fixes are within 10 minutes of each other (600000 ms), the one with
				// the smaller accuracy radius wins. With a larger gap, the newer fix wins
				// regardless of accuracy.
				if (timeDiff <= 10*60*1000) {//10 minutes
					// Ties in accuracy go to the network fix.
					if (locationGPS.getAccuracy() < locationNetwork.getAccuracy()) {
						location = locationGPS;
					} else {
						location = locationNetwork;
					}
				} else {
					if (locationGPS.getTime() > locationNetwork.getTime()) {
						location = locationGPS;
					} else {
						location = locationNetwork;
					}
				}
			} else if (locationGPS != null) {
				location = locationGPS;
			} else {
				location = locationNetwork;
			}			
		}
		return location;
	}
	
	@SuppressWarnings("unused")
	private String getLatitude() {
		String Latitude = null;
		Location location = getLocation();
		if (location != null) {
			Latitude = "" + location.getLatitude();
		}
		return Latitude;
	}

	@SuppressWarnings("unused")
	private String getLongitude() {
		String Longitude = null;
		Location location = getLocation();
		if (location != null) {
			Longitude = "" + location.getLongitude();
		}
		return Longitude;
	}

	/**
	 * The new values only show up when there is no full geocoded address yet, because
	 * UpdateAddress prefers locationFullAddress.
	 */
	public void setAddress(Context context, String city, String region, String country) {
		locationRegion = region;
		locationCity = city;
		locationCountry = country;
		UpdateAddress(context);
	}

	/**
	 * Builds locationStr from the geocoded full address if one arrived, otherwise from
	 * city/region/country, then appends the map link. If both parts are empty, locationStr keeps
	 * its previous value instead of being cleared.
	 */
	private void UpdateAddress(Context context) {
		String str = "";
		String commaStr = "";
		if (TextUtils.isEmpty(locationFullAddress)) {
			// Joins city, region and country, then removes any literal "null" text a caller may
			// have passed. For example, "Paris null France" becomes "Paris  France", keeping the
			// double space, since only the ends are trimmed.
			str = (locationCity + " " + locationRegion + " " + locationCountry).trim().replace("null", "").trim();
		} else {
			str = locationFullAddress;
		}
		// The comma goes in only when both the address and the link are present, so a lone part
		// never gets a dangling separator.
		if (TextUtils.isEmpty(str) == false && TextUtils.isEmpty(locationUrlStr) == false) {
			commaStr = ", ";
		}
		if (TextUtils.isEmpty(str) == false || TextUtils.isEmpty(locationUrlStr) == false) {
			locationStr = String.format(context.getResources().getString(R.string.contact_location_label), 
				(str + commaStr + locationUrlStr).trim());
			Log.d("CardData", "UpdateAddress " + locationStr, 1);
		}
	}

	
	public boolean isValidatePhoneNumber(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_phone_number_key), true);
		return res;
	}
	
	private boolean isAddCountryCodeToPhoneNumber(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_add_country_code_to_phone_number_key), true);
		return res;
	}

	public boolean isValideteWebSite(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_web_site_key), true);
		return res;
	}

	public void startFullAddressLocation(String url, Context context) {
		Log.d("CardData", "getFullAddressLocation", 1);
		GetAddressTask getAddressTask = new GetAddressTask(url, context);
		getAddressTask.execute();
	}

	/**
	 * Reads the location preference, which defaults to off. As a side effect, it drops the map
	 * link when the preference is off.
	 */
	private boolean isSaveLocation(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
		if (!res && !TextUtils.isEmpty(locationUrlStr)) {
			locationUrlStr = "";
		}
		return res;
	}

	/**
	 * Resets locationStr first, so a location from an earlier card never leaks into this one.
	 */
	private void updateLocationValue(Context context) {
		locationStr = "";
		Location location = getLocation();
		// The full-address lookup starts only when location saving is enabled and no lookup is
		// already pending. The isSaveLocation call also clears any stale map link when the
		// preference is off, so it must run before UpdateAddress.
		if (location != null && isSaveLocation(context) && isSeekLocationFullAddress == false) {
			try {
				// The leading and trailing spaces around the link are part of the stored text and
				// are trimmed again in UpdateAddress.
				locationUrlStr = " http://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude() + " "; 
				// %f follows the default locale and may print a decimal comma, which would break
				// the comma-separated "lat,lng" query. The replace call forces a dot, for example
				// "48,856600" becomes "48.856600".
				String p1 = String.format("%f", location.getLatitude()).replace(',', '.'); 
				String p2 = String.format("%f", location.getLongitude()).replace(',', '.');
				String locationFullAdrUrl = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s,%s&sensor=false&language=%s",
						p1, p2, Locale.getDefault().getLanguage());
				Log.d("CardData", "updateLocationValue; locationUrlStr - " + locationUrlStr, 7);
				// The lookup is asynchronous: locationStr stays empty here and is filled in by
				// onPostExecute through UpdateAddress. A contact saved before that callback gets
				// no location note.
				startFullAddressLocation(locationFullAdrUrl, context);
			} catch (Exception e) {
				Log.e("CardData", "updateLocationValue; GeoCoder E: " + e.getMessage(), 1);
				UpdateAddress(context);
			}
		} else {
			UpdateAddress(context);
		}
	}
	
	public void saveContact(Context context, String accountType, String accountName) {
		String GroupName = PreferenceUtils.getStringValue(context, context.getString(R.string.prefs_contact_group_key), "Business Card Reader Contacts");
		String groupId = getGroupId(GroupName, context);
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		// This is always 0, the index of the RawContacts insert added below. Every data row
		// back-references it to get the new raw contact id, so that insert must stay first in ops.
		int rawContactInsertIndex = ops.size();	
		Log.i("CardData", "saveContact; groupId - " + groupId, 5);
		// A missing group is created before any operations are queued. If creation fails, groupId
		// stays null and the membership row is skipped.
		if (TextUtils.isEmpty(groupId)) {
			groupId = createGroup(GroupName, context);
		}
		Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);
		ops.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
				.build());
		// Each data row is added only when at least one of its fields is non-empty, so the batch
		// never writes blank name, organization, phone, email, address or website rows.
		if (TextUtils.isEmpty(FirstName) == false || TextUtils.isEmpty(LastName) == false || 
			TextUtils.isEmpty(MiddleName) == false || TextUtils.isEmpty(ExtraName) == false) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex) 
					.withValue(ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, FirstName)
					.withValue(StructuredName.FAMILY_NAME, LastName)
					.withValue(StructuredName.MIDDLE_NAME, MiddleName)
					.withValue(StructuredName.SUFFIX, ExtraName)									
					.build());
		}
		if (TextUtils.isEmpty(Company) == false || TextUtils.isEmpty(JobPosition) == false || TextUtils.isEmpty(JobDepartment) == false) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Organization.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, Company)							
					.withValue(Organization.JOB_DESCRIPTION, JobPosition)
					.withValue(Organization.DEPARTMENT, JobDepartment)
					.withValue(Organization.TYPE, Organization.TYPE_WORK)
					.build());
		}
		if (!TextUtils.isEmpty(Work)) {
			int type = Phone.TYPE_WORK;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Work)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Mobile)) {
			int type = Phone.TYPE_MOBILE;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Mobile)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Home)) {
			int type = Phone.TYPE_HOME;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Home)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Fax)) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Fax)
					.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK).build());
		}
		if (!TextUtils.isEmpty(Email)) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, Email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}
		if (TextUtils.isEmpty(StreetAddress) == false || TextUtils.isEmpty(City) == false || 
			TextUtils.isEmpty(Country) == false || TextUtils.isEmpty(ZipCode) == false || 
			TextUtils.isEmpty(Region) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE).withValue(
							StructuredPostal.STREET, StreetAddress).withValue(
							StructuredPostal.COUNTRY, Country).withValue(
							StructuredPostal.CITY, City).withValue(
							StructuredPostal.POSTCODE, ZipCode).withValue(
							StructuredPostal.REGION, Region).withValue(
							StructuredPostal.TYPE,
							StructuredPostal.TYPE_WORK).build());
		}
		if (!TextUtils.isEmpty(Web)) {
			int type = Website.TYPE_WORK;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Website.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, Web)
					.withValue(Website.TYPE, type).build());
		}
		// The timestamp note is always written, even when timeStamp is still empty.
		ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, timeStamp)
				.build());
		// Location goes in a second Note row and does not overwrite the timestamp note.
		if (TextUtils.isEmpty(locationStr) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, locationStr)
					.build());
		}
		if (TextUtils.isEmpty(groupId) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE,
							GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(GroupMembership.GROUP_ROW_ID, groupId) 
					.build());
		}
		// The whole batch is applied in one call. A failure is only logged, so callers cannot tell
		// whether the contact was saved.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("CardData", "addContact; E1: " + e.getMessage()); 
		}
	}
		
	/**
	 * Returns the _ID of the first non-deleted, visible group whose title exactly matches
	 * GroupName (case-sensitive), or null if none matches.
	 */
	private String getGroupId(String GroupName, Context context) {
		String groploId = null;
		String selection = Groups.DELETED +"=? and " + Groups.GROUP_VISIBLE + "=?";
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, null, selection,
				new String[] { "0", "1" }, null);
		cursor.moveToFirst();
		int len = cursor.getCount();
		for (int i = 0; i < len; i++) {
			String groupId = cursor.getString(cursor
					.getColumnIndex(Groups._ID));
			String groupTitle = cursor.getString(
					cursor.getColumnIndex(Groups.TITLE));
			// A group with a null title would throw here, because equals is called on the title.
			if (groupTitle.equals(GroupName)) {
				groploId = groupId;
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return groploId;
	}
	
	/**
	 * Inserts the group, then looks it up again by title to get its id. It returns null if the
	 * insert failed or the new group is not visible.
	 */
	private String createGroup(String GroupName, Context context) {
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Groups.CONTENT_URI)
				.withValue(Groups.TITLE, GroupName)
				.withValue(Groups.GROUP_VISIBLE, true)
				.withValue(Groups.ACCOUNT_NAME, GroupName)
				.withValue(Groups.ACCOUNT_TYPE, GroupName)
				.build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("CardData", "createGroup Error; E: " + e.toString());
		}
		String retId = getGroupId(GroupName, context);
		Log.d("CardData", "createGroup; groupId - " + retId, 7);
		return retId;
	}
	
	public void setLocation(Location locationGPS, Location locationNetwork) {
		this.locationGPS = locationGPS;
		this.locationNetwork = locationNetwork;
	}
		
	/**
	 * Sends the card to the CRM chosen in preferences. The "personal" type returns true without
	 * sending anything, and an unknown type returns false.
	 */
	public boolean sendToCrm(Context context) {
		boolean res = true;
		switch (Crm.getTypeOfCrm(context)) {
		case "personal":
			break;
		case "sugarcrm":
		case "suitecrm":
		case "fibrecrm":
			res = sendToSuitecrmCrmDirectly(context);
			break;
		case "vtigercrm":
			res = sendToVtigerCrmDirectly(context);
			break;
		case "zohocrm":
			res = sendToZohoCrmDirectly(context);
			break;
		case "highrisecrm":
			res = sendToHighriseCrmDirectly(context);
			break;
		case "basecrm":
			res = sendToBaseCrmDirectly(context);
			break;
		case "salesforcecrm":
			res = sendToSalesForceCrmDirectly(context);
			break;
		case "bpmonline":
			res = sendToBpmOnlineCrmDirectly(context);
			break;
		case "bitrix24":
			res = sendToBitrix24Directly(context);
			break;
		case "capsulecrm":
			res = sendToCapsuleCrmDirectly(context);
			break;
		case "megaplancrm":
			res = sendToMegaplanCrmDirectly(context);
			break;
		case "insightlycrm":
			res = sendToInsightlyCrmDirectly(context);
			break;
		case "infusioncrm":
			res = sendToInfusionsoftCrmDirectly(context);
			break;
		case "hubspotcrm":
			res = sendToHubspotCrmDirectly(context);
			break;
		case "pipedrivecrm":
			res = sendToPipedriveCrmDirectly(context);
			break;
		case "pipelinedealscrm":
			res = sendToPipelineDealsCrmDirectly(context);
			break;
		case "solvecrm":
			res = sendToSolveCrmDirectly(context);
			break;
		case "orocrm":
			res = sendToOroCrmDirectly(context);
			break;
		case "apptivocrm":
			res = sendToApptivoCrmDirectly(context);
			break;
		case "closeiocrm":
			res = sendToCloseioCrmDirectly(context);
			break;
		case "onepagecrm":
			res = sendToOnePageCrmDirectly(context);
			break;
		case "actcrm":
			res = sendToActCrmDirectly(context);
			break;
		case "actpremcrm":
			res = sendToActPremCrmDirectly(context);
			break;
		case "salesforceiqcrm":
			res = sendToSalesforceIQCrmDirectly(context);
			break;
		case "amocrm":
			res = sendToAmoCrmDirectly(context);
			break;
		case "msdynamicscrm":
			res = sendToMsDynamicsCrmDirectly(context);
			break;
		case "googlesheet":
			res = sendToGoogleSheetDirectly(context);
			break;
		case "workbookscrm":
			res = sendToWorkbooksDirectly(context);
			break;
		case "zurmocrm":
			res = sendToZurmoDirectly(context);
			break;
		case "prosperworkscrm":
			res = sendToProsperworksDirectly(context);
			break;
		case "nimblecrm":
			res = sendToNimbleDirectly(context);
			break;
		default:
			res = false;
			break;
		}
		return res;		
	}
	
	/**
	 * Only vtigercrm supports custom fields here; every other CRM type returns false.
	 */
	public boolean getCustomFieldsFromCrm(Context context) {
		boolean res = false;
		if (Crm.getTypeOfCrm(context).equalsIgnoreCase("vtigercrm") == true) {
			res = getVtigerCustomFieldsFromCrm(context);
		}
		return res;		
	}

	/**
	 * Each sendTo...Directly wrapper stores the outcome through saveResSendToCrm only when the
	 * send returns normally. If it throws, false is returned and nothing is stored.
	 */
	private boolean sendToVtigerCrmDirectly(Context context) {
		boolean res = true;
		try {
			res = sendToVtigerCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToVtigerCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}

	private boolean sendToZohoCrmDirectly(Context context) {
		boolean res = true;
		try {
			res = sendToZohoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToZohoCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}

	private boolean sendToInsightlyCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToInsightlyCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToInsightlyCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}
	
	private boolean sendToActCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToActCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToActCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToOnePageCrmDirectly(Context context) {
		boolean res = true;
		try {
			String userName = Crm.getCrmUserName(context);
			String password = Crm.getCrmPassword(context);
			res = sendToOnePageCrm(context, userName, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToOnePageCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToActPremCrmDirectly(Context context) {
		boolean res = true;
		try {
			String userName = Crm.getCrmUserName(context);
			String password = Crm.getCrmPassword(context);
			String baseUrl = Crm.getCrmUrl(context);
			// The security-key preference is passed on as the database name for this CRM.
			String dbName = Crm.getCrmSecurityKey(context);
			res = sendToActPremCrm(context, userName, password, baseUrl, dbName);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToActPremCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToCloseioCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToCloseioCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToCloseioCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

    /**
     * Send data to Workbooks service
     * @param context
     * @return result
     */
    private boolean sendToWorkbooksDirectly(Context context) {

        boolean result;

        try {
            result = sendToWorkbooks(context, true);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to Google Sheet service
     * @param context
     * @return result
     */
    private boolean sendToGoogleSheetDirectly(Context context) {

        boolean result;

        try {
            result = sendToGoogleSheet(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to MS Dynamics CRM service
     * @param context
     * @return result
     */
    private boolean sendToMsDynamicsCrmDirectly(Context context) {

        boolean result;

        try {
           result = sendToMsDynamicsCrm(context);
           saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data directly to Nimble
     *
     * @param context
     * @return result
     */
    private boolean sendToNimbleDirectly(Context context) {

        boolean result;

        try {
            result = sendToNimbleCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to ProsperWorks CRM service
     * @param context
     * @return result
     */
    private boolean sendToProsperworksDirectly(Context context) {

        boolean result;

        try {
            result = sendToProsperworksCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to ZURMO CRM service
     * @param context
     * @return result
     */
    private boolean sendToZurmoDirectly(Context context) {

        boolean result;

        try {
            result = sendToZurmoCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to amoCRM Service
     *
     * @param context
     * @return boolean
     */
    private boolean sendToAmoCrmDirectly(Context context) {

        boolean result;

        try {
            result = sendToAmoCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to SalesforceIQ
     *
     * @param context
     * @return result
     */
    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Apptivo
     *
     * @param context
     * @return result
     */
    private boolean sendToApptivoCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToApptivoCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Orocrm Service
     *
     * @param context
     * @return result
     */
    private boolean sendToOroCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToOroCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Solve360
     * @param context
     * @return boolean
     */
    public boolean sendToSolveCrmDirectly(Context context) {

        boolean result;

        try {
            result = sendToSolveCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send to Pipeline deals crm
     * @param context
     * @return result
     */
    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send directly to Pipedrive CRM
     * @param context
     * @return  result
     */
    private boolean sendToPipedriveCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToPipedriveCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    private boolean sendToHubspotCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Send data directly to Highrise
     * @param context
     * @return result
     */
    private boolean sendToHighriseCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToHighriseCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;

    }

    /**
     * Send data directly to Base CRM
     * @param context
     * @return result
     */
    private boolean sendToBaseCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToBaseCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;


    }

    /**
     * Send data directly to suitecrm
     * @param context
     * @return result
     */
    private boolean sendToSuitecrmCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToSuiteCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return  false;
    }

    private boolean sendToSalesForceCrmDirectly(Context context) {
        boolean result;
        try {
            arrExcludeSalesForceFld = null;
            result = sendToSalesForceCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }

    /**
     * Send data directly to bpm'online CRM
     * @param context
     * @return result
     */
    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }

    /**
     * send to bitrix24crm
     * @param context
     * @return result
     */
    private boolean sendToBitrix24Directly(Context context) {
        boolean result;
        try {
            result = sendToBitrix24(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }


    /**
     * Send data to Capsule CRM
     * @param context
     * @return result
     */
    private boolean sendToCapsuleCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToCapsuleCrm(context, Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Send data to megaplan service
     * @param context
     * @return result
     */
    private boolean sendToMegaplanCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToMegaplanCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Get custom fields from vtiger crm
     * @param context
     * @return result
     */
    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        boolean result;
        String crmUrl = Crm.getCrmUrl(context);
        String apiUrl = Crm.getVtigerCrmApiUrl(crmUrl);
        try {
            String sessionId = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), crmUrl, true);
            if(TextUtils.isEmpty(sessionId)) {
                result = false;
            } else {
                Log.d("CardData", "LoadVtigerCustomFields; sessionid = ***", 5);
                apiUrl += "?operation=describe&elementType=Leads&sessionName=" + URLEncoder.encode(sessionId, "UTF-8") ;
                String response = Utils.httpGet(apiUrl, true);
                Log.d("CardData", "LoadVtigerCustomFields; response = " + response, 5);
                JSONObject jsondata = new JSONObject(response);
                boolean bResult = jsondata.getBoolean("success");
                if (bResult) {
                    String fileName = context.getFilesDir().toString() + "/fields.xml";
                    Utils.deleteFile(fileName);
                    JSONObject j = (JSONObject) jsondata.getJSONObject("result");
                    JSONArray fieldsArray = j.getJSONArray("fields");
                    if(fieldsArray.length() > 0) {
                        if(!saveCustomFieldsInfo(context, fieldsArray)) {
                            Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                        }
                    } else {
                        Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                    }

                } else {
                    JSONObject errordata = jsondata.getJSONObject("error");
                    String error_code = errordata.optString("code");
                    String error_message = errordata.optString("message");
                    ErrorLog.set(0, error_code, error_message, false,
                            ErrorLog.TypeTask.SAVE);
                }

                result = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
            result = false;
        }


        return result;
    }

    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray) {
        try {
            JSONObject lf_results;
            String fName, fLabel, fDefault, fType;
            boolean fMandatory;

            JSONArray jsonArray = new JSONArray();

            for(int i = 0; i < fieldsArray.length(); i++) {
                lf_results = fieldsArray.getJSONObject(i);

                fName = lf_results.getString("name");
                fLabel = lf_results.getString("label");
                fMandatory = lf_results.getBoolean("mandatory");
                fDefault = lf_results.getString("default");
                fType = lf_results.getJSONObject("type").getString("name");
                if(fName.indexOf("cf_") == 0) {
                    JSONObject lFieldsResults = new JSONObject();
                    lFieldsResults.put("name", fName);
                    lFieldsResults.put("label", fLabel);
                    lFieldsResults.put("mandatory", fMandatory);
                    lFieldsResults.put("default", fDefault);
                    lFieldsResults.put("type", fType);
                    jsonArray.put(lFieldsResults);
                }
            }

            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + jsonArray, 5);

            if(jsonArray.length() > 0) {

                JSONObject jsonFields = new JSONObject();
                jsonFields.put("fields", jsonArray);

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(context.getFilesDir().toString() + "/fields.xml");
                    fos.write(jsonFields.toString().getBytes());
                    fos.close();

                    return true;
                } catch (IOException e) {
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.e("CardData", "StoageCustomFields; E2: " + e.getMessage());
        }

        return false;
    }


    /**
     * Send data to Vtiger CRM
     *
     * @param context
     *            - context
     * @param userName
     *            - user name
     * @param password
     *            - password
     * @param baseURL
     *            - baseURL
     * @return - was it successful status
     */
    private boolean sendToVtigerCrm(Context context, String userName, String password, String baseURL)
            throws Exception {

        if (bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }

        String sessionIdAndUserId = Crm.vtigerCrmLogin(userName, password, baseURL, false);
        String strSessionId = sessionIdAndUserId.replaceAll("\\s\\S+", "");
        String strUserId = sessionIdAndUserId.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId - %s   UserId - %s", "***", strUserId), 5);
        if (TextUtils.isEmpty(strSessionId)) {
            return false;
        }

        boolean isOrganization = !Crm.isLeadNeedSave(context);
        String savingDataTo = isOrganization ? "Contacts" : "Leads";

        String responce, fld, midlName = "";
        JSONObject json = new JSONObject();
        for (int i = 0; i < bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            fld = getField(bcrFieldsForVtigerCrm[i], 0);

            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                midlName = fld;
                continue;
            }

            // leads skip job position and department, contacts skip company
            if ((!isOrganization && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                    bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) ||
                    (isOrganization && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company"))) {
                continue;
            }

            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)) {
                fld = String.format("%s %s", fld, midlName).trim();
            }

            if (!TextUtils.isEmpty(fld)) {
                json.put(crmFieldsForVtigerCrm[i], fld);
            }
        }

        //add custom fields
        addCustomFieldsToJson(json);

        if(TextUtils.isEmpty(getField("LastName", 0))) {
            json.put("lastname", " ");
        }
        json.put("leadstatus", "Attempted to Contact");
        json.put("leadsource", "Other");
        json.put("assigned_user_id", strUserId);
        json.put("contacttype", "Lead");//type contact
        responce = json.toString();

        String apiUrl = Crm.getVtigerCrmApiUrl(baseURL);
        Log.i("CardData", "sendToVtigerCrm; jsonData = " + responce, 5);
        Log.i("CardData", "sendToVtigerCrm; url = " + apiUrl, 5);
        RestClient client = new RestClient(apiUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", strSessionId);
        client.addParam("element", responce);
        client.addParam("elementType", savingDataTo);
        if(!baseURL.toLowerCase().contains(".vtiger.com") && baseURL.toLowerCase().contains("https://")) {
            Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat", 5);
            client.setUsedSelfSignedCertificat(true);
        }
        try {
            client.execute(RestClient.POST_METHOD);
        }catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode());
            return false;
        }
        responce = client.getResponse();
        // strip the byte order mark before parsing
        responce = responce.replaceFirst("\uFEFF", "");
        Log.d("CardData", "sendToVtigerCrm; response = " + responce, 5);
        if (responce == null)
            return false;

        JSONObject jsondata = new JSONObject(responce);
        boolean bResult = jsondata.getBoolean("success");
        if (bResult) {

            return true;

        } else {
            JSONObject errordata = jsondata.getJSONObject("error");
            String error_message = errordata.optString("message");
            String error_code = errordata.optString("code");
            ErrorLog.set(client.getResponseCode(), error_code, error_message,
                    false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToVtigerCrm; Error code: " + error_code
                    + "; message: " + error_message);
        }

        return false;
    }

    private void addItemToXmlForZohoCrm(Document doc, Element tag,
                                        String FieldName, String value) throws Exception {

        Element fl = doc.createElement("FL");
        if (!TextUtils.isEmpty(value))
            fl.appendChild(doc.createTextNode(value));
        tag.appendChild(fl);
        Attr lf_attr = doc.createAttribute("val");
        lf_attr.setValue(FieldName);
        fl.setAttributeNode(lf_attr);

    }

// Saving of a business card to Zoho CRM and Insightly CRM, with helpers for attachments,
// campaigns and contact fields.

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
            rc.execute(RestClient.POST_METHOD);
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
                rc.execute(RestClient.POST_METHOD);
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
            rc.execute(RestClient.POST_MULTIPART_METHOD);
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

// This file is an excerpt of the CardData class. It holds the field-name mapping tables and the
// helpers that build JSON payloads for the CRM services from the scanned card's fields.
// Members used here but declared elsewhere in the class:
//   public String getField(String FieldName, int ItemNum)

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
                client.execute(RestClient.PUT_METHOD);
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
                                    client1.execute(RestClient.PUT_METHOD);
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
                    client.execute(RestClient.PUT_METHOD);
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
            client.execute(RestClient.GET_METHOD);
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
                client.execute(RestClient.POST_METHOD);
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

	private boolean sendToZurmoCrm(Context context)  throws Exception
	{	
		boolean res = false;
		String[] crmFieldsForZurmoCrm;	
		try	
		{			
			boolean bLead = Crm.isLeadNeedSave(context); 
			String tByCategory = "contacts";
			if (bLead)
				tByCategory = "leads";	
			else
				tByCategory = "contacts";	
			String params = "data[state][id]=1";
			// the security key holds the session id and the token, separated by a space
			String sessinonId = Crm.getCrmSecurityKey(context);
			if (TextUtils.isEmpty(sessinonId))
				return res;
			String[] sessionParts = sessinonId.split(" ");
			if (sessionParts.length < 2)
				return res;
			String url = String.format("%s/%s/%s/contact/api/create",  Utils.trimEndingW(Crm.getCrmUrl(context)), "index.php" , tByCategory);
			Log.d("CardData", "sendToZurmoCrm; Url: " + url, 5);
		    crmFieldsForZurmoCrm = new String[] { "nameC", "firstName", "lastName", "officePhone", "mobilePhone", "officeFax", "department", "jobTitle", "companyName", "website", "email", "adr street1",
		    			    			    "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "twitterId", "facebookId", "im linkedin",  "description"};
		    //other im skype, icq упакованные в description 
		    String nameMiddle = "";
			String variousIM = "";
		    JSONObject jsAdd = new JSONObject();
		    JSONArray jPrimEmail = new JSONArray();
		    JSONArray jSecondEmail = new JSONArray();
		    JSONArray jPrimPhone = new JSONArray();	
		    JSONArray jSecondPhone = new JSONArray();
		    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
				String val = (getField(bcrFieldsForStandartCrm[i], 0)).trim();		 	
			   	   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName"))
				   {
					   if (!TextUtils.isEmpty(val))
						   nameMiddle = val;
					   continue;
				   }
				   
				
				   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
					   val = String.format("%s %s", val, nameMiddle).trim();

				   if (TextUtils.isEmpty(val))
				    	continue;

				   if (crmFieldsForZurmoCrm[i].contains(" "))
				   {
					   String[] astr = crmFieldsForZurmoCrm[i].split(" ");	
					   switch (astr[0])
					   {
					   		case "adr":
					   		{		
					   			params = String.format("%s&data[primaryAddress][%s]=%s", params, astr[1], val);
					   		
					   			break;
					   		}
					   		case "im":
					   			
					   			variousIM += String.format("%s:%s;\n", astr[1], val);
					   			
					   			break;
					   	} 			   		   		
				   }
				   else
				   {
				   		if (crmFieldsForZurmoCrm[i].equalsIgnoreCase("email"))
				   		{
				   			if (!Utils.isEmailValid(val))
				   			{
				   				if (val.contains(" "))
				   				{
				   					String[] s = val.split(" ");
				   					boolean bfirst = false;
				   				   	for (String em : s) 
				   				   	{		
				   				   		if (Utils.isEmailValid(em))
				   				   		{
				   				   			if (bfirst)
				   				   			{	
				   				   				params = String.format("%s&data[secondaryEmail][emailAddress]=%s", params, em);
				   				   				break;
				   				   			}  
				   				   			else
				   				   				params = String.format("%s&data[primaryEmail][emailAddress]=%s", params, em);	
				   				   			bfirst  = true;
				   				   		}   
				   				   	}
				   				   	
				   				} else
				   				{ 
				   					ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
				   					return false;
				   				}
				   			}
				   			else
				   			{
				   				params = String.format("%s&data[primaryEmail][emailAddress]=%s", params, val);	
				   			}
				   		}
				   		else
				   		{	
				   			
				   			if (crmFieldsForZurmoCrm[i].equalsIgnoreCase("description"))
				   			{
				   				if (!TextUtils.isEmpty(variousIM))
				   					val += ("\n" + variousIM);
				   			}
				   			
				   			params = String.format("%s&data[%s]=%s", params, crmFieldsForZurmoCrm[i], val);
				   		}	
				   }	  
			}
			
		   params = String.format("%s&data[source][value]=%s", params, "Example BCR");
					
		   Log.d("CardData", "sendToZurmoCrm; params " + params, 5); 			    
		    
		   String[] stres = requestToZurmoCrm(context, url, 2, params, true);
		   if (stres == null)
		   {
			   if(!ErrorLog.isError())
				   ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
			   return false;
		   }
		   int resCode = Utils.strToInt(stres[0], 0);
		   JSONObject jo = new JSONObject(stres[1]);
		   String ems = jo.getString("status");
		   if (ems.equalsIgnoreCase("SUCCESS"))
		   {
			   return true;
		   } 
		   else
		   {
			   String str = jo.optString("errors");
			   if (!TextUtils.isEmpty(str))
			   {
				   ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
				   return false;
			   } 
			   else
				   return false;
		   }
		   
		} catch(Exception ex){
			Log.e("CardData", "sendToZurmoCrm; E1:" + ex.getMessage());
		}		
		return res;
	}
	
	private String[] requestToZurmoCrm(Context context, String url, int typeRequestVal, String params, boolean bRepeatLogin)
	{
		try 
		{	    
    		String sessinonId = Crm.getCrmSecurityKey(context);
    		if (TextUtils.isEmpty(sessinonId))
    		{
    			String sid = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)); 
    			if (TextUtils.isEmpty(sid))
    			{
    				Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
    				return null;
    			}
    			sessinonId = Crm.getCrmSecurityKey(context);		
    		}    		
			String[] s = sessinonId.split(" ");
			if (s.length < 2)
			{				
				Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
				return null;
			}
			String token = s[1];
			String sessio = s[0];  	
    		Log.d("CardData", "requestToZurmoCrm; url = " + url + ";\nparams = " + params, 5); 
            RestClient client = new RestClient(url); 
            client.addHeader("Accept", "application/json");  
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");             
            client.addHeader("ZURMO_SESSION_ID", sessio);
            client.addHeader("ZURMO_TOKEN", token);  
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            if (typeRequestVal == 3)  
        	{
        		client.setJSON(new JSONObject(params));
        		Log.d("CardData", "requestToZurmoCrm; json: " + (new JSONObject(params)));
        		
        	}
        	else
        	{  
        		if (params.contains("&")) 
        		{
        			String[] sm = params.split("&");
        			for (String sParam : sm) 
        				client.addParam(sParam.split("=")[0], sParam.split("=")[1]);
        			
        		} else
        			client.addParam(params.split("=")[0], params.split("=")[1]);
        	}
            client.setUsedSelfSignedCertificat(true);            
            try {
            	client.execute(typeRequestVal); 
            }
            catch (Exception e) 
            { Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());  return null;}	                    
            String response = client.getResponse(); 
           	int code = client.getResponseCode();
           	Log.d("CardData", "requestToZurmoCrm;  code: " + code + ";  response = " + response); 
           	
           	JSONObject psJo = new JSONObject(response);
           	String psStr = psJo.getString("status");
           	if (TextUtils.isEmpty(psStr))
           		return null;	
           	
           	if (psStr.equalsIgnoreCase("FAILURE"))
           	{
           		String message = psJo.getString("message");	
           		if (message.equalsIgnoreCase("Sign in required."))
           		{		
           			if (bRepeatLogin)
               		{		
           				String sid = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)); 
           				if (!TextUtils.isEmpty(sid))
                			return requestToZurmoCrm(context, url, typeRequestVal, params, false);
           			}   
           		}
           	}	
           	return new String[]{"" + code, response};		
		} catch (Exception e) 
		{  
			Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());}	
		return null;   		
    }
	
	private boolean sendToAmoCrm(Context context, String sMail, String apiKey, String sDomain)  throws Exception
	{	
		boolean res = false;
		String[] crmFieldsForAmoCrm;
		try	
		{			
			String cookies =  Crm.amoCrmLogin(context, sMail, apiKey, sDomain);	  
			if (TextUtils.isEmpty(cookies))
				return res;
			
			String fieldId = "";
			int crFld = Crm.getIntPrefsByKey(context, "cr_custom_fld");
			if (crFld == 1)
			{
				fieldId = getAmoCustomField(context, cookies);				
			}	
			boolean bLead = Crm.isLeadNeedSave(context);   
			
			String tByCategory = "contacts";
				
			String url = Utils.trimEndingW(sDomain) + String.format("/private/api/v2/json/%s/set", tByCategory);
					 
			Log.d("CardData", "amoCrmLogin; Url: " + url, 5);
		    crmFieldsForAmoCrm = new String[] { "nameC", "firstName",  "name", "Phone WORK", "Phone MOB", "Phone FAX", "department", "custom POSITION", "company_name", "Web", "email",				         
		    			    			    "adr line", "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "im OTHER", 
		    			    			    "im OTHER", "im OTHER", "descr"}; 
		    String nameMiddle = "";
		    JSONObject jsAdd = new JSONObject();
		    JSONArray addingsFields = new JSONArray();
		    //для многих значений 
		    JSONArray jaPhones = new JSONArray();
		    JSONArray jaEmails = new JSONArray();
		    JSONArray jaSocial = new JSONArray();
		    
		    String position = "";
		    String web = "";
		    String adress = "";
		    boolean bSocial = false;
		    boolean bEmail = false;
		    boolean bPhone = false;

		    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
			   String val = (getField(bcrFieldsForStandartCrm[i], 0)).trim();			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName"))
			   {
				   if (!TextUtils.isEmpty(val))
					   nameMiddle = val;
				   continue;
			   }
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
			   {
				   nameMiddle = String.format("%s %s", val, nameMiddle).trim();
				   continue;
			   }
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName"))
			   {
				   
				   val = String.format("%s %s", val, nameMiddle).trim();	
				   if (TextUtils.isEmpty(val.trim()))
				   {
					   ErrorLog.set(0, String.format(context.getString(R.string.field_empty), context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
					   return false;
				   }
				   jsAdd.put("name", val); 
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company"))
			   {
				   if (!TextUtils.isEmpty(val))
				   {
					   jsAdd.put(crmFieldsForAmoCrm[i], val);				   
				   }
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment"))
			   {   
				   if (!TextUtils.isEmpty(val))
				   {
					   position = val;
				   }
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition"))
			   {   
				   position = String.format("%s %s", val, position).trim();
				   continue;
			   } 
			   
			   		
			
			   if (TextUtils.isEmpty(val))
				    	continue;
			   
			   
			   if (crmFieldsForAmoCrm[i].equalsIgnoreCase("web"))
			   {
					web = val;
			   }
			   else	if (crmFieldsForAmoCrm[i].contains("Phone"))
			   {
				   bPhone = true;
				   
				   jaPhones.put(getAmoCrmFieldItem(val, crmFieldsForAmoCrm[i].split(" ")[1]));
			   }	
			   
			   else if (crmFieldsForAmoCrm[i].contains("adr"))
			   {
				   if (TextUtils.isEmpty(adress))
					   adress = val;
				   else
					   adress = adress + ", " + val;
			   }	
			   else if (crmFieldsForAmoCrm[i].contains("im"))
			   {		
				   bSocial = true;
				   jaSocial.put(getAmoCrmFieldItem(val, crmFieldsForAmoCrm[i].split(" ")[1] ));
			   }	
			   else if (crmFieldsForAmoCrm[i].equalsIgnoreCase("email"))
			   {		
				   if (!Utils.isEmailValid(val))
				   {
					   if (val.contains(" "))
					   {
						   String[] s = val.split(" ");
						   boolean bfirst = false;
						   for (String em : s) 
						   {		
							  if (Utils.isEmailValid(em))
							 	{
							 		bEmail = true;
							 		if (bfirst)
							 		{	
							 			jaEmails.put(getAmoCrmFieldItem(em, "OTHER"));
							 			break;
							 		}  
							 		else
							 			jaEmails.put(getAmoCrmFieldItem(em, "WORK"));	
							 		bfirst  = true;
							 	}   
						   }
						   
					   }
					   // no valid address found: send the value without spaces
					   if (!bEmail)
					   {
						   String Semail = val.replace(" ", "");
						   jaEmails.put(getAmoCrmFieldItem(Semail, "WORK"));
					   }
						   
				   }
				   else
					   jaEmails.put(getAmoCrmFieldItem(val, "WORK"));
				   bEmail = true;
			   }	
			   
		    }
		    JSONObject jsFinal;
		    
		    if (!TextUtils.isEmpty(position))
		    {
		    	
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Position");
		    	jsFinal.put("code", "POSITION");
		    	jsFinal.put("values", new JSONArray().put(new JSONObject().put("value", position)));
		    	addingsFields.put(jsFinal);
		    }
		    
		    if (bEmail)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Email");
		    	jsFinal.put("code", "EMAIL");
		    	jsFinal.put("values", jaEmails);
		    	addingsFields.put(jsFinal);
		    }
		    	
		    if (bPhone)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Phone");
		    	jsFinal.put("code", "PHONE");
		    	jsFinal.put("values", jaPhones);
		    	addingsFields.put(jsFinal);
		    }

		    if (bSocial)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "IM");
		    	jsFinal.put("code", "IM");
		    	jsFinal.put("values", jaSocial);
		    	addingsFields.put(jsFinal);
		    }
		    
		    if (!TextUtils.isEmpty(fieldId))
		    {
		    	String str = bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1];
		    	String bcrNotes = (getField(str, 0)).trim();  
		    	if (!TextUtils.isEmpty(web))
		    		bcrNotes = String.format("web: %s\r\n%s", web, bcrNotes);
		    	if (!TextUtils.isEmpty(adress))
		    		bcrNotes = String.format("%s: %s\r\n%s", context.getString(R.string.Address), adress, bcrNotes	);
		    	jsFinal = new JSONObject();
		    	jsFinal.put("id", fieldId);
		    	jsFinal.put("name", "BCR Note");
		    	jsFinal.put("values", new JSONArray().put(new JSONObject().put("value", bcrNotes)));
		    	addingsFields.put(jsFinal);
		    }
		    
		    jsAdd.put("custom_fields", addingsFields);
		    

		    JSONArray jAdd = new JSONArray();
		    jAdd.put(jsAdd);
		    
		    JSONObject j;
		    j = new JSONObject().put("request",  new JSONObject().put("contacts", new JSONObject().put("add", jAdd)));
		    	
		    
		    Log.d("CardData", "sendToAmoCrm; json " + j.toString(), 5); 			    
		    
		   String[] stres = requestToAmoCrm(context, url, 3, j.toString(), true);
		   if (stres == null)
		   {
			   if(!ErrorLog.isError())
				   ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
			   return false;
		   }
		   int resCode = Utils.strToInt(stres[0], 0);
		   if (resCode == 200)
		   {
			   Log.d("CardData", "amoCrmSave; save - ok " + stres[1], 10);
			   return true;
		   } 
		   else
		   {
			   JSONObject jo = new JSONObject(stres[1]);			   
			   jo = jo.getJSONObject("response");
			   String str = jo.optString("error");
			   boolean bSmart = true;
			   if (TextUtils.isEmpty(str))
			   {
				   str = context.getString(R.string.er_connect);
				   bSmart = false;
			   }
			   ErrorLog.set(resCode, str, "", bSmart, ErrorLog.TypeTask.SAVE);
			   
		   }
		} catch(Exception ex){
			Log.e("CardData", "sendToAmoCrm; E1:" + ex.getMessage());
		}		
		return res;
	}	
	
	private String[] requestToAmoCrm(Context context, String url, int typeRequestVal, String params, boolean bRepeatLogic) throws UnsupportedEncodingException, JSONException 
	{
		try 
		{
	    	String session_id = CrmData.getCrmKey(context);
	    	
	    	if ((TextUtils.isEmpty(session_id)))
	    	{
	    		Log.d("CardData", "requestToAmoCrm; session_id is empty", 8);	
	    		session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
	    		Log.d("CardData", "requestToAmoCrm; session_id after query: " + (TextUtils.isEmpty(session_id) ? "" : "***"), 8);
				if (TextUtils.isEmpty(session_id))
				{
					Log.e("CardData", "requestToAmoCrm; session_id is empty!");
					return null;
				}	
	    	}	
	    	Log.d("CardData", "requestToAmoCrm; url = " + url + ";\nparams = " + params, 5);
	    	RestClient client = new RestClient(url);
	    	client.addCookies("session_id", session_id);
	        if (typeRequestVal == 3)  
	    	{
	    		client.addHeader("Content-Type", "application/json");
	    		client.setJSON(params);
	    	}	   
	        
	        client.setUsedSelfSignedCertificat(true);             
	        
	        try {
	        	client.execute(typeRequestVal); 
	        }
	        catch (Exception e) 
	        { Log.e("CardData", "requestToAmoCrm; E: " + e.getMessage());  return null;}
	       
	      
	        String response = client.getResponse();
	        int code = client.getResponseCode();      	        
	        if (code == 401)
	        {
	        	String session_id1 = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
	    		if (TextUtils.isEmpty(session_id1))
				{
					Log.e("CardData", "requestToAmoCrm; session_id is empty!");
					return null;
				}	
	    		else
	    		{
	    			if (bRepeatLogic)
	    				return requestToAmoCrm(context, url, typeRequestVal, params, false);
	    		}
	        	
	        } 
	        Log.d("CardData", "requestToAmoCrm;  code: " + code + ";  response = " + response, 5);	        
	    	return new String[]{"" + code, response};	
    	
    	} catch (Exception ex){
		Log.e("CardData", "requestToAmoCrm; Ex: " + ex.getMessage());}				
		return null;
	} 
	
	private boolean sendToOroCrm(Context ctx, String name, String apikey, String url)   throws Exception
	{		
		boolean res = false;	
		try	
		{						
			JSONObject jo = null;		
			boolean isLeadSave = Crm.isLeadNeedSave(ctx); 
			String extURL = "contact";
			Log.d("CardData", "sendToOroCrm; send to crm ", 1);
			if (isLeadSave)
			{
				extURL = "lead";
				
			    jo = getLeadJsonForOroCrm();
			} else
				jo = getContactJsonForOroCrm();
			
	    	if (jo != null)
	    	{	
				int MAX_ATTEMPT = 3;	    		
				String[] res1 = null;
				try			
				{	
					// only an unauthorized reply is retried
					for (int i = 0; i < MAX_ATTEMPT; i++) 
					{
						Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);  
						Thread.sleep(500, 1);    
						res1 = Crm.requestToOroCrm(ctx, name, apikey, url, 3, extURL, "", jo);
						if (res1 == null)
							return false;	
						if (res1[0].equalsIgnoreCase("201"))
						{	
							Log.d("CardData", "sendToOroCrm; SUCC: " + res1[1], 1);  
							return true;							
						} 
						else if (res1[0].equalsIgnoreCase("401"))
						{
							 continue;						
						}	
						else if (res1[0].equalsIgnoreCase("404") || res1[0].equalsIgnoreCase("405") )
						{								
							String[] s = Utils.getSmartDescriptionError(ctx, "orocrm", Integer.parseInt(res1[0]), "", "");
							ErrorLog.set(Integer.parseInt(res1[0]), s[0], s[1], s[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
						} 
						else if (res1[0].equalsIgnoreCase("400") && !TextUtils.isEmpty(res1[1]))
						{
							JSONObject jsonError = new JSONObject(res1[1]);
							JSONObject jResp = jsonError.optJSONObject("errors");
							if (jResp != null)
							{
								obtainErrorOraCrm(jResp.toString());
							}	
						}
						return false;
					} 
					String[] s = Utils.getSmartDescriptionError(ctx, "orocrm", Integer.parseInt(res1[0]), "", "");
					ErrorLog.set(Integer.parseInt(res1[0]), s[0], s[1], s[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
					
				} catch (Exception e)
				{
					Log.e("CardData", "sendToOroCrm; E: " + e.getMessage()); 
					ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
				}		
		    }   	
		} catch(Exception ex){
				Log.e("CardData", "sendToOroCrm; E1:" + ex.getMessage());				
			}		
		return res;		
	}	
	

	private boolean obtainErrorCloseioCrm(String body, int countDeep)
	{
		Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + countDeep, 1);  
		if (!TextUtils.isEmpty(body))
		{
			try
			{		
				JSONObject jo = new JSONObject(body);
				if (jo != null)
				{	
					Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + jo.length(), 1);  
					JSONObject element = null;
					int len = jo.length();
					Iterator<String> itr = jo.keys();
					while(itr.hasNext())
					{
						String keyV = itr.next();
						element = jo.optJSONObject(keyV);
						if (len == 1 && element == null)
						{
							String keyA = jo.optString(keyV);
							if (!TextUtils.isEmpty(keyA) && countDeep == 0)
							{	
								Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + keyA, 1);  
								ErrorLog.set(0, keyA, "", false, ErrorLog.TypeTask.SAVE);
								return true;
							}
						}	
						if (element != null)
						{
							if (keyV.equalsIgnoreCase("field-errors"))
								countDeep = -1;
							if (obtainErrorCloseioCrm(element.toString(), countDeep + 1))
								return true;
						}	
					}	
				} 
			} catch (Exception e) 
			{Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage()); }  
		}
		return false;
	}

		private boolean sendToActCrm (Context context, String password)throws Exception{

			// Index-aligned with bcrFieldsForStandartCrm: entry i is the target key for source
			// field i. A "soc " prefix folds the value into the social string, an "adr " prefix
			// routes the suffix into the address object, and anything else is a top-level request
			// key.
			String[] crmFieldsForActCrm = new String[] {"nameC","firstName","lastName", 
					"businessPhone","mobilePhone","customField1", "department","jobTitle", "company","website","emailAddress",
					"adr line1","adr city", "adr state","adr postalCode","adr country",
					"soc skype","soc twitter","soc facebook","linkedinUrl",  "customField3"};

			String midlName = "", jobDep = "", stSoc = "";
			boolean gotAddr = false, gotEmail = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(stField)){
					midlName = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(stField)){
					jobDep = stField;
					continue;
				}
				// JobDepartment sits just before JobPosition, so jobDep is already set here. For
				// example, "Manager" plus "Sales" gives "Manager Sales". Moving JobDepartment
				// after JobPosition would silently drop it.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDep)){
					stField = String.format("%s %s", stField, jobDep).trim();
				}
				// MiddleName is index 0, so midlName is known before FirstName. For example,
				// "John" plus "Paul" gives "John Paul". The MiddleName slot itself never reaches
				// the request because of the continue above.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)){
					stField = String.format("%s %s", stField, midlName).trim();
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(stField)){
					stField = String.format("Fax: %s", stField).trim();
				}
				// When the raw text is not a valid address, it is split on spaces. The first valid
				// token replaces the field and the second goes to altEmailAddress. If no token is
				// valid, spaces are stripped and the result is sent as is.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							boolean gotFirstEm = false;
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									gotEmail = true;
									if(gotFirstEm){
										jsReq.put("altEmailAddress", em);
										break;
									}
									stField = em;
									gotFirstEm=true;
								}
							}
						}
						if(!gotEmail) stField = stField.replace(" ", "");
					}
				}
				// Social entries build one string such as " skype:abc; twitter:@x;", which is
				// emitted at the Description slot. That only works because all social fields come
				// before Description in the array.
				if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(stField)){
					String[] arrField = crmFieldsForActCrm[i].split(" ");
					stSoc = String.format("%s %s:%s;", stSoc, arrField[1], stField);
				} else
					if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
						gotAddr = true;
						jsAdr.put(crmFieldsForActCrm[i].split(" ")[1], stField);
					} else {
						if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(stSoc))
							jsReq.put("customField2", stSoc.trim());
						if (!TextUtils.isEmpty(stField))
							jsReq.put(crmFieldsForActCrm[i],stField);
					}
			}
			// The address object is attached only when at least one "adr " field had a value, so
			// no empty businessAddress is sent.
			if(gotAddr) jsReq.put("businessAddress", jsAdr);

			String extURL = "contacts";

			Log.d("CardData", "sendToActCrm; send to crm: "+jsReq.toString(), 1);

			try {
				String[] response = Crm.requestToActCrm(context, password, 3,
						extURL, "", jsReq);
				if (response==null) return false;

				// Only HTTP 201 counts as success. Any other code is logged through ErrorLog with
				// the raw response body.
				if (response[0].equalsIgnoreCase("201")) {
					Log.d("CardData", "sendToActCrm; SUCC", 1); 
					return true;
				}
				// parseInt throws if response[0] is not numeric. The catch below turns that into a
				// false return.
				ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
				return false;
			} catch (Exception e) {
				Log.e("CardData", "sendToActCrm; response E: "+e.getMessage()); 
				return false;
			}
		}

		private boolean sendToActPremCrm (Context context, String userName, String Pass, String burl, String db)throws Exception{

			// Index-aligned with bcrFieldsForStandartCrm. Unlike the Act! variant, middle name and
			// department map to their own keys, so no merging is done here.
			String[] crmFieldsForActCrm = new String[] {"middleName","firstName","lastName", 
					"businessPhone","mobilePhone","faxPhone", "department","jobTitle", "company","website","emailAddress",
					"adr line1","adr city", "adr state","adr postalCode","adr country",
					"soc skype","soc twitter","soc facebook","soc linkedin",  "customFields"};

			String stSoc = "", stNote = "";
			boolean gotAddr = false, gotEmail = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							boolean gotFirstEm = false;
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									gotEmail = true;
									if(gotFirstEm){
										jsReq.put("altEmailAddress", em);
										break;
									}
									stField = em;
									gotFirstEm=true;
								}
							}
						}
						if(!gotEmail) stField = stField.replace(" ", "");
					}
				}
				if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(stField)){
					String[] arrField = crmFieldsForActCrm[i].split(" ");
					stSoc = String.format("%s %s:%s;", stSoc, arrField[1], stField);
				} else
					if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
						gotAddr = true;
						jsAdr.put(crmFieldsForActCrm[i].split(" ")[1], stField);
					} else {
						// The Description value and the social string are joined into stNote.
						// stNote is sent as a separate argument, not inside jsReq. The
						// customFields key is never put into the request.
						if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
							stNote = stField+stSoc.trim();
						else
							if (!TextUtils.isEmpty(stField))
								jsReq.put(crmFieldsForActCrm[i],stField);
					}
			}
			if(gotAddr) jsReq.put("businessAddress", jsAdr);

			Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);

			try {
				String[] response = Crm.requestToActPremCrm(context, userName, Pass,	burl, db, 3, "api/contacts",
						stNote, jsReq, false);
				if (response==null) return false;
				if (response[0].equalsIgnoreCase("201")) {
					Log.d("CardData", "sendToActPremCrm; SUCC", 1); 
					return true;
				}

				// An error is recorded only when a description was found for the code. Otherwise
				// the failure returns false without logging.
				String[] smErr = Utils.getSmartDescriptionError(context,"actpremcrm", Integer.parseInt(response[0]),"","");
				if (!TextUtils.isEmpty(smErr[0]) || !TextUtils.isEmpty(smErr[1])){
					ErrorLog.set(Integer.parseInt(response[0]), smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
				}

				return false;
			} catch (Exception e) {
				Log.e("CardData", "sendToActPremCrm; response E: "+e.getMessage()); 
				return false;
			}
		}

		private boolean sendToOnePageCrm (Context context, String userName, String password)throws Exception{
			boolean bRes = false;

			// Either LastName or Company must be non-empty, otherwise the request is refused
			// before any network call.
			String getMandat = getField("LastName",0).trim();
			if (TextUtils.isEmpty(getMandat))
				getMandat = getField("Company",0).trim();

			if(TextUtils.isEmpty(getMandat)){
				ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
				return bRes;
			}

			// Index-aligned with bcrFieldsForStandartCrm. Prefixes "ph ", "web " and "adr " route
			// into the phones, urls and address lists, with the suffix used as the type or key.
			// Skype maps to a phone entry, and the three other social fields are all typed
			// twitter.
			String[] crmFieldsForOnePageCrm = new String[] {"nameC","first_name","last_name", 
					"ph work","ph mobile","ph fax", "department","job_title", "company_name","web website","email",
					"adr address","adr city", "adr state","adr zip_code","adr country",
					"ph skype","web twitter","web twitter","web twitter",  "background"};

			String midlName = "", jobdep = "";
			boolean gotAddr = false, gotEmail = false,gotUrl = false, gotPh = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();
			JSONArray jsPhArr = new JSONArray(), jsEmArr = new JSONArray(), jsUrl = new JSONArray();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(stField)){
					midlName = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(stField)){
					jobdep = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobdep)){
					stField = String.format("%s %s", stField, jobdep).trim();
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)){
					stField = String.format("%s %s", stField, midlName).trim();
				}
				// Email is handled ahead of the prefix checks. The first valid address is typed
				// work and later ones are typed other. If none was valid, the space-stripped raw
				// text is added as the single work entry.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									String stType = "other";
									if(!gotEmail) {gotEmail = true; stType = "work";}
									
									JSONObject jLink = new JSONObject();
									jLink.put("value", em);
									jLink.put("type", stType);
									jsEmArr.put(jLink);
								}
							}
						}
						if(!gotEmail)
							stField = stField.replace(" ", "");
					}
					if(!gotEmail){
						gotEmail = true; 
						JSONObject jLink = new JSONObject();
						jLink.put("value", stField);
						jLink.put("type", "work");
						jsEmArr.put(jLink);
					}
				} else
					if (crmFieldsForOnePageCrm[i].contains("web ") && !TextUtils.isEmpty(stField)){
						String[] arrField = crmFieldsForOnePageCrm[i].split(" ");
						gotUrl = true;
						JSONObject jLink = new JSONObject();
						jLink.put("type", arrField[1]);
						jLink.put("value", stField);
						jsUrl.put(jLink);
					} else
						if (crmFieldsForOnePageCrm[i].contains("ph ") && !TextUtils.isEmpty(stField)){
							String[] arrField = crmFieldsForOnePageCrm[i].split(" ");
							gotPh = true;
							JSONObject jLink = new JSONObject();
							jLink.put("type", arrField[1]);
							jLink.put("value", stField);
							jsPhArr.put(jLink);
						} else
							if (crmFieldsForOnePageCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
								gotAddr = true;
								jsAdr.put(crmFieldsForOnePageCrm[i].split(" ")[1], stField);
							} else 
								if (!TextUtils.isEmpty(stField)){
									jsReq.put(crmFieldsForOnePageCrm[i],stField);
								}
			}
			if(gotAddr) {
				// The API takes addresses as a list, so the single address object is wrapped in a
				// one-element array.
				JSONArray jaAdr = new JSONArray();
				jaAdr.put(jsAdr);
				jsReq.put("address_list", jaAdr);
			}
			if(gotPh) jsReq.put("phones", jsPhArr);
			if(gotEmail) jsReq.put("emails", jsEmArr);
			if(gotUrl) jsReq.put("urls", jsUrl);


			String base_url = "contacts.json";

			Log.d("CardData", "sendToOnePageCrm; send to crm: "+jsReq.toString(), 5);

			try {
				String[] response = Crm.requestToOnePageCrm(context, userName, password, 3,
						base_url, "", jsReq);
				if (response==null) return bRes;

				if ("201".equalsIgnoreCase(response[0])) {
					// A 201 with an empty body is still treated as failure.
					if(TextUtils.isEmpty(response[1])){
						Log.e("CardData", "sendToOnePageCrm; FAIL empty req");
					} else {
						bRes = true; 
						Log.d("CardData", "sendToOnePageCrm; SUCC", 5); 
					}
				} else {
					try{
						JSONObject json = new JSONObject(response[1]);
						// getJSONObject throws when "errors" is absent, so the null branch is not
						// reached that way. Such cases end in the catch, which logs the raw body.
						json = json.getJSONObject("errors");
						if (json == null){
							ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
						} else {
							// Only the message under the first key of "errors" is reported. If
							// that message is empty, the whole errors object is used instead.
							String stErr = json.optString(json.keys().next());
							if (TextUtils.isEmpty(stErr))
								stErr = json.toString();
							ErrorLog.set(Integer.parseInt(response[0]), stErr, "", false, ErrorLog.TypeTask.SAVE);
						}
					} catch (Exception e){
						ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
					}
				}
			} catch (Exception e) {
				Log.e("CardData", "sendToOnePageCrm; response E: "+e.getMessage()); 
			}
			return bRes;
		}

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

/**
 * Builds CRM records from this card's fields and sends them to Apptivo or Solve CRM. Each target
 * has two parallel arrays: the card field name at index i maps to the CRM field name at the same
 * index.
 */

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
                client.execute(RestClient.POST_METHOD);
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

    private boolean sendToPipelineDealsCrm(Context context, String password) throws Exception {
        // add new contact to pipelineDealsCRM
        int code;

        // Both arrays are matched by index, so entry j of one maps to entry j of the other. A
        // length mismatch would misalign every field, so the send is refused.
        if (bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }
        String typePerson = "Contact";
        // The record is stored as a Lead instead of a Contact when that preference is set.
        if(Crm.isLeadNeedSave(context)){
            typePerson = "Lead";
        }
        String midlName = "";
        String department = "";
        String fName;
        JSONObject json = new JSONObject();
        for (int j = 0; j < bcrFieldsForPipelineDealsCrm.length; j++) {
            fName = getField(bcrFieldsForPipelineDealsCrm[j], 0).trim();
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("MiddleName")){
                midlName = fName.trim();
                continue;
            }
            // The department is held back instead of sent on its own. It is appended to
            // JobPosition, which comes later in the array, e.g. "Manager" and "Sales" give
            // "Manager Sales".
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("JobDepartment")){
                department = fName;
                continue;
            }
            // If a middle name was stored by an earlier iteration, it is appended after the first
            // name.
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("FirstName")){
                if(!TextUtils.isEmpty(midlName)){
                    fName = String.format("%s %s", fName, midlName).trim();
                }
            }
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("JobPosition")){
                if(!TextUtils.isEmpty(department)){
                    fName = String.format("%s %s", fName, department).trim();
                }
            }
            if(bcrFieldsForPipelineDealsCrm[j].equalsIgnoreCase("email")){
                // An empty email is skipped rather than rejected, so a card without an email can
                // still be saved.
                if(TextUtils.isEmpty(fName)) {
                    continue;
                }
                if(!Utils.isEmailValid(fName)){
                    // For an invalid value containing spaces, the first token that validates is
                    // used. If none does, or if there is no space, the whole send fails with an
                    // invalid-address error in ErrorLog.
                    if(fName.contains(" ")){
                        String[] s = fName.split(" ");
                        String validEm = "";
                        for(String em: s){
                            if(Utils.isEmailValid(em)){
                                validEm = em;
                                break;
                            }
                        }
                        if(TextUtils.isEmpty(validEm)){
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fName, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                        fName = validEm;
                    }
                    else{
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fName, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            }
            // Empty values are left out of the JSON so they do not overwrite anything with blanks.
            if (!TextUtils.isEmpty(fName)){
                json.put(crmFieldsForPipelineDealsCrm[j], fName);
            }
        }
        json.put("type", typePerson);
        JSONObject jo = new JSONObject();
        jo.put("person", json);

        String extURL = "people.json";
        Log.d("CardData", "sendToPipelineDealsCrm; send to crm",5);
        String[] res = Crm.requestToPipelineDealsCrm(context, password, 3, extURL, "", jo);
        if (res == null) {
            return false;
        }
        // Only status "200" counts as success here. Every other code is parsed for an error
        // message.
        if (res[0].equalsIgnoreCase("200")) {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC",5);
            return true;
        } else {
            code = Utils.strToInt(res[0], 0);
            try {
                JSONArray ja = new JSONArray(res[1]);
                String msg = "";
                String[] smErr;
                if (ja != null) {
                    jo = (JSONObject) ja.getJSONObject(0);
                    if (jo != null) {
                        msg = jo.optString("msg");
                    }
                    if (TextUtils.isEmpty(msg)) {
                        // A reply without a "msg" is sent to the catch, so that the raw-body
                        // fallback below records it instead.
                        throw new Exception("");
                    }
                    smErr = Utils.getSmartDescriptionError(context, "pipelinedealscrm", code, "", msg);
                    ErrorLog.set(code, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipelineDealsCrm; response E: " + e.getMessage());
            }
            if (!TextUtils.isEmpty(res[1])) {
                // The raw response body is logged only when no structured error was already set,
                // so a more specific message is not overwritten.
                if (!ErrorLog.isError()) {
                    ErrorLog.set(code, res[1], "", false, ErrorLog.TypeTask.SAVE);
                }
            }
            return false;
        }
    }

    private String getIdAmoCustomField(String json){
        String RESULT = null;
        try {
            JSONObject jo = new JSONObject(json);
            jo = jo.getJSONObject("response");
            jo = jo.getJSONObject("account");
            int curUser = jo.getInt("current_user");
            JSONArray ja = jo.getJSONObject("custom_fields").getJSONArray("contacts");
            // Returns "currentUser;fieldId" when a "BCR Note" contacts field exists, e.g.
            // "42;123". Otherwise it returns "42; " with a blank id, and null if parsing fails.
            for(int i = 0; i < ja.length(); i++){
                jo = ja.getJSONObject(i);
                String name = jo.optString("name");
                if(TextUtils.isEmpty(name)) continue;
                if (name.equalsIgnoreCase("BCR Note")) {
                    name = jo.optString("id");
                    return curUser+";"+name;
                }
            }
            RESULT = curUser+"; ";
        } catch (Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return RESULT;
    }

    private String getAmoCustomField(Context context, String cookies){
        Log.d("CardData", "getAmoCustomField", 5);
        // The field id is cached in GlobalVariables, so the account lookup and field creation run
        // at most once while it stays set.
        if(!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)){
            return GlobalVariables.amoCrmCustomField;
        }
        try {
            String url = Utils.trimEndingW(Crm.getCrmUrl(context)) + "/private/api/v2/json/accounts/current";
            String[] sa = requestToAmoCrm(context, url, 1, "", true);
            if (sa == null) {
                return "";
            }
            String res = getIdAmoCustomField(sa[1]);
            if (TextUtils.isEmpty(res)) {
                return "";
            }
            String[] s = res.split(";");
            // A blank second part means no "BCR Note" field exists yet, so one is created below
            // with the current user id (s[0]) as its origin.
            if (!TextUtils.isEmpty(s[1].trim())) {
                GlobalVariables.amoCrmCustomField = s[1].trim();
                return s[1].trim();
            }
            url = Utils.trimEndingW(Crm.getCrmUrl(context)) + "/private/api/v2/json/fields/set";
            String js = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":1,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}", "BCR Note", s[0]);
            Log.d("CardData", "getAmoCustomField create field " + js);
            sa = requestToAmoCrm(context, url, 3, js, true);
            if (sa == null) {
                return "";
            }
            if (sa[0].equalsIgnoreCase("200")) {
                JSONObject jo = new JSONObject(sa[1]);
                jo = jo.getJSONObject("response");
                jo = jo.getJSONObject("fields");
                JSONArray ja = jo.getJSONArray("add");
                jo = ja.getJSONObject(0);
                GlobalVariables.amoCrmCustomField = jo.optString("id");
                Log.d("CardData", "getAmoCustomField create field id:" + GlobalVariables.amoCrmCustomField);
                return GlobalVariables.amoCrmCustomField;
            }
            Log.e("CardData", "getAmoCustomField failed req:" + sa[1]);
            return "";
        }catch (Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }
        return "";
    }

    private String getPipedriveCustomField(Context context, String password) {
        // find or create custom field "BCR Note"
        Log.d("CardData", "getPipedriveCustomField", 5);
        try {
        	String[] res = Crm.requestToPipedriveCrm(context, password, 1, "personFields", "", null);
            if (res == null) {
                return "";
            }
            else if (!res[0].equalsIgnoreCase("200")) {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + res[0]);
                return "";
            }
            JSONObject jo;
            JSONArray ja = new JSONObject(res[1]).optJSONArray("data");
            String key;
            String name;
            String customFld = "BCR Note";
            if (ja != null) {                    
                // The field list is scanned from the end, so if several fields are named "BCR
                // Note", the last one wins.
                for (int i = ja.length()-1; i > -1; i--) {
                    jo = (JSONObject) ja.get(i);
                    // A null entry aborts the whole lookup with "". No new field is created in
                    // that case.
                    if (jo == null) {
                        return "";
                    }
                    key = jo.optString("key");
                    name = jo.optString("name");
                    if (name.equalsIgnoreCase(customFld)) {
                        Log.d("CardData", "getPipedriveCustomField Seek! key ; " + key + "  name : " + name,1);
                        return key;
                    }
                }
                // The field is created only when the list came back and no name matched. A missing
                // "data" array falls through to "".
                jo = new JSONObject();
                jo.put("name", customFld);
                jo.put("field_type", "text");
                res = Crm.requestToPipedriveCrm(context, password, 3, "personFields", "", jo);
                if (res == null) {
                    return "";
                }
                else if (!res[0].equalsIgnoreCase("201")) {
                    Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + res[0]);
                    return "";
                }
                else {            	
                    JSONObject jo1 = new JSONObject(res[1]).getJSONObject("data");
                    name = jo1.optString("name");
                    key = jo1.optString("key");
                    Log.d("CardData", "getPipedriveCustomField Create! key ; " + key + "  name : " + name,5);
                    return key;
                }                    
            }
        } catch (Exception e) {
           Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }
        return "";
    }

    private boolean sendToPipedriveCrm(Context context, String password) throws Exception {
        // add new contact to pipedriveCRM
        String[] bcrFieldsForPipedriveCrm = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax",
                "Company", "Email", "JobDepartment", "JobPosition", "Web", "StreetAddress", "City", "Region",
                "ZipCode", "Country", "twitter", "skype", "facebook", "linkedin", "DescrWithoutUrls"};
        // entries starting with ':' go into the custom note field
        String[] crmFieldsForPipedriveCrm = {"first_name", "MiddleName", "last_name", "phone work", "phone mobile",
                "phone other", "org_id", "email", ":department", ":title", ":website", ":address", ":city",
                ":state", ":zip", ":country", ":twitter", ":skype", ":facebook", ":linkedin", ":note"};

        if (bcrFieldsForPipedriveCrm.length != crmFieldsForPipedriveCrm.length) {
            Log.e("CardData", "sendToPipedriveCrm; bcrFieldsForPipedriveCrm.length != bcrFieldsForPipedriveCrm.length");
            return false;
        }
        // The available Pipedrive fields are fetched only in debug mode. The result does not
        // affect what gets sent.
        if(Utils.isDebugMode(context)){
            CustomFields.getPipedriveFields(context, password);
        }
        String name = "";
        String fName;
        JSONArray jaEmail = new JSONArray();
        boolean bEmailPrime = true;
        JSONArray jaPhone = new JSONArray();
        boolean bPhonePrime = true;
        String customFieldKey = "";
        String note = "";

        boolean bCustomfld = false;
        // The custom note field is used only when the preference equals exactly 1. Any other value
        // sends no note.
        if(Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1){
            customFieldKey = getPipedriveCustomField(context, password);
            if (!TextUtils.isEmpty(customFieldKey)) {
                bCustomfld = true;
            }
            else{
                bCustomfld = false;
            }
        }

        JSONArray ja = new JSONArray();
        JSONObject jo;
        JSONObject json = new JSONObject();
        for (int j = 0; j < bcrFieldsForPipedriveCrm.length; j++) {
            fName = getField(bcrFieldsForPipedriveCrm[j], 0).trim();
            // FirstName, MiddleName and LastName all contain "Name" and come first in the array,
            // so they are joined with spaces into one "name" value, e.g. "John", "", "Smith" gives
            // "John Smith". Empty parts add nothing because of the trim.
            if (bcrFieldsForPipedriveCrm[j].contains("Name")) {
                name = (name +" " + fName).trim();
            } else {
                if (!TextUtils.isEmpty(fName)) {
                   if (crmFieldsForPipedriveCrm[j].contains("phone")) {
                       // The CRM key holds the phone label after the space: "phone work" gives
                       // "work", "phone mobile" gives "mobile", and "phone other" gives "other".
                       jaPhone.put(getPipedriveTmpJson(crmFieldsForPipedriveCrm[j].split(" ")[1], fName, bPhonePrime));
                       // Only the first phone that is added is marked primary. After that the flag
                       // is false, and the phone array is attached further down.
                       bPhonePrime = false;
                   }  else if (crmFieldsForPipedriveCrm[j].contains("email")) {
                       // A field holding several words keeps only the tokens that pass validation.
                       // The first valid token is labelled "work" and marked primary, and the rest
                       // are labelled "other".
                       if(fName.contains(" ")){
                           String[] s = fName.split(" ");
                           for(int i = 0; i < s.length; i++){
                               if(Utils.isEmailValid(s[i])) {
                                   String lab = "other";
                                   if (bEmailPrime) {
                                       lab = "work";
                                   }
                                   jaEmail.put(getPipedriveTmpJson(lab, s[i], bEmailPrime));
                                   bEmailPrime = false;
                               }
                           }
                       }
                       else {
                           // A value without a space goes in as the work email without being
                           // checked against Utils.isEmailValid.
                           jaEmail.put(getPipedriveTmpJson("work", fName, bEmailPrime));
                           bEmailPrime = false;
                       }
                   } else if (bcrFieldsForPipedriveCrm[j].equalsIgnoreCase("Company")) {
                         String extURL = "organizations/find";
                         // Looks the company up by name before linking it, so the contact can
                         // reuse an existing organization instead of always creating one.
                         String[] res = Crm.requestToPipedriveCrm(context, password, 1, extURL, "term:" + fName, null);
                         if (res == null) {
                             continue;
                         }
                         if (res[0].equalsIgnoreCase("200")) {
                            try {
                                jo = new JSONObject(res[1]);
                                if (jo.optBoolean("success")) {
                                    ja = jo.optJSONArray("data");
                                    int org_id;
                                    if (ja == null) {
                                        Log.d("CardData", "sendToPipedriveCrm; company = null; " + fName, 1);
                                        org_id = addCompanyToPipedriveCrm(context, password, fName);
                                    } else {
                                        org_id = serchOrAddCompanyToPipedriveCrm(context, password, fName, ja);
                                    }
                                    // An org_id of -1 means the lookup and the create both failed.
                                    // The contact is then sent without org_id.
                                    if (org_id != -1) {
                                        json.put(crmFieldsForPipedriveCrm[j], org_id);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("CardData", "sendToPipedriveCrm; company E: " + e.getMessage());
                            }
                        }
                    } else if (crmFieldsForPipedriveCrm[j].contains(":")){
                       // Entries starting with ':' are collected only when the "BCR Note" custom
                       // field key was found or created. Otherwise these card values are dropped.
                       if(bCustomfld) {
                           int idx = crmFieldsForPipedriveCrm[j].indexOf(":");
                           String key = crmFieldsForPipedriveCrm[j].substring(idx+1, crmFieldsForPipedriveCrm[j].length());
                           // Each entry adds a "key : value;" segment ending in a carriage return.
                           // For example, City "Boston" adds "city : Boston;\r".
                           note += String.format("%s : %s;\r", key, fName);
                       }
                    } else {
                       json.put(crmFieldsForPipedriveCrm[j], fName);
                   }
                }
            }
        }

        if (!TextUtils.isEmpty(name)) {
            json.put("name", name);
        }
        // bPhonePrime is false only when at least one phone was added, so an empty phone array is
        // never sent.
        if(!bPhonePrime) {
            json.put("phone", jaPhone);
        }
        if(!bEmailPrime){
            json.put("email", jaEmail);
        }
        if(!TextUtils.isEmpty(note)){
            // customFieldKey is set here, because the note is only filled when bCustomfld is true.
            json.put(customFieldKey, note);
        }

        String extURL = "persons";
        Log.d("CardData", "sendToPipedriveCrm; send to crm custom field - " + bCustomfld,5);
        String[] res = Crm.requestToPipedriveCrm(context, password, 3, extURL, "", json);
        if (res == null) {
            return false;
        }
        else if (res[0].equalsIgnoreCase("201")) {
            Log.d("CardData", "sendToPipedriveCrm; SUCC",5);
            try {
                jo = new JSONObject(res[1]);
                // The person was already created with status 201. A missing success flag or id
                // only skips the attachments, and the send still counts as successful.
                if(!jo.optBoolean("success", false)) return true;
                jo = jo.getJSONObject("data");
                String contactId = jo.optString("id");
                if (TextUtils.isEmpty(contactId))return true;

                String attach = getField("Attach", 0);
                if(!TextUtils.isEmpty(attach)){
                    ja = new JSONArray(attach);
                    if(ja.length() > 0){
                        for(int i = 0; i < ja.length(); i++){
                            jo = (JSONObject) ja.getJSONObject(i);
                            if(jo == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + i);
                                continue;
                            }
                            String sourceFileName = jo.optString("filePath");
                            // Each attachment is named after its card note plus a 1-based index
                            // and a trailing dot. For example, "Meeting" at i = 0 gives
                            // "Meeting_1.".
                            String destFileName = String.format("%s_%d.", jo.optString("cardNote"), i+1);
                            // A failed attachment only shows a toast. The other files are still
                            // tried, and the contact is still reported as saved.
                            if(!pipedriveAttachFiles(context, password, sourceFileName, destFileName, contactId)){
                                showToastAttachError(context);
                            }
                        }
                    }
                }
            }catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        } else {
            try {
                Integer code = Integer.parseInt(res[0]);
                jo = new JSONObject(res[1]);
                String msg = jo.optString("error");
                String[] smErr;
                if (!TextUtils.isEmpty(msg)){
                    smErr = Utils.getSmartDescriptionError(context, "pipedrivecrm", code, "", msg);
                    ErrorLog.set(code, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e.getMessage());
            }
            return false;
        }
    }

    private int serchOrAddCompanyToPipedriveCrm(Context context, String password, String company, JSONArray ja) {
        int id = -1;
        try {
            JSONObject jo;
            String org1;
            for (int i = 0; i < ja.length(); i++) {
                jo = (JSONObject) ja.get(i);
                org1 = jo.optString("name");
                if (TextUtils.isEmpty(org1)) {
                    continue;
                }
                // The name match ignores case but must be otherwise exact. When nothing matches,
                // or the scan throws, a new organization is created.
                if (company.equalsIgnoreCase(org1)) {
                    id = jo.optInt("id");
                    Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                    return id;
                }
            }
        } catch (Exception e) {
        }
        try {
            // Any exception from the create is swallowed, so the caller gets -1.
            id = addCompanyToPipedriveCrm(context, password, company);
        } catch (Exception ex) {
        }
        return id;
    }

    private int addCompanyToPipedriveCrm(Context context, String password, String company) throws Exception {
        JSONObject jo;
        int id = -1;
        jo = new JSONObject();
        jo.put("name", company);
        String extURL = "organizations/";
        String[] res = Crm.requestToPipedriveCrm(context, password, 3, extURL, "", jo);
        if (res == null) {
            return id;
        } else if (res[0].equalsIgnoreCase("201")) {
            jo = new JSONObject(res[1]);
            // The id is returned only for status 201 with success true and a "data" object. Every
            // other path returns -1.
            if (jo.optBoolean("success")) {
                jo = jo.optJSONObject("data");
                if (jo != null) {
                    id = jo.optInt("id");
                    Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", company, id), 5);
                }
            }
        }
        return id;
    }

    /**
     * Builds one label/value/primary entry for the Pipedrive phone and email arrays. It returns
     * null if building the entry throws.
     */
    private JSONObject getPipedriveTmpJson(String label, String value, boolean primary){
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("label", label);
            jo.put("value",value);
            jo.put("primary", primary);
        } catch (Exception ex) {
            jo = null;
        }
        return jo;
    }

/**
 * Main class for contact/lead data and method for a send to CRM
 * 
 */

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

            client.execute(RestClient.POST_MULTIPART_METHOD);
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
                        client_update.execute(RestClient.PUT_JSON_METHOD);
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

                client.execute(RestClient.PUT_MULTIPART_METHOD);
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
            client.execute(RestClient.GET_METHOD);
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
            client.execute(RestClient.POST_JSON_METHOD);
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
                client.execute(RestClient.POST_MULTIPART_METHOD);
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
            client.execute(RestClient.POST_JSON_METHOD);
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

	// ------------------------- HUBSPOT CRM ---------------------
	private boolean hubspotAddNote(Context context, int contact_id, JSONArray jaFiles) throws Exception
	{
		// A missing password always ends the call with false, even when a security key is present;
		// the key only picks the auth style once a password exists.
		boolean oauth = false;
		String password = Crm.getCrmPassword(context);
		String secretKey = Crm.getCrmSecurityKey(context);
		if (TextUtils.isEmpty(password))
			return false;
		else
			oauth = !TextUtils.isEmpty(secretKey);

		try
		{
			JSONObject json = new JSONObject();
			JSONArray ja = new JSONArray();
			Calendar c = Calendar.getInstance();
			long t = c.getTimeInMillis();
			
			JSONObject jTmp = new JSONObject();
			jTmp.put("active", "false");
			jTmp.put("type", "NOTE");
			// The timestamp is the current device time in milliseconds since the epoch, sent as a
			// string.
			jTmp.put("timestamp", String.valueOf(t));
			json.put("engagement", jTmp);
			
			jTmp = new JSONObject();
			jTmp.put("contactIds", contact_id);
			json.put("associations", jTmp);
			
			jTmp = new JSONObject();
			jTmp.put("body", "Business Card Reader Files");
			json.put("metadata", jTmp);
			
			JSONObject jaAtt = new JSONObject();
			JSONArray jaAttachments = new JSONArray();
			// Only entries with a numeric file_id become attachments; entries without one are
			// dropped, so an empty or id-less list still posts the note with an empty attachments
			// array.
			for (int i=0; i < jaFiles.length(); i++)
			{
				JSONObject jFile = jaFiles.getJSONObject(i);
				long file_id = jFile.optLong("file_id", -1);
				if (file_id != -1)
				{
					jFile = new JSONObject();
					jFile = jFile.put("id", file_id);
					jaAttachments.put(jaAttachments.length(), jFile);
				}
			}
			// jaAttachments is created above and never null here, so the attachments key is always
			// written.
			if (jaAttachments != null)
				json.put("attachments", jaAttachments);

			
			String url = "https://api.hubapi.com/engagements/v1/engagements";
			
			RestClient client = new RestClient(url);
			client.addHeader("Content-Type", "application/json;charset=UTF-8");
			// With a security key set, the key goes out as a bearer token and the password is not
			// sent; without one, the password travels as the hapikey query parameter.
			if (oauth)
			{
				client.addHeader("Authorization", "Bearer " + secretKey);
				// This adds a second Content-Type header after the one above; which value reaches
				// the server depends on how RestClient stores repeated headers.
				client.addHeader("Content-Type", "application/json");
			}
			else
			{
				client.addParam("hapikey", password);
			}
			client.setJSON(json);
			Log.d("CardData", "hubspotAddNote; json = " + json.toString() );
			try
			{
				client.execute(RestClient.POST_JSON_METHOD);
				String response = client.getResponse();
				int code = client.getResponseCode();
				Log.d("CardData", "hubspotAddNote;  code: " + code + ";  response = " + response);
				// The parse runs before the status check, so a body that is not valid JSON throws
				// into the catch below and the method returns false even on a 200 response.
				jTmp = new JSONObject(response);
				
				if (response != null && code == HttpURLConnection.HTTP_OK)
				{
					Log.d("CardData", "hubspotAddNote;  Note added ", 5);
					return true;
				}
			} catch (Exception e)
			{
				Log.e("CardData", "hubspotAddNote; E: " + e.getMessage());
			}
		} catch (Exception e)
		{
			Log.e("CardData", "hubspotAddNote; E0: " + e.getMessage());
		}
		return false;
	}
	
	// ------------------------------ INSIGHTLY CRM --------------------------
	private boolean sendToInsightlyCrm(Context context, String password) throws Exception
	{
		String[] res = null;
		try
		{
			boolean save_lead = Crm.isLeadNeedSave(context);
			boolean withCountry = true;
			if (save_lead)
				res = addLeadToInsightlyCrm(context, password, withCountry);
			else
				res = addContactToInsightlyCrm(context, password, withCountry);
						
			if (res != null)
			{
				if (res[0].equalsIgnoreCase("201"))
				{
					Log.d("CardData", "sendToInsightlyCrm;  SUCCESS: " + res[1], 5);
					// res[1] is the raw response body; the created record's id is read from it
					// inside insightlyAttachAllFiles.
					insightlyAttachAllFiles(context, password, res[1], save_lead);
					return true;
				}
				else
				{
					if (res[0].equalsIgnoreCase("400"))
					{
						// A 400 naming an invalid country is retried once with the country left
						// out; any other 400, or a second failure, falls through to the error log
						// below.
						if (res[1].contains("COUNTRY' contains an invalid country") && withCountry)
						{
							if (save_lead)
								res = addLeadToInsightlyCrm(context, password, false);
							else
								res = addContactToInsightlyCrm(context, password, false);
							if (res == null)
								return false;

							if (res[0].equalsIgnoreCase("201"))
							{
								Log.d("CardData", "sendToInsightlyCrm; SUCC: " + res[1], 5);
								insightlyAttachAllFiles(context, password, res[1], save_lead);
								return true;
							}
						}
					}
				}
				// res[0] holds the HTTP status as text; a non-numeric value throws here and lands
				// in the catch, which only logs.
				ErrorLog.set(Integer.parseInt(res[0]), "", res[1], false, ErrorLog.TypeTask.SAVE);
			}
		} catch (Exception e)
		{
			// If res is still null when the exception is thrown, building this message throws
			// again and the exception leaves the method.
			Log.e("CardData", "sendToInsightlyCrm; Error code: " + res[0] + "; message: " + res[1]);
		}
		return false;
	}

	/**
	 * Uploads each file listed in the "Attach" field to the created lead or contact. Failures are
	 * only logged and never change the result of the send.
	 */
	private void insightlyAttachAllFiles(Context context, String password, String json, boolean save_lead)
	{
		try
		{
			String noteMap = getField("Attach", 0);
			if (!TextUtils.isEmpty(noteMap))
			{
				JSONObject j = new JSONObject(json);
				long contactId = -1;
				// The id key depends on the record type: LEAD_ID for leads, CONTACT_ID for
				// contacts. Without an id nothing is uploaded.
				if (save_lead)
					contactId = j.optLong("LEAD_ID", -1);
				else
					contactId = j.optLong("CONTACT_ID", -1);
				boolean res = j.optBoolean("success", false);
				if (contactId != -1)
				{
					String uploadFilPath = "";
					String targetFileName = "card.";
					// From here on json holds only the numeric record id, which
					// insightlyAttachFiles puts into the URL path.
					json = "" + contactId;
					JSONArray ja = new JSONArray(noteMap);
					if (ja.length() > 0)
					{
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject jSub = ja.getJSONObject(i);
							if (jSub == null)
							{
								Log.e("CardData", "insightlyAttachAllFiles; attach file null json: item " + i);
							}
							else
							{
								uploadFilPath = jSub.optString("filePath");
								targetFileName = String.format("%s_%d.", jSub.optString("cardNote"), i);
								insightlyAttachFiles(context, password, uploadFilPath, json, save_lead);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			Log.e("CardData", "insightlyAttachAllFiles; E56: " + e.getMessage());
		}
	}

	private boolean insightlyAttachFiles(Context context, String password, String uploadFilPath, String json,
			boolean save_lead) throws Exception
	{
		String sendDataTo = "Leads/";
		if (!save_lead)
			sendDataTo = "Contacts/";

		String url = "https://api.insight.ly/v2.2/" + sendDataTo + json + "/FileAttachments";
		Log.d("CardData", "insightlyAttachFiles; url = " + url, 5);
		try
		{
			RestClient client = new RestClient(url);
			client.addHeader("Content-Type", "application/json;charset=UTF-8");

			// The password string is Base64-encoded as it stands and sent as the Basic
			// credentials. NO_WRAP keeps line breaks out of the header value.
			String base64EncodedCredentials = android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.NO_WRAP);
			client.addHeader("Authorization", "Basic " + base64EncodedCredentials);

			
			client.addMultipartFilePart("file", uploadFilPath);
			
			client.execute(RestClient.POST_MULTIPART_METHOD);
			String response = client.getResponse();
			int respCode = client.getResponseCode();
			Log.d("CardData", "insightlyAttachFiles; response = " + response + " code = " + respCode, 5);
			
			// Only 201 Created counts as success; a 200 returns false.
			return respCode == HttpURLConnection.HTTP_CREATED;
		} catch (Exception e)
		{
			Log.e("CardData", "insightlyAttachFiles; E: " + e.getMessage());
			return false;
		}
	}

	// ------------------------------------- HIGRISE CRM -----------------------------------

	private void addItemToXmlForHighriseCrm(Document document, Element node, String FieldName, String value) throws Exception
	{
		// The element is added even when value is empty, so callers that must skip empty values
		// check before calling.
		Element fl = document.createElement(FieldName);
		if (!TextUtils.isEmpty(value))
			fl.appendChild(document.createTextNode(value));
		node.appendChild(fl);
	}

	private void addItemExToXmlForHighriseCrm(Document document, Element RootNode,
			String SubNodeName, String CategoryFieldName, String Category, String FieldName, String value) throws Exception
	{
		Element ItemNode = document.createElement(SubNodeName);
		RootNode.appendChild(ItemNode);
		addItemToXmlForHighriseCrm(document, ItemNode,
				CategoryFieldName, Category);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldName, value);
	}

	private void addItemEx2ToXmlForHighriseCrm(Document document, Element RootNode,
			String SubNodeName, String CategoryFieldName, String Category, String FieldName, String value, String FieldNameAdd, String valueAdd) throws Exception
	{
		Element ItemNode = document.createElement(SubNodeName);
		RootNode.appendChild(ItemNode);
		addItemToXmlForHighriseCrm(document, ItemNode,
				CategoryFieldName, Category);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldName, value);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldNameAdd, valueAdd);
	}

	private boolean sendToHighriseCrm(Context context, String userName, String password, String baseURL) throws Exception
	{
		// A length mismatch would put a value under the wrong element or go out of bounds, so the
		// send stops before any network call.
		if (bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length");
			return false;
		}
		if (bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length");
			return false;
		}
		if (bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length");
			return false;
		}
		
		String sessionid = Crm.highriseCrmLogin(context, userName, password, baseURL, false);
		if (TextUtils.isEmpty(sessionid))
			return false;
		
		Log.d("CardData", "sendToHighriseCrm; sessionid received", 5);

		String XML = "";
		try
		{
			// Creates the DOM - XML document
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			
			// Creates the root element and adds it to the document
			Element root = doc.createElement("person");
			doc.appendChild(root);
			
			// Adds the main person fields to the XML
			for (int i=0; i < bcrFieldsForHighriseCrmMain.length; i++)
			{
				String value = getField(bcrFieldsForHighriseCrmMain[i], 0);
				if (bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase(("Description")))
				{
					for (int j=0; j < bcrFieldsForHighriseCustomCrm.length; j++)
					{
						String value_ex = getField(bcrFieldsForHighriseCustomCrm[j], 0);
						if (!TextUtils.isEmpty(value_ex))
						{
							// Example: department Sales and source Expo append "Department: Sales;
							// \rSource: Expo; \r" after the description.
							value += crmFieldsForHighriseCustomCrm[j] + ": " + value_ex + "; \r";
						}
					}
				}
				else if ((bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase("linkedin")) && (!TextUtils.isEmpty(value)))
				{
					// A bare handle is turned into a full profile URL; a value that already
					// contains linkedin.com is kept as it is.
					if (!value.contains("linkedin.com"))
						value = "http://www.linkedin.com/in/" + value;
				}
					
				if (!TextUtils.isEmpty(value))
					addItemToXmlForHighriseCrm(doc, root, crmFieldsForHighriseCrmMain[i], value);
			}
			
			// Adds contact data nested within Contact

			Element contact_data = doc.createElement("contact-data");
			Element email_addresses = null;
			Element phone_numbers = null;
			Element web_addresses = null;
			Element instant_messengers = null;
			Element twitter_accounts = null;
			Element addresses = null;
			Element address = null;
			root.appendChild(contact_data);

			// Adds all contact data fields
			for (int i=0; i < bcrFieldsForHighriseEmailsCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseEmailsCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (email_addresses == null)
					{
						email_addresses = doc.createElement("email-addresses");
						contact_data.appendChild(email_addresses);
					}

					// If the whole value is not an address, only the first space-separated token
					// is tried; a single token or a bad first token stops the whole send.
					if (!Utils.isEmailValid(value))
					{
						String[] aEmail = value.split(" ");
						if (aEmail.length <= 1)
						{
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
						if (!Utils.isEmailValid(aEmail[0]))
						{
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + aEmail[0], "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
						value = aEmail[0];
					}
					addItemExToXmlForHighriseCrm(doc, email_addresses,
							"email-address", "location",
							crmFieldsForHighriseEmailsCrm[i],
							"address", value);
				}
			}

			for (int i=0; i < bcrFieldsForHighrisePhonesCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighrisePhonesCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (phone_numbers == null)
					{
						phone_numbers = doc.createElement("phone-numbers");
						contact_data.appendChild(phone_numbers);
					}
					addItemExToXmlForHighriseCrm(doc, phone_numbers,
							"phone-number", "location",
							crmFieldsForHighrisePhonesCrm[i],
							"number", value);
				}
			}

			for (int i=0; i < bcrFieldsForHighriseWebCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseWebCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (web_addresses == null)
					{
						web_addresses = doc.createElement("web-addresses");
						contact_data.appendChild(web_addresses);
					}
					addItemExToXmlForHighriseCrm(doc, web_addresses,
							"web-address", "location",
							crmFieldsForHighriseWebCrm[i],
							"url", value);
				}
			}
			for (int i=0; i < bcrFieldsForHighriseMessengersCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseMessengersCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (instant_messengers == null)
					{
						instant_messengers = doc.createElement("instant-messengers");
						contact_data.appendChild(instant_messengers);
					}
					addItemEx2ToXmlForHighriseCrm(doc, instant_messengers,
							"instant-messenger", "location",
							crmFieldsForHighriseMessengersCrm[i],
							"address", value,
							"protocol", bcrFieldsForHighriseMessengersCrm[i]);
				}
			}
			for (int i=0; i < bcrFieldsForHighriseTwitterCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseTwitterCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (twitter_accounts == null)
					{
						twitter_accounts = doc.createElement("twitter-accounts");
						contact_data.appendChild(twitter_accounts);
					}
					addItemExToXmlForHighriseCrm(doc, twitter_accounts,
							"twitter-account", "location",
							crmFieldsForHighriseTwitterCrm[i],
							"username", value);
				}
			}
				
			for (int i=0; i < bcrFieldsForHighriseAddressesCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseAddressesCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					// All address parts go into one shared address element, made when the first
					// non-empty part is found.
					if (addresses == null)
					{
						addresses = doc.createElement("addresses");
						contact_data.appendChild(addresses);
						address = doc.createElement("address");
						addresses.appendChild(address);
					}

					addItemToXmlForHighriseCrm(doc, address,
							crmFieldsForHighriseAddressesCrm[i], value);
				}
			}
			// location is added only when some address part was set, so an address element never
			// appears without parts.
			if (address != null)
			{
				addItemToXmlForHighriseCrm(doc, address,
						"location", "Work");
			}

			// Converts the DOM document to string
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			XML = writer.toString();

			Log.d("CardData", "sendToHighriseCrm; XML = " + XML, 7);
			
		} catch (ParserConfigurationException e)
		{
			Log.e("CardData", "sendToHighriseCrm; E1: " + e.getMessage());
		} catch (TransformerException e)
		{
			Log.e("CardData", "sendToHighriseCrm; E2: " + e.getMessage());
		}
		
		String url = Crm.getHighriseCrmApiUrl(baseURL, "people.xml");
		
		// send to Crm
		RestClient client = new RestClient(url);
		client.addBaseAuthorization(sessionid, password);
		client.addHeader("Content-Type", "application/xml");

		client.setXML(XML);

		try
		{
			client.execute(RestClient.POST_XML_METHOD);
		} catch (Exception e)
		{
			Log.e("CardData", "sendToHighriseCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
			return false;
		}
		String response = client.getResponse();
		// Removes a leading byte-order mark so the logged and stored response starts with the text
		// itself.
		response = response.replaceFirst("\ufeff", "");
		Log.d("CardData", "sendToHighriseCrm; response = " + response + "; code - " + client.getResponseCode(), 5);
		boolean res = false;
		// Only 201 Created counts as success; any other code is written to the error log with the
		// response body.
		if (client.getResponseCode() == HttpURLConnection.HTTP_CREATED)
			res = true;
		else
			ErrorLog.set(client.getResponseCode(), "", "", response, false, ErrorLog.TypeTask.SAVE);
		return res;
	}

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

            client.execute(RestClient.POST_JSON_METHOD);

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

    /**
     * Save card info on CRM type SalesForce
     * 
     * @param context
     * @param login - CRM login
     * @param password - CRM password
     * @param crmSecureKey - CRM security key
     * @return - true - success
     */
	private boolean sendToSalesForceCrm(Context context, String login, String password, String crmSecureKey) throws Exception {
		
		boolean res = false;
		// The two field tables are matched by index: entry i of the app-side names corresponds to
		// entry i of the CRM names. If their lengths differ, the mapping cannot be trusted, so
		// nothing is sent.
		if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
			Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
			return res;
		}
			
		try {
			String tocken = "";
			if (Utils.isSalesForceNewAuthorize(context))
				tocken = Crm.getCrmKey(context);
			else
				tocken = Crm.salesForceCrmGetToken(context, login, password, crmSecureKey);
			
			String serviceUrl = Crm.getCrmUrl(context);	
			
			if (TextUtils.isEmpty(tocken))
			{
				return res;
			}
		
			Log.d("CardData", "sendToSalesForceCrm; token received", 5); 
					
			final boolean IS_LEAD_SAVE = Crm.isLeadNeedSave(context);
			String saveObjectTo = "lead";
			if (!IS_LEAD_SAVE) saveObjectTo = "contact";
			
			// Errors are cleared before the data is built so that ErrorLog reflects this attempt
			// only.
			ErrorLog.Clear();
			JSONObject	jsonData = getSalesForceDataJson(context, IS_LEAD_SAVE, tocken);		
			
			if (jsonData == null) return res;
				
			// If the authorization flow is being launched, the save is abandoned before anything
			// is sent.
			if (Utils.isLaunchAuthorize(context)) return false;
			
			// update token - for prevent work with obsolete
			if (!IS_LEAD_SAVE) {
				if (Utils.isSalesForceNewAuthorize(context))
					tocken = Crm.getCrmKey(context);
				else
					tocken = Crm.salesForceCrmGetToken(context, login, password, crmSecureKey);
							
				if (TextUtils.isEmpty(tocken))
				{
					return res;
				}
			}
			
			// get description for add attach info
			String descr = jsonData.optString("Description");
			
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(serviceUrl, String.format("%ssobjects/%s/", "services/data/v20.0/", saveObjectTo));			 										
			Log.d("CardData", "sendToSalesForceCrm; url = " + saveUrl + "; jsonData = "+jsonData.toString(), 5);
						
            ErrorLog.Clear();                     
            String	dataRes[] = salesforceRequest(context, tocken, saveUrl , 3, jsonData.toString(), true);
			if (dataRes == null) return res;
			
        	// An unparseable code becomes 0, which is handled like any other failure.
        	int responseCode = Utils.strToInt(dataRes[0], 0);
            String result = dataRes[1];
            
            if (responseCode == 201)
            {
            	if (result == null) return res;
                JSONObject jsondata = new JSONObject(result);
                // getBoolean throws if "success" is missing. That exception is caught by the outer
                // handler, which returns false.
                if (jsondata.getBoolean("success"))
                {
                	if (arrExcludeSalesForceFld != null) {
                		Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);
                	}
                	res = true;
                	String contId = jsondata.optString("id");
                	if (contId == null) return false;
                	// The reminder and campaign steps are done after the object exists, because
                	// both need its id. Their failures are only logged and do not change the
                	// result.
                	if (Utils.isRemainder(context))
                		remindSalesForceCreate(context, tocken, contId);
                	if (Utils.isCampaign(context))
                		addContactToCampaign(context, tocken, contId, IS_LEAD_SAVE);                		                		
                	// Attach holds a JSON array of {filePath, cardNote} items. Each item gets a
                	// crm_path filled in below.
                	String attach = getField("Attach",0);
                	if (!TextUtils.isEmpty(attach)) {
                		try {
                			JSONArray ja = new JSONArray(attach);
                			boolean attachSucc = false;
                			if (ja.length() > 0) {
	                			for (int i = 0; i < ja.length(); i++) {
	                				JSONObject jo = ja.getJSONObject(i);
	                		    	if (jo == null) {
	                		    		Log.e("CardData", "sendToSalesForceCrm; attach file null json: item "+ i);
	                			    	continue;
	                		    	}
	                		    	String sourceFileName = jo.optString("filePath");
	                		    	// The item index keeps names unique within one card. The
	                		    	// extension of the source file is appended later when the
	                		    	// attachment name is set.
	                		    	String destFileName = String.format("%s_%d.", jo.optString("cardNote"), i);
	                		    	String savedPath = salesForceAttachFiles(context, tocken, sourceFileName, destFileName, contId, IS_LEAD_SAVE);
	                		    	if (TextUtils.isEmpty(savedPath)) {
	                		    		Log.e("CardData", "sendToSalesForceCrm; attach file Error item "+ i);	                		    		
	                		    		// The empty crm_path is what makes getPartDescrAboutAttach
	                		    		// skip this item.
	                		    		jo.put("crm_path", "");
	                		    		showToastAttachError(context);
	                		    		continue;
	                		    	}
	                		    	attachSucc = true;
	                		    	jo.put("crm_path", savedPath);
	                			}
                			}
                			// The description is rewritten only when at least one attachment was
                			// stored.
                			if (attachSucc) {
                				String newPartDescr = getPartDescrAboutAttach(ja);
		                		if (!salesforceUpdateDescription(context, tocken, contId, newPartDescr, IS_LEAD_SAVE, descr)) {
		                			Log.e("CardData", "sendToSalesForceCrm attach descr update Er");                			
		                		}
                			}
                		}
                		catch (Exception ee) {
                			Log.e("CardData", "sendToSalesForceCrm; E56: "+ee.getMessage());
                		}
                	}                		
                }			                			
                else
                {
                    JSONObject jsonObject = jsondata.getJSONObject("error");                                    
                    String message = jsonObject.optString("message");
                    String errorCode = jsonObject.optString("code");
                    ErrorLog.set(responseCode, errorCode, message, false, ErrorLog.TypeTask.SAVE);                    
		            Log.e("CardData", "sendToSalesForceCrm; Error code: " + errorCode + "; message: " + message, 5);                    
                }
            }
            else{             	
            	// On an expired session with the newer authorization, one new token is requested.
            	// If none comes back, the save stops. Otherwise the whole save is repeated from
            	// the start, including rebuilding the JSON.
            	if (Utils.isSalesForceNewAuthorize(context) && (responseCode == 401) 
            			&& (result.contains("INVALID_SESSION_ID"))) {
            		// get key - if not success do not repeat send
            		tocken = Crm.salesForceCrmGetTokenNew(context, crmSecureKey);
            		if (TextUtils.isEmpty(tocken)) return false;
            		return sendToSalesForceCrm(context, login, password, crmSecureKey);
            	}
            	
            	try {
            		JSONArray ja = new JSONArray(result);
                	JSONObject jo = ja.getJSONObject(0);
                	if (jo == null) throw new Exception("Error read JObject!");
                	String errorCode = jo.optString("errorCode", ""); // "INVALID_FIELD"
                	if (TextUtils.isEmpty(errorCode)) throw new Exception("Error read errorCode");                	                    		
                	String message = jo.optString("message", ""); // "("No such column 'Eee63663' on entity 'Lead'. ..."
                	if (TextUtils.isEmpty(message)) throw new Exception("Error read message");	                	                		                	
                	// For an INVALID_FIELD error, the field name is pulled out of the quoted part
                	// of the message and the whole save is re-sent without that field. The
                	// recursion ends because addFieldToExcludeArrSalesForce returns false for a
                	// duplicate or once the list is full. In that case the error is logged and the
                	// save fails.
                	if ((responseCode == 400) && errorCode.equalsIgnoreCase("INVALID_FIELD")) {
            			// get field name
            			String field = Utils.hidePartStr(message, "(.*\\')(\\w+)\\'.*$", 1,"").trim();            			            			
            			if (!TextUtils.isEmpty(field)) {            				            				
            				if (!addFieldToExcludeArrSalesForce(field)) {
								ErrorLog.set(responseCode, errorCode, message, true, ErrorLog.TypeTask.SAVE);
								return false;
							}            				
							return sendToSalesForceCrm(context, login, password, crmSecureKey);
            			}
            		}
                	// Errors other than a recoverable INVALID_FIELD are turned into a readable
                	// code, message and flag for ErrorLog. The third value is the text "true" or
                	// "false".
                	String[] smErr = Utils.getSmartDescriptionError(context, "salesforcecrm", responseCode, errorCode, message);
                	ErrorLog.set(responseCode, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                	return false;
            			
            	} catch (Exception eee) {
            		ErrorLog.set(responseCode, "", eee.getMessage(), false, ErrorLog.TypeTask.SAVE);
	            	Log.e("CardData", String.format("sendToSalesForceCrm; Error code: %d; message: %s", responseCode, eee.getMessage()));
            	}
            	return res;
            }                        
        }
        catch (Exception e)
        {        
        	Log.e("CardData", String.format("sendToSalesForceCrm; E: %s", e.getMessage()));
            return res;
        }
		
        return res;        
    }
    
    /**
     * Build description part about attach
     * 
     * @param forAttach - array attach files
     * @return
     */
    private String getPartDescrAboutAttach(JSONArray forAttach) {
    	String newPartDescr = "";
    	try {
	    	String predGroup = "";
	    	for (int i = 0; i < forAttach.length(); i++) {
				JSONObject jo = forAttach.getJSONObject(i);				
				if (jo == null) continue;
				String path = jo.optString("crm_path");
				// Items whose upload failed have an empty crm_path and are left out of the text.
				if (TextUtils.isEmpty(path)) continue;
				// Attachments are grouped by cardNote, but only consecutive items are merged. For
				// example, items (A,u1),(A,u2),(B,u3) give "A: u1, u2;\rB: u3". A later A after B
				// starts a new "A:" entry.
				String group = jo.optString("cardNote");				
				if (group.equalsIgnoreCase(predGroup)) 
					// the same group
					newPartDescr = String.format("%s, %s", newPartDescr, path);
				else {
					// new group
					String delim = (TextUtils.isEmpty(newPartDescr)) ? "" : ";\r";
					newPartDescr = String.format("%s%s%s: %s", newPartDescr, delim, group, path);
					predGroup = group;
				}
			}
    	} catch (Exception e) {
    		Log.e("CardData", String.format("getPartDescrAboutAttach; E: %s", e.getMessage()));
    		// Any parse error drops the whole summary rather than returning part of it.
    		newPartDescr = "";
    	}
    	
		return newPartDescr;		
	}

    /**
     *  attach file - it save file to the CRM servis 
     *  create Attachment object and link it to the contact    
     * 
     * @param context    - Context
     * @param tocken      - Salesforce user access tocken
     * @param inFileName - input file
     * @param outFileName - result file name
     * @param contactId   - Salesforce obj id
     * @return - attachment url or "" on error
     */	
	private String salesForceAttachFiles(Context context,
										 String tocken,
										 String inFileName,
										 String outFileName,
										 String contactId,
										 boolean isLead) {
			
		final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/"; 
		final String SF_BASE_SALES_FORCE 	= "sobjects/"; 
		
		final String ATTACH_GROUP 			= "Attachment";
		
		// Returns "" for a missing token or an empty file. An empty result is what the caller
		// takes as a failed attachment.
		if (TextUtils.isEmpty(tocken)) return "";
		
		String encodePhoto = Utils.fileToBase64(inFileName);
		if (TextUtils.isEmpty(encodePhoto)) return "";
		
		JSONObject jsonData = new JSONObject();		
		try {
			jsonData.put("ParentId", contactId);
			jsonData.put("Name", outFileName+Utils.getFileExt(inFileName));			
			jsonData.put("body", encodePhoto);
						
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
					URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE+ATTACH_GROUP+"/");
			Log.d("CardData", "addFileToContactInSalesForceCrm; url = "+saveUrl, 5);
			
			String dataRes[] = salesforceRequest(context, tocken, saveUrl , 3, jsonData.toString(), true);
			if (dataRes == null) return "";
						 
			int responseCode = Utils.strToInt(dataRes[0], 0);
            String result = dataRes[1];
            
            if (responseCode == 201){
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                	String attachment_id = jsonObject.getString("id");                	
                	// The returned path is built from the CRM url and the new attachment id. It is
                	// this path that ends up in the description.
                	String attachmentUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), attachment_id);
                	Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url = "+attachmentUrl, 2);
                	return attachmentUrl;
                	
                }
            }
		}
		catch (Exception e)
        {
	    	Log.e("CardData", String.format("addFileToContactInSalesForceCrm; E: %s", e.getMessage()));
        }
		
		return "";
	}
		
    /**
     * Update Description
     * @return true - updated
     */
    public boolean salesforceUpdateDescription(Context context,
    										   String tocken,
    									 	   String contactId,
    									 	   String addInfo,
    									 	   boolean isLead,
    									 	   String description) throws JSONException
    {
		if (TextUtils.isEmpty(tocken)) return false;

	    final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/";
	    final String SF_BASE_SALES_FORCE 	= "sobjects/";
	    
	    String objGroup = "contact";
	    if (isLead) objGroup = "lead";
	    
	    String updateUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
				String.format("%s%s/", URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE, objGroup+"/"+contactId));
	    JSONObject jsonObject = new JSONObject();
	    // The new Description is the original text, a "\r", then the attachment summary.
	    jsonObject.put("Description",description+"\r"+addInfo);

	    
	    Log.d("CardData", "salesforceUpdateDescription; url = "+updateUrl, 5);	    
	    Log.d("CardData", "salesforceUpdateDescription; new path = "+addInfo, 5);
	    
		// PATCH is sent as POST with the _HttpMethod override param
	    RestClient client = new RestClient(updateUrl);
	    client.setEnableTLS_1_1(true);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", "Bearer "+tocken);
        client.addParam("_HttpMethod", "PATCH");		
		client.setJSON(jsonObject);			
		try{	       
			client.execute(RestClient.POST_JSON_METHOD);
		} catch (Exception e) {
			Log.e("CardData", "salesforceUpdateDescription; E: "+e.getMessage());
			return false;
		}
		
	    Log.d("CardData", "salesforceUpdateDescription; code - "+client.getResponseCode(), 5);
	    	    
	    // Only 204 (no content) counts as a successful update. Any other code, including other 2xx
	    // codes, returns false.
	    if (client.getResponseCode() == 204) {	        
    		return true;
    	}
    	else {
    		return false;
    	}
    }
	
	// ###  REMAINDER part ###
	
	/**
	 * Create remainder task SalesForce
	 * 
	 * @param context   - runner
	 * @param accessKey - key
	 * @param idContact - lead or contact obj id
	 */
	private void remindSalesForceCreate(Context context, String accessKey, String idContact) {
		try {			
			JSONObject js = new JSONObject();
			// requested elements		
		    js.put("Priority", "Normal");
		    js.put("Status", "Not started");
		    String descr = Crm.getPrefsByKey(context, "remind_descr");
		    if (!TextUtils.isEmpty(descr))
		    	js.put("Description", descr);
		    js.put("WhoId", idContact);
		    js.put("Subject", context.getString(R.string.remind_subj));
		    js.put("IsReminderSet", true);
			// set current date + delta
		    final Calendar c = Calendar.getInstance();
            int minuts = Crm.getIntPrefsByKey(context, "remind_task_value");                        
            if (minuts < 0) minuts = 0;
            // The 60L forces long arithmetic. For example, 30 minutes gives 30*60*1000 = 1,800,000
            // ms. Negative settings are treated as 0, so the reminder falls at the current time.
            long mSecondsRemind = minuts*60L*1000L; // - minute                     
            long t = c.getTimeInMillis()+mSecondsRemind; 
		    
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		    
		    // Date format - yyyy-MM-ddTHH:mm:ss (UTC)
	        js.put("ReminderDateTime", sdf.format(new Date(t)).replaceAll("[\\s]", "T"));	        
	        // The trailing " HH:mm:ss" part is removed, leaving only the date.
	        js.put("ActivityDate", sdf.format(new Date(t)).replaceAll("(\\s\\S+)$", ""));
		    					
           String saveUrl = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "task"));

           Log.d("CardData", "remindSalesForceCreate; url = " + saveUrl + "; jsonData = " + js.toString(), 5);
           
		   salesforceRequest(context, accessKey, saveUrl , 3, js.toString(), true);		   
		}
		catch (Exception e) {
			Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
		}		
	}
	
	// ### CAMPAIGN part ###
	
	
	/**
	 * add contact to Campaign
	 * 
	 * @param context   - runner
	 * @param accessKey - key
	 * @param idContact - lead or contact obj id
	 */
	private void addContactToCampaign(Context context, String accessKey, String idContact, boolean isLead) {
		// Does nothing when there is no token or no campaign id is stored.
		if (TextUtils.isEmpty(accessKey)) return;		
		
		String campaignId = Crm.getTmp2Value(context, "campaign_id");
		if (TextUtils.isEmpty(campaignId)) return;
		
		JSONObject jo = new JSONObject();		
		try {
			jo.put("CampaignId", campaignId);
			// The member is linked through LeadId or ContactId, depending on which kind of object
			// was just created.
			if (isLead) jo.put("LeadId", idContact);
			else
				jo.put("ContactId", idContact);
			jo.put("Status", "Sent");
			

			final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/";
			final String SF_BASE_SALES_FORCE 	= "sobjects/"; 
						
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
					String.format("%s%s/", URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE, "CampaignMember"));
			
			Log.d("CardData", "addContactToCampaign; url = "+saveUrl+"; jsonData = "+jo.toString(), 5);
			salesforceRequest(context, accessKey, saveUrl , 3, jo.toString(), true);
		}
		catch (Exception e)
        {
	    	Log.e("CardData", String.format("addContactToCampaign; E %s", e.getMessage()));
        }
	}
	
	/**
	 * Returns true only when the field was actually added. It returns false for an empty name, a
	 * name already present (case-insensitive), or a list already longer than 10. Because of that
	 * check, the list can reach at most 11 entries.
	 */
	private boolean addFieldToExcludeArrSalesForce(String field) {
		boolean res = false;
		if (TextUtils.isEmpty(field)) return res;
		// first time
		if (arrExcludeSalesForceFld == null) {
			arrExcludeSalesForceFld = new String[] {field};
			res = true;
		} else {
			// check on max
			if (arrExcludeSalesForceFld.length > 10) return res;
			// check on duplicate
			for (int i = 0; i < arrExcludeSalesForceFld.length; i++)
				if (field.equalsIgnoreCase(arrExcludeSalesForceFld[i])) return res;
			
			// The array is grown by one on each add, so it always has exactly as many slots as it
			// has names.
			int count = arrExcludeSalesForceFld.length;			
			// add item
			String aa[] = new String[count+1];
			System.arraycopy(arrExcludeSalesForceFld, 0, aa, 0, count);
			aa[count] = field;
			arrExcludeSalesForceFld = new String[count+1];
			System.arraycopy(aa, 0, arrExcludeSalesForceFld, 0, count+1);			
			res = true;
		}
		
		return res;
	}
			
	/**
	 * unified request to SFDC
	 * 
	 * @param context
	 * @param token
	 * @param url
	 * @param method
	 * @param json
	 * @param tryAgain
	 * @return String[] { [0] - http code/ [1] - response}
	 */
	private String[] salesforceRequest(Context context,
			 		   					String token,
			 		   					String url,
			 		   					int method,
			 		   					String json,
			 		   					boolean tryAgain) {
		String[] res = null;
		
		try {
			RestClient client = new RestClient(url);
			client.setEnableTLS_1_1(true);
	        client.addHeader("Content-Type", "application/json");
	        client.addHeader("Authorization", "Bearer "+token);
	        client.addHeader("accept-charset", "UTF-8");
    	    
    	    if (!TextUtils.isEmpty(json)) {
    	    	JSONObject jo = new JSONObject(json);
    	    	// A body carrying "isParam": true is not sent as JSON. Its params array is turned
    	    	// into key/value request parameters instead, and pairs with an empty key or value
    	    	// are dropped.
    	    	boolean isParams = jo.optBoolean("isParam", false); // flag of param list
    	    	if (isParams) {
    	    		JSONArray ja = jo.getJSONArray("params");
    	    		if (ja != null) {
    	    			for (int i = 0; i < ja.length(); i++) {
    	    				jo = ja.optJSONObject(i);
    	    				if (jo != null) {
    	    					String key = jo.optString("key");
    	    					String val = jo.optString("value");
    	    					if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
    	    						client.addParam(key, val);
    	    				} 
    	    			}
    	    		}    	    		
    	    	} else client.setJSON(json);
    	    }
	        
	        try{	       
				client.execute(method);
			} catch (Exception e) {
				Log.e("CardData", "salesforceRequest; E: "+e.getMessage());
				return res;
			}
			
			int responseCode = client.getResponseCode();
            String result = client.getResponse();
			Log.d("CardData", "salesforceRequest; result "+ responseCode + ";  "+result, 5);
			
			// tryAgain is passed as false on the repeat call, so each request refreshes the token
			// at most once.
			if (Utils.isSalesForceNewAuthorize(context) && 
					(responseCode == 401) &&
					(result.contains("INVALID_SESSION_ID")) && tryAgain) 
			{
				// get key - if not success return current response
				token = Crm.salesForceCrmGetTokenNew(context, Crm.getCrmSecurityKey(context));
				if (!TextUtils.isEmpty(token))
					return salesforceRequest(context, token, url, method, json, false);				
        	}
    		
    		// The HTTP code is returned as text in slot 0. Callers parse it back with strToInt or
    		// compare it against strings such as "200" and "201".
    		res = new String[] {"" + responseCode, result};
    		
		} catch (Exception e) {
			Log.e("CardData", "salesforceRequest; E1: "+e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * The backslash must stay first in this list. Otherwise the backslashes added while escaping
	 * the later characters would themselves be escaped again. For example, "a-b(c)" becomes
	 * "a\-b\(c\)".
	 */
	private String corectionStringForSearch(String string) {
		final char[] c = new char[] {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')',
				'^', '~', '*', ':', '"', '\'', '+', '-'};
		if (!TextUtils.isEmpty(string)) {
			for (char b : c)
				string = corectionStrOnChar(string, b);
		}			
		
		return string;
	}
	
	/**
	 * Recurses on the rest of the string, so every occurrence of c is escaped, not just the first.
	 */
	private String corectionStrOnChar(String string,char c) {
		int idx = string.indexOf(c);
				
		if (idx >= 0) {
			string = String.format("%s\\%s%s", string.substring(0, idx), c, 
					corectionStrOnChar(string.substring(idx+1, string.length()), c));			
		}
		
		return string;
	}
	/**
	 * search Salesforce Account id by company
	 * 
	 * @param	context
	 * @param company - name
	 * @param accessKey
	 * @return  null -error/  "" - not found/  id- found
	 */
	private String searchSalesForceAccountId(Context context,
			 								 String company,
			 								 String accessKey) {
		try {			
			String s = corectionStringForSearch(company);
			// The escaped company name goes inside the braces of the search text, which is why
			// braces and the other special characters are escaped first.
			String param = "FIND {"+s+"} IN Name Fields RETURNING account(id,Name)";
			
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put("value", param);
			jo.put("key", "q");
			ja.put(0, jo);
			
		    jo = new JSONObject();
		    jo.put("isParam", true);
		    jo.put("params", ja);
		   			    
		    String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssearch/", "services/data/v20.0/"));
		    
            Log.d("CardData", "searchSalesForceAccountId; url " + url + ";  company - " + s);    
            
            String[] res = salesforceRequest(context, accessKey, url , 1, jo.toString(), true);
            if (res == null) return "";
            
            if ("200".equalsIgnoreCase(res[0])) {
            	JSONArray ja1 = new JSONArray(res[1]);
            	if (ja1.length() == 0) return "";
            	for (int i=0;i < ja1.length();i++) {
            		JSONObject jo2 = (JSONObject)ja1.get(i);
            		String company1 = jo2.getString("Name");
            		// The search can return partial matches. Only an exact, case-insensitive match
            		// of the name is taken as the account.
            		if (company.equalsIgnoreCase(company1)) return jo2.optString("Id");
            	}
            	return "";
            }		    
			
		}
		catch (Exception e) {
			Log.e("CardData", String.format("searchSalesForceAccountId; E %s", e.getMessage()));
		}
		
		// Null means the search failed, as opposed to "" (nothing matched). getSalesForceAccountId
		// relies on that difference to decide whether to create an account.
		return null;
	}
	
	/**
	 * create account - by company name (SalesForce)
	 * 
	 * @param company - name
	 * @return - null - not success / id 	 
	 */
	private String addSalesForceAccount(Context context,
			 							String company,
			 							String accessKey) {
		try {					
		    String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "account"));
		    JSONObject json = new JSONObject().put("name", company);

            Log.d("CardData", "addSalesForceAccount; url = " + url + "; jsonData = " + json.toString(), 5);
                
            String[] res = salesforceRequest(context, accessKey, url , 3, json.toString(), true);
            // A request failure returns "". Other failures return null.
            if (res == null) return "";
            
            if ("201".equalsIgnoreCase(res[0])) {
            	JSONObject jo = new JSONObject(res[1]);
            	boolean succ = jo.optBoolean("success");
            	if (succ) return jo.getString("id");
            }            
			
		}
		catch (Exception e) {
			Log.e("CardData", String.format("addSalesForceAccount; E %s", e.getMessage()));
		}
		
		return null;
	}
	
	/**
	 * get account - by company name (SalesForce)
	 * 
	 * @param company - name
	 * @return - null - not success / id 	 
	 */
	private String getSalesForceAccountId(Context context,
			 							  String company,
			 							  String accessKey) {
		String accId = "";
		// A blank company returns "" without any request. A null company would throw here.
		if (TextUtils.isEmpty(company.trim())) return accId;
		
		// found name
		accId = searchSalesForceAccountId(context, company, accessKey);
		// On a search error no account is created, so a failed search cannot lead to a duplicate
		// account.
		if (accId == null) return null;
		
		if (!TextUtils.isEmpty(accId)) {
			Log.d("CardData", String.format("getSalesForceAccountId found Id - %s", accId));
			return accId;	
		}
		
		// if not - create
		accId = addSalesForceAccount(context, company, accessKey);
		
		return accId;
	}

	/*
	- Build the Salesforce lead or contact JSON from the card fields; null on error
	*/

	private JSONObject getSalesForceDataJson(Context context, boolean isLeadSave, String token)
	{
		Log.d("CardData", "getSalesForceDataJson; ", 5);

		boolean isExcludeFld = false;
		if (arrExcludeSalesForceFld != null) {
			isExcludeFld = true;
		}

		String addEmails = "";
		String blockFields = "";

		String midlName = "", division = "";

		JSONObject json = new JSONObject();

		try {

			// bcrFieldsForSalesForceCrm and crmFieldsForSalesForceCrm are matched by index, so
			// both arrays must keep the same length and order. MiddleName comes before FirstName,
			// so the middle name is already held when the first name is read.
			for (int fieldIndex = 0; fieldIndex < bcrFieldsForSalesForceCrm.length; fieldIndex ++) {

				String value = getField(bcrFieldsForSalesForceCrm[fieldIndex], 0);

				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("MiddleName")) {
					midlName = value;
					continue;
				}
				// For leads the department is held back and added to JobPosition later, which
				// works only because JobDepartment comes before JobPosition in the array.
				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("JobDepartment") && isLeadSave) {
					division = value;
					continue;
				}
				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName) ) {
					value = String.format("%s %s", value, midlName).trim();
				}

				if (isLeadSave && bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("JobPosition") ) {
					// append the department to the position

					if (!TextUtils.isEmpty(division)) {
						value = String.format("%s (%s)", value, division).trim();
					}
				}

				// crmFld may be renamed for contacts below, but the Email and Description checks
				// read the original array entry, so they still match after a Mailing prefix.
				String crmFld = crmFieldsForSalesForceCrm[fieldIndex];

				// Empty fields are skipped entirely, so an empty card value never overwrites
				// anything in the CRM.
				if (TextUtils.isEmpty(value)) {
					continue;
				}

				if (!isLeadSave) {
					// Contact fields set
					if (crmFld.equalsIgnoreCase("Status") || crmFld.equalsIgnoreCase("Website") ||
							crmFld.equalsIgnoreCase("Latitude") || crmFld.equalsIgnoreCase("Longitude")) {
						continue;
					}

					if (crmFld.equalsIgnoreCase("Company")) {

						// The characters ! { } ( ) : % ^ and - are removed before the account
						// lookup. For example, "Acme (UK) - Ltd" becomes "Acme UK  Ltd" after
						// trimming.
						value = value.replaceAll("[!{}():%^-]", "").trim();

						if (!TextUtils.isEmpty(value)) {
							// Look up the account id in Salesforce
							String accountId = getSalesForceAccountId(context, value, token);
							if (!TextUtils.isEmpty(accountId)) {

								json.put("accountid", accountId);
							}
						}
						// A contact never sends Company as a field. Only the account id is sent,
						// and only if the lookup finds one.
						continue;
					}

					if (crmFld.equalsIgnoreCase("Street") || crmFld.equalsIgnoreCase("City") || crmFld.equalsIgnoreCase("State") ||
							crmFld.equalsIgnoreCase("Country") || crmFld.equalsIgnoreCase("PostalCode")) {
						// Contact address fields use the Mailing prefix, so "City" is sent as
						// "MailingCity".
						crmFld = "Mailing" + crmFld;
					}
				}

				// Email comes before Description in the array, so extra addresses are known by the
				// time Description is built. Only the first address is sent in the Email field.
				if (crmFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("Email") ) {
					if (!Utils.isEmailValid(value)) {
						String[] sa = Utils.getEmailsArrFromLine(value);
						if (sa == null) {
							// If no address can be taken from the line, the whole save is
							// abandoned and null is returned.
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value,
									"", true, ErrorLog.TypeTask.SAVE);
							return null;
						}
						value = sa[0];
						if (sa.length > 1) {
							addEmails = context.getString(R.string.additional_email) + " ";
							for (int i = 1; i < sa.length; i ++) {
								addEmails += sa[i] + "; ";
							}
						}
					}
				}

				// Only excluded fields that come before Description in the array reach blockFields
				// here. The excluded fields after it (Status, Latitude, Longitude) are gathered
				// but never sent.
				if (crmFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("Description")) {
					if (!TextUtils.isEmpty(addEmails)) {
						value = addEmails + "\r" + value;
					}
					if (!TextUtils.isEmpty(blockFields)) {
						value = value + "\r" + blockFields;
					}
				}

				// The exclude list is checked against the renamed field, so it must name contact
				// address fields with the Mailing prefix.
				if (isExcludeFld) {

					if (!foundFieldInExcludeSalesForce(crmFld)) {
						json.put(crmFld, value);
					} else {
						blockFields = String.format("%s%s:%s\r", blockFields, crmFld, value);
					}
				} else {
					json.put(crmFld, value);
				}
			}

			if (isLeadSave) {
				// A lead always gets this fixed status and any card value for Status is replaced.
				// Because the put happens after the loop, it also bypasses the exclude list.
				json.put("Status", "Open - Not Contacted");
			}
		} catch (Exception e) {

			String message = "Create JSON  error ";
			Log.e("CardData", message + e.getMessage());
			ErrorLog.set(0, message + e.getMessage(), "",false, ErrorLog.TypeTask.SAVE);
			json = null;
		}

		return json;
	}

	/**
	 * Only call this when arrExcludeSalesForceFld is not null. The comparison ignores case.
	 */
	private boolean foundFieldInExcludeSalesForce(String field) {
		boolean find = false;

		for (int i =0; i <  arrExcludeSalesForceFld.length; i ++) {

			if (field.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
				find = true;
				Log.d("CardData", "Exclude field - " + field, 5);
				break;
			}
		}
		return find;
	}

	private boolean sendToBpmOnlineCrm(Context context, String userName, String password, String baseURL) throws Exception {

		String[] res = null;

		try {
			boolean isLeadSave = Crm.isLeadNeedSave(context);

			Log.d("CardData", "sendToBpmOnlineCrm; isLeadSave: " + isLeadSave);

			if (isLeadSave) {
				res = bpmAddLead(context, password, true);
			} else {
				res = bpmAddContact(context, password, true);
			}

			if (res == null) {
				return false;
			}

			// Only 201 (created) counts as success. Any other code is logged with its number, so
			// res[0] must be numeric or parseInt throws into the catch below.
			if ("201".equalsIgnoreCase(res[0])) {

				String contactId = new JSONObject(res[1]).optJSONObject("d").optString("Id");
				Log.d("CardData", "sendToBpmOnlineCrm; contactId: " + contactId);

				// When the response has no Id, the record is still treated as saved and
				// attachments are skipped.
				if (TextUtils.isEmpty(contactId)) {
					return true;
				}

				// Process attach if exists
				String attach = getField("Attach", 0);

				if (!TextUtils.isEmpty(attach)) {
					{
						JSONArray ja = new JSONArray(attach);

						if (ja.length() > 0) {

							for (int i = 0; i < ja.length(); i ++) {

								JSONObject jo = ja.getJSONObject(i);

								if (jo == null) {
									Log.e("CardData", "sendToBpmOnlineCrm; attach file null json: item " + i);
									continue;
								}

								String sourceFileName = jo.optString("filePath");
								// The name ends in a dot and has no extension. For example, note
								// "Meeting" on the third item becomes "Meeting_2.".
								String destFileName  = String.format("%s_%d.", jo.optString("cardNote"), i);
								// A failed attachment shows a toast but does not turn the save
								// into a failure.
								if (!bpmAttachFiles(context, sourceFileName, destFileName, contactId, isLeadSave)) {
									showToastAttachError(context);
								}
							}
						}
					}
				}
				return true;
			} else {

				ErrorLog.set(Integer.parseInt(res[0]), "", res[1], false, ErrorLog.TypeTask.SAVE);
			}
		} catch (Exception e) {
			if (res != null) {
				Log.e("CardData", "sendToBpmCrm; Error code: " + res[0] + "; message: " + res[1]);
			} else {
				Log.e("CardData", "sendToBpmCrm; E: " + e.getMessage());
			}
		}

		return false;
	}

	/**
	 *   - create HttpRequest body with fields from bcrFields and match it with crmFieldsForCrm
	 *   and stored it to json format
	 *
	 * @return response code and body, or null
	 */
	private String[] bpmAddLead(Context context, String password, boolean withCountry) throws Exception {

		// This array is matched by index with bcrFieldsForBpmCrm. "soc" entries and the "add ..."
		// names are never sent as JSON keys under those names.
		final String[] crmFieldsForBpmLeadCrm = {"MiddleName", "GivenName", "Contact", "BusinesPhone", "MobilePhone", "Fax",
				"LeadName", "add Department", "FullJobTitle", "Website", "Email", "Address", "CityId", "RegionId", "Zip",
				"CountryId", "soc", "soc", "soc", "soc", "Notes"};

		if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
			Log.e("CardData", "bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length");
			return null;
		}

		String job = "",
			   social = "",
			   middlName = "";

		JSONObject json = new JSONObject();

		for (int fieldIndex = 0; fieldIndex < bcrFieldsForBpmCrm.length; fieldIndex ++) {

			String value = getField(bcrFieldsForBpmCrm[fieldIndex], 0).trim();

			// An empty middle name does not skip the loop. It falls through with an empty value,
			// which is then discarded.
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value)) {
				middlName = value;
				continue;

			} else if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("FirstName")) {
				// append MiddlName to first name
				middlName = String.format("%s %s", value, middlName).trim();
				continue;

			} else if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("LastName")) {

				// For example, "John", "Q" and "Smith" give "John Q Smith".
				value = String.format("%s %s", middlName, value).trim();

			}
			if (crmFieldsForBpmLeadCrm[fieldIndex].equalsIgnoreCase("soc")) {

				if (!TextUtils.isEmpty(value)) {
					social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Country") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Region") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("City")) {

				if (!TextUtils.isEmpty(value)) {

					String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[fieldIndex], value);

					if (!TextUtils.isEmpty(id)) {
						json.put(crmFieldsForBpmLeadCrm[fieldIndex], id);
					} else {
						// A place with no id found in the CRM is kept as text in Notes rather than
						// dropped.
						social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
					}
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Company")) {

				// This can create a new account when no match is found. Account is sent even when
				// the value is empty.
				String company = bpmSearchOrCreateContragent(context, value);
				if (!TextUtils.isEmpty(company)) {
					json.put("QualifiedAccountId", company);
				}
				json.put("Account", value);
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
				job += value;
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(job)) {
				// prefix the position with the department

				value = job + " " + value;
			}

			// Street, zip, work phone and fax are not sent as lead fields. They go into Notes
			// only. Notes is last in the array, so it sees everything gathered before it.
			if (!TextUtils.isEmpty(value) &&
					(bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("StreetAddress") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("ZipCode") ||
							bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Work") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Fax") )) {

					social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
			} else {

				if (crmFieldsForBpmLeadCrm[fieldIndex].equalsIgnoreCase("Notes")) {
					value = String.format("%s %s", value, social).trim();
				}

				if (!TextUtils.isEmpty(value)) {
					json.put(crmFieldsForBpmLeadCrm[fieldIndex], value);
				}
			}
		}

		json.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");

		// The card last name is checked raw, while the built value above may still hold the first
		// name.
		if (TextUtils.isEmpty(getField("LastName", 0))) {
			json.put("LAST_NAME", " ");
		}

		Log.d("CardData", "json - " + json.toString());

		String url = "LeadCollection/";

		return requestToBpmCrm(context, url, 3, json.toString(), true);
	}

	private String bpmGetIdFromTitle(Context context, String type, String title) throws Exception {

		String url = "CityCollection";
		if (type.equalsIgnoreCase("country")) {

			url = "CountryCollection";

		} else if  (type.equalsIgnoreCase("region")) {
			url = "RegionCollection";
		}

		// Look up the id by name

		String filterSubString = "Name";
		// Single quotes are doubled for the OData string literal. substringof matches partial
		// names, and only the first result is used.
		String params = "$select=Id, Name&$filter=substringof('"+ title.replace("'", "''") +"', "+ filterSubString +")";

		// This throws NullPointerException if requestToBpmCrm returns null.
		String[] res = requestToBpmCrm(context, url, 1, params, true);
		String response = res[1];
		if (res[0].equalsIgnoreCase("200")) {

			Log.d("CardData", "bpmGetIdFromTitle; response = " + response, 5);

			JSONArray jaResSearch = new JSONObject(response).optJSONObject("d").optJSONArray("results");

			if (jaResSearch.length() > 0) {
				return jaResSearch.getJSONObject(0).optString("Id");
			}
		}

		return "";
	}

	/**
	 *   - create HttpRequest body with fields from bcrFields and match it with crmFieldsForCrm
	 *   and stored it to json format
	 *
	 * @return response code and body, or null
	 */
	private String[] bpmAddContact(Context context, String password, boolean withCountry) throws Exception {

		final String[] crmFieldsForBpmContactCrm = {"MiddleName", "GivenName", "Surname", "Phone", "MobilePhone", "add Fax",
				"add Company", "add Department", "JobTitle", "add Web", "Email", "Address", "CityId", "RegionId", "Zip",
				"CountryId", "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"};

		if (bcrFieldsForBpmCrm.length != crmFieldsForBpmContactCrm.length) {
			Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
			return null;
		}

		String job = "", web = "", company = "", social = "", fax = "";
		JSONObject json = new JSONObject();

		for (int fieldIndex = 0; fieldIndex < bcrFieldsForBpmCrm.length; fieldIndex ++) {

			String value = getField(bcrFieldsForBpmCrm[fieldIndex], 0).trim();

			// Fax, company and web are held back and appended to Notes. This works only because
			// Notes is the last entry in the array.
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value)) {
				fax += value;
				continue;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)) {
				company += value;
				continue;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Country") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Region") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("City")) {

				if (!TextUtils.isEmpty(value)) {

					String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[fieldIndex], value);

					if (!TextUtils.isEmpty(id)) {
						json.put(crmFieldsForBpmContactCrm[fieldIndex], id);
					} else {
						social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
					}
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
				job += value;
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobPosition") && !job.isEmpty()) {
				// prefix the position with the department

				value = job + " " + value;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value)) {

				web += value;
				continue;
			}

			// A non-empty street or zip goes only to Notes. Every other field, and any empty
			// value, takes the normal path.
			if (! (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("StreetAddress") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("ZipCode")) ||
				TextUtils.isEmpty(value)) {

				if (crmFieldsForBpmContactCrm[fieldIndex].equalsIgnoreCase("Notes")) {

					if (!TextUtils.isEmpty(fax)) {
						value = String.format("%s;\r\nFax: %s", value, fax);
					}
					if (!TextUtils.isEmpty(web)) {
						value = String.format("%s;\r\nWebsite: %s", value, web);
					}
					if (!TextUtils.isEmpty(company)) {
						value = String.format("%s;\r\nCompany: %s", value, company);
					}
					if (!TextUtils.isEmpty(social)) {
						value = String.format("%s;\r\n%s", value, social);
					}
				}

				if (!TextUtils.isEmpty(value)) {
					json.put(crmFieldsForBpmContactCrm[fieldIndex], value);
				}
			} else {
				social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
			}

		}

		Log.d("CardData", "json - " + json.toString());

		String url = "ContactCollection";
		return requestToBpmCrm(context, url, 3, json.toString(), true);
	}

	private String[] requestToBpmCrm(Context context, String partUrl, int method, String params, boolean firstAttempt) {

		String url = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));

		try {

			String ASPXAUTH = CrmData.getCrmSecurityKey(context);
			String BPMCSRF = CrmData.getTmp2Field();

			// The cached key is used when it is present. Logging in happens only if it is empty.
			if (TextUtils.isEmpty(ASPXAUTH)) {
				ASPXAUTH = Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context),
						                       CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));

				if (TextUtils.isEmpty(ASPXAUTH)) {
					Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
					return null;
				}
			}

			Log.d("CardData", "requestToBpmCrm; url = " + url + partUrl + ";\nparams = " + params, 5);

			RestClient client = new RestClient(url + partUrl);
			client.addHeader("Content-Type", "application/json;odata=verbose");
			client.addHeader("Accept", "application/json;odata=verbose");
			client.addCookies(".ASPXAUTH", ASPXAUTH);
			if (!TextUtils.isEmpty(BPMCSRF)) {
				client.addHeader("BPMCSRF", BPMCSRF);
				client.addCookies("BPMCSRF", BPMCSRF);
			}

			// methods 3 and 9 send a JSON body, the others send query parameters
			if (method == 3 || method == 9) {
				client.setJSON(new JSONObject(params));
			} else {

				// Splitting on & and = breaks if a title contains those characters. For example, a
				// select value "Id, Name" stays a single parameter.
				if (params.contains("&")) {
					String[] paramsArr = params.split("&");
					for (String param : paramsArr) {
						client.addParam(param.split("=")[0], param.split("=")[1]);
					}
				} else if (!TextUtils.isEmpty(params)) {

					client.addParam(params.split("=")[0], params.split("=")[1]);
				}
			}
			try {

				client.execute(method);

			} catch (Exception e) {

				Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
				return null;
			}

			String response = client.getResponse();
			int code = client.getResponseCode();

			Log.d("CardData", "requestToBpmCrm; " + " code: " + code + "; " + " response = " + response);

			// Only one retry is made, because firstAttempt is false on the recursive call. The
			// retry re-reads the key, so the login is expected to store the new token.
			if (code == 401 && firstAttempt) { // session expired, log in again and retry once
				String newToken = Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
				if (!TextUtils.isEmpty(newToken)) {
					return requestToBpmCrm(context, partUrl, method, params, false);
				}
			}
			return new String[] {"" + code, response};

		} catch (Exception e) {
			Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
		}
		return null;
	}

	private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {

		// Null is returned for an empty title, which the caller treats as no account id.
		if (title.isEmpty()) {
			Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
			return null;
		}

		String id =  null;

		try {

			String url = "AccountCollection";
			String params = "$select=Id&$filter=substringof('"+ title.replace("'", "''") +"', Name)";
			String[] res = requestToBpmCrm(context, url, 1, params, true);

			if (res == null) {
				return id;
			}

			String response = res[1];

			if (res[0].equalsIgnoreCase("200")) {
				JSONArray jaResSearch = new JSONObject(response).optJSONObject("d").optJSONArray("results");

				if (jaResSearch.length() > 0) {
					id = jaResSearch.getJSONObject(0).getString("Id");

					if (!TextUtils.isEmpty("id")) {
						return id;
					}
				}
			}

			Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
		} catch (Exception e) {
			Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
		}

		// This is also reached after a failed or empty search, or after an exception, so a network
		// error can lead to a duplicate account being created.
		return bpmCreateContragent(context, title);
	}

	private String bpmCreateContragent(Context context, String title) throws Exception {

		try {
			if (title.isEmpty()) {
				Log.e("CardData", "bpmCreateContragent; title is empty");
				return null;
			}

			String json = new JSONObject().put("Name", title).toString();

			String url = "AccountCollection";

			String[] res = requestToBpmCrm(context, url, 3, json, true);

			if (res == null) {
				return "";
			}
			String response = res[1];
			// Both 200 and 201 are accepted. Any other result gives an empty string rather than
			// null.
			if (res[0].equalsIgnoreCase("201") || res[0].equalsIgnoreCase("200")) {
				if (response == null) {
					return "";
				} else {
					return new JSONObject(response).optJSONObject("d").optString("Id");
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
		}
		return "";
	}

	//--------------------------------------------------------------------------------
	// Send to BPMonline CRM with the old API
	//--------------------------------------------------------------------------------
	private boolean sendToBpmOnlineCrmOld(String userName, String password, String baseURL) throws Exception {
		boolean bRet = false;
		String bcrFieldsForBpmOnlineCrm[] = new String[] { "CompanyPlusFullName", "FullName", "Work",
			"Mobile", "Fax", "Company", "JobPosition", "Web", "Email", "StreetAddress",
			"ZipCode", "Description",
		};
		String crmFieldsForBpmOnlineCrm[] = new String[] { "LeadName", "Contact", "BusinesPhone",
			"MobilePhone", "Fax", "Account", "FullJobTitle", "Website", "Email", "Address",
			"Zip", "Notes",
		};
		String bcrFieldsForBpmOnlineCustomCrm[] = new String[] { "skype", "twitter", "facebook",
				"linkedin", "JobDepartment", "Home", "LeadSource",
		};
		String crmFieldsForBpmOnlineCustomCrm[] = new String[] { "Skype", "Twitter", "Facebook",
				"LinkedIn", "Department", "Home", "Lead Source",
		};
		String bcrFieldsIdForBpmOnlineCrm[] = new String[] { "City", "Region", "Country",
			"Login",
		};
		String crmFieldsIdForBpmOnlineCrm[] = new String[] { "CityId", "RegionId", "CountryId",
				"OwnerId",
		};
		String crmFieldsCollectionForBpmOnlineCrm[] = new String[] { "CityCollection", "RegionCollection", "CountryCollection",
				"EmployeeCollection",
		};
		String jsonData, url;
		JSONObject json = new JSONObject();
		String value;		
		
		// The two field arrays are parallel: index i of the card field maps to index i of the CRM
		// property, so both lists must keep the same order and length.
		for (int i = 0; i < bcrFieldsForBpmOnlineCrm.length; i++) {
			value = getField(bcrFieldsForBpmOnlineCrm[i], 0);
			// Custom fields have no CRM column and are appended to the Notes text as "Label:
			// value; " plus a carriage return. Example: a skype value "abc" adds "Skype: abc; \r".
			if (bcrFieldsForBpmOnlineCrm[i].equalsIgnoreCase("Description")) {
				// add custom fields in description
				for (int j = 0; j < bcrFieldsForBpmOnlineCustomCrm.length; j++) {
					String v = getField(bcrFieldsForBpmOnlineCustomCrm[j], 0);
					if (!TextUtils.isEmpty(v)) {
						value += crmFieldsForBpmOnlineCustomCrm[j] + ": " + v + "; " + "\r";
					}
				}
			}			
			// An empty field is left out of the JSON entirely rather than sent as an empty string.
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			json.put(crmFieldsForBpmOnlineCrm[i], value);
		}

		// The Id, property and collection arrays are parallel. Each value is resolved to a record
		// Id by name in its collection, and the record is created when no match exists.
		for (int i = 0; i < bcrFieldsIdForBpmOnlineCrm.length; i++) {
			value = getField(bcrFieldsIdForBpmOnlineCrm[i], 0);			
			if (bcrFieldsIdForBpmOnlineCrm[i].equalsIgnoreCase("Login")) {
				// Owner is looked up by the login name, not by any card field.
				value = userName;
			}			
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			
			try {
				String recId = Crm.getIdByNameForCollectionInBpmOnlineCrm(userName, password, baseURL,
								crmFieldsCollectionForBpmOnlineCrm[i], "Name", value);
				// The lookup can return the literal text "null", which is treated the same as no
				// match.
				if (TextUtils.isEmpty(recId) || recId.equalsIgnoreCase("null")) {
					recId = Crm.createIdByNameForCollectionInBpmOnlineCrm(userName, password, baseURL,
									crmFieldsCollectionForBpmOnlineCrm[i], "Name", value);
				}
				if (!TextUtils.isEmpty(recId) && !recId.equalsIgnoreCase("null")) {
					json.put(crmFieldsIdForBpmOnlineCrm[i], recId);
				}
				
			} catch (Exception e) {
				ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
				Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
				return false;
			}
		}
		
		jsonData = json.toString(); 
		url = Crm.getBpmOnlineCrmApiServiceUrl(baseURL) + "ContactCollection";
		
		Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
		Log.d("CardData", "sendToBpmOnlineCrm; url = " + url, 5);

		RestClient client = new RestClient(url);
		// The odata=verbose media type on both headers selects the verbose OData JSON shape; the
		// 500 branch below reads its error.innererror.internalexception nesting.
		client.addHeader("Content-Type", "application/json;odata=verbose");
		client.addHeader("Accept", "application/json;odata=verbose");
		client.addBaseAuthorization(userName, password);
		client.setJSON(json);
		try {
			client.execute(RestClient.POST_JSON_METHOD);
        } catch (Exception e) {
			ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
			Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());	             
	        return false;
        }
		
		String response = client.getResponse();
		// Strips a leading byte order mark so the body can be parsed as JSON in the error branches
		// below.
		response = response.replaceFirst("\uFEFF", "");

		Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);
				
		// Only 201 Created counts as success; any other code, including other 2xx codes, ends up
		// returning false.
		if(client.getResponseCode() == 201) {
			bRet = true;
		} else {
			try { 
				// Checked only after replaceFirst has already been called on the response, so it
				// guards nothing for the 201 path.
				if (response == null) return false;
				if (client.getResponseCode() == 401) {
					JSONObject jsondata = new JSONObject(response);
					String msg = jsondata.optString("Message");
					String stacktrace = jsondata.optString("StackTrace");
					String exceptionType = jsondata.optString("ExceptionType");
					// show error message
					ErrorLog.set(client.getResponseCode(), "ExceptionType: " + exceptionType + "; StackTrace: " + stacktrace, msg, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + msg + "; StackTrace: " + stacktrace + "; ExceptionType: " + exceptionType, 1);
				} else if (client.getResponseCode() == 403) {
					ErrorLog.set(client.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
				} else if (client.getResponseCode() == 500) {
					// code == 500
					JSONObject jsondata = new JSONObject(response);
					// getJSONObject throws when a key is absent, so a 500 body without error,
					// innererror or internalexception falls through to the catch below and is
					// logged with the exception message instead.
					JSONObject err = jsondata.getJSONObject("error");
					String scode = err.optString("code");
					JSONObject errinner = err.getJSONObject("innererror");
					String smsg = errinner.optString("message");
					String sstack = errinner.optString("stacktrace");
					String stype = errinner.optString("type");
					JSONObject errInternalExc = errinner.getJSONObject("internalexception");
					String sInternalExcmsg = errInternalExc.getString("message");
					ErrorLog.set(client.getResponseCode(), scode, sInternalExcmsg, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + sInternalExcmsg + "; Message" + smsg + "; StackTrace: " + sstack + "; ExceptionType: " + stype);
				}				
			} catch (Exception e) {
				ErrorLog.set(client.getResponseCode(), e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.SAVE);
				Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());				
			}
			bRet = false;
		}
		
		return bRet;
	}
	
	//----------------------------------------------------------------------------
	// Bitrix helper methods
	//----------------------------------------------------------------------------
	private static String bitrixGetCompanyId(Context context, String companyName) {
		String id = "";
        int i = 0;
		JSONArray ja;
        String extUrl;
		
        // An empty name returns "" without any network call; callers then skip the COMPANY_ID
        // parameter.
        if (TextUtils.isEmpty(companyName)) return id;
        		
		try {
			String baseUrl = Crm.bitrixGetUrlWithWebhook(Crm.getCrmPassword(context), false);
			
			if (TextUtils.isEmpty(baseUrl)) {
				return "";
			}
			
			// find company id
			extUrl = "/crm.company.list/";
	        RestClient client = new RestClient(baseUrl + extUrl);
	        // The filter key is already percent-encoded ("%25" is "%"), giving a substring match.
	        // For that reason, results are rechecked below for an exact title match, ignoring
	        // case.
	        client.addParam("filter[%25TITLE]", companyName); // LIKE '%company%'
	        client.addParam("select[1]", "TITLE");
	        client.addParam("select[2]", "ID");
	
	        client.execute(RestClient.GET_METHOD);
			        
	        if(client.getResponseCode() == 200) {
	            try {
	        		JSONObject jsondata = new JSONObject(client.getResponse());
	                ja = jsondata.getJSONArray("result");

	                // search with companyName
	                if (ja.length() > 0) {
	                	// find company
	                	for (i = 0; i < ja.length(); i++) {
	                		JSONObject jo = ja.getJSONObject(i);
						
		                    String title = jo.optString("TITLE");
		                    if (!TextUtils.isEmpty(title) && (title.equalsIgnoreCase(companyName))) {
		                    	id = jo.getString("ID");
		                    	Log.d("CardData", "bitrixGetCompanyId; find company: " + companyName);
		                    	return id;
		                    }
	                	}
	                }
	            } catch (Exception e) {
	            	Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
				}	                
	        }

	        // if yet not find - try to add company
	        extUrl = "/crm.company.add/";
	        RestClient client2 = new RestClient(baseUrl + extUrl);
	        client2.addParam("fields[TITLE]", companyName);
	        client2.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			Log.d("CardData", "bitrixGetCompanyId; try add company: " + companyName);
			client2.execute(RestClient.POST_METHOD);
			
			String response = client2.getResponse();
			Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
			if(client2.getResponseCode() == 200) {
				// Any failure while adding the company leaves id as "", and the contact is sent
				// without a company link.
				id = "" + (new JSONObject(response)).getInt("result");
			}			
			
		} catch (Exception e) {
			Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
		}
		
		return id;
	}	
	
	//----------------------------------------------------------------------------	
	// Send to Bitrix24 
	//----------------------------------------------------------------------------
	private boolean sendToBitrix24(Context context, String userName, String webhookPassw) throws Exception {
		boolean bRet = true;
		String errmsg;
      
		// A non-empty userName means the account is in the older login form. The settings are
		// reset, and the user is sent to reconfigure instead of sending.
		if (!TextUtils.isEmpty(userName)) {
			errmsg = context.getString(R.string.dlg_bitrix_refresh_connect);
			// refresh setting
			Crm.saveCrmAccountInfo(context, "http://", "", "", "", "", true);							
			ErrorLog.set(0, errmsg, "", false, ErrorLog.TypeTask.SAVE);
			// start new crm settings for one CRM
			if (!CrmData.isMultiMode()) {
				Intent intentSettings = new Intent(context, CrmPreferencesActivity.class);
				context.startActivity(intentSettings);
			}			
			return false;
		}			
				
		// Parallel to crmFieldsForBitrix24 by index. Several card fields share PHONE or WEB, and
		// those become indexed multi-value entries.
		String bcrFieldsForBitrix[] = new String[] { "FirstName", "LastName", "MiddleName", 
				"Work", "Mobile", "Fax",
				"Company", "JobPosition",
				"Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email",
				"StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"
	    };
		String crmFieldsForBitrix24[] = new String[] { "NAME", "LAST_NAME", "SECOND_NAME",
			// "Work", "Mobile", "Fax"
				"PHONE", "PHONE", "PHONE",
			// "Company"
				"COMPANY_TITLE",
			// "JobPosition"
				"POST",
			// "Skype" "Web", "Twitter", "Facebook"
				"IM", "WEB", "WEB", "WEB",
				"LINKEDIN", "EMAIL",
			// StreetAddress", "City", "Region", "ZipCode, "Country"
				"ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION", "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY", "COMMENTS"
	    };		
		
		String baseUrl = "";
		String params, extUrl;
		String partDescrAboutAttach = "";
		String baseDescription = "";
		int i = 0, countOfPhone = 0, countOfWeb = 0;
		
		JSONArray ja;
		boolean bLeadCrm;
		
		baseUrl = Crm.bitrixGetUrlWithWebhook(webhookPassw, false);
		
		if (TextUtils.isEmpty(baseUrl)) {
			errmsg = context.getString(R.string.bitrix_webhook_error);
			ErrorLog.set(0, errmsg, "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		bLeadCrm = Crm.isLeadNeedSave(context);
		String title = "";
		extUrl = (bLeadCrm)? "/crm.lead.add/" : "/crm.contact.add/";
		baseUrl += extUrl;						
        RestClient client = new RestClient(baseUrl);
		Log.d("CardData", "sendToBitrix24 url = " + Crm.bitrixGetUrlWithWebhook(webhookPassw, true) + extUrl, 5);
                
		for (i = 0; i < bcrFieldsForBitrix.length; i++) {
			String v = getField(bcrFieldsForBitrix[i], 0);

			// exclude empty fields
			if (TextUtils.isEmpty(v)) continue;
			
			// Each phone gets its own slot, numbered by countOfPhone. The card field name is sent
			// as VALUE_TYPE, so Work, Mobile and Fax stay distinct.
			if (crmFieldsForBitrix24[i].equalsIgnoreCase("phone")) {
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfPhone, "VALUE"), v);
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfPhone, "VALUE_TYPE"), bcrFieldsForBitrix[i]);
				countOfPhone++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("web")) {
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfWeb, "VALUE"), v);
				if (!TextUtils.isEmpty(bcrFieldsForBitrix[i])) {
					client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfWeb, "VALUE_TYPE"), bcrFieldsForBitrix[i]);						
				}
				countOfWeb++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("LINKEDIN")) {
				client.addParam(String.format("fields[%s][%d][%s]", "WEB", countOfWeb, "VALUE"), v);						
				client.addParam(String.format("fields[%s][%d][%s]", "WEB", countOfWeb, "VALUE_TYPE"), "WEB");
				countOfWeb++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("im")) {
				// skype
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], 0, "VALUE"), v);						
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], 0, "VALUE_TYPE"), bcrFieldsForBitrix[i]);
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("email")) {
				// multi-emailing: разложить в массив fields[EMAIL][i][VALUE]
				if (v.contains(" ")) {
					// The email slot index is the position in the split array. When some parts are
					// invalid, the indices sent have gaps, for example 0 and 2.
					String em[] = v.split(" ");
					int j;
					boolean bEmailSaved = false;
					for (j = 0; j < em.length; j++) {
						if (Utils.isEmailValid(em[j])) {
							bEmailSaved = true;
							client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", j, "VALUE"), em[j]);	
						}
					}
					// The whole send fails only when no address in the list is valid. A single
					// invalid address without spaces fails it as well.
					if (!bEmailSaved) {
						ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + v, "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				} else {
            		if (!Utils.isEmailValid(v)) {
            			ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + v, "", true, ErrorLog.TypeTask.SAVE);
            			return false;
            		}
					client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), v);						
				}
			} else if (bLeadCrm == false && (bcrFieldsForBitrix[i].equalsIgnoreCase("company"))) {
				// связь контакт - компания
				String cId = bitrixGetCompanyId(context, v.trim());
                if (!TextUtils.isEmpty(cId)) {
                	client.addParam("fields[COMPANY_ID]", cId);
                }					
			} else {					
				if (bcrFieldsForBitrix[i].equalsIgnoreCase("DescrWithoutUrls")) {
					// Kept so the later COMMENTS update can resend the description with the
					// attachment text appended, instead of replacing it.
					baseDescription = v;
				}
				client.addParam(String.format("fields[%s]", crmFieldsForBitrix24[i]), v);
			}
		}

		// Built in two steps with trims so missing name parts leave no extra spaces. For example,
		// "Ann", "" and "Lee" give "Ann Lee".
		title = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
		title = String.format("%s %s", title, getField("LastName", 0)).trim();						
		client.addParam("fields[TITLE]", title);
                
		// mandatory values
		client.addParam("fields[STATUS_ID]", "NEW");
		// SOURCE from preferences for one mode
		// for multi mode target name
		String source_id = Crm.getTmp2Value(context, "campaign_id");
		// In multi mode, or when no campaign is set, the source is always OTHER.
		if (CrmData.isMultiMode() || TextUtils.isEmpty(source_id)) {
			source_id = "OTHER";
		}
		client.addParam("fields[SOURCE_ID]", source_id);
		client.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader");
		           
		client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	
		params = "";
		// The joined string is only used for logging; the request is built from the client's own
		// params.
		for (NameValuePair p : client.getParams()) {
			String pn = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
			if(params.length()>1)
				params += "&" + pn; 
			else
				params += pn;
		}
		Log.d("CardData", "sendToBitrix24 ;params: " + params, 5);
                
		try  {
			client.execute(RestClient.POST_METHOD);
		} catch (Exception e) {
			Log.e("CardData", "sendToBitrix24; E: " + e.getMessage());
			ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
                
			return false;
		}					
		
		String response = client.getResponse();						
		Log.d("CardData", "sendToBitrix24; response = " + response, 5);
		
		int id = -1;                
		if(client.getResponseCode() == 200) {
			try {
				JSONObject jsondata = new JSONObject(response);
				id = jsondata.getInt("result");

				// after add contact or lead add attach
				String attachFiles = getField("Attach", 0);
				if (!TextUtils.isEmpty(attachFiles)) {
					// Attachments are uploaded only after the record exists, because the follow-up
					// update needs its id. An attachment failure does not change the method's
					// result.
					int folderId = bitrixGetFolderIdForAttachFile(webhookPassw);
					if (folderId == -1) {
						showToastAttachError(context);
						if (Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
							// set default
							Crm.savePrefsByKey(context, "btrnoaer", false);
						}							
					} else {
						ja = new JSONArray(attachFiles);
						
						boolean attachSucc = false;
						if (ja.length() > 0) {
							for (i = 0; i < ja.length(); i++) {
								JSONObject joEl = ja.getJSONObject(i); 
	
								if (joEl == null) {
									Log.e("CardData", "sendToBitrix24; attach file null json: item " + i);
								} else {									
									String attachFile = joEl.optString("filePath");
			
									String retFileName = bitrixAttachFile(context, webhookPassw, attachFile, folderId);						
									
									if (TextUtils.isEmpty(retFileName)) {
										Log.e("CardData", "sendToBitrix24; attach file Error item " + i);
										// bad file: show error popup
										joEl.put("crm_path", "");								
										showToastAttachError(context);
									} else {
										attachSucc = true;
										joEl.put("crm_path", retFileName);
									}
								}
							}
						}
						
						if (attachSucc) {
							// update record in CRM
							extUrl = (bLeadCrm)? "/crm.lead.update/" : "/crm.contact.update/";		
							// get descr about Attach to put in comments
							partDescrAboutAttach = getPartDescrAboutAttach(ja);
							
							baseUrl = Crm.bitrixGetUrlWithWebhook(webhookPassw, false) + extUrl;
							
							client = new RestClient(baseUrl);
							client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
							client.addParam("id", "" + id);						
							client.addParam("fields[COMMENTS]", baseDescription + partDescrAboutAttach);
							try {
								client.execute(RestClient.GET_METHOD);
			                	response = client.getResponse();
			                	Log.d("CardData", String.format("sendToBitrix24; upd note code - %d response - %s ", client.getResponseCode(), response), 5);
							} catch (Exception e) {
								Log.e("CardData", "sendToBitrix24; E745: " + e.getMessage());
							}
						}			                	
					}
				}
				
				// Success means the server returned a positive record id; attachment errors are
				// reported only by toast.
				return (id > 0);
			} catch (Exception e) {
				Log.e("CardData", "sendToBitrix24; E1: " + e.getMessage());
			} 
		}
              
		//------------------
		// error message here
		//------------------
		errmsg = "";
		switch (client.getResponseCode()) {
		case 401:
				errmsg = context.getString(R.string.bitrix_webhook_error);
				break;
		case 403:
				// A 403 shows the not-found message with the webhook value appended.
				errmsg = context.getString(R.string.http_error_404) + webhookPassw;
				break;
		}
		
		if (!TextUtils.isEmpty(errmsg)) {
			ErrorLog.set(client.getResponseCode(), errmsg, "", true, ErrorLog.TypeTask.SAVE);
		} else {
			// another errors
			ErrorLog.set(client.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
		}					
		bRet = false;					
        
        return bRet;		
	}
	
	//----------------------------------------------------------------------------
	private void showToastAttachError(Context context) {
		String msg = "";
		if (CrmData.isMultiMode()) {
			// In multi mode, the toast names the CRM type in parentheses so the user can tell
			// which target failed.
			msg = String.format("(%s)", Crm.getTypeOfCrm(context));
		}
		msg = String.format(context.getString(R.string.toastErrorAttachFile), msg);
		Utils.showToastOnUiThread(context, msg);
	}	

    /**
     * Returns the ROOT_OBJECT_ID of the storage whose ENTITY_ID matches the user id taken from the
     * webhook, or "" when the request fails, nothing matches or the match has no root id.
     */
    private String bitrixGetUserStorageId(String webHook) {

        String url = Crm.bitrixGetUrlWithWebhook(webHook, false);

        try {

            String parthUrl = "/disk.storage.getlist";

            url += parthUrl;

            RestClient client = new RestClient(url);
            Log.d("CardData", "bitrixGetUserStorageId; url  " + url);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            client.execute(RestClient.GET_METHOD);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixGetUserStorageId; code - %s response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(response);

                int total = jo.optInt("total", 0);

                if (total > 0) {
                    JSONArray ja = jo.optJSONArray("result");

                    if (ja != null) {
                        String userId = Crm.bitrixGetUserIdFromWebhook(webHook);

                        // Loops up to the reported "total", not the array length; a result array
                        // shorter than total throws, and the catch turns that into "".
                        for (int k = 0; k < total; k++) {
                            jo = ja.getJSONObject(k);
                            if (jo.getString("ENTITY_ID").equalsIgnoreCase(userId)) {
                                String id = jo.optString("ROOT_OBJECT_ID");

                                if (!TextUtils.isEmpty(id)) {
                                    Log.d("CardData", String.format("bitrixGetUserStorageId;id -  %s ", id), 5);
                                    return id;
                                }
                                // Only the first storage with a matching ENTITY_ID is checked; if
                                // its root id is empty, later matches are ignored.
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "bitrixGetUserStorageId; E: " + e.getMessage());
        }

        return "";
    }

    /**
     * Finds the "BCR" folder in the user's storage, creating it when it is missing. Returns the
     * folder id, or -1 on failure. Creation can also return 0 if the reply has no ID.
     */
    private int bitrixGetFolderIdForAttachFile(String webHook) {

        String url = Crm.bitrixGetUrlWithWebhook(webHook, false);
        String str;
        String id;
        String folder = "BCR";
        String userId = Crm.bitrixGetUserIdFromWebhook(webHook);

        // User "1" uses storage "1" directly; any other user's storage id is looked up first.
        String storageId = "1";

        try {
            str = "/disk.folder.getchildren";
            if (!("1".equalsIgnoreCase(userId))) {
                storageId = bitrixGetUserStorageId(webHook);
                if (TextUtils.isEmpty(storageId)) {
                    Log.e("CardData", "bitrixGetFolderIdForAttachFile; dont find user storage!");
                    return -1;
                }
            }

            String urlReq = url + str;

            RestClient client = new RestClient(urlReq);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile; url  " + urlReq);

            client.addParam("id", storageId);
            client.addParam("filter[TYPE]", "folder");
            client.addParam("filter[NAME]", "BCR");

            client.execute(RestClient.GET_METHOD);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile; code - %d response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(response);

                int total = jo.optInt("total", 0);

                if (total > 0) {
                    JSONArray ja = jo.optJSONArray("result");

                    if (ja != null) {
                        id = ja.getJSONObject(0).optString("ID");

                        if (!TextUtils.isEmpty(id))
                            return Utils.strToInt(id, -1);
                    }
                }
            } else if (client.getResponseCode() == 401 && response.contains("INVALID_CREDENTIALS")) {
                return -1;
            }

            //create folder
            str = "/disk.folder.addsubfolder";

            urlReq = url + str;

            RestClient client2 = new RestClient(urlReq);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile; url add  " + urlReq);

            client2.addParam("id", storageId);

            client2.addParam("data[NAME]", folder);

            client2.execute(RestClient.GET_METHOD);

            response = client2.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile;code - %d resp - %s ", client2.getResponseCode(), response), 5);

            if (client2.getResponseCode() == 200) {

                JSONObject jo = new JSONObject(response);

                jo = jo.getJSONObject("result");

                return jo.optInt("ID", 0);

            }

        } catch (Exception e) {
            Log.e("CardData", "bitrixGetFolderIdForAttachFile; E: " + e.getMessage());
        }

        return -1;
    }


    /**
     * Uploads the image as base64 into the given folder and returns its DETAIL_URL. Returns ""
     * when the file cannot be encoded, null on a non-200 reply or an exception, and an empty
     * string when the reply lacks DETAIL_URL.
     */
    private String bitrixAttachFile(Context context, String webHook, String pictureUrl, int folderId) {
        String urlFileOnDrive = null;

        String cont = "";

        try {

            // A folder id of 0 or -1 from bitrixGetFolderIdForAttachFile falls back to folder "1".
            // For example, 42 gives "42" and -1 gives "1".
            if (folderId <= 0)
                cont = "1";
            else
                cont += folderId;

            String fileEncoding = Utils.fileToBase64(pictureUrl);

            if (TextUtils.isEmpty(fileEncoding))
                return "";

            Uri uri = Uri.parse(pictureUrl);

            Log.d("CardData", "bitrixAttachFile; " + uri.getLastPathSegment());

            String url = Crm.bitrixGetUrlWithWebhook(webHook, false) + "/disk.folder.uploadfile";

            RestClient client = new RestClient(url);

            client.addParam("id", cont);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", fileEncoding);
            // The stored file name is the last path segment of pictureUrl, e.g. "card.jpg" for
            // ".../files/card.jpg".
            client.addParam("data[NAME]", uri.getLastPathSegment());

            client.execute(RestClient.POST_METHOD);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile; code - %d response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(client.getResponse());

                urlFileOnDrive = jo.getJSONObject("result").optString("DETAIL_URL");
            }

            return urlFileOnDrive;

        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile; E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a Capsule "person" JSON from the card and posts it. Only a 201 reply counts as
     * success. Other codes are logged through ErrorLog and return false. A non-JSON error body
     * throws out of this method.
     */
    private boolean sendToCapsuleCrm(Context context, String authToken, String personalUrl) throws Exception {
        boolean success = false;

        // Parallel to crmFldsForcapsCrm. A target with a space is "group key": address, email,
        // website or ph become contact entries, and plain names go straight onto the person.
        String[] bcrFldForcapsuleCrm = {"FirstName", "LastName", "Company", "JobPosition", "Work", "Mobile", "Fax", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
                "skype", "twitter", "facebook", "linkedin", "Description"};
        String[] crmFldsForcapsCrm = {"firstName", "lastName", "organisationName", "jobTitle", "ph Work", "ph Mobile", "ph Fax", "website URL",
                "email emailAddress", "address street", "address city", "address state", "address zip", "address country",
                "website SKYPE", "website TWITTER", "website FACEBOOK", "website LINKED_IN", "about"};


        // A length mismatch would misalign the two arrays, so nothing is sent.
        if (bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length) {
            Log.e("CardData", "sendToCapsuleCrm; bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length");
            return false;
        }

        JSONObject json = new JSONObject();

        int cntPhonesToJson = 0;
        int cntWebsitesToJson = 0;

        boolean addrCreate = false;
        boolean emailCreate = false;

        JSONObject addrJson = null;
        JSONObject emailJson = null;

        String extraDescr = "";

        ArrayList<ParaStringJsonClass> arrList = new ArrayList<>();

        for (int k = 0; k < bcrFldForcapsuleCrm.length; k++) {
            // Description is last in the list, so any extra email text gathered earlier is already
            // in extraDescr when "about" is built.
            String des = getField(bcrFldForcapsuleCrm[k], 0);

            if (TextUtils.isEmpty(des))
                continue;

            if (crmFldsForcapsCrm[k].contains(" ")) {
                String[] arr = crmFldsForcapsCrm[k].split(" ");

                if (arr[0].equalsIgnoreCase("address")) {
                    if (!addrCreate) {
                        addrJson = new JSONObject();
                        addrCreate = true;
                    }
                    addrJson.put(arr[1], des);
                    continue;
                }

                if (arr[0].equalsIgnoreCase("email")) {
                    if (!Utils.isEmailValid(des)) {
                        String[] mailArr = des.split(" ");
                        if (mailArr.length > 1) {
                            if (!Utils.isEmailValid(mailArr[0])) {
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + mailArr[0], "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }

                            des = mailArr[0];
                            extraDescr += String.format("Email:%s; \r", mailArr[1]);
                        } else {
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + des, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }

                    // Only one email is stored. A later email field would replace this object.
                    emailJson = (new JSONObject()).put(arr[1], des);
                    emailCreate = true;
                    continue;
                }

                if (arr[0].equalsIgnoreCase("website")) {
                    JSONObject js = new JSONObject();
                    js.put("webService", arr[1]);
                    js.put("webAddress", des);

                    arrList.add(new ParaStringJsonClass("w", js));

                    cntWebsitesToJson++;

                    continue;
                }

                if (arr[0].equalsIgnoreCase("ph")) {
                    JSONObject js = new JSONObject();
                    js.put("type", arr[1]);
                    js.put("phoneNumber", des);

                    arrList.add(new ParaStringJsonClass("p", js));

                    cntPhonesToJson++;

                    continue;
                }
            } else {
                if (crmFldsForcapsCrm[k].equalsIgnoreCase("about")) {
                    if (!TextUtils.isEmpty(extraDescr)) {
                        des = extraDescr + des;
                    }
                }

                json.put(crmFldsForcapsCrm[k], des);
            }

        }

        // Capsule accepts either a single object or an array for website and phone, so exactly one
        // entry is sent as an object and two or more as an array.
        if (cntWebsitesToJson > 0 || cntPhonesToJson > 0 || addrCreate || emailCreate) {
            JSONObject contactsJson = new JSONObject();

            String key;
            JSONArray contactsJsonArr;
            boolean contactsJsonArrCreate;

            if (cntWebsitesToJson > 0) {
                contactsJsonArr = null;
                contactsJsonArrCreate = false;
                for (int i = 0; i < arrList.size(); i++) {
                    ParaStringJsonClass psjc = arrList.get(i);

                    if (psjc.getID().equalsIgnoreCase("w")) {

                        // Safe only because cntWebsitesToJson counts exactly the "w" entries: with
                        // a count of 1, the first "w" found is the only one.
                        if (cntWebsitesToJson == 1) {
                            contactsJson.put("website", psjc.getJson());
                            break;
                        }

                        if (!contactsJsonArrCreate) {
                            contactsJsonArrCreate = true;
                            contactsJsonArr = new JSONArray();
                        }

                        contactsJsonArr.put(psjc.getJson());
                    }
                }

                if (contactsJsonArrCreate) {
                    contactsJson.put("website", contactsJsonArr);
                }
            }

            if (cntPhonesToJson > 0) {
                key = "phone";
                contactsJsonArr = null;
                contactsJsonArrCreate = false;
                for (int i = 0; i < arrList.size(); i++) {
                    ParaStringJsonClass psjc = arrList.get(i);

                    if (psjc.getID().equalsIgnoreCase("p")) {

                        if (cntPhonesToJson == 1) {
                            contactsJson.put(key, psjc.getJson());
                            break;
                        }

                        if (!contactsJsonArrCreate) {
                            contactsJsonArrCreate = true;
                            contactsJsonArr = new JSONArray();
                        }

                        contactsJsonArr.put(psjc.getJson());
                    }
                }

                if (contactsJsonArrCreate) {
                    contactsJson.put(key, contactsJsonArr);
                }
            }


            // The address parts are all merged into one object, so a card with only a city still
            // sends an address.
            if (addrCreate)
                contactsJson.put("address", addrJson);

            if (emailCreate)
                contactsJson.put("email", emailJson);

            json.put("contacts", contactsJson);
        }

        JSONObject js_ = new JSONObject();

        js_.put("person", json);

        Log.d("CardData", "json " + js_.toString(), 1);


        String url, method, jsonData;
        RestClient client;

        method = "person";

        jsonData = js_.toString();

        url = Crm.getCapsuleCrmApiUrl(personalUrl) + method;

        url = Utils.changeUrlToPrefixHttps(url);

        Log.d("CardData", "sendToCapsuleCrm; url = " + url, 5);
        Log.d("CardData", "sendToCapsuleCrm; jsonData = " + jsonData, 5);

        client = new RestClient(url);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("accept", "application/json");
        client.addBaseAuthorization(authToken, "x");
        client.setJSON(js_);

        try {
            client.execute(RestClient.POST_JSON_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);

            return false;
        }

        String des = client.getResponse();

        // strip a leading byte order mark
        des = des.replaceFirst("\ufeff", "");

        Log.d("CardData", "sendToCapsuleCrm; code = " + client.getResponseCode(), 5);
        Log.d("CardData", "sendToCapsuleCrm; response = " + des, 5);


        if (client.getResponseCode() == 201) {
            //success
            return true;
        } else {
            JSONObject jsondata = new JSONObject(des);

            String err = jsondata.optString("message");

            ErrorLog.set(0, "" + client.getResponseCode(), err, false, ErrorLog.TypeTask.SAVE);

        }
        return success;
    }

    /**
     * Creates a Megaplan contractor by packing every field into the GET query. Returns true only
     * when the HTTP code is 200 and the status code is "ok". Other outcomes are logged and return
     * false.
     */
    private boolean sendToMegaplanCrm(Context context, String autologin, String userPass, String personalUrl) throws Exception {
        String str;

        if (bcrFieldsForMegaplanCrm.length != crmFieldsForMegaplanCrm.length) {
            Log.e("CardData", "sendToMegaplanCrm; bcrFldForMegaplan.length != crmFldForMegaplan.length");
            return false;
        }

        StringBuilder url = new StringBuilder();

        url.append(Utils.changeUrlToPrefixHttps(personalUrl));
        url.append("/BumsCrmApiV01/Contractor/save.api");
        url.append("?");

        url.append("Model[TypePerson]=human");

        int countPhone = 0;
        String adr = "";
        String depart = "";
        String newDes;

        for (int k = 0; k < bcrFieldsForMegaplanCrm.length; k++) {

            newDes = getField(bcrFieldsForMegaplanCrm[k], 0);

            //check Company
            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Company") && !TextUtils.isEmpty(newDes)) {
                StringBuilder urlComp = new StringBuilder();
                urlComp.append(Utils.changeUrlToPrefixHttps(personalUrl));

                urlComp.append("/BumsCrmApiV01/Contractor/save.api");
                urlComp.append("?");
                urlComp.append("Model[TypePerson]=company");

                str = String.format("&Model[CompanyName]=%s", URLEncoder.encode(newDes, "UTF-8"));
                urlComp.append(str);

                try {
                    String[] res = Crm.requestToMegaplanCrm(context, autologin, userPass, personalUrl, urlComp.toString(), 1, "");

                    if (res == null || !res[0].equalsIgnoreCase("200"))
                        continue;

                    JSONObject jo = new JSONObject(res[1]);

                    JSONObject jso = jo.optJSONObject("status");

                    if (jso == null)
                        continue;

                    String code = jso.optString("code");

                    if (TextUtils.isEmpty(code) || !code.equalsIgnoreCase("ok"))
                        continue;

                    jo = jo.optJSONObject("data");

                    if (jo == null)
                        continue;

                    jo = jo.optJSONObject("contractor");

                    if (jo == null)
                        continue;

                    String id = jo.optString("Id");

                    if (TextUtils.isEmpty(id))
                        continue;

                    newDes = id;

                } catch (Exception e) {
                    Log.e("CardData", "create company; E:" + e.getMessage());
                    continue;
                }

            }

            // Address parts are joined in array order with ", ", e.g. "1 Main St, Springfield,
            // 12345", and later added to Description. This works only because Description comes
            // after every address field.
            if (crmFieldsForMegaplanCrm[k].equalsIgnoreCase("adr") && !TextUtils.isEmpty(newDes)) {
                if (TextUtils.isEmpty(adr)) {
                    adr = newDes;
                } else {
                    adr += ", " + newDes;
                }
                continue;
            }

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Description") && !TextUtils.isEmpty(adr)) {
                newDes += "\r " + context.getString(R.string.Address) + ": " + adr;
            }

            // The department is held back and prefixed to the position, e.g. "Sales" and "Manager"
            // give Position "Sales Manager". This relies on JobDepartment coming before
            // JobPosition.
            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(newDes)) {
                depart = newDes;
                continue;
            }

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("JobPosition"))
                newDes = String.format("%s %s", depart, newDes).trim();

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Work") || bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Mobile") || bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Fax")) {
                if (!TextUtils.isEmpty(newDes)) {

                    // A phone that none of the patterns accept is dropped silently.
                    String ph = corectMegaplanPhone(newDes);
                    if (ph == null) {
                        continue;
                    }

                    // Work and Fax both use the "ph_w" prefix; only Mobile gets "ph_m". Each phone
                    // takes the next free Phones index, starting at 0.
                    String prePhone = "ph_w";
                    if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Mobile"))
                        prePhone = "ph_m";

                    newDes = String.format("%s+%s\t", prePhone, ph);

                    str = URLEncoder.encode(newDes, "UTF-8");

                    url.append(String.format("&Model[Phones][%d]=%s", countPhone, str));

                    countPhone++;

                    continue;
                }
            }

            if (!TextUtils.isEmpty(newDes)) {
                str = String.format("&Model[%s]=%s", crmFieldsForMegaplanCrm[k], URLEncoder.encode(newDes, "UTF-8"));

                url.append(str);
            }

        }

        String[] res;
        try {

            res = Crm.requestToMegaplanCrm(context, autologin, userPass, personalUrl, url.toString(), 1, "");

            if (res == null)
                return false;

            // A non-numeric code throws, and the catch returns false without writing to ErrorLog.
            int code = Integer.parseInt(res[0]);

            JSONObject jo = new JSONObject(res[1]);

            jo = jo.optJSONObject("status");

            if (jo == null)
                return false;

            String text = jo.optString("code");

            if (TextUtils.isEmpty(text))
                return false;

            if (code == 200 && text.equalsIgnoreCase("ok")) {
                Log.d("CardData", "sendToMegaplanCrm; SUCC", 1);
                return true;

            } else {
                text = jo.optString("message");
                if (TextUtils.isEmpty(text))
                    text = res[1];

                Log.d("CardData", "sendToMegaplanCrm; FAIL", 1);
                ErrorLog.set(code, text, "", false, ErrorLog.TypeTask.SAVE);
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrm; E:" + e.getMessage());
        }

        return false;
    }

    /**
     * Normalises a phone to "a-b-c" digit groups, or returns null when no pattern matches. Blank
     * input, after trimming, returns "". A null argument throws.
     */
    static String corectMegaplanPhone(String phone) {
        phone = phone.trim();

        String ph_n = "";

        if (!TextUtils.isEmpty(phone)) {
            Pattern p = Pattern.compile("^\\d+\\-\\d+\\-\\d+$");
            Matcher m = p.matcher(phone);
            if (m.matches()) {
                ph_n = phone;
            } else {
                // The first two groups are kept, and the rest has its non-digits removed. For
                // example, "+7 (495) 123-45-67" becomes "7-495-1234567".
                p = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d+)\\D+(\\d+.+)$");
                m = p.matcher(phone);
                if (m.matches()) {
                    ph_n = m.group(1) + "-" + m.group(2) + "-" + m.group(3).replaceAll("\\D", "");
                } else {
                    // Used when the last part is unseparated: the first 3 digits after the
                    // separator are split off. For example, "+7 4951234567" becomes
                    // "7-495-1234567".
                    p = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d{3})(\\d{4,})$");
                    m = p.matcher(phone);
                    if (m.matches()) {
                        ph_n = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
                    } else {
                        ph_n = null;
                    }
                }
            }
        }
        return ph_n;
    }

    /**
     * Sends an XML-RPC request to the Infusionsoft endpoint, using userPass as the access token.
     * Returns {code, body} for any reply except 401. On a 401, the token is refreshed and the
     * request retried with the new token. Returns null when there is no security key, the refresh
     * fails, or an exception is thrown.
     */
    private String[] infusionsoftXmlRequest(Context context, String userPass, int typeReq, String value, String restUrl, String xmlDate) {

        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return null;
        }

        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.e("CardData", "infusionsoftRequest; Not cookie !!! ");
            getCookieInInfusionsoftCrm(context, userPass, typeReq, value, restUrl, xmlDate);
        }

        String url = CrmData.getCrmUrl(context);

        if (TextUtils.isEmpty(url)) {
            Log.d("CardData", "infusionsoftRequest;  url + cookie");
            if (TextUtils.isEmpty(value)) {
                Log.d("CardData", "infusionsoftRequest;  url + cookie");
                getCookieInInfusionsoftCrm(context, userPass, typeReq, value, restUrl, xmlDate);
            }
        }

        // The URL stored through CrmData is not used as the endpoint. It is sent as the Cookie
        // header instead.
        url = "https://api.infusionsoft.com/crm/xmlrpc/v1";

        Log.d("CardData", "infusionsoftRequest;  url: " + url);


        RestClient client = new RestClient(url);
        client.addParam("access_token", userPass);
        client.addHeader("Content-Type", "text/xml");

        String context_url = CrmData.getCrmUrl(context);

        if (!TextUtils.isEmpty(context_url)) {
            client.addHeader("Cookie", context_url);
        }

        Log.d("CardData", "infusionsoftRequest;  xmlDate = " + xmlDate);

        client.setXML(xmlDate);

        try {
            client.execute(typeReq);

            String des = client.getResponse();

            int code = client.getResponseCode();

            Log.d("CardData", "infusionsoftRequest;  code: " + code + ";  response = " + des);

            // The retry only happens when the refresh returns "200". A repeated 401 after a
            // successful refresh refreshes again, with no limit on the number of retries.
            if (code == 401) {//invalid authorization token
                String[] au = refreshInfusionsoftToken(context);

                if (au == null) {
                    return null;
                }

                if (au[0].equalsIgnoreCase("200")) {
                    return infusionsoftXmlRequest(context, au[1], typeReq, value, restUrl, xmlDate);
                }

            } else {
                context_url = "" + code;
                return new String[]{context_url, des};
            }
        } catch (Exception e) {
            Log.e("CardData", "createContactInHighriseCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
            return null;
        }


        return null;
    }

    /**
     * Pairs a tag with a JSON contact entry: "w" for website and "p" for phone in
     * sendToCapsuleCrm.
     */
    private class ParaStringJsonClass {
        String id;
        JSONObject json;

        public ParaStringJsonClass(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public String getID() {
            return id;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    // OAuth: refreshes the access token with the stored refresh token
    private String[] refreshInfusionsoftToken(Context context) throws Exception {

        String url = "https://api.infusionsoft.com/token";
        Log.d("CardData", "refreshInfusionsoftToken; url: " + url, 4);
        // The request body is built as newline-separated key=value pairs, so the stored refresh
        // token must not contain "\n" or "=".
        String param = "grant_type=refresh_token\nrefresh_token=" + CrmData.getCrmPassword(context);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        String credentials = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", "Basic " + base64EncodedCredentials);

        if (TextUtils.isEmpty(param) == false)
        {
            // Parameters are split on "\n" and each one on "="; a value that itself contains "="
            // keeps only the text before its second "=", and a part with no "=" throws
            // ArrayIndexOutOfBoundsException.
            String [] prms = param.split("\n");

            if(prms.length > 1) // more than one parameter
            {
                for (String s : prms)
                {
                    String[] tmp = s.split("=");
                    client.addParam(tmp[0], tmp[1]);
                }
            }
            else
            {
                String [] tmp = param.split("=");
                client.addParam(tmp[0], tmp[1]);
            }
        }
        try {
            client.execute(RestClient.POST_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "refreshInfusionsoftToken;  code: " + code);

            Log.i("CardData", "refreshInfusionsoftToken; code:  " + code, 4);

            // The body is parsed before the status is checked, so a non-JSON error body throws and
            // ends in the catch, returning null.
            JSONObject json = new JSONObject(response);

            if(code == 200)
            {
                // On success both tokens returned by the server replace the stored ones; the new
                // refresh token goes in the password slot, which the next refresh then reads.
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "", json.getString("refresh_token"), "", json.getString("access_token"), true);
                // Returns {status code as text, new access token}; any other status, or any
                // exception, falls through to null.
                String[] ss = new String[] {"" + code, json.getString("access_token")};
                return ss;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken; E: " + e.getMessage(), 1);
        }
        return null;
    }

    /**
     * Builds a DataService.getAppSetting call for Contact / optionphonetypes, posts it with the
     * access token, and keeps the "app" cookie. The result is always null; its only effect is
     * saving the cookie and replaying the request.
     */
    private String getCookieInInfusionsoftCrm(Context context, String password, int method, String cookieVal, String param, String restXmlDate) {
        String xmlDate = "";
        try {

            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", "DataService.getAppSetting");

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            // Module name sent as the second XML-RPC parameter.
            String creatingField = "Contact";

            //password
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", password);
            //module type
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", creatingField);
            //setting name
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", "optionphonetypes");

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
            Log.d("CardData", "getCookieInInfusionsoftCrm; XML created", 4);
        }
        catch (ParserConfigurationException e1) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E1: " + e1.getMessage(), 1);
        }
        catch (TransformerException e2) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e2.getMessage(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }

        // If building the XML failed above, xmlDate stays empty and an empty body is still sent.
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        Log.d("CardData", "getCookieInInfusionsoftCrm;  url: " + url);
        RestClient client = new RestClient(url);

        client.addParam("access_token", password);
        client.addHeader("Content-Type", "text/xml");
        client.setXML(xmlDate);

        try {
            client.execute(RestClient.POST_XML_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();

            if(code == 200 && TextUtils.isEmpty(response) == false) {

                // The cookie is saved in the URL slot of the account info, and the request given
                // by the caller is replayed with it.
                String cookie = client.getCookies("app");
                if (TextUtils.isEmpty(cookie) == false) {
                    CrmData.saveCrmAccountInfo(context, cookie, "", CrmData.getCrmPassword(context), "", CrmData.getCrmSecurityKey(context), true);
                    infusionsoftXmlRequest(context, password, method, cookie, param, restXmlDate);
                }
            }

            Log.d("CardData", "getCookieInInfusionsoftCrm;  app: " + client.getCookies("app"));

            Log.d("CardData", "getCookieInInfusionsoftCrm;  code: " + code + ";  response = " + response);

            if (response != null) {
                JSONObject xmlJSONObj = null;
                try {
                    // The parsed response is only logged; null is returned whether or not parsing
                    // works.
                    xmlJSONObj = XML.toJSONObject(response);
                    Log.d("CardData", "getCookieInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString(), 1);
                    return null;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
        }

        return null;
    }

    /**
     * Creates <FieldName> under node; an empty or null value leaves the element without text
     * instead of adding an empty text node.
     */
    public static void addItemToXmlForInfusionCrm(Document document, Element node, String FieldName, String value) throws Exception {
        Element fl = document.createElement(FieldName);

        if (TextUtils.isEmpty(value) == false) {
            fl.appendChild(document.createTextNode(value));
        }
        node.appendChild(fl);
    }

    /**
     * Wraps sendToInfusionsoftCrm so that any exception is logged and reported as false.
     */
    private boolean sendToInfusionsoftCrmDirectly(Context context) {
        try {
            return sendToInfusionsoftCrm(context);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToInfusionsoftCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a Contact from the card fields and sends it with DataService.add. Returns true only
     * on HTTP 200, a body without "fault", and an integer id in the response.
     */
    private boolean sendToInfusionsoftCrm(Context context) throws Exception {
        String param = "";

        // check
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm; bcrFieldsForInfusionsoftCrm.length != bcrFieldsForInfusionsoftCrm.length");
            return false;
        }

        String department = "";
        String social = "";

        for (int fieldIndex = 0; fieldIndex < bcrFieldsForInfusionsoftCrm.length; ++fieldIndex) {

            // get all fields in the contact for Infusionsoft CRM

            String value = getField(bcrFieldsForInfusionsoftCrm[fieldIndex], 0);

            // A company name is replaced by the CRM company id, found or created. If the lookup
            // fails, the value becomes "" and the field is left out.
            if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("Company") && TextUtils.isEmpty(value) == false) {
                // value becomes the company id
                value = searchOrAddCompanyInInfusionsoftCrm(context, value);
            }

            // Social fields are not sent on their own; they are gathered into one "name: value;
            // \r" string that is appended to Description later.
            if (crmFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("soc") && TextUtils.isEmpty(value) == false) {
                // The label comes from the Insightly table, which lines up with the Infusionsoft
                // table at these positions.
                social = social + bcrFieldsForInsightlyCrm[fieldIndex] + ": " + value + "; \r";
            }
            else if (bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
                // JobDepartment is not sent on its own; it is folded into JobPosition, which comes
                // right after it in the table order.
                department = value;
            }
            else {
                if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("JobPosition") && TextUtils.isEmpty(department) == false) {
                    // Example: position "Manager", department "Sales" gives "Manager Sales"; an
                    // empty position gives just "Sales" after trim.
                    value = String.format("%s %s", value, department).trim();
                }

                // Description is last in the table, so by now every social value has been
                // collected.
                if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("Description") && TextUtils.isEmpty(social) == false) {
                    value = String.format("%s %s", value, social).trim();
                }

                // A CRM field name of the form "Name Type" adds two pairs, Name=value and
                // NameType=Type, each ending in a newline.
                if (crmFieldsForInfusionsoftCrm[fieldIndex].contains(" ") && TextUtils.isEmpty(value) == false) {
                    if (TextUtils.isEmpty(value) == false) {
                        String[] ss = crmFieldsForInfusionsoftCrm[fieldIndex].split(" ");
                        param += ss[0] + "=" + value + "\n";
                        param += ss[0] + "Type"+"=" + ss[1] + "\n";
                    }
                }
                else if (TextUtils.isEmpty(value) == false) {
                    // The newline is left off only after the last table field; if that field is
                    // empty, the param string ends with "\n", and split drops that trailing empty
                    // part.
                    param += crmFieldsForInfusionsoftCrm[fieldIndex] + "=" + value;
                    if (fieldIndex < bcrFieldsForInfusionsoftCrm.length - 1) {
                        param += "\n";
                    }
                }
            }
        }

        // The param string must stay in key=value form with newline separators, because
        // createRequestInInfusionsoftCrm parses it back in that form.
        String xmlDate = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact", "", param);

        String [] res2 = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
        if(res2 != null) {
            JSONObject xmlJSONObj = null;
            try {
                xmlJSONObj = XML.toJSONObject(res2[1]);
                Log.d("CardData", "createContactInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());

                if(res2[0].equals("200") && res2[1].contains("fault") == false) {

                    JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                    JSONObject paramsResult = responseResult.getJSONObject("params");
                    JSONObject paramResult = paramsResult.getJSONObject("param");
                    JSONObject valueResult = paramResult.getJSONObject("value");
                    // Used only as a check: a missing i4 id throws JSONException, and the method
                    // then returns false.
                    valueResult.getString("i4");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Builds an XML-RPC search call and posts it. Methods whose name contains "query" send limit,
     * page 0 and a one-member search struct; other methods send the search value as a plain
     * string. The last parameter is always the list of fields to return.
     */
    private String[] searchRequestInInfusionsoftCrm(Context context, String methodName, String searchModule, String searchField, String searchValue, int limit, String[] searchingFields) throws Exception {
        String xmlDate = "";
        String api_key = CrmData.getCrmSecurityKey(context);

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", methodName);

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            //api key
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", api_key);
            //module type
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", searchModule);

            // The parameter order is fixed by the order of the appends: key, module, then either
            // limit/page/struct or value, then the field list.
            if(methodName.contains("query")) {
                //limit and page
                int page = 0;

                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "int", "" + limit);
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "int", "" + page);

                //searching
                addSearchValueItemExToXmlForInfusionCrm(document, paramsNode, searchField, searchValue);
            }
            else {
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", searchValue);
            }

            //returned fields
            addSearchRetFieldItemExToXmlForInfusionCrm(document, paramsNode, searchingFields);

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
        } catch (Exception e) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        catch (TransformerFactoryConfigurationError transformerFactoryConfigurationError) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + transformerFactoryConfigurationError.getMessage());
        }

        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
    }

    /**
     * Adds <param><value><struct> holding one member, Category = searchValue, as a string.
     */
    private void addSearchValueItemExToXmlForInfusionCrm(Document document, Element RootNode, String Category, String searchValue) throws Exception {
        Element ParamNode = document.createElement("param");
        RootNode.appendChild(ParamNode);

        Element ValueNode = document.createElement("value");
        ParamNode.appendChild(ValueNode);

        Element StructNode = document.createElement("struct");
        ValueNode.appendChild(StructNode);

        addItemExToXmlForInfusionCrm(document, StructNode, "string", Category, searchValue);
    }

    /**
     * Adds <member><name>Category</name><value><type>value</type></value></member> to RootNode.
     */
    private void addItemExToXmlForInfusionCrm(Document document, Element RootNode, String type, String Category, String value) throws Exception {
        Element ItemNode = document.createElement("member");
        RootNode.appendChild(ItemNode);

        addItemToXmlForInfusionCrm(document, ItemNode, "name", Category);

        Element ValueNode = document.createElement("value");
        ItemNode.appendChild(ValueNode);

        addItemToXmlForInfusionCrm(document, ValueNode, type, value);
    }

    /**
     * Adds a positional <param><value><FieldName>value</FieldName></value></param>; FieldName is
     * the XML-RPC type tag, such as "string" or "int".
     */
    public static void addItemExToXmlForInfusionCrmCredential(Document document, Element RootNode, String FieldName, String value) throws Exception {
        Element ItemNode = document.createElement("param");
        RootNode.appendChild(ItemNode);

        Element ValueNode = document.createElement("value");
        ItemNode.appendChild(ValueNode);

        addItemToXmlForInfusionCrm(document, ValueNode, FieldName, value);
    }

    /**
     * Adds one array parameter that lists the field names to return, each as a string value.
     */
    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document document, Element RootNode, String[] searchingFields) throws Exception {
        Element ParamNode = document.createElement("param");
        RootNode.appendChild(ParamNode);

        Element ValueNode = document.createElement("value");
        ParamNode.appendChild(ValueNode);

        Element ArrayNode = document.createElement("array");
        ValueNode.appendChild(ArrayNode);

        Element StructNode = document.createElement("data");
        ArrayNode.appendChild(StructNode);

        for(int i = 0 ; i < searchingFields.length ; i++) {
            Element DataValueNode = document.createElement("value");
            StructNode.appendChild(DataValueNode);

            addItemToXmlForInfusionCrm(document, DataValueNode, "string", searchingFields[i]);
        }
    }

    /**
     * Returns the id of a company with this exact name, creating the company when the search finds
     * nothing. Returns "" on an error or a fault response.
     */
    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        //DataService.query request: key, Company, company name, limit, page, returned columns

        String [] searchingFields = {"Id"};
        // Returns up to 1000 matches, page 0, and only the Id column.
        String [] res2 = searchRequestInInfusionsoftCrm(context, "DataService.query", "Company", "Company", company, 1000, searchingFields);
        try {
            if(res2 != null) {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(res2[1]);
                if(xmlJSONObj != null) {
                    Log.d("CardData", "searchOrAddCompanyInInfusionsoftCrm();  search xmlJSONObj = " + xmlJSONObj.toString());

                    if (res2[0].equals("200") && res2[1].contains("fault") == false) {

                        JSONObject arrayValueResult = null;

                        JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                        JSONObject paramsResult = responseResult.getJSONObject("params");
                        JSONObject paramResult = paramsResult.getJSONObject("param");
                        JSONObject valueResult = paramResult.getJSONObject("value");
                        JSONObject arrayResult = valueResult.getJSONObject("array");
                        try {
                            // get company
                            arrayValueResult = arrayResult.getJSONObject("data");
                        } catch (JSONException e) {
                            Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                            e.printStackTrace();
                        }

                        if (arrayValueResult == null) {
                            // create Company
                            return createCompanyInInfusionsoftCrm(context, company);
                        } else {
                            // get company ID
                            JSONArray arrayData = arrayValueResult.optJSONArray("value");
                            if (arrayData == null) {
                                JSONObject jsonData = arrayValueResult.getJSONObject("value");
                                if (jsonData != null) {
                                    JSONObject jsonStruct = jsonData.getJSONObject("struct");
                                    JSONObject jsonMember = jsonStruct.getJSONObject("member");
                                    JSONObject jsonVal = jsonMember.getJSONObject("value");
                                    // The XML-RPC integer id is read from the i4 tag of the single
                                    // member.
                                    String companyID = jsonVal.getString("i4");
                                    return companyID;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() E: => " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Adds a Company record named company and returns its new id as text, or "" if there is no
     * key, on a fault, or on a parse error.
     */
    private String createCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        String api_key = CrmData.getCrmSecurityKey(context);

        // Without an API key no request is sent.
        if(TextUtils.isEmpty(api_key)) {
            return "";
        }

        Log.d("CardData", "createCompanyInInfusionsoftCrm();  Company:" + company);

        try {
            String param = "";

            // A name containing "\n" or "=" would break the key=value parsing in
            // createRequestInInfusionsoftCrm.
            param += "Company=" + company;

            String xmlDate = createRequestInInfusionsoftCrm(context, "DataService.add", "Company", "", param);

            String [] res2 = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
            if(res2 != null) {
                JSONObject xmlJSONObj = null;
                try {
                    xmlJSONObj = XML.toJSONObject(res2[1]);
                    Log.d("CardData", "createCompanyInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());

                }
                catch (JSONException e) {
                    Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
                    e.printStackTrace();
                    return "";
                }

                if(res2[0].equals("200") && res2[1].contains("fault") == false) {

                    JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                    JSONObject paramsResult = responseResult.getJSONObject("params");
                    JSONObject paramResult = paramsResult.getJSONObject("param");
                    JSONObject valueResult = paramResult.getJSONObject("value");
                    return valueResult.getString("i4");
                }
            }

        }
        catch (JSONException e) {
            Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    //builds an XML-RPC request for infusionsoft crm
    private String createRequestInInfusionsoftCrm(Context context, String methodName, String creatingField, String id, String param) throws Exception {
        String xmlDate = "";
        String api_key = CrmData.getCrmSecurityKey(context);
        //creatingField - module type, id - optional record id
        Log.d("CardData", "createRequestInInfusionsoftCrm(); creatingField = " + creatingField);
        Log.d("CardData", "createRequestInInfusionsoftCrm(); methodName = " + methodName);

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", methodName);

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            //api key
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", api_key);

            if(TextUtils.isEmpty(creatingField) == false) {
                //module type
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", creatingField);
            }
            // id
            if(TextUtils.isEmpty(id) == false) {
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", id);
            }

            // params
            Element paramNode = document.createElement("param");
            paramsNode.appendChild(paramNode);

            Element valueNode = document.createElement("value");
            paramNode.appendChild(valueNode);

            Element structNode = document.createElement("struct");
            valueNode.appendChild(structNode);

            if (TextUtils.isEmpty(param) == false)
            {
                // Each line must be key=value. A value containing "=" is cut at that "=", and a
                // line without "=" throws and yields "".
                String [] prms = param.split("\n");

                if(prms.length > 1) // more than one parameter
                {
                    for (String s : prms)
                    {
                        String[] tmp = s.split("=");
                        addItemExToXmlForInfusionCrm(document, structNode, "string", tmp[0], tmp[1]);
                    }
                }
                else
                {
                    String [] tmp = param.split("=");
                    addItemExToXmlForInfusionCrm(document, structNode, "string", tmp[0], tmp[1]);
                }
            }

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        catch (TransformerFactoryConfigurationError transformerFactoryConfigurationError) {
            transformerFactoryConfigurationError.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + transformerFactoryConfigurationError.getMessage());
        }

        Log.d("CardData", "createRequestInInfusionsoftCrm(); xmlDate length = " + xmlDate.length());
        return xmlDate;
    }

}
