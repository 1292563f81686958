package com.fenvidex.businesscardreader;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {

    public static CardData cardData;
    private String currentEdTxText;
    ArrayList<String> listPopupWindow;
    private int amazonCurrentTransferFiles;
    private boolean[] amazonIsImgFile;
    private String[] amazonTransferDescription;
    private String[] amazonTransferFilesName;
    private String[] carddataTransferFieldName;
    private String[] carddataTransferNote;
    private String listTransferImgToS3;
    ArrayList<String> allRecognizeDataArray;
    private String predNoteTransferImgToS3;
    public amazonTransferResult atr;
    private boolean[] amazonIsSuccTransferFiles;
    private JSONObject customFields;
    private UploadAmazonListener uploadAmazonListener;
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener;
    private AudioRec audioRec;
    private boolean isAmazonTransferring;
    int[] arrEdTxId;

    public enum amazonTransferResult {
        UNKN, SUCC, FAIL
    }

    float textSize;
    PopupWindow popupWindow;
    private LocationManager locationManager;
    private BCRLocationListener locationListener;
    private Location locationGPS;
    private Location locationNetwork;

    private Button cancelBtn;
    private Button saveDataBtn;

    private boolean isMenuAvialable;

    /**
     * Builds a popup of replacement values for the EditText next to the tapped button and is
     * ignored while an upload runs. Each entry is "value suffix": the suffix is a field view id (a
     * swap candidate), 5678 (a separator) or 1 (a recognized value). Entries are built in that
     * order.
     */
    public void clickDropDown(View v) {

        if (!isAmazonTransferring) {
            hideKeyBoard(v);
            LayoutInflater inflater;
            View listView;

            inflater = getLayoutInflater();
            listView = inflater.inflate(R.layout.popup_window_list, null);

            Log.d("EditBaseActivity", "clickDropDown", 4);

            LinearLayout linearLayout = (LinearLayout)v.getParent();
            String tag = (String)v.getTag();
            EditText et = null;

            // определим о чем мы берем инфу

            int i;
            for(i=0; i < linearLayout.getChildCount(); i++) {
                View vi = linearLayout.getChildAt(i);
                if (vi instanceof  android.widget.EditText) {
                    et = (android.widget.EditText) vi;
                    currentEdTxText = ((EditText) et).getText().toString();
                    break;
                }
            }

            listPopupWindow.clear();
            int j = 0;
            // With no known tag, candidates come from the first five fields in arrEdTxId. Tag "1"
            // uses the remaining fields from index 5 on. Tag "5" offers recognized values only.
            int begFor = 0, countFieldInTag0 = 5, conditionFor = countFieldInTag0;
            if (tag.equalsIgnoreCase("1"))
            {
                begFor = countFieldInTag0;
                conditionFor = arrEdTxId.length;
            }
            boolean onlySelect = false;
            if (tag.equalsIgnoreCase("5"))
            {
                begFor = countFieldInTag0;
                conditionFor = arrEdTxId.length;
                onlySelect = true;
            }
            if (!onlySelect)
            for(i=begFor; i<  conditionFor; i++)
            {
                // инфа из кого тянем
                EditText editText = (EditText) findViewById(arrEdTxId[i]);
                String s = editText.getText().toString();
                // Empty fields and fields already holding the same text are skipped, so the list
                // never offers a no-op swap.
                if (!TextUtils.isEmpty(s) && s.compareTo(currentEdTxText)!=0) {
                    listPopupWindow.add(s + " " + arrEdTxId[i]);
                    j++;
                }
            }
            // Entries below this index are field swaps. Tag "5" sets it to 0 so that no click ever
            // writes back into another field.
            int countReplaceVal = j;
            if (tag.equalsIgnoreCase("5")) countReplaceVal = 0;
            // Recognized values are shown unless the only one equals the current text.
            if ((allRecognizeDataArray !=null) && (allRecognizeDataArray.size() >0) && ((allRecognizeDataArray.size() != 1) || !allRecognizeDataArray.get(0).equalsIgnoreCase(currentEdTxText))) {

                if (!onlySelect)
                    listPopupWindow.add("--------------------- 5678");

                for (i = 0; i < allRecognizeDataArray.size(); i++)
                {
                    if (!allRecognizeDataArray.get(i).equalsIgnoreCase(currentEdTxText))
                      listPopupWindow.add(allRecognizeDataArray.get(i) + " 1");
                }
            }
            // все сформировали, теперь просто выводим и процедура клика по элементу

            if (listPopupWindow.size()==0) return;

            final EditText edittext = et;
            // Converts pixels to sp, e.g. 42 px at a scaledDensity of 3.0 gives 14.
            textSize = et.getTextSize() /getResources().getDisplayMetrics().scaledDensity;
            popupWindow = new PopupWindow(listView, et.getWidth(),  et.getHeight(), true);

            final ListView lv = (android.widget.ListView) listView.findViewById(R.id.lv_pop);
            lv.setAdapter(new ListViewAdapter(this, listPopupWindow));
            listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);

             int[] xy = new int[2];
             et.getLocationOnScreen(xy);

             DisplayMetrics dm= new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getMetrics(dm);
             // This is the room the list needs below the field, capped at three rows. With 40 px
             // rows and 5 entries it is 120, and with 2 entries it is 80.
             int minHeight = Math.min(listView.getMeasuredHeight() * 3, listView.getMeasuredHeight() * listPopupWindow.size());
             if ((dm.heightPixels - xy[1]-et.getHeight() < minHeight))
             {
                   // not enough room below the field: show the list above it
                   int diff = et.getHeight();
                   // If the whole list is taller than the space above the field, the offset is
                   // only nudged by 5 px. Otherwise it also skips the field's own height, so the
                   // list sits fully above the field.
                   if((listView.getMeasuredHeight() * listPopupWindow.size()) > xy[1]) diff = -5;
                   popupWindow.showAsDropDown(et, 0,(listView.getMeasuredHeight() * listPopupWindow.size() * (-1)) - diff);
             }
             else  popupWindow.showAsDropDown(et);

            final int i1 = countReplaceVal;
            lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // The separator row has suffix 5678 and does nothing when clicked.
                            int typeOfString = Utils.strToInt(getParsData(listPopupWindow.get(position), false), 0);

                            if (typeOfString !=5678) {
                                if (position < i1) {
                                    replaceTextInTextEdit(position, edittext, true);
                                    popupWindow.dismiss();
                                } else {
                                    replaceTextInTextEdit(position, edittext, false);
                                    popupWindow.dismiss();
                                }

                            }
                        }
            });

        }
    }

    /**
     * Puts the chosen value into et. For a swap, the source field receives et's previous text, so
     * the two fields exchange values.
     */
    private void replaceTextInTextEdit(int position, EditText et, boolean needReplaceOtherET) {
        et.setText(getParsData(listPopupWindow.get(position), true));
        if (needReplaceOtherET)
        {
            // The suffix of a swap entry is a view id, so it must parse as an int here.
            EditText editText = (EditText) findViewById(Integer.parseInt(getParsData(listPopupWindow.get(position),false)));
            editText.setText(currentEdTxText);
        }
    }

    /**
     * Starts uploading the file at amazonCurrentTransferFiles. It returns false without side
     * effects while audio is recording or another upload runs. The result is reset to UNKN and is
     * read later by setTransfering(false).
     */
    private boolean startAmazonTransfer() {

        Log.d("EditBaseActivity", "startAmazonTransfer " + amazonTransferFilesName[amazonCurrentTransferFiles], 1);
        if (audioRec.isRecording()) {
            Log.e("EditBaseActivity", "startAmazonTransfer fail (Record going)");
            return false;
        }
        if (isAmazonTransferring) {
            Log.e("EditBaseActivity", "startAmazonTransfer fail (Transfering)");
            return false;
        }
        atr = amazonTransferResult.UNKN;

        String subdirImgAmazon = Crm.getPrefsByKey(this, "subdir_img");

        String filePath = String.format("%s %s", amazonIsImgFile[amazonCurrentTransferFiles]?
                GlobalVariables.bucketSubDirImg+subdirImgAmazon : GlobalVariables.bucketSubDir, amazonTransferFilesName[amazonCurrentTransferFiles]);
        try {
            Log.d("EditBaseActivity", "file transfer = " + filePath, 1);
            if (uploadAmazonListener == null)
                uploadAmazonListener = new UploadAmazonListener();
            googleHelper.doTransfer(filePath, uploadAmazonListener, ghCallbackListener);
            Log.d("EditBaseActivity", "startAmazonTransfer beg succ!", 1);
            updateProgressForAmazonTransf(true, "");
            // Here the flag goes from false to true, so setTransfering only records it and does no
            // result handling.
            setTransfering(true);
            setButtonsEnable(false);
            // Cancel stays usable while every other button is disabled for the upload.
            cancelBtn.setEnabled(true);
            return true;
        } catch (Exception e) {
            Log.e("EditBaseActivity", "startAmazonTransfer error " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the public S3 URL for file item. Images go under the image subdir plus the
     * "subdir_img" preference, other files under bucketSubDir, with only the file's name kept.
     */
    private String getAmazonURL(int item) {
        File f = new File(amazonTransferFilesName[item]);
        String subdirImgAmazon = Crm.getPrefsByKey(this, "subdir_img");

        String filePath = String.format("https://s3.amazonaws.com/%s/%s%s ", GlobalVariables.bucketName, amazonIsImgFile[item]?
                GlobalVariables.bucketSubDirImg+subdirImgAmazon : GlobalVariables.bucketSubDir, f.getName());
        Log.d("EditBaseActivity", "getAmazonURL " + filePath, 5);
        return filePath;
    }

    private String getAmazonURL(){
       return getAmazonURL(amazonCurrentTransferFiles);
    }

    /**
     * Only a true-to-false change (an upload finishing) restores the buttons and handles atr. Any
     * other call just stores the flag.
     */
    private void setTransfering(boolean isTransfering) {

        Log.d("EditBaseActivity", "setTransfering = " + isTransfering, 1);

        if (isAmazonTransferring && !isTransfering) {
            setButtonsEnable(true);
            updateProgressForAmazonTransf(false, "");
            isAmazonTransferring = isTransfering;

            if (atr == amazonTransferResult.SUCC) {
                // заапдейтим поле
                String value = "";
                // The success mark lets deleteFileOnAmazon remove this file if the user later
                // aborts.
                amazonIsSuccTransferFiles[amazonCurrentTransferFiles] = true;
                if (amazonIsImgFile[amazonCurrentTransferFiles]) {
                    // Image URLs build up in one text, grouped by note. A repeated note appends ";
                    // url". A new note starts a line as ";\r note: url". The first entry is "note:
                    // url".
                    if (TextUtils.isEmpty(listTransferImgToS3))
                    {
                        listTransferImgToS3 = carddataTransferNote[amazonCurrentTransferFiles]+": " + getAmazonURL();
                        predNoteTransferImgToS3 = carddataTransferNote[amazonCurrentTransferFiles];
                    }
                    else {
                        if (predNoteTransferImgToS3.equalsIgnoreCase(carddataTransferNote[amazonCurrentTransferFiles])) {
                            listTransferImgToS3 = listTransferImgToS3 + "; " +getAmazonURL();
                        }
                        else
                        {
                            predNoteTransferImgToS3 = carddataTransferNote[amazonCurrentTransferFiles];
                            listTransferImgToS3 = listTransferImgToS3 + ";\r "+carddataTransferNote[amazonCurrentTransferFiles]+": " + getAmazonURL();
                        }
                    }

                    value = listTransferImgToS3;
                }
                else value = carddataTransferNote[amazonCurrentTransferFiles]+": "+getAmazonURL();

                cardData.setField(carddataTransferFieldName[amazonCurrentTransferFiles], value, 0);
                audioControlUpdate();
                // The next upload is started only after the field has been written.
                nextSaveTask();

            } else {
                  Log.d("EditBaseActivity", "setTransfering dialog", 1);
                  String errMS = String.format(getString(R.string.amazon_error_dialog_msg), amazonTransferDescription[amazonCurrentTransferFiles]);
                  // On failure or an unknown result, the user decides: Yes continues with the next
                  // task, Try again repeats this file, and No removes what was already uploaded.
                  errorAmazonMessage(R.string.error, errMS, R.string.yes, R.string.no, R.string.button_title_try_again, android.R.drawable.ic_dialog_alert);
                  audioControlUpdate();
            }

        } else   {
                isAmazonTransferring = isTransfering;
                Log.i("EditBaseActivity", "setTransfering end " + isAmazonTransferring);
                audioControlUpdate();
          }
   }

    public void errorAmazonMessage(int titleMsgId, String textMsg, int positiveButtonCaptionId, int negativeButtonCaptionId, int neutralButtonCaptionId, int iconId) {

        Log.d("EditBaseActivity", "errorAmazonMessage build", 1);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(titleMsgId);
        if (iconId>0) alert.setIcon(iconId);
        alert.setMessage(textMsg);

        alert.setPositiveButton(positiveButtonCaptionId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "errorAmazonMessage press Yes " + which, 1);
                nextSaveTask();
            }
        });

        alert.setNeutralButton(neutralButtonCaptionId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // step back so the same file is transferred again
                amazonCurrentTransferFiles--;
                nextSaveTask();
            }
        });

        alert.setNegativeButton(negativeButtonCaptionId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only indices before the current one are handled, and deleteFileOnAmazon skips
                // files that never uploaded successfully.
                for(int i =0; i< amazonCurrentTransferFiles; i++)  deleteFileOnAmazon(i);

                Log.d("EditBaseActivity", "errorAmazonMessage press No " + which, 1);
            }
        });

        // Not cancelable, so the save sequence always ends through one of the three buttons.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Removes an uploaded file from the bucket, clears its card field and drops its success mark,
     * so a second call does nothing.
     */
    private void deleteFileOnAmazon(int i) {
        if (amazonIsSuccTransferFiles[i]) {
            Log.d("EditBaseActivity", "deleteFileOnAmazon " + amazonTransferFilesName[i], 1);
            File f = new File(amazonTransferFilesName[i]);

            String subdirImgAmazon = Crm.getPrefsByKey(this, "subdir_img");
            AmazonUtil.deleteFile(this, (amazonIsImgFile[i]? GlobalVariables.bucketSubDirImg+subdirImgAmazon :
                                           GlobalVariables.bucketSubDir)+f.getName());
            cardData.setField(carddataTransferFieldName[i], "", 0);
            amazonIsSuccTransferFiles[i] = false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults){
            // Request code 1 is the audio recording request. Recording starts only if every result
            // is granted. An empty result array also reaches startRecord.
            if (requestCode == 1) {

                Log.d("EditBaseActivity", "onRequestPermissionsResult AudioRec");
                int perIndex = 0;
                for(int result: grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        String errMessage = String.format(getString(R.string.permissionDenied), permissions[perIndex]);
                        Log.d("EditBaseActivity", "onRequestPermissionsResult AudioRec " + errMessage);
                        // The first denied permission stops the loop and recording does not start.
                        return;
                    }
                    perIndex++;
                }
                audioRec.startRecord();

            } else
            {
                Log.d("EditBaseActivity", "onRequestPermissionsResult " );
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
    }

    private void hideKeyBoard(View view){
        // скроем клаву
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            Log.e("EditBaseActivity", "hideKeyBoard; E: " + ex.getMessage());
        }
    }

    /**
     * A null view is allowed. The save button is then used, so the keyboard can still be hidden
     * through its window token.
     */
    public void saveCrm(View view) {
        Log.d("EditBaseActivity", "saveCrm", 5);

        setButtonsEnable(false);
        if (view == null) {
            saveDataBtn = (Button) findViewById(R.id.SaveBtn);
            view = saveDataBtn;
        }

        // идет сохранение данных на сервис
        ErrorLog.Clear();
        hideKeyBoard(view);
        // Personal builds show the upgrade message instead of saving directly.
        if (isPersonalModification())
            saveWithUpgradeToProVersionMessage(R.string.message_update_to_pro_when_save_title, R.string.message_update_to_pro_when_save_msg, R.string.ok, R.string.upgrade);
        else
            SaveData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("EditBaseActivity", "onStart", 5);

        {
            // Custom fields are loaded only when a single CRM is in use. In multi mode that means
            // exactly one logged-in CRM.
            boolean onlyOneCrm = true;

            if (CrmData.isMultiMode()) {
                if (CrmData.getCountLoggedCrm() == 1)
                    onlyOneCrm = true;
                else
                    onlyOneCrm = false;
            }

            if (Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && onlyOneCrm) {
                // A failure to load custom fields is logged and does not stop the rest of onStart.
                try {
                    customFields = loadCustomFieldsJson();
                    onUpdateCustomFields();
                } catch (Exception ex) {
                    Log.e("EditBaseActivity", "onStart; setControlsLimitation; E3.5: " + ex.getMessage());
                }
            }
        }

        // The card values are refreshed before the address and validation updates that follow.
        cardData.updateAllValues(this);
        UpdateAddress();
        ReUpdateValidatedFields();

        // Analytics errors are swallowed so they never break the screen.
        try {
            FlurryAgent.onStartSession(this);
        } catch (Exception ex) {
            /*ignore*/
        }

        // send the error log when the remote flag asks for it
        String chCognito = GoogleHelper.getInstance().getDataFromCognitoDB("wntlg");
        // The log is sent only when the stored flag equals "1", ignoring case.
        if (!TextUtils.isEmpty(chCognito) && chCognito.equalsIgnoreCase("1"))
            Utils.sendLogError(this, "log_iwant");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("EditBaseActivity", "onResume", 5);
        controlsCorect();
        controlRemindLayout();
        prepareCampaignLayout();
        if (!cardData.isLocationStrEmpty()) {
            findViewById(R.id.tv_location_will_save).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_location_will_save).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Recording and playback are stopped so neither runs while the screen is hidden.
        if (audioRec.isRecording()) audioRec.stopRecord();
        if (audioRec.isPlaying()) audioRec.stopPlaying();

        if (locationManager != null && locationListener != null) {
            // Location updates are removed only when fine location permission is held.
            boolean isAccessFileLocation = Utils.checkPermission(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0, false);
            if (isAccessFileLocation) locationManager.removeUpdates(locationListener);
        }

        Log.d("EditBaseActivity", "onStop", 5);

        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception ex) {
            /*ignore*/
        }

        // Custom data is stored after recording stops and location updates end.
        onStorageCustomData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings open only while the menu is flagged available. The item is still passed to
            // the superclass.
            if (isMenuAvialable) PreferencesActivity.start(this);
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onUpdateLocation() {
        // cardData is static and may not be set yet, so the location is only stored when it
        // exists.
        if (cardData != null) {
            cardData.setLocation(locationGPS, locationNetwork);
        }
    }

    protected void onUpdateMandatoryLabels() {
        // The last name is marked required, with an asterisk and red text, only for the
        // "vtigercrm" type.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm")) {
            TextView lastNameTitle = (TextView) findViewById(R.id.LastNameTitle);
            lastNameTitle.setText(getString(R.string.LastName) + "*");
            lastNameTitle.setTextColor(Color.RED);
        }
    }

}
