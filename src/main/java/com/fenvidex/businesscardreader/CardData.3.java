package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CardData {
    private String locationStr = "";
    private String timeStamp = "";
    private boolean bValidatePhoneNumber = true;
    private boolean bValideteWebSite = true;
    private boolean bAddCountryCodeToPhoneNumber = true;

    private Location locationGPS = null;
    private Location locationNetwork = null;

    private long storageDataTime = 0;

    private String AuthorInfo = "";

    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";
    private String ExtraName = "";

    private String Attach = "";

    String Work = "";
    String Home = "";
    String Mobile = "";
    String Fax = "";
    private String Company = "";
    private String Job = "";
    private String JobPosition = "";
    private String JobDepartment = "";
    private String Address = "";
    private String ZipCode = "";
    private String Country = "";
    private String Region = "";
    private String City = "";
    private String StreetAddress = "";
    private String Email = "";
    private String Web = "";
    private String Note = "";
    private String VoiceNote = "";
    private String ImgNote = "";
    private String ImgNote1 = "";
    private String AboutCompanyNote = "";
    private String skype = "";
    private String facebook = "";
    private String twitter = "";
    private String linkedin = "";
    private String Sourse = "";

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
}
