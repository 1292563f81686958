/*
 * Activity screen where the user sets up the connection to the current CRM. The user either types
 * a URL, user name, password and security key, or authorizes through an OAuth or Salesforce
 * screen. init() shows, hides and relabels rows from CrmData settings and the CRM type, then
 * onUpdate() fills the fields from stored account data. Connect checks the visible fields in
 * isNotFilledAllFields and then runs ConnectCrmTask off the UI thread; a zero result saves
 * everything through onSave, marks the intro as shown and finishes, and any other result opens an
 * error dialog. Skip and Back call onSave with an empty key, which stores only the lead/contact
 * choice, and in multi mode onDestroy renames the connection record when its name was edited.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.ShowErrorDialog;

public class IntroActivity2Crm extends ZeroActivity {
    private static final String LOG_TAG = "IntroActivity2Crm";

    /**
     * Read once in onCreate; ConnectCrmTask only attempts a login when this equals "bcr2crm", so
     * any other provider ends with the default result code -1 and the error dialog.
     */
    String crmProvider;

    ProgressBar waitProgressBar;

    /**
     * Set in init when OAuth authorization applies to the CRM type; onResume compares it with the
     * current state and restores the manual credentials form once OAuth no longer applies.
     */
    boolean isOauth = false;

    /**
     * Both come from the launching intent in multi mode; onDestroy compares the edited name with
     * startConnectName and renames the record proConnectId, so without extras they keep "" and -1.
     */
    String startConnectName = "";
    int proConnectId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate ");
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including those in init().
        setContentView(R.layout.intro2crm);

        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        crmProvider = Crm.getCrmProvider(this);

        init();
    }

    private void init() {
        String crm = CrmData.getFullNameCurrentCrm();
        // A null name becomes "" so the String.format calls below never insert the text "null".
        if (TextUtils.isEmpty(crm)) crm = "";
        // Multi mode adds the CRM name to the title and shows an editable connection name taken
        // from the intent.
        if (CrmData.isMultiMode()) {
            ((TextView) findViewById(R.id.textView1)).setText(String.format(getString(R.string.intro_crm_title), crm));

            ((TextView) findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));

            LinearLayout ll = (LinearLayout) findViewById(R.id.proConnectNameLayout);

            // Without extras getExtras() returns null, the dereference throws, and the catch hides
            // the name row instead of crashing.
            try {
                Intent intent = getIntent();
                startConnectName = intent.getExtras().getString("connect_namee");
                proConnectId = intent.getExtras().getInt("connect_id");

                ll.setVisibility(View.VISIBLE);

                ((EditText) findViewById(R.id.connectName)).setText(startConnectName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate;  con add E: " + e.getMessage());
                ll.setVisibility(View.GONE);
            }

        }

        // The note format takes the CRM name twice; a failing format is only logged so the rest of
        // init still runs.
        try {
            ((TextView) findViewById(R.id.tvNoteConnectLater))
                    .setText(String.format(getString(R.string.intro_crm_note), crm, crm));
        } catch (Exception e) {
            Log.e(LOG_TAG, "init; E1: " + e.getMessage());
        }


        // Each optional info row is shown only when its CrmData text is non-empty.
        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_additional_info_url())) {
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_add_info())) {
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle))
                    .setText(CrmData.get_prefs_crm_password_add_info());
        }

        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_add_info())) {
            findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
        }

        // Settings compare case-insensitively against "yes"; anything else hides the custom URL
        // row.
        if (!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);
        }

        // For these two CRM types the user name row is relabelled because it holds a different
        // credential.
        if (CrmData.get_crm_type().equalsIgnoreCase("apptivocrm")) {
            ((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.access_key);
        }

        if (CrmData.get_crm_type().equalsIgnoreCase("salesforceiqcrm")) {
            ((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.api_secret);
        }

        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }

        if (!CrmData.get_crm_show_password_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
        }

        // The security key row stays hidden unless the setting is "yes", and its title then comes
        // from the same settings.
        if (CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        }

        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }

        // Pre-selects the lead/contact radio from the stored choice: index 0 when leads are saved,
        // otherwise 1. performClick checks that child so onSave can read it back by index.
        if (CrmData.isMultitypeSaveSupport()) {
            findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
            int idx = 1;
            if (Crm.isLeadNeedSave(this)) idx = 0;
            ((RadioGroup) findViewById(R.id.rg))
                    .getChildAt(idx).performClick();
        }

        // When the configured type is "actselcrm", the stored Act edition picks the path.
        // "actselcrm" means no edition has been chosen yet, so the edition dialog opens.
        // "actpremcrm" switches the form to premium fields. Any other value leaves the form as
        // built.
        if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("actselcrm")) {
            String realTypeCrm = Crm.getTypeOfCrm(this);

            switch (realTypeCrm) {
                case "actselcrm":
                    Crm.showDlgSelectActCrmType(this, onClickListener);
                    break;
                case "actpremcrm": {
                    rebuildActivityForActPremiumCrm();
                }
                break;
            }

        }

        // The show-password checkbox label is "Show" plus the password title passed through
        // Utils.trimEndingW; Salesforce replaces it with a fixed hidden-symbol label.
        String fld = Crm.getPrefsCrmPswTitle(this);
        fld = Utils.trimEndingW(fld);
        String s = String.format("%s %s", getString(R.string.show), fld);

        // For Salesforce the sandbox checkbox is ticked when the stored security key yields a
        // non-empty "refresh_token". The form is then switched to new or old authorization: a
        // logged-in user gets whichever method was used, and a logged-out user gets the new one.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            String secretKey = Crm.getCrmSecurityKey(this);
            if (!TextUtils.isEmpty(secretKey)) {
                secretKey = Utils.getRefreshTokenFromJSON(secretKey, "refresh_token");
                ((CheckBox) findViewById(R.id.usedSandBox)).
                        setChecked(!TextUtils.isEmpty(secretKey));
            }

            if (Utils.isSalesForceLogined(this))
                salesForceControlsControl(Utils.isSalesForceNewAuthorize(this));
            else salesForceControlsControl(true);

            s = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
        }

        // Google Sheet hides every password control and pre-fills "x", matching onSave, which
        // stores "x" for this type when the saved password is empty.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);

            String psw = "x";
            ((EditText) findViewById(R.id.crmPassword)).setText(psw);
            findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);

            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
        }

        // OAuth types replace the manual form with an activate button; isOauth records this for
        // onResume.
        if(Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this))){
            oauthCrmControlsControl();
            isOauth = true;
            Log.d(LOG_TAG, "onCreate logged -", 3);
        }
        // Workbooks resets the shared selected database id to -1 and renames the lead/contact
        // radios.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("workbookscrm")) {
            GlobalVariables.workbooksDBId = -1;
            ((RadioButton) findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_person);
        }

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("prosperworkscrm")) {
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_people);
        }

        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(s);

        // Runs last so the stored account values fill the fields after all visibility changes.
        onUpdate();
    }

    /**
     * Toggles clear-text display of the password and security key. When hiding, Act premium keeps
     * the security key in clear text, as set in rebuildActivityForActPremiumCrm.
     */
    public void showPasswordClick(View view) {
        Log.d(LOG_TAG, "showPasswordClick ");
        boolean bShow = ((CheckBox) findViewById(R.id.chBoxShowPassword)).isChecked();

        if (bShow) {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
            ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        } else {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod());
            if (!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm"))
                ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod());
        }


    }

    /**
     * Refreshes the Skip/Next button, the activate button and the status text from
     * Crm.isOauthCRMLogged. It is called after a revoke and from onResume, so the labels reflect
     * the result of an authorization screen.
     */
    private void chOauthLabels() {
        Log.d(LOG_TAG, "chOauthLabels");
        Button oauthActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);
        TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);

        String tvLabel = "";
        if (Crm.isOauthCRMLogged(this)){
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.next);

            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            tvLabel += this.getString(R.string.oauth_activate_tv);
        }else {
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.skip);

            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            tvLabel += this.getString(R.string.oauth_deactivate_tv);
        }

        tvStatus.setText(tvLabel);
    }

    /**
     * Hides Connect and the manual settings and shows the activate row. A click with a stored
     * security key counts as authorized: it revokes the token, clears all account fields and
     * refreshes the labels. Without a key it opens OauthWebViewActivity with the CRM type in
     * "tpCRM".
     */
    private void oauthCrmControlsControl() {
        Log.d(LOG_TAG, "oauthCrmControlsControl");
        findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
        findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
        findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

        Button oauthActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);
        final IntroActivity2Crm crm = this;

        oauthActivateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "oauthCrmControlsControlClick");

                if(!TextUtils.isEmpty(Crm.getCrmSecurityKey(crm))) {
                    Crm.oauthCrmRevokeToken(crm);
                    Crm.saveCrmAccountInfo(crm, "", "", "", "", "", true);
                    chOauthLabels();
                }else {
                    Intent intent = new Intent(crm, OauthWebViewActivity.class);
                    intent.putExtra("tpCRM", Crm.getTypeOfCrm(IntroActivity2Crm.this));
                    IntroActivity2Crm.this.startActivity(intent);
                }
            }
        });

        TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);

        // The starting labels depend only on whether a security key is stored, not on
        // Crm.isOauthCRMLogged as in chOauthLabels.
        String tvLabel = "";

        if(TextUtils.isEmpty(Crm.getCrmSecurityKey(this))){
            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            tvLabel += this.getString(R.string.oauth_deactivate_tv);
        }else {
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            tvLabel += this.getString(R.string.oauth_activate_tv);
        }

        tvStatus.setText(tvLabel);
    }

    /**
     * Switches the Salesforce form between new authorization (activate button plus sandbox option)
     * and old credentials (Connect and settings rows). The checker text's tag records the mode, 1
     * for new and 0 for old; checkerAuthClick and onResume read it back. checkerText offers a
     * switch to the other mode.
     */
    private void salesForceControlsControl(boolean isNewAutorize) {
        Log.d(LOG_TAG, "salesForceControlsControl");
        String checkerText = getString(R.string.sf_return_to_old_auth);

        TextView tv = (TextView)findViewById(R.id.salforceCheckerTV);
        findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);

        if (isNewAutorize) {
            tv.setTag(1);
            findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

            Button oauthActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);

            TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);

            String tvLabel = "";

            // The button and status follow whether new authorization is actually stored, not the
            // requested mode, so a user who has not authorized yet sees the activate wording.
            if (Utils.isSalesForceNewAuthorize(this)) {
                oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
                tvLabel += this.getString(R.string.oauth_activate_tv);
            } else {
                oauthActivateBtn.setText(R.string.oauth_activate_btn);
                tvLabel += this.getString(R.string.oauth_deactivate_tv);
            }

            tvStatus.setText(tvLabel);

            findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        } else {
            tv.setTag(0);
            checkerText = getString(R.string.sf_return_to_new_auth);
            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);

            findViewById(R.id.usedSandBox).setVisibility(View.GONE);
        }

        // Html.fromHtml lets the switch text carry markup from the string resource.
        tv.setText(Html.fromHtml(String.format(checkerText)));
    }

    /**
     * The clicked view is the tagged checker text, so tag 1 (new mode) switches to old and
     * anything else to new. setTag(1) autoboxes through Integer.valueOf, whose cached instance for
     * 1 makes the reference comparison match.
     */
    public void checkerAuthClick(View view) {
        Log.d(LOG_TAG, "checkerAuthClick " + view.getTag());
        salesForceControlsControl(view.getTag() != Integer.valueOf(1));
    }

    /**
     * Runs again after the OAuth or Salesforce screens close, refreshing labels from the stored
     * result. If OAuth applied at init but no longer does, the manual form comes back.
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            TextView tv = (TextView) findViewById(R.id.salforceCheckerTV);
            if (tv.getTag() == Integer.valueOf(1)) chOauthLabels();
        }

        boolean bNowOauthAuthorize = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this));

        if(bNowOauthAuthorize) chOauthLabels();

        if(isOauth && !bNowOauthAuthorize) {
            isOauth = false;
            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
        }
    }

    /**
     * In multi mode a trimmed name that differs from the starting one, ignoring case, is written
     * to the connection record. The field is read before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (CrmData.isMultiMode()) {
            String newName = ((EditText) findViewById(R.id.connectName)).
                    getText().toString().trim();

            if (!newName.equalsIgnoreCase(startConnectName)){
                Log.d(LOG_TAG, "onDestroy new conn - " + newName, 5);

                DBManager.changeNameConnTableLog(proConnectId, newName);
            }
        }

        super.onDestroy();
    }



    /**
     * Turns the form into the Act premium layout. It shows URL, user name and a security key in
     * clear text, drops the password info link, resets titles and labels, and refills the fields
     * through onUpdate. init and the edition dialog both call it.
     */
    private void rebuildActivityForActPremiumCrm() {
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.intro_crm_title_act_premium));

        findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);

        findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.crmPasswordTitle)).setText(R.string.password);

        findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
        findViewById(R.id.crmUrl).requestFocus();

        String crm = CrmData.getFullNameCurrentCrm();
        ((TextView) findViewById(R.id.tvNoteConnectLater))
                .setText(String.format(getString(R.string.intro_crm_note), crm, crm));

        // correct checkbox text
        String s = String.format("%s %s", getString(R.string.show), getString(R.string.password));
        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(s);

        // set security key
        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);

        //add password additional info
        ((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle))
                .setText(CrmData.get_prefs_crm_password_add_info());

        onUpdate();


    }

    /**
     * Handles the Act edition dialog: list position 1 means premium, anything else Essentials. The
     * choice is saved under "actcrmtype", then the database and the current CRM defaults are
     * updated, and only premium rebuilds the form.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();

            Log.d(LOG_TAG, "onClickListener Checked  = " +
                            (lv.getCheckedItemPosition() == 0 ? "essentials" : "premium"));

            if (lv.getCheckedItemPosition() == 1)
                Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actpremcrm");
            else Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actcrm");

            DBManager.getInstance().correctActCrm(IntroActivity2Crm.this);

            CrmData.setDfaultCurrentCrm();


            if (lv.getCheckedItemPosition() == 1) {
                rebuildActivityForActPremiumCrm();
            }

        }
    };

    /**
     * A logged-in Salesforce user has the token revoked, the account fields cleared and the labels
     * refreshed. Otherwise IntroActivity2CrmSalesForce opens, with the sandbox checkbox state in
     * "sand_box".
     */
    public void onSalForceActivatClick(View view) {
        Log.d(LOG_TAG, "onSalForceActivatClick");

        if (Utils.isSalesForceLogined(this)) {
            Crm.salesForceCrmRevokeToken(this);
            Crm.saveCrmAccountInfo(this, "", "", "", "", "", true);
            chOauthLabels();
        } else {

            Intent intent = new Intent(this, IntroActivity2CrmSalesForce.class);

            intent.putExtra("sand_box", ((CheckBox) findViewById(R.id.usedSandBox)).isChecked());

            this.startActivity(intent);
        }
    }

    /**
     * Capsule CRM builds a password help URL from the typed CRM URL; when that comes back empty,
     * the general password info URL from CrmData opens instead.
     */
    public void onPasswordAdditionalInfoClick(View view) {
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("capsulecrm")) {
            String customUrl = Utils.getExtraPasswordUrlForCapsuleCrm(this,
                    ((EditText) findViewById(R.id.crmUrl)).getText().toString());
            if (!TextUtils.isEmpty(customUrl)) {
                Utils.runUrl(this, customUrl);
                return;
            }
        }
        Utils.runUrl(this, CrmData.get_prefs_crm_password_additional_info_url());
    }


    /**
     * Copies the stored URL, user name, password and security key into the fields. In debug mode,
     * an empty user name means all four are replaced by the CrmData debug values.
     */
    private void onUpdate() {
        ((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
        ((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
        ((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
        ((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));

        if (Utils.isDebugMode(this) && TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText())) {

            ((EditText) findViewById(R.id.crmUrl)).setText(CrmData.get_crmUrlDebug());
            ((EditText) findViewById(R.id.crmUserName)).setText(CrmData.get_crmUserNameDebug());
            ((EditText) findViewById(R.id.crmPassword)).setText(CrmData.get_crmPasswordDebug());
            ((EditText) findViewById(R.id.crmSecurityKey)).setText(CrmData.get_crmSecurityKeyDebug());

        }

        // For Salesforce, a non-empty refresh token parsed from the debug security key replaces
        // the security key field.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            String s = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(), "refresh_token");
            if (!TextUtils.isEmpty(s)) ((EditText) findViewById(R.id.crmSecurityKey)).setText(s);
        }

    }

    /**
     * Hides the soft keyboard, logging any failure without stopping, then starts the connection
     * only when every visible required field passes the checks.
     */
    public void onConnectClick(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onConnectClick; E: " + e.getMessage());
        }
        try {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onConnectClick; E1: " + e.getMessage());
        }

        if (!isNotFilledAllFields()) CreateTask();

    }

    /**
     * Saves only the lead/contact choice (empty key), marks the intro as shown and closes the
     * screen.
     */
    public void onSkipClick(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSave; E: " + e.getMessage(), 1);
        }

        onSave("");
        IntroShowed();
        finish();
    }

    /**
     * Only single mode records "IntroViewShowed" in "Prefs"; commit() writes it synchronously
     * before finish().
     */
    private void IntroShowed() {
        if (!CrmData.isMultiMode()) {
            SharedPreferences.Editor ed = getSharedPreferences("Prefs", 0).edit();
            ed.putBoolean("IntroViewShowed", true);
            ed.commit();
        }
    }


    /**
     * Like Skip, but the intro is not marked as shown.
     */
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed", 1);
        onSave("");
        finish();
    }

    /**
     * Disabled while ConnectCrmTask runs so Connect and Skip cannot be pressed again until
     * onPostExecute.
     */
    private void setButtonsEnable(Boolean value) {
        findViewById(R.id.ConnectBtn).setEnabled(value);
        findViewById(R.id.SkipBtn).setEnabled(value);
    }

    public void ShowSuccessMessage() {
        Toast.makeText(this, this.getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts from the generic connection error text. When ErrorLog holds an error, its message and
     * detail go into the dialog, and a known error switches to the create-error text. Clearing
     * ErrorLog keeps a later attempt from showing stale text.
     */
    public void ShowErrorMessage(long code) {
        String responseMessage = "";
        String detail = "";
        String errorMsg = this.getString(R.string.intro_crm_connected_error_msg);

        if (ErrorLog.isError()) {
            responseMessage = ErrorLog.get();
            detail = ErrorLog.getDetail();

            if (ErrorLog.isKnownError())
                errorMsg = this.getString(R.string.prefs_crm_create_error_msg);
            ErrorLog.Clear();
        }
        ShowErrorDialog errorD = new ShowErrorDialog(this, "", errorMsg, responseMessage, detail);

        errorD.run();

        Log.e(LOG_TAG, "ShowErrorMessage; Error code - " +
                String.valueOf(code) + "; responseMessage" + responseMessage);
    }


    /**
     * The account is saved only for a non-empty login key, and not for Salesforce with new
     * authorization. When the security key row is hidden, the stored key from CrmData is kept
     * instead of the hidden field's text.
     */
    public void onSave(String crmKey) {
        if (!TextUtils.isEmpty(crmKey) &&
                !(Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") && Utils.isSalesForceNewAuthorize(this))) {
            if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet") &&
                    TextUtils.isEmpty(Crm.getCrmPassword(this)))
                Crm.saveCrmPassword(this, "x", true);

            Crm.saveCrmAccountInfo(this, ((EditText) findViewById(R.id.crmUrl)).getText().toString(),
                    ((EditText) findViewById(R.id.crmUserName)).getText().toString(),
                    ((EditText) findViewById(R.id.crmPassword)).getText().toString(),
                    "",
                    ((findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE)
                            ? CrmData.getCrmSecurityKey(this)
                            : ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString()),
                    false);
        }

        // The choice is "lead" only when the checked radio is child 0. With nothing checked the id
        // is -1, the lookup gives null, the index is -1 and false is saved.
        if (CrmData.isMultitypeSaveSupport()) {
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
            Crm.saveIsLeadNeedSave(this,
                    ((rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId())) == 0) ? true : false));
        }


    }

    /**
     * Returns true on the first problem, after focusing the field and showing a toast. Only
     * visible rows are checked, in the order URL, user name, password, security key.
     */
    private boolean isNotFilledAllFields() {
        String url;


        if (findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE) {
            url = ((EditText) findViewById(R.id.crmUrl)).getText().toString().trim();
            if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("http://")) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                        ((TextView) findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }

            // An invalid URL is replaced by Utils.validAndFixURL's result when that is non-empty;
            // an empty result rejects the input.
            if (!Utils.isUrlValid(url)) {
                String s = Utils.validAndFixURL(url);
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                    return true;
                }
                url = s;
                ((EditText) findViewById(R.id.crmUrl)).setText(url);
            }
            // The CRM's default URL is rejected even when valid, because the user must enter their
            // own address.
            if (url.equalsIgnoreCase(CrmData.get_crm_default_url())) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.error_use_default_url)), Toast.LENGTH_LONG).show();
                return true;
            }
            ((EditText) findViewById(R.id.crmUrl)).setText(url);
        }

        if (findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString())) {
            findViewById(R.id.crmUserName).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        } else if (findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString())) {
            findViewById(R.id.crmPassword).requestFocus();

            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        } else if (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmSecurityKey)).getText().toString())) {
            findViewById(R.id.crmSecurityKey).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        } else return false;
    }

    /**
     * A new task is created each time because an AsyncTask instance can be executed only once.
     */
    private void CreateTask() {
        ConnectCrmTask connectCrmTask = new ConnectCrmTask(this);
        connectCrmTask.execute();
    }

    /**
     * Inner class so it can read the activity's views and call its methods. Inputs are captured on
     * the UI thread in onPreExecute, so doInBackground does not touch views.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void> {
        private String crmUrl;
        private String crmUserName;
        private String crmPassword;
        private String crmSecurityKey;
        private int crmVersion;
        private String crmType;
        private String crmKey;
        /**
         * Stays -1 when the provider is not "bcr2crm" or the login returns an empty key. A login
         * exception sets 100, and only a non-empty key gives 0.
         */
        private long resultCode = -1;
        private Context context;

        ConnectCrmTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString();
            crmUserName = ((EditText) findViewById(R.id.crmUserName)).getText().toString();
            crmPassword = ((EditText) findViewById(R.id.crmPassword)).getText().toString();
            crmSecurityKey = ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString();
            // The login call always receives version 40 and its final true flag.
            crmVersion = 40;
            crmKey = "";
            crmType = Crm.getTypeOfCrm(context);
            waitProgressBar.setVisibility(View.VISIBLE);
            setButtonsEnable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (crmProvider.equalsIgnoreCase("bcr2crm")) {
                    // bcr2Crm
                    try {
                        // crmKey keeps the login key; onPostExecute passes it to onSave, which
                        // saves the account only when it is non-empty.
                        crmKey = Crm.crmLogin(context,
                                crmType,
                                crmUserName,
                                crmPassword,
                                crmUrl,
                                crmSecurityKey,
                                crmVersion, true);
                        if (!TextUtils.isEmpty(crmKey)) resultCode = 0;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "ConnectCrmTask; E1: " + e.getMessage(), 1);
                        resultCode = 100;
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2: " + e.getMessage(), 1);

            }

            // Runs only after a successful login for CRMs reporting custom field support. The
            // account is saved first, then the custom fields are fetched, and a failure here is
            // logged without changing resultCode.
            try {
                if ("yes".equalsIgnoreCase(Crm.isCrmSupportCustomFields(context))
                        && resultCode == 0) {
                    CardData cardData = new CardData();
                    Crm.saveCrmAccountInfo(context,
                            crmUrl, crmUserName, crmPassword, "", crmSecurityKey, false);
                    cardData.getCustomFieldsFromCrm(context);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " + e.getMessage(), 1);

            }


            return null;
        }

        /**
         * Runs on the UI thread. On success the order is: save with the login key, toast, mark the
         * intro shown, finish.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            waitProgressBar.setVisibility(View.GONE);
            setButtonsEnable(true);

            if (resultCode == 0) {
                IntroActivity2Crm.this.onSave(crmKey);
                IntroActivity2Crm.this.ShowSuccessMessage();
                IntroActivity2Crm.this.IntroShowed();
                IntroActivity2Crm.this.finish();
            } else {
                // For Workbooks, a stored security key longer than one character means a database
                // must be picked. The select dialog opens instead of the error, and if it throws
                // the code falls through to the error dialog.
                if ("workbookscrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))) {
                    String db = Crm.getCrmSecurityKey(context);
                    if (!TextUtils.isEmpty(db) && db.length() > 1) {
                        try {
                            Button btn = (Button) findViewById(R.id.ConnectBtn);
                            Utils.workbooksSelectDBAlterDlg(IntroActivity2Crm.this, db, btn);
                            return;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "onPostExecute; Workbooks E1: "
                                    + e.getMessage());
                        }
                    }

                }
                IntroActivity2Crm.this.ShowErrorMessage(resultCode);
            }
        }

    }
}
