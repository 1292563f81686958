package com.fenvidex.businesscardreader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {


    public class ImgInfo {
        private int position;
        private String path;
        private String compressedPath;

        public int getPosition() {
            return position;
        }

        public String getPath() {
            return path;
        }

        public String getCompressedPath() {
            return compressedPath;
        }

        ImgInfo(int pos, String path, String compressedPath) {
            position = pos;
            this.path = path;
            this.compressedPath = compressedPath;
        }

    }

    private JSONObject customFields = null;

    private static final String LOG_TAG = "EditBaseActivity";
    public static CardData cardData;
    private int[] multiCrmCheckedItemForSave;
    private String[] multiCrmCheckedItemNameForSave;
    private String[] multiCrmError;
    private String[] carddataTransferFieldName;
    private String[] carddataTransferNote;
    ArrayList<View> customFiledsViewArray;

    private String listTransferImgToS3 = "";
    private String predNoteTransferImgToS3 = "";

    ArrayList<String> allRecognizeDataArray = null;

    private static final long MIN_SYNC_PERIOD = 10 * 60 * 1000;    /* 10 min */

    private final int VCARD_FILL = 3525;
    private final int FULL_CONTACT = 3526;
    private final int DELIMITER_CODE = 5678;

    private Button saveDataBtn = null;
    private Button cancelBtn = null;
    ProgressBar waitProgressBar = null;

    private BCRLocationListener locationListener;
    private LocationManager locationManager;
    private String locationRegion = "";
    private String locationCity = "";
    private String locationCountry = "";
    private boolean bUpdatingLocation = false;
    private boolean isDlgSelectCrmItemLunch = false;
    private boolean isImageFileExists = true;
    private long locationLastUpdateTime = 0;
    private boolean wasSavedDataError = false;
    private Location locationGPS = null;
    private Location locationNetwork = null;

    boolean oldPhoneNumberValidationVaue;
    boolean oldWebSiteValidationVaue;

    private UploadAmazonListener uploadAmazonListener = null;

    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;

    private TransferObserver observer = null;

    private Button recordButton = null;
    private Button playButton = null;
    private AudioRec audioRec = null;
    private int record_rest_sec = 0;
    private String currentEdTxText = "";
    BroadcastReceiver br;
    Uri imageUri;
    private Typeface face = null;


    private int currentItemMultiCrmForSave = 0;
    boolean arrMultiCrmSaveResultSucc[] = null;
    boolean islocalCotactSaved = false;

    boolean isNeedS3Transfer = false;
    private String[] amazonTransferFilesName;
    private int amazonCountTransferFiles = 0;
    private int amazonCurrentTransferFiles = 0;
    private String[] amazonTransferDescription;
    private boolean[] amazonIsImgFile;
    private boolean[] amazonIsSuccTransferFiles;
    private JSONArray allTransferFilesData;
    final String[] PERMISSIONS_AUDIO_REQUIRED = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };
    private static final int PERMISSION_REQUEST_AUDIO_CODE = 1;
    public enum amazonTransferResult {
        UNKN,
        SUCC,
        FAIL
    }

    public amazonTransferResult atr = amazonTransferResult.UNKN;
    private boolean isAmazonTransferring = false;
    private Button enrichmentCompanyDataBtn = null;
    private Button enrichmentPeopleDataBtn = null;

    int arrEdTxId[] = new int[]{
            R.id.FirstName,
            R.id.LastName,
            R.id.MiddleName,
            R.id.ExtraName,
            R.id.Company,
            R.id.Work,
            R.id.Mobile,
            R.id.Fax,
    };

    private static boolean tmpFirst = true;
    private boolean isMenuAvialable = true;
    private boolean launchedFinalDlg = false;
    private boolean isNeedTransferAmazon = true;
    private boolean isAmazonTransferFileProtect = false;
    private boolean isFirstTime = true;
    private JSONObject campaignJSON=null;

    private static final int SELECT_FILE = 111;
    private static final int TAKE_PICTURE = 112;

    private static final int CONTROL_VIEWS = 2;
    static int imgCount = 0;
    float textSize;
    ArrayList<ImgInfo> arrListImgLine = null;
    private Uri curPhotoUri = null;
    private boolean photoInProcess = false;
    private int maxItemsAvialable = 1;
    PopupWindow popupWindow;
    ArrayList<String> listPopupWindow;
    private boolean bHideButtonAddImg = false;

    // Record button: deletes an existing record, stops a running one or starts a new one
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isRecording = audioRec.isRecording();
            boolean isAudioFileExist = audioRec.isAudioFileExist();
            boolean isPlaying = audioRec.isPlaying();
            Log.d(LOG_TAG, String.format("recordClickListener isRec = %s  isAudFlExist = %s  isPlaying = %s",
                    isRecording, isAudioFileExist, isPlaying), 1);
            // An existing recording takes priority: a click while a file exists and nothing is
            // recording stops playback first, then deletes the file, so the next click can start a
            // new recording.
            if (!isRecording && isAudioFileExist) {
                if (isPlaying)
                    audioRec.stopPlaying();
                audioRec.clearAudioFile(true);
            } else if (isRecording) {
                audioRec.stopRecord();
            } else if (!Utils.willUploadVoiceNoteS3(EditBaseActivity.this)) {
                Toast.makeText(EditBaseActivity.this, R.string.toast_msg_upload_voice_deny, Toast.LENGTH_SHORT).show();
            } else {
                Log.d(LOG_TAG, "AudioRec - test prmition", 1);
                // Recording starts only if the permissions are already granted; otherwise the
                // request is raised under PERMISSION_REQUEST_AUDIO_CODE and the user must click
                // again after granting.
                if (Utils.checkPermission(EditBaseActivity.this, PERMISSIONS_AUDIO_REQUIRED, PERMISSION_REQUEST_AUDIO_CODE, true))
                    audioRec.startRecord();
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(LOG_TAG, "playClickListener", 1);
            if (audioRec.isPlaying())
                audioRec.stopPlaying();
            else
                audioRec.startPlaying();
        }
    };

    public class BCRLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            try {
                // Any failure while storing a fix is logged and dropped so that location updates
                // keep arriving.
                Log.d(LOG_TAG, "onLocationChanged, location:" + location + "; Provider - " + location.getProvider(), 5);
                saveLocation(location);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onLocationChanged; E: " + e.getMessage());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Permission is checked again because the user can revoke it while updates are
            // running; without it the last known fix is not read.
            if (Utils.checkPermission(EditBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false)) {
                saveLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        Log.d(LOG_TAG, "onCreate;", 1);
        boolean bSetData = false;


        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        Button rotation90=((Button) findViewById(R.id.btnRotate90));
        rotation90.setTypeface(face);
        Button rotation_90=((Button) findViewById(R.id.btnRotate_90));
        rotation_90.setTypeface(face);
        Button rotation180=((Button) findViewById(R.id.btnRotate180));
        rotation180.setTypeface(face);
        ((Button)findViewById(R.id.btnHide)).setTypeface(face);
        ((Button)findViewById(R.id.btnShowPrevCard)).setTypeface(face);
        ((TextView)findViewById(R.id.tvAddImg)).setTypeface(face);
        ((TextView)findViewById(R.id.tvPhoto)).setTypeface(face);
        ((TextView)findViewById(R.id.tvAddImg)).setTextColor(Color.parseColor("#64414343"));
        ((TextView)findViewById(R.id.tvPhoto)).setTextColor(Color.parseColor("#64414343"));

        ((Button)findViewById(R.id.emailReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.jobPositionReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.departmentReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.webReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.streetReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.cityReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.zipReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.regionReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.countryReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.facebookReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.twitterReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.skypeReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.linkedInReplBtn)).setTypeface(face);
        ((Button)findViewById(R.id.noteReplBtn)).setTypeface(face);
        allRecognizeDataArray = new ArrayList<>();
        Button bt1 =(Button) findViewById(R.id.FirstNameBtn);
        bt1.setTypeface(face);
        Button bt2 = (Button)findViewById(R.id.LastNameBtn);
        bt2.setTypeface(face);
        Button bt3 = (Button)findViewById(R.id.MiddleNameBtn);
        bt3.setTypeface(face);
        Button bt4 = (Button)findViewById(R.id.ExtraNameBtn);
        bt4.setTypeface(face);
        Button bt5 = (Button)findViewById(R.id.CompanyBtn);
        bt5.setTypeface(face);
        Button bt6 = (Button)findViewById(R.id.WorkBtn);
        bt6.setTypeface(face);
        Button bt7 = (Button)findViewById(R.id.MobileBtn);
        bt7.setTypeface(face);
        Button bt9 = (Button)findViewById(R.id.FaxBtn);
        bt9.setTypeface(face);

        listPopupWindow = new ArrayList<>();

        GlobalVariables.needScanAgain = false;
        Crm.savePrefsByKey(this, "remind_task_ch", false);
        Crm.savePrefsByKey(this, "comp_extra_infa", "");

        // In multi-CRM mode with exactly one logged-in CRM, that one becomes current; up to 5
        // items are then allowed and the add-image button is hidden.
        if (CrmData.isMultiMode()) {
            int[] arr = DBManager.getLoggedIdArray(true);
            if (arr != null && arr.length == 1)
                CrmData.setCurrentCrm(arr[0]);
            maxItemsAvialable = 5;
            bHideButtonAddImg = true;
        }
        fillTVRemindTime();
        // The location lookup starts only if saving location is enabled and fine-location
        // permission is already granted; no request is shown from here.
        if (isSaveLocation() && Utils.checkPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false))
            getLocation();

        try {
            saveDataBtn = (Button) findViewById(R.id.SaveBtn);
            cancelBtn = (Button) findViewById(R.id.CancelBtn);
            enrichmentCompanyDataBtn = (Button) findViewById(R.id.CompanyEnrichmentBtn);
            enrichmentPeopleDataBtn = (Button) findViewById(R.id.PeopleEnrichmentBtn);
            waitProgressBar = (ProgressBar) findViewById(R.id.progressBarEdit);

            // cardData is static and shared across instances, so it is reused and cleared rather
            // than replaced; data from an earlier screen must not leak into this one.
            if (cardData == null)
                cardData = new CardData();
            else
                cardData.clear();

            // Values are refreshed before any source is parsed, so parsed data is applied over
            // current settings.
            cardData.updateAllValues(this);
            if (getIntent().getBooleanExtra("TEST_MODE", false)) {
                if (cardData != null) {
                    bSetData = cardData.setDataFromXML(this);
                }

            } else {
                String xml = getIntent().getStringExtra("CARD_XML");
                String json = getIntent().getStringExtra("CARD_JSON");
                String text = getIntent().getStringExtra("CARD_TEXT");
                String vcard = getIntent().getStringExtra("CARD_VCARD");
                imageUri = (Uri) getIntent().getParcelableExtra("imageUri");
                if (imageUri != null) {
                    Log.d(LOG_TAG, "onCreate; imageUri = " + imageUri.getPath(), 1);
                    try {
                        Bitmap bitmap = null;
                        try {
                            // The image is decoded at no more than 1200x1200 and turned upright;
                            // if that fails, bitmap stays null and an empty image is shown instead
                            // of hiding the layout.
                            bitmap = Utils.rotateImageIfRequired(this, imageUri, 1200, 1200);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "onCreate; rotate imageUri E:" + e.getMessage());
                        }
                        ((TouchImageView) findViewById(R.id.ivImg)).setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onCreate; show imageUri E:" + e.getMessage());
                        findViewById(R.id.imgLayout).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.imgLayout).setVisibility(View.GONE);
                }
                if (cardData != null) {
                    // Only the first non-empty source is used, in the order XML, JSON, text,
                    // vCard; the others are ignored.
                    if (!TextUtils.isEmpty(xml))
                        bSetData = cardData.setDataFromXML(xml);
                    else if (!TextUtils.isEmpty(json))
                        bSetData = cardData.setDataFromJson(json);
                    else if (!TextUtils.isEmpty(text)) {
                        bSetData = cardData.setDataFromText(text);
                        if (Utils.isDebugMode(EditBaseActivity.this))
                            Log.d(LOG_TAG, "onCreate; Text = " + text, 1);
                        // Only the plain-text source fills allRecognizeDataArray; for XML, JSON or
                        // vCard input it stays empty.
                        fillAllRecognDataArray(text);
                    } else if (!TextUtils.isEmpty(vcard)) {
                        bSetData = cardData.setDataFromVCard(vcard);
                        // A vCard carries no scanned image, so later steps must not expect an
                        // image file.
                        isImageFileExists = false;
                        if (!bSetData) {
                            Toast.makeText(this, R.string.err_get_vcard_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            onUpdateLocation();
            onUpdateMandatoryLabels();

            // With no usable card data the screen closes; the rest of onCreate still runs before
            // finish() takes effect.
            if (bSetData) {
                onUpdate();
            } else {
                Log.e(LOG_TAG, "onCreate; bSetData = " + bSetData);
                finish();
            }

            try {
                setControlsLimitation();
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate; setControlsLimitation; E4: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E5: " + e.getMessage());
        }
        getAddress();

        // These starting validation settings are kept so that later changes to them can be
        // detected.
        oldPhoneNumberValidationVaue = cardData.isValidatePhoneNumber(this);
        oldWebSiteValidationVaue = cardData.isValideteWebSite(this);
        if(googleHelper != null) {
            googleHelper.setContext(this);
        }
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String msg, GoogleHelper.statusOperation rs) {
                transferCallback(msg, rs);
            }
        };
        // The recorder is kept in GlobalVariables so it outlives this activity and a recording in
        // progress survives recreation.
        audioRec = GlobalVariables.audioRec;
        if (audioRec == null) {
            audioRec = new AudioRec(this);
            GlobalVariables.audioRec = audioRec;
        }
        audioControlUpdate();
        setUpListeners();
        // The recorder reports state changes through this broadcast; "rest_sec" holds the seconds
        // left to record and defaults to 0 when missing.
        br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra("status", 1);
                record_rest_sec = intent.getIntExtra("rest_sec", 0);
                Log.d(LOG_TAG, "BroadcastReceiver " + status + " rest sec=" + record_rest_sec, 1);
                if (status == AudioRec.audioRecEvent.ERROR.ordinal()) {
                    Log.e(LOG_TAG, "BroadcastReceiver Error " + audioRec.getStrError());
                }
                audioControlUpdate();
                Log.d(LOG_TAG, "BroadcastReceiver " + AudioRec.audioRecEvent.values(), 5);
            }
        };

        // The action string must match the one the recorder broadcasts on, or the audio controls
        // will never update.
        IntentFilter intFilt = new IntentFilter("aa.audiorec.broadcast");

        registerReceiver(br, intFilt);
    }

    /**
     * Keeps each line after the first "Text:" marker that has more than 3 word characters,
     * stripped down to word characters, / @ . : - and single spaces. Example: "Tel: +1 555-0100"
     * has 11 word characters, so it is kept as "Tel: 1 555-0100". Without the marker nothing is
     * added.
     */
    private void fillAllRecognDataArray(String recognizeStr) {
        String str = "Text:";

        final int MIN_INFO_IN_LINE = 3;

        int i = recognizeStr.indexOf(str);
        if (i >= 0) {
            String t = recognizeStr.substring(i + str.length());
            String[] arr = t.split("\\r?\\n");
            if (arr != null) {
                for (String s : arr) {
                    // Counting is done on a letters-and-digits-only copy, so lines of punctuation
                    // or very short fragments are dropped.
                    String t2 = s.replaceAll("[^\\w]", "");
                    if (t2.length() > MIN_INFO_IN_LINE) {
                        t2 = s.replaceAll("[^\\w\\/@\\.\\:\\-\\s]", "").replaceAll("\\s{2,}", " ").trim();
                        Log.d(LOG_TAG, "t - " + t2);
                        allRecognizeDataArray.add(t2);
                    }
                }
            }
        }
    }

    /**
     * The view tag selects the action: "1" rotates by 90 degrees, "2" by -90, "3" by 180, "4"
     * hides the card preview and "5" shows it. Any other tag rotates by 0.
     */
    public void rotateClick(View v) {
        Log.d(LOG_TAG, "rotateClickt " + v.getTag().toString());
        int gr = 0;
        switch (v.getTag().toString()) {
            case "1":
                gr = 90;
                break;
            case "2":
                gr = -90;
                break;
            case "3":
                gr = 180;
                break;
            case "4":
                imgCardPreviewShow(false);
                return;
            case "5":
                imgCardPreviewShow(true);

                return;
        }
        try {
            TouchImageView image = (TouchImageView) findViewById(R.id.ivImg);
            // This works only while the view holds a BitmapDrawable; anything else, including no
            // image, throws and is only logged.
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            bitmap = Utils.rotateImage(bitmap, gr);
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(LOG_TAG, "rotateClick;  E:" + e.getMessage());
        }
    }

}
