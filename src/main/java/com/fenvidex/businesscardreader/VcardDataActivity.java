/*
 * Edits the thirteen vCard contact fields of a form and keeps them in the "Prefs" shared
 * preferences. onCreate reloads the saved values when the "vcf_data_saved" flag is set. Otherwise
 * it prefills the names from the device owner's profile, the Mobile field from the telephony
 * service, and an empty Email field from GoogleHelper. Save writes every field back and sets the
 * flag, Cancel and Back leave the stored values untouched, and Clear only empties the form.
 * PREFS_VCF and ID are walked together by index, so each preference key goes with the field at the
 * same position.
 */
package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.SmartSeekFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VcardDataActivity extends BaseActivity {
    private static String LOG_TAG = "VcardDataActivity";
    private String[] acc = null;
    private Spinner s = null;

    /**
     * Preference keys in the same order as ID; both arrays must keep the same length and order,
     * because load, save and clear loop to PREFS_VCF.length and index ID with the same counter.
     */
    String [] PREFS_VCF = {
            "vcf_fn", "vcf_ln", "vcf_ph_w", "vcf_ph_m", "vcf_email", "vcf_web",
            "vcf_comp", "vcf_job_title", "vcf_street", "vcf_city", "vcf_reg",
            "vcf_zip", "vcf_country"
    };
    /**
     * Form field ids matching PREFS_VCF by position, so ID[0] (FirstName) goes with "vcf_fn" and
     * ID[12] (Country) goes with "vcf_country".
     */
    int[] ID = new int[] {
            R.id.FirstName, R.id.LastName, R.id.Work, R.id.Mobile, R.id.Email, R.id.Web,
            R.id.Company, R.id.JobPosition, R.id.StreetAddress, R.id.City, R.id.Region, R.id.ZipCode, R.id.Country
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vcard_data);
        boolean startDataSaved = false;
        SharedPreferences pref;

        Intent intent = getIntent();
        if (intent != null) { intent.getBooleanExtra("Prefs", false);}

        if (GoogleHelper.getInstance() != null) GoogleHelper.getInstance().setContext(this);

        pref = getSharedPreferences("Prefs", MODE_PRIVATE);
        // True only after a save that left at least one field non-empty; see saveDataToShPref.
        startDataSaved= pref.getBoolean("vcf_data_saved", false);



        if (startDataSaved)
            loadDataFromShPref();
        else {

            dataFromProfile();

            // The account email is written only when the Email field is still empty and a
            // googleHelper exists, so a value already on screen is kept.
            if (TextUtils.isEmpty(((EditText)findViewById(R.id.Email)).getText().toString())
                    && googleHelper != null) {

                ((EditText)findViewById(R.id.Email)).setText(GoogleHelper.getEmailAccount());

            }
        }

    }

    // Cancel
    public void onCancelClick (View view) {

        Log.d(LOG_TAG, "onCancelClick ");

        // RESULT_CANCELED tells the caller nothing was saved, and the stored preferences stay as
        // they were.
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    public void onBackPressed() {
        // Back acts exactly like Cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    // Save and close
    public void onSaveClick (View view) {

        Log.d(LOG_TAG, "onSaveClick ");

        // commit inside saveDataToShPref finishes writing before RESULT_OK is set, so the caller
        // can read the new values when it handles the result.
        saveDataToShPref ();
        setResult(RESULT_OK);
        finish();
    }

    // Clear all fields
    public void onClearClick (View view) {
        Log.d(LOG_TAG, "onClearClick ");

        // Only the on-screen fields are emptied; the stored preferences change only on Save.
        clearAllFields();

    }

    // Google account
    public void onGoogleAccClick (View view) {
        // Without an account list nothing happens. With one account its name is used directly, and
        // with several the spinner selection decides; s is the same spinner field that
        // onFindVcdClick fills with found file paths.
        if (acc == null) return;
        String text = acc[0];
        if (acc.length > 1) text = s.getSelectedItem().toString();
        Log.d(LOG_TAG, "onGoogleAccClick " + text);
        // dataAcc looks up the contact rows for the chosen email, then dataFromProfile fills the
        // name and mobile fields again.
        dataAcc(text);
        dataFromProfile();

    }

    // Find vCard
    public void onFindVcdClick (View view) {

        Log.d(LOG_TAG, "onFindVcdClick ");

        SmartSeekFile ssf;
        String [] ss;

        ssf  = new SmartSeekFile();

        ss = ssf.seek(".vcf");

        // A null result shows the not-found toast, exactly one match changes nothing on screen,
        // and two or more fill the spinner.
        if (ss == null) {
            Toast.makeText(this, R.string.toast_vcf_not_found, Toast.LENGTH_SHORT).show();
        }
        else if (ss.length > 1){

            final ArrayAdapter<String> adapter;

            // With several matches the spinner replaces the path text view and opens at once with
            // the first entry selected.
            s = (Spinner) findViewById(R.id.spinnerFoundFiles);
            s.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filePath)).setVisibility(View.GONE);

            adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, ss);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            s.setSelection(0);
            s.performClick();

        }

    }

    // Fill name fields from the device owner's profile and the mobile field from the SIM
    @SuppressLint("NewApi")
    private void  dataFromProfile () {
        String name = "";
        long pID = 0;
        String given="", family="";


        Log.d(LOG_TAG, "dataFromProfile ");

        try {
            // The Profile provider needs API 14, hence the version check and the NewApi
            // suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Cursor c;
                String[] projection2 = new String[] {
                        ContactsContract.Profile.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID
                };

                ContentResolver cr = getContentResolver();

                c = cr.query(ContactsContract.Profile.CONTENT_URI, projection2, null, null, null);

                int count = c.getCount();
                c.moveToFirst();
                int position = c.getPosition();

                // Fields are filled only when the profile has exactly one row and the cursor sits
                // on it.
                if (count == 1 && position == 0) {

                    // Each pass reads the same first row, and the break ends the loop at the first
                    // non-empty name, so an empty name leaves both fields unchanged.
                    for (int i=0;i<projection2.length; i++) {
                        name = c.getString(0);
                        pID = c.getLong(1);
                        Log.d(LOG_TAG, "names; name: " + name + "; photoId" + pID, 1);
                        if (!TextUtils.isEmpty(name)) {
                            String[]s;
                            // Splitting on single spaces keeps only the first two words: "Ann Lee
                            // Smith" gives first name "Ann" and last name "Lee", while "Ann" alone
                            // leaves the last name empty.
                            s = name.split(" ");
                            given = s[0];
                            if (s.length>1) family = s[1];
                            Log.d(LOG_TAG, "given " + given + "; family " + family, 1);
                            ((EditText) findViewById(R.id.FirstName)).setText(given);
                            ((EditText) findViewById(R.id.LastName)).setText(family);
                            break;
                        }
                    }
                }

                c.close();

            }
        }
            catch (Exception e) {
                // Failures in the profile lookup, including a null cursor, are only logged, so the
                // telephony step below still runs.
                Log.e(LOG_TAG, "dataFromProfile; E2: " + e.getMessage());
            }


        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (!TextUtils.isEmpty(tm.getSimSerialNumber())) {

                // Accepts only a leading "+" followed by 10 to 15 digits or spaces; "+" with
                // twelve digits passes, while "+" with nine characters or a value without "+"
                // fails and leaves Mobile unchanged.
                final String regexMO = "^(\\+[\\d\\s]{10,15})$";
                Pattern p;
                p = Pattern.compile(regexMO);
                Matcher m = p.matcher(tm.getSimSerialNumber());
                if (m.matches())
                    ((EditText) findViewById(R.id.Mobile)).setText(tm.getSimSerialNumber());

                Log.d(LOG_TAG, "dataFromProfile; phoneNumber " +
                        tm.getSimSerialNumber() +" " + tm.getDeviceId(), 5);
            }
        }
        catch (Exception e) {
            // A SecurityException from a missing phone permission lands here, and only the Mobile
            // prefill is skipped.
            Log.e(LOG_TAG, "dataFromProfile; E3: " + e.getMessage());
        }

    }

    /**
     * Finds contact email rows whose address equals str exactly. Across all matches CONTACT_ID
     * ends as the last row's contact, and name keeps the longest display name, so "Ann" followed
     * by "Ann Lee" keeps "Ann Lee". It then reads that contact's phone rows, with phone holding
     * the last one; a null or empty str does nothing.
     */
    public void  dataAcc(String str) {


        if (!TextUtils.isEmpty(str)) {
            ContentResolver cr = getContentResolver();
            String phone = null;
            String email = null;
            String name = null;
            String CONTACT_ID = null;

            Cursor emailCur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                    new String[]{str}, null);

            while (emailCur.moveToNext()) {
                CONTACT_ID = emailCur.getString(
                        emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                email = emailCur.getString(
                        emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.DATA));
                String nameNEw = emailCur.getString(
                        emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                // keep the longest display name found
                if (name == null || nameNEw.length() > name.length()) name = nameNEw;

                Log.d(LOG_TAG, "Got contacts ID " + CONTACT_ID + " Email : " + email + " Name : " + name);

            }
            emailCur.close();

            // Phone rows are queried only if at least one email row matched.
            if (CONTACT_ID != null) {
                // Read numbers
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                        new String[]{CONTACT_ID}, null);
                while (pCur.moveToNext()) {
                    phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    Log.d(LOG_TAG, "Got contacts phone " + phone );
                }
                pCur.close();
            }
        }
    }

    private void saveDataToShPref () {

        Log.d(LOG_TAG, "saveDataToShPref", 9);

        SharedPreferences pref;
        SharedPreferences.Editor ed;
        String s;
        boolean b = false;

        pref = getSharedPreferences("Prefs", MODE_PRIVATE);

        ed = pref.edit();

        // b becomes true once any field is non-empty, so a form with only City filled still stores
        // true; an all-empty form stores false and the next onCreate prefills from the profile
        // again.
        for (int i=0; i< PREFS_VCF.length; i++) {
            s = ((EditText)findViewById(ID[i])).getText().toString();
            ed.putString(PREFS_VCF[i], s);
            if (!b && !TextUtils.isEmpty(s)) b = true;
        }

        ed.putBoolean("vcf_data_saved", b);
        // commit writes synchronously, unlike apply, so the values are stored before finish in
        // onSaveClick.
        ed.commit();

    }


    private void loadDataFromShPref () {

        Log.d(LOG_TAG, "loadDataFromShPref", 9);

        // Keys that were never saved read as "", which leaves that field empty.
        for (int i=0; i< PREFS_VCF.length; i++) {

            ((EditText) findViewById(ID[i])).setText(getSharedPreferences("Prefs", MODE_PRIVATE).
                            getString(PREFS_VCF[i], ""));
        }

    }

    private void clearAllFields () {

        Log.d(LOG_TAG, "clearAllFields", 9);

        for (int i=0; i< PREFS_VCF.length; i++) {
            ((EditText)findViewById(ID[i])).setText("");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "onStart", 9);
    }
}
