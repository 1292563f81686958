/*
 * Builds the settings screen from one of two XML layouts, chosen by CRM type, and logs a screen
 * view to the analytics tracker. onCreate then tailors the screen: it removes entries that do not
 * fit the current CRM mode, billing state or feature availability, fills the account list, and
 * attaches click listeners. These listeners open other activities or keep PRO-only options from
 * being switched. When started with the boolean extra "tmp1", it opens the recognition-language
 * dialog as the last step of onCreate.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

public class PreferencesActivity extends PreferenceActivity {

    private final static String LOG_TAG = "PreferencesActivity";
    /**
     * Together with MAX_LANGUAGES_COUNT, this lets the user pick from 1 to 3 recognition
     * languages; both bounds go to ListPreferenceMultiSelect together with their dialog messages.
     */
    private static final int MIN_LANGUAGES_COUNT = 1;
    private static final int MAX_LANGUAGES_COUNT = 3;
    /**
     * Passed in the message slot for going past the minimum; the other three constraint messages
     * are string resources.
     */
    private static final String ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED = null;
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 1;

    /**
     * Tracker for Google Analytics.
     */
    public Tracker mTracker;

    /**
     * Opens this screen from any caller that holds a Context.
     */
    public static void start(Context context) {
        Intent settingsActivity = new Intent(context, PreferencesActivity.class);
        context.startActivity(settingsActivity);
    }

    // Filter for the recognition languages; every entry is shown
    ListPreferenceMultiSelect.Filter bcrLanguagesFilter = new ListPreferenceMultiSelect.Filter() {
        @Override
        public boolean isEntryVisible(CharSequence entry) {
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()", 3);
        super.onCreate(savedInstanceState);

        // The "personal" CRM type, compared case-insensitively, selects preferences1; several
        // later steps remove entries for this same type.
        if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
            this.addPreferencesFromResource(R.xml.preferences1);
        } else {
            this.addPreferencesFromResource(R.xml.preferences);
        }

        // The cast requires the application object to be a BaseBusinessCardReaderApplication, or
        // onCreate throws.
        BaseBusinessCardReaderApplication application = (BaseBusinessCardReaderApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Initialize the languages for recognition
        ListPreferenceMultiSelect bcrLanguagesPreference = (ListPreferenceMultiSelect) getPreferenceScreen().findPreference(getString(R.string.key_recognition_languages_bcr));
        // The preference found above is used without a null check, so both layouts must contain
        // the recognition-languages key.
        bcrLanguagesPreference.setFilter(bcrLanguagesFilter);
        bcrLanguagesPreference.setEntriesCountConstraint(MIN_LANGUAGES_COUNT, getString(R.string.ocr_dlg_min_languages_count_reached), ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED,
                MAX_LANGUAGES_COUNT, getString(R.string.ocr_dlg_max_languages_count_reached), getString(R.string.ocr_dlg_max_languages_count_exeeded));

        // Initialize the account names list
        ListPreference bcrAccountPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.prefs_contact_account_key));
        if(bcrAccountPreference != null) { 
            CharSequence[] entries = Utils.getAccountNames(this, true);
            // The values are a copy of the labels, except that the first value becomes "", so
            // choosing the first entry stores an empty string. The first label is kept because the
            // arrays are separate.
            CharSequence[] entryValues = entries.clone();
            entryValues[0] = "";

            bcrAccountPreference.setEntries(entries);
            bcrAccountPreference.setEntryValues(entryValues);
        }

        // Set onPreferenceClickListener for prefs_show_about_key
        Preference myPref = (Preference) findPreference(getString(R.string.prefs_show_about_key));
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendStatistic(mTracker, "Activity", "About", null, 1L);

                    Intent aboutIntent = new Intent(PreferencesActivity.this, AboutActivity.class);
                    startActivity(aboutIntent);

                    return true;
                }

            });
        }

        // Set onPreferenceClickListener for prefs_show_billing_key
        myPref = (Preference) findPreference(getString(R.string.prefs_show_billing_key));
        if (myPref != null ) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendStatistic(mTracker, "Activity", "Billing", null, 1L);

                    Intent billingIntent = new Intent(PreferencesActivity.this, BillingActivity.class);
                    startActivity(billingIntent);

                    return true;
                }

            });
        }

        // Set onPreferenceClickListener for prefs_show_test_connect_ocr_key
        myPref = (Preference) findPreference(getString(R.string.prefs_show_test_connect_ocr_key));
        if (myPref != null ) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent testConnectIntent = new Intent(PreferencesActivity.this, TestConnectActivity.class);
                    startActivity(testConnectIntent);

                    return true;
                }

            });
        }

        // Remove prefs_contact_save_to_contacts_key for the personal crm
        myPref = (Preference) findPreference(getString(R.string.prefs_contact_save_to_contacts_key));
        // For the personal CRM the save-to-contacts entry is taken out of the contact category. If
        // the category is not found, the resulting exception is swallowed and the entry stays.
        if (myPref != null && CrmData.get_crm_type().equalsIgnoreCase("personal")) {
            try {
                PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_contact_category_key));
                preferenceCategory.removePreference(myPref);
            } catch (Exception ignored) {
            }
        }

        // set OnPreferenceClickListener for prefs_crm_preferences_key
        myPref = (Preference) findPreference(getString(R.string.prefs_crm_preferences_key));
        if (myPref != null ) {
            // for the personal crm remove Preference from layout
            if (CrmData.get_crm_type().equalsIgnoreCase("personal") ) {
                try {
                    PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_contact_category_key));
                    preferenceCategory.removePreference(myPref);
                } catch (Exception ignored) {
                }
            }

            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent crmPreferencesIntent;
                    // In multi mode the CRM settings open MultiLogActivity with the extra "Prefs"
                    // set to true; otherwise CrmPreferencesActivity opens with no extras.
                    if (CrmData.isMultiMode()) {
                        crmPreferencesIntent = new Intent(PreferencesActivity.this, MultiLogActivity.class);
                        crmPreferencesIntent.putExtra("Prefs", true);
                    } else {
                        crmPreferencesIntent = new Intent(PreferencesActivity.this, CrmPreferencesActivity.class);
                    }
                    startActivity(crmPreferencesIntent);

                    return true;
                }

            });
        }

        // Set onPreferenceClickListener for email logs
        myPref = (Preference) findPreference(getString(R.string.prefs_log_send_email_key));
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendStatistic(mTracker, "Send Mail", "Support", null, 1L);

                    Log.sendLogsByEmail(preference.getContext());
                    return true;
                }
            });
        }

        // Set onPreferenceClickListener for bonus offer
        myPref = (Preference) findPreference(getString(R.string.prefs_show_network_offer_key));
        if (myPref != null ) {
            // The offer entry stays only while the network-offer credit count is positive; a count
            // of 0 or less removes it, and in that case no listener is attached.
            if (Utils.getCountNetworkOfferCredits(this) <= 0) {
                try {
                    Preference p = findPreference(getString(R.string.prefs_show_network_offer_key));
                    PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_other_category_key));
                    preferenceCategory.removePreference(p);
                }
                catch (Exception ignored) {
                }
            } else {
                myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent NetworkOfferIntent = new Intent(PreferencesActivity.this, SocNetworkOfferActivity.class);
                        startActivity(NetworkOfferIntent);
                        return true;
                    }
                });
            }
        }

        // In multi mode both upload summaries switch to the Pro text. These lookups have no null
        // check, so both keys must exist in the loaded layout.
        if (CrmData.isMultiMode()) {
            myPref = (Preference) findPreference(getString(R.string.prefs_upload_card_image_key));
            myPref.setSummary(getString(R.string.prefs_upload_card_image_Pro_summary));

            myPref = (Preference) findPreference(getString(R.string.prefs_upload_voice_note_key));
            myPref.setSummary(getString(R.string.prefs_upload_voice_note_Pro_summary));
        } else {
            //change summary upload card
            try {
                // Outside multi mode, the CRM-specific summaries replace the layout text only when
                // the configured CRM type can take attachments. Any exception, including a missing
                // preference, is logged and the layout text stays.
                if (Crm.canAttachFileIntoCRM(Crm.getTypeCrmFromSet(this))) {
                    myPref = (Preference) findPreference(getString(R.string.prefs_upload_card_image_key));
                    myPref.setSummary(getString(R.string.prefs_upload_card_image_CRM_summary));

                    myPref = (Preference) findPreference(getString(R.string.prefs_upload_voice_note_key));
                    myPref.setSummary(getString(R.string.prefs_upload_voice_note_CRM_summary));
                }
            } catch (Exception E) {
                Log.e(LOG_TAG, "onCreate; change summary upload E:" + E.getMessage());
            }
        }

        // set OnPreferenceClickListener for prefs_show_baner_key
        final Preference prefShowBaner;
        prefShowBaner = (Preference) findPreference(getString(R.string.prefs_show_baner_key));
        if (prefShowBaner != null) {
            // The banner option is removed in multi mode, for corporate users, or when the billing
            // total count is negative. Otherwise it stays, guarded by the listener below.
            if (CrmData.isMultiMode() || Crm.isCorporateUser(this) || Billing.getBillingPtr().getTotalCount() < 0) {
                try {
                    Preference p = findPreference(getString(R.string.prefs_show_baner_key));
                    PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_other_category_key));
                    preferenceCategory.removePreference(p);
                }
                catch (Exception ignored) {
                }
            } else {
                prefShowBaner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The value already reflects the click, because a CheckBoxPreference
                        // toggles itself before calling its click listener.
                        boolean isNewChecked = ((CheckBoxPreference) prefShowBaner).isChecked();
                        Log.d(LOG_TAG, "onClick prefShowBaner checked = " + isNewChecked, 3);

                        // Prohibit user from hiding adds if they not purchases PRO version
                        if (!isNewChecked && Billing.getBillingPtr().getTotalCount() < 100) {
                            ((CheckBoxPreference) prefShowBaner).setChecked(true);

                            PreferencesActivity.this.showDialogAboutDenyShowBaner();
                            return false;
                        }

                        return false;
                    }
                });
            }
        }

        // hide prefs_get_gift_notif_key when gift notifications are not available
        Preference prefReceiveGift;
        prefReceiveGift = (Preference) findPreference(getString(R.string.prefs_get_gift_notif_key));
        if (prefReceiveGift != null) {
            // The gift-notification entry is removed from the other category when Utils reports
            // that the feature is unavailable.
            if (!Utils.isGiftNotifAvailable(this)) {
                try {
                    Preference p = findPreference(getString(R.string.prefs_get_gift_notif_key));
                    PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_other_category_key));
                    preferenceCategory.removePreference(p);
                } catch (Exception ignored) {
                }
            }
        }

        // show dialog for prefs_vcf_setting_key outside multi mode
        Preference vCardPref = (Preference) findPreference(getString(R.string.prefs_vcf_setting_key));
        if (vCardPref != null) {
            vCardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(LOG_TAG, "onClick vCardPref", 3);

                    // Only multi mode opens the vCard data screen, with the "Prefs" extra; in
                    // other modes the click shows the PRO offer dialog and opens nothing.
                    if (CrmData.isMultiMode()) {
                        Intent intent = new Intent(PreferencesActivity.this, VcardDataActivity.class);
                        intent.putExtra("Prefs", true);
                        startActivity(intent);
                        return true;
                    } else {
                        Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
                    }
                    return false;
                }
            });
        }

        // outside multi mode remove prefs_pro_ask_list_crm_save_key
        Preference saveToList = (Preference) findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
        // The ask-list-on-save option exists only in multi mode; in other modes it is taken out of
        // the contact category.
        if (saveToList != null && ! CrmData.isMultiMode() ) {
            try {
                Preference p = findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
                PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_contact_category_key));
                preferenceCategory.removePreference(p);
            }
            catch (Exception ignored) {
            }
        }

        // set OnPreferenceClickListener for prefs_detect_country_key
        final Preference saveLocation;
        saveLocation = (Preference) findPreference(getString(R.string.prefs_detect_country_key));
        if (saveLocation != null) {
            saveLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    boolean isNewChecked = ((CheckBoxPreference) saveLocation).isChecked();
                    Log.d(LOG_TAG, "onClick saveLocation checked = " + isNewChecked, 3);

                    // Outside multi mode the option stays off and the PRO offer is shown
                    if (isNewChecked && ! CrmData.isMultiMode()) {
                        ((CheckBoxPreference) saveLocation).setChecked(false);
                        Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
                        return false;
                    }

                    return false;
                }
            });
        }

        // if the crm is not supported remove prefs_crm_preferences_key
        if (!Crm.isSupprtCrm(this)) {
            try {
                Preference p = findPreference(getString(R.string.prefs_crm_preferences_key));
                PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_contact_category_key));
                preferenceCategory.removePreference(p);
            } catch (Exception ignored) {
            }
        }

        // set OnPreferenceClickListener for prefs_ask_save_data_to_custom_field_key
        final Preference saveToCustomField;
        saveToCustomField = (Preference) findPreference(getString(R.string.prefs_ask_save_data_to_custom_field_key));
        if (saveToCustomField != null) {
            String typeCrm = Crm.getTypeCrmFromSet(this);
            // The custom-field option is kept only for the two CRM type strings compared here,
            // ignoring case; any other type removes it from the contact category.
            if (!typeCrm.equalsIgnoreCase("pipedrivecrm") && !typeCrm.equalsIgnoreCase("amocrm")) {
                try {
                    PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_contact_category_key));
                    preferenceCategory.removePreference(saveToCustomField);
                } catch (Exception ignored) {
                }
            } else {
                // A stored value of 1 shows the option as checked; any other value shows it
                // unchecked.
                int customField = Crm.getIntPrefsByKey(this, "cr_custom_fld");
                ((CheckBoxPreference)saveToCustomField).setChecked(customField == 1);

                // The resource text is formatted with "BCR Note" as its argument before being
                // passed through Utils.trimEndingW.
                String summary = Utils.trimEndingW(String.format(getString(R.string.prefs_ask_save_data_to_custom_field_summary), "BCR Note"));
                saveToCustomField.setSummary(summary);

                saveToCustomField.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        boolean isNewChecked = ((CheckBoxPreference) saveToCustomField).isChecked();
                        Log.d(LOG_TAG, "onClick saveCustomField checked = " + isNewChecked, 3);

                        // 1 - save to custom field, 2 - don't
                        int res = isNewChecked ? 1 : 2;
                        // Written under the same key that is read above to set the initial check,
                        // so the screen shows the saved choice the next time it opens.
                        Crm.savePrefsByKey(PreferencesActivity.this, "cr_custom_fld", res);

                        return false;
                    }
                });
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Done last, so every preference is already configured when the dialog appears;
            // setCloseActivityAfterDlg(true) is set before showDialog is called.
            if (intent.getBooleanExtra("tmp1", false)) {
                bcrLanguagesPreference.setCloseActivityAfterDlg(true);
                bcrLanguagesPreference.showDialog(null);
            }
        }
    }

    /**
     * Explains why the banner could not be turned off. Its single OK button only dismisses the
     * dialog, and the check restored by the caller stays.
     */
    private void showDialogAboutDenyShowBaner() {
        Log.d(LOG_TAG, "showDialogAboutDenyShowBaner");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.dlg_dont_deny_show_baner);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.show();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy", 3);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume", 3);
        super.onResume();
    }
}
