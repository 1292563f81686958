/*
 * Validation and sending for the CRM variant of the card editing screen. isValidData runs a chain
 * of checks: the base checks, a network check, a CRM configuration check and, for one CRM type,
 * phone format checks. It stops at the first failure, and a failed configuration check opens a
 * settings screen. sendToCrm hands the edited card to the card data object once validation has
 * passed.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class EditBaseCrmActivity extends EditBaseActivity{

    private static final String LOG_TAG = "EditBaseCrmActivity";

    @Override
    protected boolean sendToCrm(){
        Log.i(LOG_TAG, "sendToCrm", 1);

        if (cardData == null) {
            Log.e(LOG_TAG, "onCreate; startLoggingLocation; E: cardData == null", 1);
            return false;
        }
        return cardData.sendToCrm(this);
    }

    @Override
    protected boolean isSaveInLocalContacts(){
        // The local-contacts flag defaults to false when the preference has never been set.
        return PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), false);
    }

    /**
     * An empty or blank field passes. A non-empty value fails when CardData.corectMegaplanPhone
     * returns null, and a toast then shows the formatted error with the value.
     */
    protected boolean isValidMegaplanPhone(EditText phoneField){
        String sPhone = phoneField.getText().toString().trim();
        if(!TextUtils.isEmpty(sPhone)){
            if(CardData.corectMegaplanPhone(sPhone)==null){
                String sError = getResources().getString(R.string.megaplan_phone_invalid);
                sError = String.format(sError,sPhone );
                Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
    @Override
    protected boolean isValidData() {
        if(!super.isValidData()) return false;

        // Returns false after an alert when offline, so no later check runs.
        if (!Utils.isOnline(getBaseContext())) {
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            return false;
        }

        if(Utils.isDebugMode(this)) {
            String s = DBManager.testDB("select * from log");
            Log.d(LOG_TAG, " data: " + s);
        }

        // Because && binds tighter than ||, a missing user name counts only when the login field
        // is shown; a missing password or URL counts on its own.
        if(Crm.getCrmProvider(this).equalsIgnoreCase("bcr2crm")
               && (TextUtils.isEmpty(Crm.getCrmPassword(this)) ||
                   TextUtils.isEmpty(Crm.getCrmUserName(this)) && CrmData.get_crm_show_login_field().equalsIgnoreCase("yes") ||
                   TextUtils.isEmpty(Crm.getCrmUrl(this))
                   )
                ) {
            // for salesForce crm with authorization from browser we don't use LOGIN and URL
            if( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm" )
                    && !TextUtils.isEmpty(Crm.getCrmKey(this))
                    && Utils.isSalesForceNewAuthorize(this)){
                // authorized by key, nothing to configure

            } else {
                // Sends the user to the multi-account screen or to the CRM preferences screen,
                // depending on the mode, and blocks the send.
                Toast.makeText(this, getString(R.string.crm_not_configured), Toast.LENGTH_LONG).show();
                Intent intent = null;
                if(CrmData.isMultiMode()) {
                    intent = new Intent(this, MultiLogActivity.class);
                    intent.putExtra("Prefs", true);
                } else {
                    intent = new Intent(this, CrmPreferencesActivity.class);
                }
                startActivity(intent);
                return false;

            }
        }
        // The three phone checks run in order and stop at the first invalid number, so at most one
        // error toast appears.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("megaplancrm")){
            if(!isValidMegaplanPhone((EditText)findViewById(R.id.Work))) return false;
            if(!isValidMegaplanPhone((EditText)findViewById(R.id.Mobile))) return false;
            if(!isValidMegaplanPhone((EditText)findViewById(R.id.Fax))) return false;
        }
        return true;
    }
}
