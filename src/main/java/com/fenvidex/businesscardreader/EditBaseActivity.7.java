package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvidex.ui.ShowErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {
    public static CardData cardData;
    ArrayList<View> customFiledsViewArray;
    ProgressBar waitProgressBar;

    private String locationCountry;

    private boolean wasSavedDataError;
    private Location locationGPS;
    private Location locationNetwork;

    boolean islocalCotactSaved;

    private boolean launchedFinalDlg;

    private void finishWithDlgOnlySaveContact() {
        Log.d("EditBaseActivity", "finishWithDlgOnlySaveContact");
        sendAmazonTraficStatisticToGoogleAnalitic();
        // The statistics and the saved media URLs are recorded before the dialog appears, so they
        // persist whichever button is pressed.
        saveImgAndAudioUrlToLocalDB();
        launchedFinalDlg = true;
        DialogInterface.OnClickListener listenerCallScan = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GlobalVariables.needScanAgain = true;
                finish();
            }
        };
        DialogInterface.OnClickListener listenerDestroyApp = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GlobalVariables.needDestroyApk = true;
                finish();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setNegativeButton(getString(R.string.scan), listenerCallScan);
        alert.setPositiveButton(getString(R.string.quit), listenerDestroyApp);
        String message = getString(R.string.msg_dlg_contact_saved);
        // The stock success text is swapped for an error only when saving to the phone was
        // requested and did not succeed.
        if (isSaveInLocalContacts() && !islocalCotactSaved) {
            message = getString(R.string.toast_error_save_to_phone);
        }
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The dialog finishes only on the release of an uncancelled BACK press, so the
                // activity closes once per press and not on key-down.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    finish();
                    handled = true;
                }
                return handled;
            }
        };
        // Multi-mode and corporate users get a regular dialog. Everyone else gets the dialog that
        // offers to buy the pro version, and its share button only shows a toast and finishes.
        if (CrmData.isMultiMode() || Crm.isCorporateUser(this)) {
            if (CrmData.isMultiMode()) {
                // In multi-mode, the share button appears only when the card has a usable email
                // and at least one name. With no share button, the dialog offers just scan and
                // quit.
                if (isValidShare()) {
                    alert.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            vcardClick(true);

                        }
                    });
                }
            } else {
                alert.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
            alert.setMessage(message);
            alert.setOnKeyListener(onKeyListener);
            Log.d("EditBaseActivity", "alert.show()");
            alert.show();
        } else {
            Utils.ShowInforamtionAndOffersBuyProAlterDlg(this, R.string.app_name, R.string.msg_dlg_lead_saved,
                    R.string.quit, listenerDestroyApp,
                    R.string.scan, listenerCallScan,
                    R.string.share, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }, onKeyListener);
        }
    }

    /**
     * A share is valid when the first email passes Utils.isEmailValid and at least one of the
     * first FirstName or LastName is non-empty. An empty email makes it invalid no matter what the
     * names hold.
     */
    private boolean isValidShare() {
        boolean isValid = false;
        String email = cardData.getField("Email", 0);
        if (!TextUtils.isEmpty(email) && Utils.isEmailValid(email)) {
            String name = cardData.getField("FirstName", 0);
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(cardData.getField("LastName", 0))) {
                isValid = true;
            }
        }
        return isValid;
    }

    private void vcardClick(boolean isFirstTime) {
        Log.d("EditBaseActivity", "vcardClick");
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean dataVCFSaved = prefs.getBoolean("vcf_data_saved", false);
        // This branch mails a vCard only after the vcf_data_saved flag is set. Until then, the
        // first call opens VcardDataActivity with request code 3525. A later call with isFirstTime
        // false just finishes, which keeps the user from being sent to that screen again.
        if (dataVCFSaved) {
            File vcfFile = new File(getExternalFilesDir(null), "generated.vcf");
            boolean isCreate = Utils.createVCFile(this, vcfFile);
            if (!isCreate) {
                Toast.makeText(this, R.string.toast_error_create_vcf, Toast.LENGTH_LONG).show();
                finish();
            } else {
                String email = cardData.getField("Email", 0);
                String name = cardData.getField("FirstName", 0);
                // The greeting falls back to LastName when FirstName is empty. Both may be empty
                // when the call does not come from the share button, which is gated by
                // isValidShare.
                if (TextUtils.isEmpty(name)) {
                    name = cardData.getField("LastName", 0);
                }
                String textLetter = Utils.createTextLetter(this, name);
                Utils.sendVcfMail(this, vcfFile.getAbsolutePath().toString(), email, textLetter);
                finish();
            }
        } else {
            if (isFirstTime) {
                Intent intent = new Intent(this, VcardDataActivity.class);
                startActivityForResult(intent, 3525);

            } else {
                finish();
            }

        }


    }

    private void updateProgressForAmazonTransf(boolean visible, String message) {
        String messageLocal = message;
        // Any pending ErrorLog text is added to the toast and then cleared, so the same error is
        // never shown twice.
        if (ErrorLog.isError()) {

            if (!TextUtils.isEmpty(message)) {
                messageLocal = message + "\n";
            }
            messageLocal = messageLocal + ErrorLog.get();
            ErrorLog.Clear();
        }
        if (!TextUtils.isEmpty(messageLocal)) {
            Toast.makeText(getApplicationContext(), messageLocal, Toast.LENGTH_LONG).show();
        }
        waitProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateProgress(boolean visible, String message) {
        String messageLocal = message;
        String detail = "";
        String descr = "";

        if (ErrorLog.isError()) {
            if (!TextUtils.isEmpty(message)) {
                messageLocal = message + "\n";
            } else if (!ErrorLog.isKnownError() && (ErrorLog.getTypeTask() == ErrorLog.TypeTask.LOGIN)) {
                messageLocal = messageLocal + getString(R.string.prefs_crm_create_error_msg) + "\n";
            }
            descr = ErrorLog.get();
            detail = ErrorLog.getDetail();
            ErrorLog.Clear();
        }
        if (!TextUtils.isEmpty(messageLocal)) {
            // wasSavedDataError switches the output from a toast to a full error dialog for one
            // message only, and the flag resets right after the dialog runs.
            if (wasSavedDataError) {
                new ShowErrorDialog(this, "", messageLocal, descr, detail).run();
                wasSavedDataError = false;
            } else {
                Toast.makeText(getApplicationContext(), messageLocal, Toast.LENGTH_LONG).show();
            }


        }
        waitProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Buttons are disabled while the progress bar is visible, so the user cannot start a
        // second operation during one in progress.
        setButtonsEnable(!visible);
    }

    private void saveLocation(Location location) {
        try {
            if (location != null) {
                // Only fixes from the "gps" and "network" providers are kept. Any other provider
                // is silently ignored.
                if (location.getProvider().equalsIgnoreCase("gps")) {
                    locationGPS = location;
                } else if (location.getProvider().equalsIgnoreCase("network")) {
                    locationNetwork = location;
                }
            } else {
                Log.e("EditBaseActivity", "saveLocation -> Location parameter is null!");
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "saveLocation; E: " + e.getMessage());
        }
    }

    protected boolean isVerifyContactExistInLocalContacts() {
        return false;
    }

    protected boolean ShowAlterMessageWhenContactExistInLocalContacts() {
        return true;
    }

    protected boolean isSaveInLocalContacts() {
        return true;
    }

    protected void setControlsLimitation() {

    }

    protected boolean isPersonalModification() {
        return false;
    }

    protected boolean isSaveToLocalContact() {
        return true;
    }

    protected boolean isSaveDataToLocalDbForSycn() {
        return true;
    }

    protected boolean isSaveLocation() {
        return true;
    }

    /**
     * Subclasses must override this method. The base version logs and reports failure.
     */
    protected boolean sendToCrm() {
        Log.e("EditBaseActivity", "sendToCrm() dont override!!");
        return false;
    }

    /**
     * Only a "result" of SUCCESS, in any letter case, counts as success. If a non-success response
     * lacks "code" or "message", a JSONException is thrown and logged, and the result is still
     * false.
     */
    protected boolean checkJsonResult(String response) {
        boolean retval = false;
        try {
            JSONObject jsonRoot = new JSONObject(response);
            String resultStr = jsonRoot.getString("result");
            if (resultStr.equalsIgnoreCase("SUCCESS")) {
                retval = true;
            } else {
                String codeStr = jsonRoot.getString("code");
                String messageStr = jsonRoot.getString("message");
                Log.d("EditBaseActivity", "checkJsonResult; Error: resultStr=" + resultStr + "; codeStr=" + codeStr + "; messageStr=" + messageStr, 5);
            }
        } catch (JSONException e) {
            Log.e("EditBaseActivity", "checkJsonResult; Error parsing responded data. E" + e.getMessage() + "; response=" + response);
        }

        return retval;
    }

    @Override
    protected void onUpdateAddons() {

    }

    private void showAndPosositionMandatoryField(EditText mandatoryEdit) {
        Toast.makeText(getApplicationContext(), getString(R.string.fill_mandatory_fields_msg), Toast.LENGTH_SHORT).show();
        mandatoryEdit.setFocusableInTouchMode(true);
        mandatoryEdit.requestFocus();
        ScrollView scroll = (ScrollView) findViewById(R.id.mainScrollView);
        scroll.scrollTo(0, mandatoryEdit.getBottom());
        Log.d("EditBaseActivity", "showAndPosositionMandatoryField isValidData false", 1);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the buttons. Each button stores
     * a choice under cr_custom_fld (1 for yes, 2 for no) and then continues saving the view.
     */
    private void showAskCreateBcrCustomFieldDialog(final View view, int titleMsgId, String testMsg, int positiveButtonCaptionId, int negativeButtonCaptionId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleMsgId);
        alert.setMessage(testMsg);
        DialogInterface.OnClickListener listenerSaveYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "showAskCreateBcrCustomFieldDialog press Yes " + which, 5);
                Crm.savePrefsByKey(EditBaseActivity.this, "cr_custom_fld", 1);
                continueSaveData(view);
            }
        };
        DialogInterface.OnClickListener listenerSaveNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "showAskCreateBcrCustomFieldDialog press No " + which, 5);
                Crm.savePrefsByKey(EditBaseActivity.this, "cr_custom_fld", 2);
                continueSaveData(view);
            }
        };
        alert.setPositiveButton(positiveButtonCaptionId, listenerSaveYes);
        alert.setNegativeButton(negativeButtonCaptionId, listenerSaveNo);
        alert.setCancelable(false);
        alert.show();
    }

    private boolean isCrmRequaedCreateCustomField() {
        boolean required = false;
        if (CrmData.isMultiMode()) {
            // In multi-mode, every saved login is checked. Otherwise only the current CRM type
            // decides.
            if (CrmData.isLoggedSaved("pipedrivecrm") || CrmData.isLoggedSaved("amocrm")) {
                required = true;
            }
        } else if (Crm.getTypeOfCrm(this).equalsIgnoreCase("pipedrivecrm") || Crm.getTypeOfCrm(this).equalsIgnoreCase("amocrm")) {
            required = true;
        }
        return required;
    }

    protected boolean isValidData() {
        boolean result = false;

        // These CRM types require LastName. The first empty mandatory field stops validation and
        // is focused and scrolled into view.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("basecrm") || Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")
                || Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm")
                || (Crm.getTypeOfCrm(this).equalsIgnoreCase("zohocrm")) || (Crm.getTypeOfCrm(this).equalsIgnoreCase("apptivocrm")) || (Crm.getTypeOfCrm(this).equalsIgnoreCase("orocrm"))) {
            EditText mandatoryEdit = (EditText) findViewById(R.id.LastName);
            if (TextUtils.isEmpty(mandatoryEdit.getText().toString())) {
                showAndPosositionMandatoryField(mandatoryEdit);
                return result;
            }
        }

        // For orocrm, FirstName is also mandatory, and it is checked after LastName.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("orocrm")) {
            EditText mandatoryEdit = (EditText) findViewById(R.id.FirstName);
            if (TextUtils.isEmpty(mandatoryEdit.getText().toString())) {
                showAndPosositionMandatoryField(mandatoryEdit);
                return result;
            }
        }


        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("highrisecrm")) {
            EditText mandatoryEdit = (EditText) findViewById(R.id.FirstName);
            if (TextUtils.isEmpty(mandatoryEdit.getText().toString())) {
                showAndPosositionMandatoryField(mandatoryEdit);
                return result;
            }
        }

        // Custom fields are checked only when the CRM supports them and their views have been
        // built. A null array skips the check.
        if (Crm.isSupprtCrm(this) && Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && this.customFiledsViewArray != null) {
            for (View view : this.customFiledsViewArray) {
                EditText customEdit = (EditText) view.findViewById(R.id.CustomEdit);
                String value = customEdit.getText().toString();
                TextView customLable = (TextView) view.findViewById(R.id.CustomTitle);
                // required custom fields have a red title
                boolean isRequaredField = customLable.getCurrentTextColor() == Color.RED;
                if (isRequaredField) {
                    if (TextUtils.isEmpty(value)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fill_mandatory_fields_msg), Toast.LENGTH_SHORT).show();
                        customEdit.setFocusableInTouchMode(true);
                        customEdit.requestFocus();
                        return result;
                    }
                }
            }
        }

        return true;
    }

    private JSONObject loadCustomFieldsJson() {
        JSONObject customFieldsJSON = null;
        BufferedReader reader = null;
        try {
            // When the file cannot be opened, reader stays null and the second try block is
            // skipped entirely.
            reader = new BufferedReader(new InputStreamReader(openFileInput("fields.xml")));
        } catch (IOException e1) {
            Log.e("EditBaseActivity", "loadCustomFieldPrefsJson; E1: " + e1.getMessage());
        }
        try {
            if (reader != null) {
                StringBuffer result = new StringBuffer();
                char buff[] = new char[1024];
                for (; ; ) {
                    int numCh = reader.read(buff);
                    // A read returns -1 at end of stream. The loop also stops on 0, so an empty
                    // file leaves the buffer empty and the JSON parse below fails and is logged.
                    if (numCh <= 0) {
                        break;
                    }
                    result.append(buff, 0, numCh);
                }
                try {
                    customFieldsJSON = new JSONObject(result.toString());
                } catch (JSONException e) {
                    Log.e("EditBaseActivity", "loadCustomFieldPrefsJson; E: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Log.e("EditBaseActivity", "loadCustomFieldPrefsJson; E1: " + e.getMessage());
        } finally {
            // The finally block runs whether the read failed, parsing failed or the file never
            // opened. In all three cases the method returns null, so callers must handle a null
            // result.
            if (customFieldsJSON == null) {
                Log.d("EditBaseActivity", "customFieldsJSON == null", 5);
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("EditBaseActivity", "loadCustomFieldPrefsJson; E2: " + e.getMessage());
                }
            }
        }

        return customFieldsJSON;
    }

    private String locationCity;
    private String locationRegion;
    private long locationLastUpdateTime;

    protected boolean isDetectCountry(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
    }

    private void getAddress() {
        try {
            if (isNeedLocationUpdate()) {
                LocationTask locationTask = new LocationTask(this);
                locationTask.execute();
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "updateLocationValue; GeoIp E: " + e.getMessage());
        }
    }

    private void UpdateAddress() {
        // cardData is static and may be null. The form fields are filled only where they are
        // empty, so values the user typed are never overwritten.
        if (cardData != null) {
            cardData.setAddress(this, locationCity, locationRegion, locationCountry);
        }

        if (isDetectCountry(this)) {
            String City = ((EditText) findViewById(R.id.City)).getText().toString();
            String Region = ((EditText) findViewById(R.id.Region)).getText().toString();
            String Country = ((EditText) findViewById(R.id.Country)).getText().toString();
            if (TextUtils.isEmpty(City) && !TextUtils.isEmpty(locationCity)) {
                ((EditText) findViewById(R.id.City)).setText(locationCity);
            }
            if (TextUtils.isEmpty(Region) && !TextUtils.isEmpty(locationRegion)) {
                ((EditText) findViewById(R.id.Region)).setText(locationRegion);
            }
            if (TextUtils.isEmpty(Country) && !TextUtils.isEmpty(locationCountry)) {
                ((EditText) findViewById(R.id.Country)).setText(locationCountry);
            }
        }
    }

    private boolean isNeedLocationUpdate() {
        // Location data counts as stale when no country is known yet or the last update is more
        // than 600000 ms (10 minutes) old. For example, a fix taken at time T is refreshed once
        // the clock passes T + 600000. locationLastUpdateTime starts at 0, so the first check
        // always asks for an update.
        if (TextUtils.isEmpty(locationCountry) || (locationLastUpdateTime + 600000) < new Date().getTime()) {
            return true;
        } else {
            return false;
        }
    }

    private int amazonCountTransferFiles;
    private String[] amazonTransferFilesName;
    private boolean[] amazonIsSuccTransferFiles;
    private boolean[] amazonIsImgFile;

    private void sendAmazonTraficStatisticToGoogleAnalitic() {
        Log.d("EditBaseActivity", "sendAmazonTraficStatToGA", 1);
        int countImg = 0;
        long sizeImg = 0;
        int countMp4 = 0;
        long sizeMp4 = 0;
        // Only successful transfers are counted. The three arrays must each hold at least
        // amazonCountTransferFiles entries.
        for (int i = 0; i < this.amazonCountTransferFiles; i++) {
            if (this.amazonIsSuccTransferFiles[i]) {
                File file = new File(amazonTransferFilesName[i]);
                long size = file.length();
                if (amazonIsImgFile[i]) {
                    countImg++;
                    sizeImg += size;
                } else {
                    countMp4++;
                    sizeMp4 += size;
                }
            }
        }
        // A single event is sent per file type whenever any file of that type succeeded. The
        // counts and sizes gathered above are not included in it.
        if (countImg > 0) {
            Utils.sendStatistic(mTracker, "Transfer File", "Image", null, 1L);
        }
        if (countMp4 > 0) {
            Utils.sendStatistic(mTracker, "Transfer File", "Audio", null, 1L);
        }
    }

}
