/*
 * Runs the CRM account settings screen. onCreate reads the CRM type and provider through Crm and
 * CrmData, shows or hides layout rows, relabels fields for that type, and then fills the fields
 * from storage through onUpdate. The Test and Save buttons check the visible fields with
 * isNotFilledAllFields and compare them with the stored values. They then start a ConnectCrmTask
 * that logs in off the main thread and, on success, stores the form through onSave and closes the
 * screen. OAuth and Salesforce types swap the credential form for an activate/deactivate block,
 * and onResume refreshes its labels when the user returns.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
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

public class CrmPreferencesActivity extends ZeroActivity {

    private final static String LOG_TAG = "CrmPreferencesActivity";

    /**
     * Set by ConnectCrmTask.onPostExecute: true after a login that returned a non-empty key, false
     * after any other outcome. onSave(View) reads it for the bcr2crm provider.
     */
    private boolean connected = false;
    /**
     * Shown while a ConnectCrmTask runs and hidden again in its onPostExecute.
     */
    ProgressBar waitProgressBar;
    /**
     * startConnectName keeps the connection name passed in the launching intent, so onDestroy can
     * tell whether the user renamed it. crmProvider is read once in onCreate; onUpdate,
     * onSave(View) and ConnectCrmTask compare it with provider names.
     */
    String  startConnectName = "",
            crmProvider;
    /**
     * Connection id from the intent extras. It stays -1 when the extras are missing, and onDestroy
     * passes it to DBManager unchanged.
     */
    int     proConnectId = -1;
    /**
     * Set when onCreate switches to the OAuth controls. onResume uses it to restore the credential
     * form once the type is no longer OAuth-authorized.
     */
    boolean isOauth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_accout);
        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        ((EditText)findViewById(R.id.crmKey)).setEnabled(false);

        // Read before the views are set up because onUpdate, called at the end of onCreate, needs
        // it to decide whether to fill the read-only key field.
        crmProvider = Crm.getCrmProvider(this);

        // Multi-connection mode relabels the title and password caption, and shows the editable
        // connection name when the intent carries one.
        if(CrmData.isMultiMode()){
            ((TextView) findViewById(R.id.NameTitle)).setText(String.format(getString(R.string.intro_crm_title), CrmData.getFullNameCurrentCrm()));
            ((TextView) findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));

            LinearLayout ll = (LinearLayout)findViewById(R.id.proConnectNameLayout);
            // If the intent has no extras, getExtras() returns null and the resulting exception is
            // caught here. The name row is then hidden, startConnectName keeps its empty default
            // and proConnectId stays -1.
            try {
                Intent intent = this.getIntent();
                startConnectName = intent.getExtras().getString("connect_namee");
                proConnectId = intent.getExtras().getInt("connect_id");
                ll.setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.connectName)).setText(startConnectName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate;  con add E: " + e.getMessage());
                ll.setVisibility(View.GONE);
            }
        }
        // Each optional help text, and the caption of the help link, becomes visible only when
        // CrmData supplies a non-empty value for it.
        if(!TextUtils.isEmpty( CrmData.get_prefs_crm_password_additional_info_url() )) {findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);}
        if(!TextUtils.isEmpty( CrmData.get_prefs_crm_password_add_info() )) {
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        }
        if(!TextUtils.isEmpty( CrmData.get_prefs_crm_add_info() )) {
            findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
        }
        // The custom URL row is hidden unless CrmData flags custom URL support with "yes",
        // compared ignoring case.
        if(!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes")) {     findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);   }
        // change user name title
        if(CrmData.get_crm_type().equalsIgnoreCase("apptivocrm")){ ((TextView)findViewById(R.id.crmUserNameTitle)).setText(R.string.access_key);  }
        if(CrmData.get_crm_type().equalsIgnoreCase("salesforceiqcrm")){ ((TextView)findViewById(R.id.crmUserNameTitle)).setText(R.string.api_secret);  }

        // The user name row and the extra security-key row follow their own yes/no flags. The
        // security-key row's visibility later decides whether isNotFilledAllFields, isNeedUpdate
        // and onSave look at that field at all.
        if(!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {    findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);  }
        if(CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        }

        // For CRMs that can save either leads or contacts, the stored choice is restored by
        // clicking child 0 (lead) or child 1 (contact) of the radio group. onSave and
        // finishWithMultytypeSaveSetting later store the checked button's index back.
        if(CrmData.isMultitypeSaveSupport()){
            findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
            int idx = (Crm.isLeadNeedSave(this) ? 0 : 1);
            ((RadioGroup)findViewById(R.id.rg)).getChildAt( idx ).performClick();

        }
        // Act is configured in two stages. While the resolved type is still actselcrm, the user
        // picks a variant through onClickListener; once it resolves to actpremcrm, the form is
        // rebuilt at once for the premium variant.
        if ( Crm.getTypeCrmFromSet(this).equalsIgnoreCase("actselcrm") ) {
            String realTypeCrm = Crm.getTypeOfCrm(this);
            switch (realTypeCrm) {
                case "actselcrm":
                    Crm.showDlgSelectActCrmType(this, onClickListener);
                    break;
                case "actpremcrm":
                    rebuildActivityForActPremiumCrm();
                    break;
            }
        }

        // Builds the show-password checkbox label from the show string followed by the password
        // caption, after Utils.trimEndingW. For Salesforce, the hidden-symbol string replaces the
        // caption.
        String fld = Crm.getPrefsCrmPswTitle(this);
        fld = Utils.trimEndingW(fld);
        String s = String.format("%s %s", getString(R.string.show), fld);

        // The sandbox checkbox is ticked when the stored security key yields a non-empty
        // refresh_token through Utils.getRefreshTokenFromJSON. When Salesforce is not logged in,
        // the controls default to the OAuth block (true).
        if( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") ) {
            String secretKey = Crm.getCrmSecurityKey(this);
            if ( !TextUtils.isEmpty(secretKey) ) {
                secretKey = Utils.getRefreshTokenFromJSON(secretKey, "refresh_token");
                ((CheckBox) findViewById(R.id.usedSandBox)).setChecked(!TextUtils.isEmpty(secretKey));

            }
            if( Utils.isSalesForceLogined(this) ) {
                salesForceControlsControl(Utils.isSalesForceNewAuthorize(this));
            } else
                salesForceControlsControl(true);
            Log.d(LOG_TAG, "onCreate logged -" + Utils.isSalesForceLogined(this), 3);
            s = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
        }
        // OAuth types hide the credential form and show the activate button. isOauth records this
        // so onResume can undo it.
        if( Utils.isOauthAuthorize(this,Crm.getTypeOfCrm(this)) ){
            oauthCrmControlsControl();
            Log.d(LOG_TAG, "onCreate logged -", 3);
            isOauth = true;
        }
        // Workbooks resets the global database id to -1 and renames both radio buttons.
        if( Crm.getTypeOfCrm(this).equalsIgnoreCase("workbookscrm") ) {
            GlobalVariables.workbooksDBId = -1;
            ((RadioButton)findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
            ((RadioButton)findViewById(R.id.rbContact)).setText(R.string.label_person);
        }
        if( Crm.getTypeOfCrm(this).equalsIgnoreCase("prosperworkscrm") )
            ((RadioButton)findViewById(R.id.rbContact)).setText(R.string.label_people);
        // Google Sheet uses no password, so its row and the help rows shown above are hidden and
        // the field gets the placeholder "x". onUpdate below then puts the stored password text
        // into the field.
        if( Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet") ) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
            String psw = "x";
            ((EditText) findViewById(R.id.crmPassword)).setText(psw);
            findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
        }
        ((CheckBox)findViewById(R.id.chBoxShowPassword)).setText(s);
        // Runs after every visibility decision, so the stored values land in the fields that are
        // finally shown.
        onUpdate();
    }

    /**
     * Bound to the show-password checkbox. A null transformation shows the text plainly, and a
     * PasswordTransformationMethod masks it.
     */
    public void showPasswordClick(View view){
        Log.d(LOG_TAG, "showPasswordClick ");
        boolean bShow =  ((CheckBox) findViewById(R.id.chBoxShowPassword)).isChecked();
        if(bShow){
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
            ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        } else {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod() );
            // For actpremcrm, the security-key field stays readable even while the password is
            // masked, as rebuildActivityForActPremiumCrm shows it unmasked.
            if(!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm"))
                ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod() );
        }
    }
// -----------------------------------------------------------------------------------------------------
    private void chOauthLabels() {
        // Sets the button and status caption from Crm.isOauthCRMLogged. When logged in, the button
        // gets oauth_deactivate_btn and the caption oauth_activate_tv; otherwise it gets
        // oauth_activate_btn and oauth_deactivate_tv.
        Log.d(LOG_TAG, "chOauthLabels");
        Button oauthActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);
        TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);
        String tvLabel = "";
        if(Crm.isOauthCRMLogged(this)) {
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            tvLabel += getString(R.string.oauth_activate_tv);
        } else { oauthActivateBtn.setText(R.string.oauth_activate_btn); tvLabel += getString(R.string.oauth_deactivate_tv);  }
        tvStatus.setText(tvLabel);
    }
    /**
     * Replaces the credential form with the OAuth block and wires its button. With a non-empty
     * stored security key, a click revokes the token, stores a blank account and refreshes the
     * labels. Without one, it opens OauthWebViewActivity for the current type, and onResume
     * refreshes the labels on return.
     */
    private void oauthCrmControlsControl() {
        Log.d(LOG_TAG, "oauthCrmControlsControl");
        findViewById(R.id.ClearBtn).setVisibility(View.GONE);
        findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);
        findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
        findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

        Button oauthActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);
        // Captured for the anonymous listener below, which also uses CrmPreferencesActivity.this;
        // both refer to this activity.
        CrmPreferencesActivity activity = this;
        oauthActivateBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "oauthCrmControlsControlClick");
                if (!TextUtils.isEmpty(Crm.getCrmSecurityKey(activity))) {
                    Crm.oauthCrmRevokeToken(activity);
                    Crm.saveCrmAccountInfo(activity,"", "","","","",true);
                    chOauthLabels();
                } else {
                    Intent intent = new Intent(activity, OauthWebViewActivity.class);
                    intent.putExtra("tpCRM",Crm.getTypeOfCrm(CrmPreferencesActivity.this));
                    CrmPreferencesActivity.this.startActivity(intent);
                }
            }
        });
        TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);
        String tvLabel = "";
        // The initial labels follow whether a security key is stored, while later refreshes in
        // chOauthLabels follow Crm.isOauthCRMLogged.
        if(TextUtils.isEmpty(Crm.getCrmSecurityKey(this))) {
            oauthActivateBtn.setText(R.string.oauth_activate_btn); tvLabel += getString(R.string.oauth_deactivate_tv);
        } else {oauthActivateBtn.setText(R.string.oauth_deactivate_btn);tvLabel += getString(R.string.oauth_activate_tv);}
        tvStatus.setText(tvLabel);
    }
    /**
     * Switches Salesforce between the OAuth block (isNewAutorize true) and the classic credential
     * form. The mode is recorded as tag 1 or 0 on the checker text view, which checkerAuthClick,
     * onResume and isNotFilledAllFields read. The checker link always offers the other mode.
     */
    private void salesForceControlsControl(boolean isNewAutorize){
        Log.d(LOG_TAG, "salesForceControlsControl");
        String checkerText =  getString(R.string.sf_return_to_old_auth);
        TextView tv = (TextView) findViewById(R.id.salforceCheckerTV);
        findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);
        if(isNewAutorize){
            // Tag 1 marks OAuth mode. The int is boxed through Integer.valueOf, which for small
            // values returns the same cached object that the reference comparisons elsewhere
            // compare against.
            tv.setTag(1);
            findViewById(R.id.ClearBtn).setVisibility(View.GONE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
            Button sfActivateBtn = (Button)findViewById(R.id.oauthActivateBtn);
            TextView tvStatus = (TextView) findViewById(R.id.oauthActivateTitle);
            String tvLabel = "";
            if(Utils.isSalesForceNewAuthorize(this)) {
                sfActivateBtn.setText(R.string.oauth_deactivate_btn); tvLabel += getString(R.string.oauth_activate_tv);
            } else { sfActivateBtn.setText(R.string.oauth_activate_btn); tvLabel += getString(R.string.oauth_deactivate_tv);  }
            tvStatus.setText(tvLabel);
            // The sandbox checkbox only matters for the OAuth login, which onSalForceActivatClick
            // reads it for.
            findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        } else {
            tv.setTag(0);
            checkerText =  getString(R.string.sf_return_to_new_auth);
            findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.usedSandBox).setVisibility(View.GONE);
        }
        tv.setText( Html.fromHtml(String.format(checkerText)) );
    }
    public void checkerAuthClick(View view) {
        Log.d(LOG_TAG, "checkerAuthClick " + view.getTag());
        // Toggles the mode: tag 1 (OAuth) switches to the classic form, and tag 0 switches to
        // OAuth. The != compares Integer references, which matches here because the cached Integer
        // for 1 is the same object the tag holds.
        salesForceControlsControl(view.getTag() != Integer.valueOf(1));

    }
// -----------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();
        // onResume also runs after returning from the OAuth or Salesforce login activities, so the
        // labels are refreshed here. Salesforce is refreshed only in OAuth mode (tag 1); other
        // types are refreshed whenever they are OAuth-authorized.
        if( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") ) {
            TextView tv = (TextView) findViewById(R.id.salforceCheckerTV);
            if(tv.getTag() == Integer.valueOf(1)) {
                chOauthLabels();
            }
        }
        boolean bNowOauthAuthorize = Utils.isOauthAuthorize(this,Crm.getTypeOfCrm(this));
        if(bNowOauthAuthorize) chOauthLabels();
        // If the type was OAuth when the screen opened but no longer is, the Clear and Test
        // buttons and the credential rows come back, and the OAuth block is hidden.
        if(isOauth && !bNowOauthAuthorize){
            isOauth = false;
            findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The rename is written when the screen is destroyed, not on Save, so it also happens
        // after Cancel or Back. Because the comparison ignores case, a change of letter case alone
        // is not written.
        if(CrmData.isMultiMode()) {
            String newName = ((EditText)findViewById(R.id.connectName)).getText().toString().trim();
            if (!newName.equalsIgnoreCase(startConnectName)) {
                Log.d(LOG_TAG, "onDestroy new conn - " + newName, 5);
                DBManager.changeNameConnTableLog(proConnectId, newName);
            }
        }
        super.onDestroy();
    }
    /**
     * Reshapes the form for Act premium. URL and user name become visible, focus moves to the URL,
     * the password caption resets, and the security-key row is shown unmasked with its caption and
     * help text from CrmData.
     */
    private void  rebuildActivityForActPremiumCrm(){
        ((TextView)findViewById(R.id.NameTitle)).setText(getString(R.string.intro_crm_title_act_premium));
        findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
        findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
        findViewById(R.id.crmUrl).requestFocus();
        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText)findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);

        ((TextView)findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        // Reloads the stored values so the rows just made visible show them.
        onUpdate();
    }
    /**
     * Salesforce counterpart of the OAuth button. If logged in, it revokes the token and stores a
     * blank account; otherwise it starts the Salesforce login activity with the sandbox flag from
     * the checkbox.
     */
    public void onSalForceActivatClick(View view) {
        Log.d(LOG_TAG, "onSalForceActivatClick");
        if(Utils.isSalesForceLogined(this)) {
            Crm.salesForceCrmRevokeToken(this);
            Crm.saveCrmAccountInfo(this,"", "","","","",true);
            chOauthLabels();
        } else {
            Intent intent = new Intent(this, IntroActivity2CrmSalesForce.class);
            boolean sboxMode = ((CheckBox)findViewById(R.id.usedSandBox)).isChecked();
            intent.putExtra("sand_box", sboxMode);
            startActivity(intent);
        }
    }
    public void onPasswordAdditionalInfoClick(View view){
        // Capsule CRM builds the help link from the URL typed so far. If Utils returns nothing,
        // the generic link from CrmData opens instead.
        if(Crm.getTypeOfCrm(this).equalsIgnoreCase("capsulecrm") ){
            String customUrl = Utils.getExtraPasswordUrlForCapsuleCrm(this, ((EditText) findViewById(R.id.crmUrl)).getText().toString() );
            if(!TextUtils.isEmpty(customUrl)){
                Utils.runUrl(this,customUrl);
                return;
            }
        }
        Utils.runUrl(this,CrmData.get_prefs_crm_password_additional_info_url());

    }

    /**
     * Handles the Act variant picker shown from onCreate. Checked position 1 stores actpremcrm and
     * any other position stores actcrm. DBManager and CrmData's current CRM are then corrected
     * before the premium form is built.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();
            Log.d("CrmPreferencesActivity", "onClickListener Checked  = " + (lv.getCheckedItemPosition() == 0 ? "essentials" :  "premium"));
            if (lv.getCheckedItemPosition() == 1)
                Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actpremcrm");
            else
                Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actcrm");
            DBManager.getInstance().correctActCrm(CrmPreferencesActivity.this);
            CrmData.setDfaultCurrentCrm();
            if (lv.getCheckedItemPosition() == 1) {
                rebuildActivityForActPremiumCrm();
            }
        }
    };


    /**
     * Copies the stored URL, user name, password and security key into the fields. The read-only
     * key field is filled only for the data2crm provider. For Salesforce, the security-key field
     * instead shows the refresh_token taken from CrmData's debug key, when that is non-empty.
     */
    private void onUpdate(){
        ((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
        ((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
        ((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
        ((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));
        if ( crmProvider.equalsIgnoreCase("data2crm") ) ((EditText) findViewById(R.id.crmKey)).setText(Crm.getCrmKey(this));
        if ( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") ) {
            String s = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(),"refresh_token");
            if(!TextUtils.isEmpty(s)) ((EditText) findViewById(R.id.crmSecurityKey)).setText( s );
        }
    }
    /**
     * Test, Save and Cancel are disabled while a ConnectCrmTask runs, so no second task can start.
     * onPostExecute enables them again.
     */
    private void setButtonsEnable(Boolean value) {
        findViewById(R.id.TestConnectionBtn).setEnabled(value);
        findViewById(R.id.SaveBtn).setEnabled(value);
        findViewById(R.id.CancelBtn).setEnabled(value);
    }
    /**
     * Reports whether a stored account differs from the form. URL and user name are compared
     * ignoring case, so a stored user name "Sales" against a typed "sales" counts as unchanged.
     * The password is compared exactly, and the security key only when its row is visible. The
     * result is false whenever isNeedCreate is true.
     */
    private boolean isNeedUpdate(){
        if (isNeedCreate()) return false;
        return !((EditText) findViewById(R.id.crmUrl)).getText().toString().equalsIgnoreCase(Crm.getCrmUrl(this)) ||
                !((EditText) findViewById(R.id.crmUserName)).getText().toString().equalsIgnoreCase(Crm.getCrmUserName(this)) ||
                !((EditText) findViewById(R.id.crmPassword)).getText().toString().equals(Crm.getCrmPassword(this)) ||
                (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE &&
                        !((EditText) findViewById(R.id.crmSecurityKey)).getText().toString().equals(Crm.getCrmSecurityKey(this)));
    }
    /**
     * An empty stored CRM key is what onTestConnection and onSave(View) treat as the creation
     * case.
     */
    private boolean isNeedCreate(){
        return TextUtils.isEmpty(Crm.getCrmKey(this));
    }
    /**
     * Returns true at the first problem after showing a toast, focusing the field for the URL and
     * credential rows. The checks run in order: Salesforce in OAuth mode but not logged in, an
     * OAuth type without a stored key, then URL, user name, password and security key. False means
     * every check passed.
     */
    private boolean isNotFilledAllFields(){
        if ( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") ) {
            TextView tv = (TextView) findViewById(R.id.salforceCheckerTV);
            // The cast unboxes the tag, which onCreate sets for Salesforce through
            // salesForceControlsControl before this can run.
            if( (Integer)tv.getTag() == 1 && !Utils.isSalesForceLogined(this) ) {
                Toast.makeText(this, R.string.toast_sf_savepref_err, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        if( Utils.isOauthAuthorize( this , Crm.getTypeOfCrm(this)) ) {
            TextView view = (TextView) findViewById(R.id.salforceCheckerTV);
            if (TextUtils.isEmpty(Crm.getCrmSecurityKey(this)) ) {
                Toast.makeText(this, R.string.toast_sf_savepref_err, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        if (findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE) {
            String url = ((EditText) findViewById(R.id.crmUrl)).getText().toString().trim();
            if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("http://")) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            } else {
                // check url valid
                if (!Utils.isUrlValid(url)) {
                    // An invalid URL is replaced by Utils.validAndFixURL's result when that is
                    // non-empty, and rejected otherwise. The repaired value is written back into
                    // the field.
                    String s = Utils.validAndFixURL(url);
                    if (!TextUtils.isEmpty(s)) {
                        ((EditText) findViewById(R.id.crmUrl)).setText(s);
                        url = s;
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // A URL equal to CrmData's default URL, ignoring case, is refused. The check uses
                // the repaired value.
                if(url.equalsIgnoreCase(CrmData.get_crm_default_url())){
                    findViewById(R.id.crmUrl).requestFocus();
                    Toast.makeText(this, String.format(getResources().getString(R.string.error_use_default_url)), Toast.LENGTH_LONG).show();
                    return true;
                }
                ((EditText) findViewById(R.id.crmUrl)).setText(url);
            }
        }
        // The remaining checks only look at rows that are visible, so hidden fields such as the
        // Google Sheet password never block saving.
        if(findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString())) {
                findViewById(R.id.crmUserName).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString())) {
                findViewById(R.id.crmPassword).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE) {
            String securityKeyValue = ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString();
            if (TextUtils.isEmpty(securityKeyValue) ) {
                findViewById(R.id.crmSecurityKey).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }
    // create/update task
    private void CreateTask(int action, int messagaeId) {
        // action and messagaeId are handed to the task. messagaeId 1 selects the test texts in
        // ShowSuccessMessage and ShowErrorMessage, and any other value selects the create texts.
        ConnectCrmTask connectCrmTask = new ConnectCrmTask(this, action, messagaeId);
        connectCrmTask.execute();
    }
    /**
     * Hides the keyboard, then validates and starts a task with action 1 when the account is new
     * or changed. An unchanged stored account skips validation and starts action 5. Every path
     * uses message id 1.
     */
    public void onTestConnection (View view) {
        try{
            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        }catch(Exception e){Log.e(LOG_TAG, "onTestConnection; E: " + e.getMessage(), 1); }
        if (isNeedCreate())
        {
            if ( !isNotFilledAllFields() ) CreateTask(1, 1);
        }
        else if ( isNeedUpdate() )
        {
            if ( !isNotFilledAllFields() ) CreateTask(1, 1);
        }
        else {
            CreateTask(5, 1);
        }
    }
    public void onCancel(View view) {
        finish();
    }
    /**
     * Blanks all four credential fields and also stores an empty account right away, not on Save.
     */
    public void onClear(View view){
        ((EditText) findViewById(R.id.crmUrl)).setText("");
        ((EditText) findViewById(R.id.crmUserName)).setText("");
        ((EditText) findViewById(R.id.crmPassword)).setText("");
        ((EditText) findViewById(R.id.crmSecurityKey)).setText("");
        Crm.saveCrmAccountInfo(this,"", "","","","",true);
    }
    /**
     * Called from onPostExecute after a successful login. Salesforce in OAuth mode and
     * OAuth-authorized types keep their stored credentials. Others store the URL, user name,
     * password and either the typed security key or, when its row is hidden, the stored one.
     */
    public void onSave() {
        boolean needWriteCRM = true;
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") && Utils.isSalesForceNewAuthorize(this))
            needWriteCRM = false;
        if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)) )
            needWriteCRM = false;
        if(needWriteCRM) {
            // Google Sheet stores the placeholder password "x" when none is stored yet.
            if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet") && TextUtils.isEmpty(Crm.getCrmPassword(this))) {
                Crm.saveCrmPassword(this, "x", true);
            }
            Crm.saveCrmAccountInfo(this, ((EditText) findViewById(R.id.crmUrl)).getText().toString(),
                    ((EditText) findViewById(R.id.crmUserName)).getText().toString(),
                    ((EditText) findViewById(R.id.crmPassword)).getText().toString(),
                    "",
                    (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE) ? CrmData.getCrmSecurityKey(this) : ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString(), //custom actCRM
                    false);
        }
        // The checked button's index in the group, where 0 means lead, is stored as the lead flag,
        // mirroring the preselection in onCreate.
        if(CrmData.isMultitypeSaveSupport()){
                RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
                Crm.saveIsLeadNeedSave(this, ((rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()))) == 0) );
        }
    }
    /**
     * Stores the lead/contact choice without touching the credentials and closes the screen. It is
     * used on save paths that start no login task.
     */
    private void finishWithMultytypeSaveSetting() {
        if(CrmData.isMultitypeSaveSupport()){
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
            Crm.saveIsLeadNeedSave(this, ((rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()))) == 0) );
        }
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Save button handler. It proceeds for Salesforce in OAuth mode, for OAuth-authorized types,
     * or when validation passes. Validation is evaluated last, so its toasts appear only for
     * form-based types.
     */
    public void onSave(View view) {
        Log.d(LOG_TAG, "onSave " + Crm.getTypeOfCrm(this));
        Log.d(LOG_TAG, "onSave isLogged " + CrmData.isLoggedCurrentCrm());
        if ((Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") && Utils.isSalesForceNewAuthorize(this)) ||
                Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this) )  ||
                !isNotFilledAllFields() ) {
            // After a successful login with bcr2crm, the choice is stored and finish() is called.
            // finish() only schedules the close, so execution continues with the checks below.
            if (connected && crmProvider.equalsIgnoreCase("bcr2crm") ) {
                finishWithMultytypeSaveSetting();
            }
            // Salesforce in OAuth mode needs no login task, so only the radio choice is stored.
            if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") && Utils.isSalesForceNewAuthorize(this))
                finishWithMultytypeSaveSetting();
            else {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "onSave; E: " + e.getMessage());
                }
                // New or changed accounts start a login with action 2 and the create texts, and
                // onPostExecute saves and closes on success. An unchanged account just stores the
                // radio choice and closes.
                if (isNeedCreate()) {
                    CreateTask(2, 2);
                } else if (isNeedUpdate()) {
                    CreateTask(2, 2);
                } else {
                    finishWithMultytypeSaveSetting();
                }
            }
        }
    }
    /**
     * messagaeId 1 shows the test success text, and any other value shows the create success text.
     */
    public void ShowSuccessMessage(int messagaeId) {
        if ( messagaeId == 1) Toast.makeText(this, getString(R.string.prefs_crm_test_success_msg), Toast.LENGTH_LONG).show();
        else Toast.makeText(this, getString(R.string.prefs_crm_create_success_msg), Toast.LENGTH_LONG).show();
    }

    public void ShowErrorMessage( int messagaeId) {
        String responseMessage = "", detail = "";
        // Takes the pending message and detail from ErrorLog, logs its fields and clears it so a
        // later dialog does not repeat them. With no pending error, both stay empty and only the
        // generic message appears.
        if (ErrorLog.isError()) {
            responseMessage = ErrorLog.get();
            detail  = ErrorLog.getDetail();
            Log.e(LOG_TAG, "ShowErrorMessage; Error code: " + ErrorLog.error_code + "; Error: " + ErrorLog.error + "; Description: " + ErrorLog.error_description);
            ErrorLog.Clear();
        }
        String errorMsg = getString(R.string.prefs_crm_create_error_msg);
        if ( messagaeId == 1)  errorMsg = getString(R.string.prefs_crm_test_error_msg);

        ShowErrorDialog error = new ShowErrorDialog(CrmPreferencesActivity.this, "", errorMsg,responseMessage,detail);
        error.run();
    }
    /**
     * onPreExecute copies the fields on the UI thread, doInBackground logs in and may load custom
     * fields, and onPostExecute either saves and closes or reports the error. resultCode starts at
     * -1 and becomes 0 only when a login returns a non-empty key.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void> {
        private long resultCode = -1;
        private int action;
        private int messagaeId;
        private Context context;
//connect infos
        private String crmUrl, crmUserName, crmPassword, crmSecurityKey, crmKey;
        private int crmVersion;
        private String crmType;

        ConnectCrmTask (Context context, int action, int messagaeId) {
            this.action = action;
            this.context = context;
            this.messagaeId = messagaeId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        // save connection parameters
            crmUrl         = ((EditText)findViewById(R.id.crmUrl)).getText().toString();
            crmUserName   = ((EditText)findViewById(R.id.crmUserName)).getText().toString();
            crmPassword    = ((EditText)findViewById(R.id.crmPassword)).getText().toString();
            crmSecurityKey = ((EditText)findViewById(R.id.crmSecurityKey)).getText().toString();
            crmKey    = ((EditText)findViewById(R.id.crmKey)).getText().toString();
            crmVersion     = 40;
            crmType = Crm.getTypeOfCrm(context);

            // The progress bar is shown and the buttons are locked before the background work
            // starts; onPostExecute undoes both.
            waitProgressBar.setVisibility(View.VISIBLE);
            setButtonsEnable(false);
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A login is attempted only for the bcr2crm provider. For any other provider
                // resultCode stays -1, and the task ends in the error branch.
                if ( crmProvider.equalsIgnoreCase("bcr2crm") ) {
                    crmKey = Crm.crmLogin(context, crmType, crmUserName, crmPassword, crmUrl, crmSecurityKey, crmVersion,true);
                    if (!TextUtils.isEmpty(crmKey)) {
                        resultCode = 0;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; doInBackground E1: " + e.getMessage());
                // An exception during a bcr2crm login sets 100, which is non-zero and so also
                // leads to the error branch.
                if ( crmProvider.equalsIgnoreCase("bcr2crm") ) resultCode = 100;
            }
            //region ------- get custom fields here
            try {
                // Custom fields are fetched only after a successful login on CRMs flagged "yes",
                // and the typed account is stored first. A failure here is only logged and leaves
                // resultCode at 0, so the login still counts as a success.
                if(Crm.isCrmSupportCustomFields(context).equalsIgnoreCase("yes") && (resultCode == 0) ) {
                    CardData cardData = new CardData();
                    Crm.saveCrmAccountInfo(context, crmUrl, crmUserName, crmPassword, "", crmSecurityKey, false);
                    cardData.getCustomFieldsFromCrm(context);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " + e.getMessage());
            }
            //endregion
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            waitProgressBar.setVisibility(View.GONE);
            setButtonsEnable(true);
            if ( resultCode == 0 )
            {
                // On success, the form is saved through onSave, a toast is shown and the screen
                // closes.
                connected = true;
                onSave();
                ShowSuccessMessage(messagaeId);
                finish();
            }
            else
            {
                connected = false;

                // For Workbooks, a stored security key longer than one character leads to a
                // database selection dialog tied to the Test button. The method then returns
                // without showing the error dialog; an exception while building that dialog falls
                // through to the error dialog instead.
                if(Crm.getTypeOfCrm(context).equalsIgnoreCase("workbookscrm")){
                    String db = Crm.getCrmSecurityKey(context);
                    if(!TextUtils.isEmpty(db) && db.length() > 1){
                        try{
                            final Button btn = (Button)findViewById(R.id.TestConnectionBtn);
                            Utils.workbooksSelectDBAlterDlg(CrmPreferencesActivity.this,db,btn);
                            return;
                        } catch (Exception e){Log.e(LOG_TAG, "onPostExecute; Workbooks E1: " + e.getMessage());}
                    }
                }

                ShowErrorMessage(messagaeId);
            }
        }
    }
}
