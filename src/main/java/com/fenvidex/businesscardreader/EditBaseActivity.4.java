package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {

    public static CardData cardData;
    private int amazonCurrentTransferFiles;
	
    ArrayList<View> customFiledsViewArray;
    private Button saveDataBtn;
    private Button cancelBtn;
    private Button recordButton;
    private Button playButton;
    private Button enrichmentPeopleDataBtn;
    private Button enrichmentCompanyDataBtn;
    private boolean isImageFileExists;
    private String[] amazonTransferFilesName;
    private String[] carddataTransferNote;
    private String[] carddataTransferFieldName;
    private String[] amazonTransferDescription;
    private boolean[] amazonIsSuccTransferFiles;
    private boolean[] amazonIsImgFile;

    private JSONObject customFields;
    private int amazonCountTransferFiles;
    private JSONArray allTransferFilesData;
    private String listTransferImgToS3;
    private String predNoteTransferImgToS3;
    private AudioRec audioRec;
    private boolean isMenuAvialable;
    boolean oldPhoneNumberValidationVaue;
    boolean oldWebSiteValidationVaue;
    ArrayList<ImgInfo> arrListImgLine;
    boolean isNeedS3Transfer;
	
    @Override
    protected void onUpdate () {
        ((EditText)findViewById(R.id.FirstName)).setText(cardData.getField("FirstName", 0));
        ((EditText)findViewById(R.id.LastName)).setText(cardData.getField("LastName", 0));
        ((EditText)findViewById(R.id.MiddleName)).setText(cardData.getField("MiddleName", 0));
        ((EditText)findViewById(R.id.ExtraName)).setText(cardData.getField("ExtraName", 0));

        ((EditText)findViewById(R.id.Work)).setText(cardData.getField("Work", 0));
        ((EditText)findViewById(R.id.Mobile)).setText(cardData.getField("Mobile", 0));
        ((EditText)findViewById(R.id.Fax)).setText(cardData.getField("Fax", 0));
        ((EditText)findViewById(R.id.Email)).setText(cardData.getField("Email", 0));
        ((EditText)findViewById(R.id.StreetAddress)).setText(cardData.getField("StreetAddress", 0));
        ((EditText)findViewById(R.id.City)).setText(cardData.getField("City", 0));
        ((EditText)findViewById(R.id.Region)).setText(cardData.getField("Region", 0));
        ((EditText)findViewById(R.id.ZipCode)).setText(cardData.getField("ZipCode", 0));
        ((EditText)findViewById(R.id.Country)).setText(cardData.getField("Country", 0));
        ((EditText)findViewById(R.id.Company)).setText(cardData.getField("Company", 0));
        // Uses JobPosition, or Job when JobPosition is empty.
        String jp="";
        jp = cardData.getField("JobPosition", 0);
        if (TextUtils.isEmpty(jp))
            if(!TextUtils.isEmpty(cardData.getField("Job", 0)))
                jp = cardData.getField("Job", 0);
        ((EditText)findViewById(R.id.JobPosition)).setText(jp);
        ((EditText)findViewById(R.id.JobDepartment)).setText(cardData.getField("JobDepartment", 0));
        ((EditText)findViewById(R.id.Web)).setText(cardData.getField("Web", 0));
        ((EditText)findViewById(R.id.Skype)).setText(cardData.getField("skype", 0));
        ((EditText)findViewById(R.id.Facebook)).setText(cardData.getField("facebook", 0));
        ((EditText)findViewById(R.id.Twitter)).setText(cardData.getField("twitter", 0));
        ((EditText)findViewById(R.id.LinkedIn)).setText(cardData.getField("linkedin", 0));
        ((EditText)findViewById(R.id.Note)).setText(cardData.getField("Note", 0));
    }

    protected void ReUpdateValidatedFields() {
        // Refreshes the phone fields only when the validation setting changes, since the value
        // returned by getField can depend on it.
        if (oldPhoneNumberValidationVaue != cardData.isValidatePhoneNumber(this)) {
            // Flipping the flag keeps it equal to the current setting.
            oldPhoneNumberValidationVaue = !oldPhoneNumberValidationVaue;
            ((EditText)findViewById(R.id.Work)).setText(cardData.getField("Work", 0));
            ((EditText)findViewById(R.id.Mobile)).setText(cardData.getField("Mobile", 0));
            ((EditText)findViewById(R.id.Fax)).setText(cardData.getField("Fax", 0));
        }
        if (oldWebSiteValidationVaue != cardData.isValideteWebSite(this)) {
            oldWebSiteValidationVaue = !oldWebSiteValidationVaue;
            ((EditText)findViewById(R.id.Web)).setText(cardData.getField("Web", 0));
        }
    }

    protected void ClearCustomFields() {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.CustomFieldsLayout);
        if (linLayout != null) {
            // The custom field section is hidden and all its views removed; onUpdateCustomFields
            // shows it again when there are fields.
            linLayout.setVisibility(View.GONE);
            if (customFiledsViewArray != null) {
                for (View view: customFiledsViewArray) {
                    linLayout.removeView(view);
                }
                customFiledsViewArray.clear();
            }
        }
    }

    protected void onUpdateCustomFields() {
        // Current custom edits are saved before the views are removed, so rebuilding keeps the
        // values the user typed.
        onStorageCustomData();
        ClearCustomFields();

        // With no custom field config the layout stays hidden after clearing.
        if (customFields != null) {
            try {
                JSONArray jsonArray = customFields.getJSONArray("fields");
                if (jsonArray.length() > 0) {
                    LinearLayout linLayout = (LinearLayout) findViewById(R.id.CustomFieldsLayout);
                    LayoutInflater ltInflater = getLayoutInflater();

                    if (customFiledsViewArray == null)
                        customFiledsViewArray = new ArrayList<View>();

                    for (int itemN = 0; itemN < jsonArray.length(); itemN++) {
                        String manadatiry = "";
                        JSONObject customFieldInfo = jsonArray.getJSONObject(itemN);
                        //inflate view
                        View item = ltInflater.inflate(R.layout.field_blank, linLayout, false);
                        customFiledsViewArray.add(item);


                        if (customFieldInfo.getBoolean("mandatory")) {
                            manadatiry = "*";
                        }
                        TextView customLabel = (TextView) item.findViewById(R.id.CustomTitle);
                        customLabel.setText(customFieldInfo.getString("label") + manadatiry);
                        if (customFieldInfo.getBoolean("mandatory")) {
                            customLabel.setTextColor(Color.RED);
                        }

                        TextView customCrmFieldNameLabel = (TextView) item.findViewById(R.id.CustomCrmFieldName);
                        String customFieldName = customFieldInfo.getString("name");
                        customCrmFieldNameLabel.setText(customFieldName);

                        String defaultVal = customFieldInfo.getString("default");

                        EditText customEdit = (EditText) item.findViewById(R.id.CustomEdit);
                        // A stored value wins over the configured default; the default is shown
                        // only when nothing non-empty is stored.
                        String storagedValue = cardData.getCustomData(customFieldName);
                        if (!TextUtils.isEmpty(storagedValue)) {
                            customEdit.setText(storagedValue);
                        } else if (!TextUtils.isEmpty(defaultVal)) {
                            customEdit.setText(defaultVal);
                        }
                        item.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        linLayout.addView(item);
                    }
                    linLayout.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                Log.e("EditBaseActivity", "onUpdateCustomFields; E: " + e.getMessage());
            }
        }
    }
	
    private void onStorage ()
	{
	    // The card is cleared first, so any field not written below is dropped when storing.
	    cardData.clear();
        cardData.setField("FirstName", ((EditText)findViewById(R.id.FirstName)).getText().toString(), 0);
        cardData.setField("LastName", ((EditText)findViewById(R.id.LastName)).getText().toString(), 0);
        cardData.setField("MiddleName", ((EditText)findViewById(R.id.MiddleName)).getText().toString(), 0);
        cardData.setField("ExtraName", ((EditText)findViewById(R.id.ExtraName)).getText().toString(), 0);
        cardData.setField("Work", ((EditText)findViewById(R.id.Work)).getText().toString(), 0);
        cardData.setField("Mobile", ((EditText)findViewById(R.id.Mobile)).getText().toString(), 0);
        cardData.setField("Fax", ((EditText)findViewById(R.id.Fax)).getText().toString(), 0);
        cardData.setField("Email", ((EditText)findViewById(R.id.Email)).getText().toString(), 0);
        cardData.setField("StreetAddress", ((EditText)findViewById(R.id.StreetAddress)).getText().toString(), 0);
        cardData.setField("City", ((EditText)findViewById(R.id.City)).getText().toString(), 0);
        cardData.setField("Region", ((EditText)findViewById(R.id.Region)).getText().toString(), 0);
        cardData.setField("ZipCode", ((EditText)findViewById(R.id.ZipCode)).getText().toString(), 0);
        cardData.setField("Country", ((EditText)findViewById(R.id.Country)).getText().toString(), 0);
        cardData.setField("Company", ((EditText)findViewById(R.id.Company)).getText().toString(), 0);

        cardData.setField("JobPosition", ((EditText)findViewById(R.id.JobPosition)).getText().toString(), 0);
        cardData.setField("JobDepartment", ((EditText)findViewById(R.id.JobDepartment)).getText().toString(), 0);
        cardData.setField("Web", ((EditText)findViewById(R.id.Web)).getText().toString(), 0);
        cardData.setField("skype", ((EditText)findViewById(R.id.Skype)).getText().toString(), 0);
        cardData.setField("facebook", ((EditText)findViewById(R.id.Facebook)).getText().toString(), 0);
        cardData.setField("twitter", ((EditText)findViewById(R.id.Twitter)).getText().toString(), 0);
        cardData.setField("linkedin", ((EditText)findViewById(R.id.LinkedIn)).getText().toString(), 0);

        cardData.setField("Note", ((EditText)findViewById(R.id.Note)).getText().toString(), 0);
        // AboutCompany comes from preferences, not from a view on this screen.
        cardData.setField("AboutCompany", Crm.getPrefsByKey(EditBaseActivity.this, "comp_extra_infa"), 0);
        // Custom field values are stored last, after the clear above.
        onStorageCustomData();
    }

    private void onStorageCustomData() {
        // Custom data is rebuilt only when the CRM supports custom fields and the views exist;
        // otherwise the existing custom data is kept.
        if (Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && customFiledsViewArray != null) {
            cardData.clearCustomData();
            for (View view: customFiledsViewArray) {
                String Value = ((EditText)view.findViewById(R.id.CustomEdit)).getText().toString();
            	// Empty custom values are not stored, so clearing a field removes its key.
            	if (!TextUtils.isEmpty(Value)) {
                    cardData.setCustomData(((TextView)view.findViewById(R.id.CustomCrmFieldName)).getText().toString(), Value);
            	}
            }
        }
    }

    /**
     * Also controls menu availability, so the menu is blocked while buttons are disabled.
     */
    public void setButtonsEnable(Boolean value) {
        saveDataBtn.setEnabled(value);
    	cancelBtn.setEnabled(value);
        enrichmentCompanyDataBtn.setEnabled(value);
        enrichmentPeopleDataBtn.setEnabled(value);
    	recordButton.setEnabled(value);
    	playButton.setEnabled(value);
        isMenuAvialable = value;
    }
	
    private void prepareDataforAmazonTransfer()
    {
        Log.d("EditBaseActivity", "prepareDataforAmazonTransfer");
        allTransferFilesData = null;
        listTransferImgToS3 = "";
        predNoteTransferImgToS3 = "";
        amazonCountTransferFiles = 0;
        int i;

        // Counting here must use the same conditions as the filling loop below, otherwise array
        // slots stay null or indexes overrun.
        if (Utils.willUploadCardImageS3(this) && isImageFileExists) {
    		amazonCountTransferFiles++;
    	}
    	
        // Starts at -1 because nextSaveTask increments before comparing, so the first transfer
        // uses index 0.
        amazonCurrentTransferFiles = -1;
        
		if (audioRec.isAudioFileExist() && Utils.willUploadVoiceNoteS3(this)) {
    		amazonCountTransferFiles++;
    	}

        int countImgLine = 0;
        // Each extra image is compressed first; only successful compressions are counted, and
        // failures get a null compressedPath so the filling loop skips them.
        if (Utils.willUploadCardImageS3(this) && arrListImgLine != null && arrListImgLine.size() > 0) {
            for (i = 0; i < arrListImgLine.size(); i++) {
                try {
                    String origPath = arrListImgLine.get(i).path;
                    File file = new File(origPath);
                    // The compressed copy goes to the temp directory under the original file name,
                    // so two sources with the same name share one output path.
                    String comprPath = System.getProperty("java.io.tmpdir") + File.separator + file.getName();

                    if (Utils.compressImage(origPath, comprPath)) {
                        arrListImgLine.get(i).compressedPath = comprPath;
                        countImgLine++;
                    } else {
                        arrListImgLine.get(i).compressedPath = null;
                    }

                } catch (Exception e) {
                    Log.e("EditBaseActivity", "prepareDataforAmazonTransfer E123: " + e.getMessage());
                }
            }
            amazonCountTransferFiles += countImgLine;
        }

        amazonTransferFilesName = null;
        carddataTransferNote = null;
        carddataTransferFieldName = null;
        amazonTransferDescription = null;

        // With nothing to transfer the arrays stay null and no "Attach" field is written.
        if (amazonCountTransferFiles == 0) {
            amazonTransferFilesName = null;
            carddataTransferNote = null;
            carddataTransferFieldName = null;
            amazonTransferDescription = null;
        } else {

        	amazonIsImgFile = new boolean[amazonCountTransferFiles];
            
        	amazonIsSuccTransferFiles = new boolean[amazonCountTransferFiles];
        	for( i = 0; i < amazonCountTransferFiles; i++ ) {
        		amazonIsSuccTransferFiles[i] = false;
        		amazonIsImgFile[i] = false;
        	}
        	
            amazonTransferFilesName = new String[amazonCountTransferFiles];
            carddataTransferNote = new String[amazonCountTransferFiles];
            carddataTransferFieldName = new String[amazonCountTransferFiles];
            amazonTransferDescription = new String[amazonCountTransferFiles];

            // Slots are filled in a fixed order: card image, then voice note, then compressed
            // extra images. With image, audio and two compressed lines, indexes are 0, 1, 2 and 3.
            int item = -1;
            if (Utils.willUploadCardImageS3(EditBaseActivity.this) && isImageFileExists) {
            	item++;
                amazonTransferFilesName[item] = Crm.getPrefsByKey(EditBaseActivity.this, "image_uri");
                carddataTransferNote[item] = this.getResources().getString(R.string.img_note);
                carddataTransferFieldName[item] = "ImgNote";
                amazonTransferDescription[item] = this.getResources().getString(R.string.amazon_img_file);
                amazonIsImgFile[item] = true;
            }

            // The voice note slot keeps amazonIsImgFile false from the initialising loop.
            if (audioRec.isAudioFileExist() && Utils.willUploadVoiceNoteS3(EditBaseActivity.this)) {
            	item++;
            	amazonTransferFilesName[item] = audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME);
				carddataTransferNote[item] = this.getResources().getString(R.string.voice_note);
                carddataTransferFieldName[item] = "VoiceNote";
                amazonTransferDescription[item] = this.getResources().getString(R.string.amazon_audio_file);
            }

            if (countImgLine > 0) {
                for (i = 0; i < arrListImgLine.size(); i++) {
                    String path = arrListImgLine.get(i).compressedPath;
                    // Skips lines whose compression failed, matching the count taken earlier.
                    if (!TextUtils.isEmpty(path)) {
                        item++;
                        amazonTransferFilesName[item] = path;
                        carddataTransferNote[item] = this.getResources().getString(R.string.attachment_image);
                        carddataTransferFieldName[item] = "ImgNote";
                        amazonTransferDescription[item] = this.getResources().getString(R.string.amazon_img_file);
                        amazonIsImgFile[item] = true;
                    }
                }
            }

            if (amazonTransferFilesName.length > 0) {
            	try {
                    JSONArray ja = new JSONArray();
                    JSONObject jo;
                    for( i = 0; i < amazonTransferFilesName.length; i++ ) {
                        jo = new JSONObject();
                        jo.put("filePath", amazonTransferFilesName[i]);
                        jo.put("isImgFile", amazonIsImgFile[i]);
                        jo.put("cardNote", carddataTransferNote[i]);
                        jo.put("fileType", carddataTransferFieldName[i]);
                        // Appending at ja.length() keeps the JSON entries in the same order as the
                        // array indexes.
                        ja.put(ja.length(), jo);
                    }
                    allTransferFilesData = ja;
            	} catch (Exception e) {
            		Log.e("EditBaseActivity", "prepareDataforAmazonTransfer E: " + e.getMessage());
            	}
            }

            // Stores the file list on the card as JSON; it is reached only when at least one file
            // is queued.
            cardData.setField("Attach", allTransferFilesData.toString(), 0);
        }
	}

    private void nextSaveTask()
    {
        // Without an S3 transfer the card is saved straight away and the transfer counter is left
        // unchanged.
        if (!isNeedS3Transfer) {
        	saveCrm(null);
            return;
        }

        // Each call moves to the next file; once every file has been started the card is saved.
        amazonCurrentTransferFiles++;
        Log.d("EditBaseActivity", String.format("nextSaveTask cur = %d; all = %d", amazonCurrentTransferFiles, amazonCountTransferFiles), 1);

        if (amazonCurrentTransferFiles < amazonCountTransferFiles) {
        	startAmazonTransfer();
        } else {
            saveCrm(null);
        }
    }

    private void createDlgSelectMultiCrmItem () {
        Log.d("EditBaseActivity", "createDlgSelectMultiCrmItem");
        ArrayList<GlobalVariables.CrmInfo> crmlist = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlist, true, false);

        int x = crmlist.size();

        // One slot per listed CRM plus a final slot for the local-contacts entry, so with x = 2
        // the arrays have 3 entries and index 2 is always the local option.
        String[] loggedCrmArray = new String[x+1];
        int[] loggedCrmIdArray = new int[x+1];

        if (x > 0) {
            for(int i=0; i < crmlist.size(); i++) {
                loggedCrmArray[i] = crmlist.get(i).nameConn;
                loggedCrmIdArray[i] = crmlist.get(i).id;
            }
        }
        loggedCrmArray[x] = getString(R.string.prefs_contact_save_local_title);
        int countLogged = loggedCrmArray.length;

        SharedPreferences prefs = getSharedPreferences("Prefs", 0);
        String lastSelectActiveCrm = prefs.getString("multi_last_sel", "");

        // Final so the dialog listener can write the user's choices back into the same array that
        // the OK handler reads.
        final boolean chkItems[] = new boolean[countLogged];
        if (TextUtils.isEmpty(lastSelectActiveCrm)) {
            // With no stored selection every entry, including local contacts, starts checked; the
            // local slot is then overwritten on the next step.
            Arrays.fill(chkItems, Boolean.TRUE);
        } else {
            // Stops before the last slot, which is not a CRM and is set from the local-contacts
            // setting below.
            for(int i=0; i < countLogged - 1; i++) {
                // The stored selection is a comma-wrapped list of ids; matching ",id," keeps id 1
                // from matching inside ",12,".
                chkItems[i] = lastSelectActiveCrm.contains("," + loggedCrmIdArray[i] + ",");
            }
        }
        // The local-contacts slot ignores the stored CRM selection and always reflects the current
        // local-save setting.
        chkItems[countLogged - 1] = isSaveInLocalContacts();

        // When asking is turned off, the saved or default selection is applied without a dialog
        // and the save proceeds immediately.
        if (PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_pro_ask_list_crm_save_key), false) == false) {
            prepareArraysForSave(chkItems, loggedCrmIdArray, loggedCrmArray, false);
            ((Button)findViewById(R.id.SaveBtn)).performClick();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            alert.setCancelable(false);
            alert.setTitle(R.string.title_multicrm_list_for_save);
            alert.setMultiChoiceItems(loggedCrmArray, chkItems, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked){
                    chkItems[which] = isChecked;
                }});
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("EditBaseActivity", "click ok");
                    prepareArraysForSave(chkItems, loggedCrmIdArray, loggedCrmArray, true);

                    // The last entry is the local-contacts option; its choice is persisted so the
                    // next call starts from it.
                    final boolean isSaveToContact = chkItems[chkItems.length - 1];
                    PreferenceUtils.setBooleanFlag(EditBaseActivity.this, getString(R.string.prefs_contact_save_to_contacts_key), isSaveToContact);

                    ((Button)findViewById(R.id.SaveBtn)).performClick();
                }
            });
            // Cancel only closes the dialog; nothing is saved and no selection is stored.
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("EditBaseActivity", "click cancel");
                }
            });
            Log.d("EditBaseActivity", "alert.show()");
            alert.show();
        }
    }
}
