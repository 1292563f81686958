/*
 * Edits a contact recognized from a business card and saves it to one or more CRMs, to the
 * device's contacts and to a local database. onCreate fills cardData from the intent extras (XML,
 * JSON, plain text or vCard) and copies it into the edit fields. Around the fields it runs the
 * drop-down value swapper, a voice-note recorder, an image line, campaign and reminder pickers,
 * and lookups that propose extra field values. Saving is one chain: onSaveData validates and
 * stores the fields, prepareDataforAmazonTransfer fills parallel file arrays, and nextSaveTask
 * uploads the files to S3 one at a time, each UploadAmazonListener callback passing through
 * setTransfering back to nextSaveTask. When no file is left, saveCrm calls SaveData, which runs
 * SaveContactTask for one CRM or chains MultiCrmSaveContactTask through queueSaveMultiData for
 * several. The protected methods near the end supply defaults that subclasses can override to
 * change what is saved and where.
 */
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

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.dataenrichment.DataEnrichment;
import com.fenvidex.dataenrichment.IDataEnrichmentResult;
import com.fenvidex.ui.ShowErrorDialog;
import com.flurry.android.FlurryAgent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;

/**
 * Base edit screen. The protected methods near the end (isSaveInLocalContacts, sendToCrm,
 * isPersonalModification and the others) return fixed defaults, and every save path asks them.
 * With the default sendToCrm, which always returns false, every CRM save reports an error.
 */
@SuppressWarnings("SameParameterValue")
public class EditBaseActivity extends BaseActivity {


    /**
     * One picture in the image line. position is the unique number handed out by addImg and is
     * also stored as the tag of the picture's container view, which is how clickDestroyImg finds
     * the entry again. compressedPath starts null and is set by prepareDataforAmazonTransfer only
     * when compressing the picture succeeds.
     */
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

    /**
     * Parsed content of the custom-field definitions file (see loadCustomFieldsJson). Its "fields"
     * array drives onUpdateCustomFields. It stays null when the file is missing or is not valid
     * JSON.
     */
    private JSONObject customFields = null;

    private static final String LOG_TAG = "EditBaseActivity";
    /**
     * Static, so one CardData is shared by every instance of this screen. onCreate reuses it and
     * clears it rather than making a new one, and the nested tasks read and write it from
     * background threads.
     */
    public static CardData cardData;
    /**
     * IDs of the CRMs chosen for the current multi-CRM save. This array,
     * multiCrmCheckedItemNameForSave, multiCrmError and arrMultiCrmSaveResultSucc are all indexed
     * by currentItemMultiCrmForSave. It stays null when nothing is chosen.
     */
    private int[] multiCrmCheckedItemForSave;
    private String[] multiCrmCheckedItemNameForSave;
    /**
     * One error text per chosen CRM. SaveData refills it with empty strings before each run, and
     * MultiCrmSaveContactTask fills an entry only when that CRM's save fails.
     */
    private String[] multiCrmError;
    /**
     * Both this array and carddataTransferNote run parallel to amazonTransferFilesName. They hold
     * the cardData field that receives each uploaded file's URL ("ImgNote" or "VoiceNote") and the
     * label written in front of that URL.
     */
    private String[] carddataTransferFieldName;
    private String[] carddataTransferNote;
    /**
     * Inflated custom-field rows, in the order they were added. onStorageCustomData reads values
     * from them, and isValidData finds required rows by their red title.
     */
    ArrayList<View> customFiledsViewArray;

    /**
     * Running text of every uploaded image URL, grouped by note label, built in setTransfering.
     * predNoteTransferImgToS3 remembers the last label so that consecutive images with the same
     * label share one group. prepareDataforAmazonTransfer resets both.
     */
    private String listTransferImgToS3 = "";
    private String predNoteTransferImgToS3 = "";

    /**
     * Cleaned lines of the raw recognized text, filled by fillAllRecognDataArray. clickDropDown
     * offers them as replacement values with the suffix " 1".
     */
    ArrayList<String> allRecognizeDataArray = null;

    private static final long MIN_SYNC_PERIOD = 10 * 60 * 1000;    /* 10 min */

    /**
     * Same value as the literal request code 3525 that vcardClick starts VcardDataActivity with
     * and that onActivityResult handles. FULL_CONTACT matches 3526, the code used for
     * FullContDiffActivity.
     */
    private final int VCARD_FILL = 3525;
    private final int FULL_CONTACT = 3526;
    /**
     * Same value as the numeric suffix 5678 that marks the separator row in the drop-down list.
     * Both clickDropDown and ListViewAdapter test the literal.
     */
    private final int DELIMITER_CODE = 5678;

    private Button saveDataBtn = null;
    private Button cancelBtn = null;
    /**
     * Shown by updateProgress and updateProgressForAmazonTransf while a save, upload or lookup is
     * running.
     */
    ProgressBar waitProgressBar = null;

    /**
     * Created only by getLocation, and only in multi mode. onStop removes it from locationManager
     * when both are set.
     */
    private BCRLocationListener locationListener;
    private LocationManager locationManager;
    /**
     * City, region and country from the IP-based lookup in LocationTask. They are cleared at the
     * start of every onPostExecute of that task and filled again only when the lookup returned
     * JSON.
     */
    private String locationRegion = "";
    private String locationCity = "";
    private String locationCountry = "";
    /**
     * True while a LocationTask runs. A second task started meanwhile sees it set in onPreExecute
     * and skips its network call.
     */
    private boolean bUpdatingLocation = false;
    /**
     * Set by prepareArraysForSave once the CRM selection is known. onSaveData reads it to tell its
     * second pass from its first and then clears it.
     */
    private boolean isDlgSelectCrmItemLunch = false;
    /**
     * Set to false when the card came from a vCard, because there is then no card picture to
     * upload.
     */
    private boolean isImageFileExists = true;
    /**
     * Time in milliseconds of the last successful location lookup. It starts at 0, so
     * isNeedLocationUpdate asks for a lookup on first use.
     */
    private long locationLastUpdateTime = 0;
    /**
     * Set by SaveContactTask when the CRM rejects the contact. It makes the next updateProgress
     * show an error dialog instead of a toast, and is reset there.
     */
    private boolean wasSavedDataError = false;
    /**
     * Last fixes per provider, kept apart by saveLocation and handed to cardData.setLocation in
     * onUpdateLocation.
     */
    private Location locationGPS = null;
    private Location locationNetwork = null;

    /**
     * Phone and web validation settings as they were in onCreate. ReUpdateValidatedFields compares
     * them with the current settings in onStart and reloads the affected fields when one has
     * changed.
     */
    boolean oldPhoneNumberValidationVaue;
    boolean oldWebSiteValidationVaue;

    /**
     * Made on the first upload and reused for every later file. Its callbacks set atr and then
     * call setTransfering(false).
     */
    private UploadAmazonListener uploadAmazonListener = null;

    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;

    /**
     * Transfer observer fetched on the first cancel during an upload and kept after that.
     */
    private TransferObserver observer = null;

    private Button recordButton = null;
    private Button playButton = null;
    private AudioRec audioRec = null;
    /**
     * Seconds left for the current recording, taken from the recorder's broadcast and shown by
     * audioControlUpdate.
     */
    private int record_rest_sec = 0;
    /**
     * Text of the field whose drop-down is open. replaceTextInTextEdit writes it into the other
     * field when two values are swapped.
     */
    private String currentEdTxText = "";
    BroadcastReceiver br;
    /**
     * Card picture passed in by the caller. controlsCorect also uses it to decide whether the
     * preview can be shown.
     */
    Uri imageUri;
    /**
     * Icon font loaded in onCreate. Buttons and labels that show glyphs set it as their typeface.
     */
    private Typeface face = null;


    /**
     * Index of the CRM being saved in the multi-CRM chain. SaveData sets it to -1 because
     * queueSaveMultiData increments it before use.
     */
    private int currentItemMultiCrmForSave = 0;
    /**
     * Success flag per chosen CRM. It is kept between runs when the selection has not changed, so
     * a retry after the error dialog sends the contact only to the CRMs that failed.
     */
    boolean arrMultiCrmSaveResultSucc[] = null;
    /**
     * Copy of the selection used in the last run. SaveData compares the new selection with it to
     * decide whether to reset the result flags.
     */
    private int[] multiCrmLastSavedItems = null;
    /**
     * Whether the device-contact save has already happened during this multi-CRM run, so that it
     * is not tried twice.
     */
    boolean islocalCotactSaved = false;

    /**
     * Set by continueSaveData when at least one target CRM cannot take file attachments. While it
     * is false, nextSaveTask goes straight to saveCrm without uploading.
     */
    boolean isNeedS3Transfer = false;
    /**
     * Upload queue. The name, description, image-flag and success-flag arrays are parallel, each
     * of length amazonCountTransferFiles.
     */
    private String[] amazonTransferFilesName;
    private int amazonCountTransferFiles = 0;
    /**
     * Index of the file being uploaded. It is -1 before the first, and it equals
     * amazonCountTransferFiles once all are done or when uploading is skipped.
     */
    private int amazonCurrentTransferFiles = 0;
    private String[] amazonTransferDescription;
    private boolean[] amazonIsImgFile;
    private boolean[] amazonIsSuccTransferFiles;
    /**
     * One JSON object per queued file (path, image flag, note, field name). Its text is stored in
     * cardData's "Attach" field.
     */
    private JSONArray allTransferFilesData;
    final String[] PERMISSIONS_AUDIO_REQUIRED = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Request code for the audio permission request. onRequestPermissionsResult tests the literal
     * 1 instead of this constant.
     */
    private static final int PERMISSION_REQUEST_AUDIO_CODE = 1;
    public enum amazonTransferResult {
        UNKN,
        SUCC,
        FAIL
    }

    /**
     * Result of the last upload. UploadAmazonListener sets it just before calling
     * setTransfering(false), which reads it to choose between moving on and showing the error
     * dialog.
     */
    public amazonTransferResult atr = amazonTransferResult.UNKN;
    /**
     * True while a file is uploading. It disables recording, playback, the save button and the
     * drop-downs, and it sends onCancelEdit down the cancel-transfer path.
     */
    private boolean isAmazonTransferring = false;
    private Button enrichmentCompanyDataBtn = null;
    private Button enrichmentPeopleDataBtn = null;

    /**
     * Field order matters to clickDropDown: the first five entries (names and company) form the
     * default group, and the remaining three phone fields form the group for tag "1". The view ID
     * is also stored as the numeric suffix of each drop-down entry.
     */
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
    /**
     * Cleared together with the buttons by setButtonsEnable, so the settings menu cannot be opened
     * during a save.
     */
    private boolean isMenuAvialable = true;
    /**
     * Set once a final dialog has been shown. Back then finishes at once instead of asking to
     * discard the edits.
     */
    private boolean launchedFinalDlg = false;
    private boolean isNeedTransferAmazon = true;
    /**
     * Set after at least one CRM accepted the contact in multi mode. Later saves then skip
     * preparing uploads again, and uploaded files are no longer deleted after a failure.
     */
    private boolean isAmazonTransferFileProtect = false;
    /**
     * Makes the local-database and device-contact saves happen once per screen, even when the
     * multi-CRM save is retried.
     */
    private boolean isFirstTime = true;
    /**
     * Campaign list in the form {"count": n, "records": [{"id", "name"}, ...]}, as GetCampaignData
     * builds it. endSeekCampaign and dlgSelectCampaign read it.
     */
    private JSONObject campaignJSON=null;

    /**
     * Request codes for picking from the gallery and for the camera. onActivityResult tests the
     * literals 111 and 112.
     */
    private static final int SELECT_FILE = 111;
    private static final int TAKE_PICTURE = 112;

    private static final int CONTROL_VIEWS = 2;
    /**
     * Static, so picture numbers keep growing across instances and are never reused while the
     * process lives. Each number becomes an ImgInfo position and a view tag.
     */
    static int imgCount = 0;
    /**
     * Text size in sp for drop-down rows, copied from the edit text in clickDropDown and applied
     * by ListViewAdapter.
     */
    float textSize;
    ArrayList<ImgInfo> arrListImgLine = null;
    private Uri curPhotoUri = null;
    /**
     * Set while the camera activity is open. canAddImg refuses another picture until case 112 of
     * onActivityResult clears it.
     */
    private boolean photoInProcess = false;
    /**
     * Picture limit for the image line: 1 by default and 5 in multi mode. bHideButtonAddImg, set
     * only in multi mode, hides the add controls once the limit is reached.
     */
    private int maxItemsAvialable = 1;
    PopupWindow popupWindow;
    ArrayList<String> listPopupWindow;
    private boolean bHideButtonAddImg = false;

    // Record button: deletes an existing record, stops a running one or starts a new one
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        // Branches are tried in order. An existing recording that is not being recorded is
        // deleted, stopping playback first. A running recording is stopped. Otherwise a new one
        // may start, but only when voice-note upload is enabled and the permissions are in place.
        @Override
        public void onClick(View v) {
            boolean isRecording = audioRec.isRecording();
            boolean isAudioFileExist = audioRec.isAudioFileExist();
            boolean isPlaying = audioRec.isPlaying();
            Log.d(LOG_TAG, String.format("recordClickListener isRec = %s  isAudFlExist = %s  isPlaying = %s",
                    isRecording, isAudioFileExist, isPlaying), 1);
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
                // When checkPermission returns false, nothing starts here. Recording then begins
                // in onRequestPermissionsResult once every requested permission is granted.
                if (Utils.checkPermission(EditBaseActivity.this, PERMISSIONS_AUDIO_REQUIRED, PERMISSION_REQUEST_AUDIO_CODE, true))
                    audioRec.startRecord();
            }
        }
    };

    /**
     * Toggles playback of the recorded note. The play button is visible only when a recording file
     * exists and nothing is being recorded.
     */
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

    /**
     * Keeps the newest fix per provider through saveLocation. Status changes and disabled
     * providers are ignored.
     */
    public class BCRLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            try {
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
            // getLastKnownLocation needs the fine-location permission, so a provider that comes
            // back on is read only when the permission is already granted.
            if (Utils.checkPermission(EditBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false)) {
                saveLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Builds the screen, loads the card data from the intent, reads the shared recorder and
     * registers for recorder broadcasts. The order matters: audioControlUpdate must assign
     * recordButton and playButton before setUpListeners attaches the click handlers to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        Log.d(LOG_TAG, "onCreate;", 1);
        boolean bSetData = false;


        // The buttons and labels below show icon glyphs from this font, so each of them gets the
        // typeface.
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

        // Starts each edit session clean: no forced rescan, the reminder checkbox state off, and
        // no extra company text left from an earlier card.
        GlobalVariables.needScanAgain = false;
        Crm.savePrefsByKey(this, "remind_task_ch", false);
        Crm.savePrefsByKey(this, "comp_extra_infa", "");

        // In multi mode a single logged-in CRM is made current, up to five pictures are allowed,
        // and the add buttons hide when the line is full.
        if (CrmData.isMultiMode()) {
            int[] arr = DBManager.getLoggedIdArray(true);
            if (arr != null && arr.length == 1)
                CrmData.setCurrentCrm(arr[0]);
            maxItemsAvialable = 5;
            bHideButtonAddImg = true;
        }
        fillTVRemindTime();
        // The location listeners are registered only when the subclass allows it and the
        // fine-location permission is already granted. getLocation itself does nothing outside
        // multi mode.
        if (isSaveLocation() && Utils.checkPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false))
            getLocation();

        try {
            saveDataBtn = (Button) findViewById(R.id.SaveBtn);
            cancelBtn = (Button) findViewById(R.id.CancelBtn);
            enrichmentCompanyDataBtn = (Button) findViewById(R.id.CompanyEnrichmentBtn);
            enrichmentPeopleDataBtn = (Button) findViewById(R.id.PeopleEnrichmentBtn);
            waitProgressBar = (ProgressBar) findViewById(R.id.progressBarEdit);

            // The static instance is cleared instead of replaced, so anything else holding it sees
            // the new card.
            if (cardData == null)
                cardData = new CardData();
            else
                cardData.clear();

            cardData.updateAllValues(this);
            // Test mode loads the sample data through setDataFromXML(Context). No picture is shown
            // in this mode.
            if (getIntent().getBooleanExtra("TEST_MODE", false)) {
                if (cardData != null) {
                    bSetData = cardData.setDataFromXML(this);
                }

            } else {
                // Only one source is used, picked in this order of priority: XML, JSON, plain
                // text, vCard. The first non-empty extra wins.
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
                            // The picture is decoded at most 1200x1200 and turned to its stored
                            // orientation. If that fails, a null bitmap is set and the image area
                            // stays visible.
                            bitmap = Utils.rotateImageIfRequired(this, imageUri, 1200, 1200);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "onCreate; rotate imageUri E:" + e.getMessage());
                        }
                        ((TouchImageView) findViewById(R.id.ivImg)).setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onCreate; show imageUri E:" + e.getMessage());
                        // Any failure while showing the picture hides the whole image area.
                        findViewById(R.id.imgLayout).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.imgLayout).setVisibility(View.GONE);
                }
                if (cardData != null) {
                    if (!TextUtils.isEmpty(xml))
                        bSetData = cardData.setDataFromXML(xml);
                    else if (!TextUtils.isEmpty(json))
                        bSetData = cardData.setDataFromJson(json);
                    else if (!TextUtils.isEmpty(text)) {
                        bSetData = cardData.setDataFromText(text);
                        if (Utils.isDebugMode(EditBaseActivity.this))
                            Log.d(LOG_TAG, "onCreate; Text = " + text, 1);
                        // Only plain text gives the drop-down extra lines to choose from. The
                        // other sources leave allRecognizeDataArray empty.
                        fillAllRecognDataArray(text);
                    } else if (!TextUtils.isEmpty(vcard)) {
                        bSetData = cardData.setDataFromVCard(vcard);
                        // A vCard comes with no card picture, so prepareDataforAmazonTransfer
                        // leaves the card image out of the upload.
                        isImageFileExists = false;
                        if (!bSetData) {
                            Toast.makeText(this, R.string.err_get_vcard_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            onUpdateLocation();
            onUpdateMandatoryLabels();

            // When no source produced data, the screen closes at once. Otherwise onUpdate copies
            // the loaded values into the fields.
            if (bSetData) {
                onUpdate();
            } else {
                Log.e(LOG_TAG, "onCreate; bSetData = " + bSetData);
                finish();
            }

            try {
                // Subclass hook with its own try, so a failure there does not skip the rest of
                // setup.
                setControlsLimitation();
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate; setControlsLimitation; E4: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E5: " + e.getMessage());
        }
        // Starts the IP-based location lookup when isNeedLocationUpdate says the stored address is
        // missing or older than ten minutes.
        getAddress();

        // Baseline for ReUpdateValidatedFields, taken after the fields were filled.
        oldPhoneNumberValidationVaue = cardData.isValidatePhoneNumber(this);
        oldWebSiteValidationVaue = cardData.isValideteWebSite(this);
        if(googleHelper != null) {
            googleHelper.setContext(this);
        }
        // Every callback from the upload helper goes to transferCallback, which reports the upload
        // as failed.
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String msg, GoogleHelper.statusOperation rs) {
                transferCallback(msg, rs);
            }
        };
        // The recorder is kept in a global so that one instance is shared. It is created only when
        // none exists, and onDestroy sets the global back to null.
        audioRec = GlobalVariables.audioRec;
        if (audioRec == null) {
            audioRec = new AudioRec(this);
            GlobalVariables.audioRec = audioRec;
        }
        audioControlUpdate();
        setUpListeners();
        // The recorder reports its state by broadcast. status is compared with the ordinals of
        // AudioRec.audioRecEvent, rest_sec updates the countdown, and every broadcast redraws the
        // audio controls.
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

        // Listens for the recorder's broadcast action. onDestroy unregisters the receiver.
        IntentFilter intFilt = new IntentFilter("aa.audiorec.broadcast");

        registerReceiver(br, intFilt);
    }

    /**
     * Fills allRecognizeDataArray from the text after the first "Text:" marker. Each line is kept
     * only when it has more than three word characters; it is then stripped to word characters,
     * "/", "@", ".", ":", "-" and whitespace, with runs of spaces collapsed. For example, "John
     * Smith!" has 9 word characters and becomes "John Smith", while "--" has none and is dropped.
     * Text without the marker adds nothing.
     */
    private void fillAllRecognDataArray(String recognizeStr) {
        String str = "Text:";

        final int MIN_INFO_IN_LINE = 3;

        int i = recognizeStr.indexOf(str);
        if (i >= 0) {
            String t = recognizeStr.substring(i + str.length());
            // Lines may end in \n or \r\n. The first piece is the rest of the marker's own line,
            // often empty, which the length test drops.
            String[] arr = t.split("\\r?\\n");
            if (arr != null) {
                for (String s : arr) {
                    // Counting uses only letters, digits and underscore. "+1 (5)" has 2 such
                    // characters and is dropped; "+1 (555)" has 4 and is kept as "1 555".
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
     * Handles the preview buttons by their tag: "1", "2" and "3" rotate by 90, -90 and 180
     * degrees, "4" collapses the preview and "5" expands it. Any other tag rotates by 0 degrees.
     * Rotation acts on the bitmap shown, not on the stored file.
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
            // This cast fails when the view holds no bitmap, for example when decoding in onCreate
            // gave null. The catch below only logs that case.
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            bitmap = Utils.rotateImage(bitmap, gr);
            image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(LOG_TAG, "rotateClick;  E:" + e.getMessage());
        }
    }


    /**
     * Expands or collapses the preview by animating scaleY from the top edge over 300 ms. Showing
     * makes the view visible before it grows from 0 to 1. Hiding shrinks it from 1 to 0 and makes
     * it GONE in onAnimationEnd, so it can still be seen while shrinking. Below API 11 the
     * visibility is switched without animation.
     */
    @SuppressLint("NewApi")
	private void imgCardPreviewShow(boolean bShow){
    	Log.d("EditBaseActivity", "imgCardPreviewShow " + bShow);
    	final RelativeLayout rl = (RelativeLayout)findViewById(R.id.relLayout);
    	final Button btnShow = (Button) findViewById(R.id.btnShowPrevCard);
    	float yBeg, yEnd;
    	yBeg = 0f;
    	yEnd = 1f;
    	if(Build.VERSION.SDK_INT >= 11){
			List<Animator> animators = new ArrayList<Animator>();
			animators.add(ObjectAnimator.ofFloat( rl, "scaleX", 1f, 1f));
    		
    		AnimatorSet animSet = new AnimatorSet();
			animSet.setDuration(300);
			rl.setPivotY(0f); 
    	    if(bShow){
    	    	rl.setVisibility(View.VISIBLE);
    	    	btnShow.setVisibility(View.GONE);
    	    }else{
    	    	yBeg = 1f;
    	    	yEnd = 0f;
				animSet.addListener(new AnimatorListenerAdapter() {
					@Override 
					public void onAnimationEnd(Animator animation) { 
						super.onAnimationEnd(animation); 
						rl.setVisibility(View.GONE);
				    	btnShow.setVisibility(View.VISIBLE);
					} 
	    	    });
    	    }
			// Added after the branch because yBeg and yEnd depend on the direction: 0 to 1 when
			// showing, 1 to 0 when hiding.
			animators.add(ObjectAnimator.ofFloat( rl, "scaleY", yBeg, yEnd));
			animSet.playTogether( animators );
			animSet.setTarget(rl);
			animSet.start();

    	}else{
    		// Without the animator classes the preview and the show button just trade visibility.
    		if(bShow){
    			Log.d("EditBaseActivity", "imgCardPreviewShow < 13 " + bShow);
    	    	rl.setVisibility(View.VISIBLE);
    	    	btnShow.setVisibility(View.GONE);
    		}else{
    	    	rl.setVisibility(View.GONE);
    	    	btnShow.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * Brings the upload note, the image line and the preview in line with the current settings;
     * onResume calls it, so changes made on a settings screen show up. The image line is shown
     * only in multi mode with card-image upload enabled.
     */
    private void controlsCorect(){
    	// Upload IMage to Amazon
    	if(Utils.willUploadCardImageS3(this)){
    		((View) findViewById(R.id.uploadImgMsg)).setVisibility(View.VISIBLE);
        	if(CrmData.isMultiMode()){
        		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.VISIBLE);
        	}else{
        		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.GONE);
        	}
    	}else{
    		((View) findViewById(R.id.uploadImgMsg)).setVisibility(View.GONE);
    		((View) findViewById(R.id.imgLineLayout)).setVisibility(View.GONE);
    	}
    	
    	LinearLayout llImg = (LinearLayout) findViewById(R.id.imgLayout);
    	boolean bNeedShow = Utils.isShowCardImage(this);
    	// && binds tighter than ||, so this returns when the image area is already visible and
    	// should be, or already hidden and should be. Only a mismatch goes on.
    	if(llImg.getVisibility() == View.VISIBLE && bNeedShow || llImg.getVisibility() == View.GONE && !bNeedShow) return;
    	
    	if(bNeedShow){
        	if(imageUri != null){
        		Log.d("EditBaseActivity", "controlsCorect; imageUri = " + imageUri.getPath(),1);
        		try{
            		llImg.setVisibility(View.VISIBLE);
                	imgCardPreviewShow(true);
        		}catch(Exception e){
        			Log.e("EditBaseActivity", "controlsCorect; show imageUri E:" + e.getMessage());
        			llImg.setVisibility(View.GONE);
        		}
        	}else{
        		llImg.setVisibility(View.GONE);    		
        	}
    	}else{
    		llImg.setVisibility(View.GONE);    		
    	}
    }
    
    /**
     * Deletes leftover camera pictures from the public Pictures/BCR folder. A name must start with
     * at least twelve digits followed by word characters and ".jpg". A 17-digit name from
     * getOutputMediaFile such as "20240101123000123.jpg" matches, because \d{12,} gives back one
     * digit to \w+.
     */
    private void clearBcrFolder(){
    	// Remove leftover *.jpg files from the BCR pictures folder
    	try{
    		File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BCR");
	          if(dir.isDirectory())
	          {
	              String[] children = dir.list();
	              if(children != null){
		              for (int i = 0; i < children.length; i++)
		              {
		            	  File file = new File(dir, children[i]);
		            	  if(file.exists()){
			            	  String path = file.getName();
			            	  Pattern filePatt = Pattern.compile("(^\\d{12,}\\w+\\.jpg)");
			            	  Matcher m = filePatt.matcher(path);
			            	  if(m.matches()){
			            		  file.delete();
			            	  }
		            	  }
		              }
	              }
	          }
    	}catch(Exception e){
    		Log.e("EditBaseActivity", "clearBcrFolder; E: " + e.getMessage(), 1);
    	}
    }

    /**
     * The reminder section is shown only for the one CRM type whose key is tested here: in multi
     * mode when a saved login of that type exists, otherwise when it is the CRM type set in the
     * settings.
     */
    private void controlRemindLayout(){
    	boolean b;
    	// remind_task_event_layout 
		if(CrmData.isMultiMode() && CrmData.isLoggedSaved("salesforcecrm")){
			b = true;
		}else{ 
			if(Crm.getTypeCrmFromSet(this).equalsIgnoreCase("salesforcecrm")){
				b = true;
			}else{
				b = false;
			}
		}
		LinearLayout ll = (LinearLayout)findViewById(R.id.remaindEventLayout);
		if(b) ll.setVisibility(View.VISIBLE);
		else  ll.setVisibility(View.GONE);
    }

    /**
     * Always resets the reminder to the first entry of remind_times_array and stores the matching
     * minute count from remind_times_minut_value_array at the same index. The two arrays must line
     * up.
     */
    private void fillTVRemindTime(){
		// Заполняем TextView tvRemindTime
		TextView tvPeriod = ((TextView) findViewById(R.id.tvRemindTime));
		int idx = 0;    		
		tvPeriod.setText(this.getResources().getStringArray( R.array.remind_times_array )[idx]);
		Crm.savePrefsByKey(this, "remind_task_value", this.getResources().getIntArray( R.array.remind_times_minut_value_array )[idx]);
    }
    
    
    /**
     * Only acts in multi mode. It asks both the GPS and the network provider for updates at most
     * every 60 s or 10 m and seeds locationGPS and locationNetwork with their last known fixes.
     * Each provider has its own try, so a failure on one does not stop the other.
     */
    private void getLocation(){
    	if(CrmData.isMultiMode()){
        	Log.d("EditBaseActivity", "getLocation ",1);
    		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    		if (locationManager !=null) { 
    	        try{
    	        	long gpsMinUpdateTime = 60000L;
    	        	long gpsMinUpdateDistance = 10L;
    	        	locationListener = new BCRLocationListener();
        	        try{
    		        	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    		        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinUpdateTime, gpsMinUpdateDistance, locationListener);
    		        		locationGPS = locationManager.getLastKnownLocation (LocationManager.GPS_PROVIDER);
        	    			Log.i("EditBaseActivity", "onCreate; locationGPS:" + locationGPS + "; Provider - " + locationGPS.getProvider(), 5);  
    		        	}
    	        	}catch(SecurityException se){
    	        		Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx: " + se.getMessage());
    	        		
    	        	}catch(Exception e){
        	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E1: " + e.getMessage());    	        		
        	        }
    	        	try{
    		        	if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    		        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinUpdateTime, gpsMinUpdateDistance, locationListener);
    		        		locationNetwork = locationManager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
        	    			Log.i("EditBaseActivity", "onCreate; locationNetwork:" + locationNetwork + "; Provider - " + locationNetwork.getProvider(), 5);    	    			
    		        	}
    	        	}catch(SecurityException se){
    	        		Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx2: " + se.getMessage());
    	        	}catch(Exception e){
        	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E2: " + e.getMessage());
    	        	}
	        	}catch(Exception e){
    	        	Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E3: " + e.getMessage());
	        	}
			}
    	}
    }
      
    /**
     * Every callback from the upload helper is treated as a failed upload. Passing id 0 marks it
     * as an internal interrupt in UploadAmazonListener's log.
     */
    private void transferCallback(String msg, GoogleHelper.statusOperation rs) {
    	Log.d("EditBaseActivity", "transferCallback " + msg + "  status = " + rs, 1);
        uploadAmazonListener.onStateChanged(0, TransferState.FAILED);
    }

/*======================== START Audio Rec =============================================*/
	private void audioControlUpdate(){
		// Redraws the voice-note controls from the recorder's state. The record button shows clear
		// when a file exists, stop while recording and start otherwise. Record, play and save are
		// disabled during an upload, and save is also disabled while recording. It also assigns
		// recordButton and playButton, which setUpListeners needs.
		String ss;
		recordButton = (Button) findViewById(R.id.recordButton);
        recordButton.setTypeface(face);
        int recordTextColor = R.color.btnRecordTextColor;
        if(audioRec.isAudioFileExist())
          {
            ss = getResources().getString(R.string.iconRecordClear);
            recordTextColor = R.color.btnTextColor;
          } else if(audioRec.isRecording())
          {
            ss = getResources().getString(R.string.iconRecordStop);
            recordTextColor = R.color.btnTextColor;
          } else
          {
            ss = getResources().getString(R.string.iconRecordStart);
          }
        recordButton.setText(ss);
        recordButton.setTextColor(getResources().getColor(recordTextColor));
        recordButton.setEnabled(!isAmazonTransferring);
        TextView editRestSec = (TextView) findViewById(R.id.rest_sec);
        // The file size is shown only for a finished recording that is not playing. While
        // recording, the seconds left are shown instead, and the line is hidden when neither case
        // applies.
        if(audioRec.isAudioFileExist() && !audioRec.isRecording() && !audioRec.isPlaying()){
			ss = getResources().getString(R.string.voice_note_file_size );
			editRestSec.setText(String.format(ss, audioRec.getAudioFileName(AudioRec.audioRecFileProp.SIZE)));
        }
        if(audioRec.isRecording()){
			ss = getResources().getString(R.string.voice_note_average_time );
			editRestSec.setText(String.format(ss, record_rest_sec));
        }
        editRestSec.setVisibility(!audioRec.isAudioFileExist() && !audioRec.isRecording() ? View.GONE : View.VISIBLE );

        playButton = (Button) findViewById(R.id.playButton);
        playButton.setTypeface(face);
        // Play is offered only for a finished recording.
        playButton.setVisibility(audioRec.isAudioFileExist() && !audioRec.isRecording() ? View.VISIBLE : View.GONE);
        if(audioRec.isPlaying())
          {
            ss = getResources().getString(R.string.iconPlayStop);
        } else
          {
            ss = getResources().getString(R.string.iconPlayStart);
          }
        playButton.setText(ss);
        playButton.setEnabled(!isAmazonTransferring);
        saveDataBtn = (Button) findViewById(R.id.SaveBtn);
        saveDataBtn.setEnabled(!audioRec.isRecording() && !isAmazonTransferring);
        ImageView ivMic =(ImageView)findViewById(R.id.microphoneImg);
        if(audioRec.isRecording()){
        	ivMic.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.myscale);
			ivMic.startAnimation(anim);
        }else{
	        // The fade-out runs only if the microphone was visible, so it plays once when
	        // recording ends, not on every later redraw.
	        if(ivMic.getVisibility() == View.VISIBLE){
    			Animation out = AnimationUtils.makeOutAnimation(this, true);
	        	ivMic.startAnimation(out);
	        	ivMic.setVisibility(View.GONE);
	        }
        }
	}

	@Override
	protected void onDestroy() {
		Log.d("EditBaseActivity", "onDestroy", 5);
		// The receiver was registered in onCreate and must be unregistered here, before the
		// recorder global is cleared.
		unregisterReceiver(br);
		// Any voice note left when the screen closes is deleted; a saved note was already uploaded
		// and its URL kept.
		if(audioRec.isAudioFileExist())
			audioRec.clearAudioFile(true); // Clear Audiofile after onDestroy
		GlobalVariables.audioRec = null; // set null 
        // Deletes the temporary card picture whose path is stored under "image_uri", then old
        // camera pictures in the BCR folder.
        File f = new File(Crm.getPrefsByKey(this, "image_uri")); 
        if(f.exists()) f.delete();
        clearBcrFolder();
		super.onDestroy();
	}
	
  /**
   * Checking the reminder box opens the time picker and shows the comment field; unchecking hides
   * it. The checkbox state is stored under "remind_task_ch" either way.
   */
  public void chBoxRemindClick(View v){
	    Log.d("EditBaseActivity", "chBoxRemindClick");
		if(((CheckBox)v).isChecked()){
		   		dlgSelectRemindTime(this, null);
		   		((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null,Typeface.BOLD);
		   		((View)findViewById(R.id.remaindCommentLayout)).setVisibility(View.VISIBLE);
		}
		else  {
			((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null,Typeface.NORMAL);
			((View)findViewById(R.id.remaindCommentLayout)).setVisibility(View.GONE);
		}
		Crm.savePrefsByKey(this, "remind_task_ch", ((CheckBox)v).isChecked());
	}
	
	/**
	 * In multi mode the campaign feature works against the first logged-in CRM of a
	 * campaign-capable type, which is made current first. With no such CRM the click is ignored. A
	 * checked box without a login opens the CRM settings; a checked box with a login starts
	 * GetCampaignData; unchecking clears the stored campaign.
	 */
	public void chBoxCampaignClick(View v){
	    Log.d("EditBaseActivity", "chBoxCampaignClick;");
		if(CrmData.isMultiMode()){
			int crmWithCampaignId = getCompaignIdInMultyMode();
			if(crmWithCampaignId != -1){
				if(!CrmData.setCurrentCrm(crmWithCampaignId)) return;
			}else return;
		}
		
		if(!CrmData.isLoggedCurrentCrm() && ((CheckBox)v).isChecked()){
			((CheckBox)v).setChecked(false);
			Intent intent = new Intent(this, CrmPreferencesActivity.class);
			startActivity(intent);			
		}else
			if(((CheckBox)v).isChecked()){
				GetCampaignData gcd = new GetCampaignData(this, Crm.getTypeOfCrm(this));
				gcd.execute();
			}else  {
				((TextView)findViewById(R.id.tvCampaign)).setTypeface(null, Typeface.NORMAL);
				((TextView)findViewById(R.id.tvCampaign)).setText("");
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm", "F", false);			
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_name","",false);
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_id","",true);
			}
	}
	
	/**
	 * Shows the campaign row only when the settings allow campaigns and, in multi mode, a
	 * campaign-capable CRM can be made current. A previously stored campaign is restored only when
	 * both its name and its ID are present; otherwise both are cleared.
	 */
	private void prepareCampaignLayout(){
		LinearLayout ll = (LinearLayout)findViewById(R.id.campaignLL);
		if(!Crm.isCampaignAllow(this)){
			ll.setVisibility(View.GONE);
		}else{
			ll.setVisibility(View.VISIBLE);
			if(CrmData.isMultiMode()){
				int crmWithCampaignId = getCompaignIdInMultyMode();
				if(crmWithCampaignId != -1){
					if(!CrmData.setCurrentCrm(crmWithCampaignId)){
						ll.setVisibility(View.GONE);
						return;
					}
				}else{
					ll.setVisibility(View.GONE);
					return;
				}
			}
			boolean isPredData;
			// A campaign counts as selected only when both the stored name and the stored ID are
			// non-empty.
			isPredData = !TextUtils.isEmpty(Crm.getTmp2Value(this, "campaign_name")) && !TextUtils.isEmpty(Crm.getTmp2Value(this, "campaign_id"));
			Crm.setTmp2Value(this, "campaign_save_crm", isPredData ? "T" : "F", true);			
			((CheckBox)findViewById(R.id.chBoxCampaign)).setChecked(isPredData);
			if(isPredData){
				((TextView)findViewById(R.id.tvCampaign)).setText(Crm.getTmp2Value(this, "campaign_name"));
			}else{
				Crm.setTmp2Value(this, "campaign_name","",false);
				Crm.setTmp2Value(this, "campaign_id","",true);
			}
		}		
	}
	
	/**
	 * Scans the logged-in CRMs, given as "type#id" strings, and returns the ID of the first one
	 * whose type is in the list. For example, an entry of a listed type ending in "#7" returns 7.
	 * It returns -1 when no listed type is found, outside multi mode, or when the ID part is not a
	 * number.
	 */
	private int getCompaignIdInMultyMode(){
		final String[] campaignCRM = {"salesforcecrm", "bitrix24", "zohocrm"};
		String[] arrLoggedTypeCRM;
		int res = -1; // NOT_DATA
		if(CrmData.isMultiMode()){
			arrLoggedTypeCRM = DBManager.getLoggedTypeCRMAndIdArray(true);
			if(arrLoggedTypeCRM != null){
				for(int j=0; j<arrLoggedTypeCRM.length; j++){
					String[] crm = arrLoggedTypeCRM[j].split("#");
					for(int i=0; i<campaignCRM.length; i++){
						if(crm[0].equalsIgnoreCase(campaignCRM[i])){
							res = Utils.strToInt(crm[1], -1); // Id CRM
							return res;
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Applies the result of the campaign search. No campaign or a failed search unchecks the box.
	 * Exactly one campaign is selected at once, or the box is unchecked if its name or ID is
	 * missing. Two or more open the selection dialog.
	 */
	private void endSeekCampaign(boolean res, int count){
		Log.d("EditBaseActivity", "endSeekCampaign; " + count);
		CheckBox cb = ((CheckBox)findViewById(R.id.chBoxCampaign));
		if(count == 0 || !res){
			// performClick switches the box off and fires its click handling, so unchecking goes
			// through the same path as a user's click.
			if(cb.isChecked()) cb.performClick();
			((TextView)findViewById(R.id.tvCampaign)).setText("");
		}else
			if(count == 1){
				boolean existCampaign = true;
				String name, id;
				try{
					// The single record sits at index 0 of "records", in the format
					// GetCampaignData builds.
					JSONObject jo = campaignJSON.getJSONArray("records").getJSONObject(0);
					name = jo.getString("name");
					id = jo.getString("id");
					if(TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) throw new RuntimeException("Empty field!");
				}catch(Exception e){
					Log.e("EditBaseActivity","endSeekCampaign; E: " + e.getMessage());
					name = "";
					id = "";
					existCampaign = false;
				}
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm",existCampaign ? "T" : "F", false);			
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_name", name, false);
				Crm.setTmp2Value(EditBaseActivity.this, "campaign_id", id, true);
				((TextView)findViewById(R.id.tvCampaign)).setText(name);
				if(!existCampaign)
					cb.setChecked(false);
			}else dlgSelectCampaign(this, null);
	} // endSeekCampaign
	
	/**
	 * The time picker opens only while the reminder box is checked.
	 */
	public void remindPeriodClick(View view){	
		Log.d("EditBaseActivity", "remindPeriodClick;");
		if(((CheckBox)findViewById(R.id.chBoxRemind)).isChecked())
			dlgSelectRemindTime(this, null);
	}
	
    /**
     * recordButton and playButton are null until audioControlUpdate has run, so this must come
     * after it.
     */
    private void setUpListeners(){
		recordButton.setOnClickListener(recordClickListener); 
		playButton.setOnClickListener(playClickListener);
    }   

    /**
     * Opens a list under the tapped button offering other values for the field beside it. Each
     * entry is "value id": a trailing edit-text ID means swap the two fields' values, 5678 marks a
     * separator row, and 1 marks a recognized-text line that only replaces the value. Entries from
     * other fields come first; their count decides later whether a tap swaps or replaces. Nothing
     * opens during an upload.
     */
    public void clickDropDown(View v) {

        if (!isAmazonTransferring) {
            hideKeyBoard(v);
            LayoutInflater inflater;
            View listView;

            inflater = getLayoutInflater();
            listView = inflater.inflate(R.layout.popup_window_list, null);

            Log.d("EditBaseActivity", "clickDropDown", 4);

            // The target field is the first EditText among the button's siblings in the same
            // LinearLayout.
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
            // By default the candidates are arrEdTxId[0..4], the names and the company. Tag "1"
            // uses entries 5 to the end, the phone fields. Tag "5" offers recognized lines only.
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
                // Empty fields and fields whose value equals the current one are skipped, since
                // choosing them would change nothing.
                if (!TextUtils.isEmpty(s) && s.compareTo(currentEdTxText)!=0) {
                    listPopupWindow.add(s + " " + arrEdTxId[i]);
                    j++;
                }
            }
            int countReplaceVal = j;
            // With tag "5" no field entries were added, so no position counts as a swap.
            if (tag.equalsIgnoreCase("5")) countReplaceVal = 0;
            // Recognized lines are added unless the only line equals the current value. With
            // several lines, each line equal to the current value is still left out on its own.
            if ((allRecognizeDataArray !=null) && (allRecognizeDataArray.size() >0) && ((allRecognizeDataArray.size() != 1) || !allRecognizeDataArray.get(0).equalsIgnoreCase(currentEdTxText))) {

                // The separator is added only when field entries may sit above the recognized
                // lines.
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
            // Converts the field's text size from pixels to sp for the rows; 48 px at a scaled
            // density of 3.0 gives 16 sp.
            textSize = et.getTextSize() /getResources().getDisplayMetrics().scaledDensity;
            popupWindow = new PopupWindow(listView, et.getWidth(),  et.getHeight(), true);

            final ListView lv = (android.widget.ListView) listView.findViewById(R.id.lv_pop);
            lv.setAdapter(new ListViewAdapter(this, listPopupWindow));
            // The popup layout is measured once. Its measured height is used below as the height
            // of one row.
            listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);

             int[] xy = new int[2];
             et.getLocationOnScreen(xy);

             DisplayMetrics dm= new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getMetrics(dm);
             // The room needed below the field is three rows, or fewer when the list is shorter;
             // with 50 px rows and 5 entries that is min(150, 250) = 150 px.
             int minHeight = Math.min(listView.getMeasuredHeight() * 3, listView.getMeasuredHeight() * listPopupWindow.size());
             // When the room below the field is less than minHeight, the list is shown above the
             // field instead.
             if ((dm.heightPixels - xy[1]-et.getHeight() < minHeight))
             {
                   // not enough room below the field: show the list above it
                   int diff = et.getHeight();
                   if((listView.getMeasuredHeight() * listPopupWindow.size()) > xy[1]) diff = -5;
                   // The offset moves the list up by its full height plus the field height, so it
                   // ends at the field's top. Example: rows of 50 px, 4 entries, field height 40
                   // px at y = 600 gives an offset of -240 from the field's bottom at 640, placing
                   // the list at 400..600. If the list is taller than the space above, diff
                   // becomes -5 instead.
                   popupWindow.showAsDropDown(et, 0,(listView.getMeasuredHeight() * listPopupWindow.size() * (-1)) - diff);
             }
             else  popupWindow.showAsDropDown(et);

            // The number of swap entries at the head of the list. Taps below this position swap,
            // taps at or after it replace only.
            final int i1 = countReplaceVal;
            lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // The separator row, suffix 5678, does nothing when tapped.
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
     * Sets the field to the text part of the chosen entry. For a swap, the field whose ID is the
     * entry's suffix receives the value the target field had when the list opened. For example,
     * choosing "Smith N" writes "Smith" here and the old text into field N.
     */
    private void replaceTextInTextEdit(int position, EditText et, boolean needReplaceOtherET) {
        et.setText(getParsData(listPopupWindow.get(position), true));
        if (needReplaceOtherET)
        {
            EditText editText = (EditText) findViewById(Integer.parseInt(getParsData(listPopupWindow.get(position),false)));
            editText.setText(currentEdTxText);
        }
    }

    /**
     * Starts uploading the file at amazonCurrentTransferFiles. It refuses while recording or while
     * another upload runs. On start it shows progress and disables every button except cancel. It
     * returns true only when the upload was started; the result then arrives through
     * UploadAmazonListener.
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
        // Cleared so that setTransfering never reads the previous file's result.
        atr = amazonTransferResult.UNKN;

        String subdirImgAmazon = Crm.getPrefsByKey(this, "subdir_img");

        // The path handed to the helper is the remote folder and the local file path joined by one
        // space. Images go under bucketSubDirImg plus the "subdir_img" setting, other files under
        // bucketSubDir.
        String filePath = String.format("%s %s", amazonIsImgFile[amazonCurrentTransferFiles]?
                GlobalVariables.bucketSubDirImg+subdirImgAmazon : GlobalVariables.bucketSubDir, amazonTransferFilesName[amazonCurrentTransferFiles]);
        try {
            Log.d("EditBaseActivity", "file transfer = " + filePath, 1);
            if (uploadAmazonListener == null)
                uploadAmazonListener = new UploadAmazonListener();
            googleHelper.doTransfer(filePath, uploadAmazonListener, ghCallbackListener);
            Log.d("EditBaseActivity", "startAmazonTransfer beg succ!", 1);
            updateProgressForAmazonTransf(true, "");
            setTransfering(true);
            setButtonsEnable(false);
            // Cancel stays usable so that the upload can be stopped from onCancelEdit.
            cancelBtn.setEnabled(true);
            return true;
        } catch (Exception e) {
            Log.e("EditBaseActivity", "startAmazonTransfer error " + e.getMessage());
            return false;
        }
    }

    /**
     * Public URL of an uploaded file, built from the bucket name, the same folder rule as the
     * upload and the local file's name.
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
     * Only the change from uploading to not uploading handles a result. Success records the URL in
     * cardData and moves on through nextSaveTask; failure opens the retry dialog. Any other call
     * just stores the flag and redraws the audio controls.
     */
    private void setTransfering(boolean isTransfering) {

        Log.d("EditBaseActivity", "setTransfering = " + isTransfering, 1);

        if (isAmazonTransferring && !isTransfering) {
            setButtonsEnable(true);
            updateProgressForAmazonTransf(false, "");
            // The flag is cleared before nextSaveTask runs, or startAmazonTransfer would refuse
            // the next file.
            isAmazonTransferring = isTransfering;

            if (atr == amazonTransferResult.SUCC) {
                // заапдейтим поле
                String value = "";
                amazonIsSuccTransferFiles[amazonCurrentTransferFiles] = true;
                if (amazonIsImgFile[amazonCurrentTransferFiles]) {
                    // Image URLs build up in one value grouped by note label: the first gives
                    // "Label: url", the same label adds "; url", a new label adds ";\r Label2:
                    // url". For example, the card image then two attachments gives "Img: u1;\r
                    // Att: u2; u3".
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

                    // Every image writes the whole list into "ImgNote", so the field always holds
                    // every image uploaded so far.
                    value = listTransferImgToS3;
                }
                else value = carddataTransferNote[amazonCurrentTransferFiles]+": "+getAmazonURL();

                // The index argument 0 is the same one onStorage and onUpdate use for every field.
                cardData.setField(carddataTransferFieldName[amazonCurrentTransferFiles], value, 0);
                audioControlUpdate();
                nextSaveTask();

            } else {
                  Log.d("EditBaseActivity", "setTransfering dialog", 1);
                  String errMS = String.format(getString(R.string.amazon_error_dialog_msg), amazonTransferDescription[amazonCurrentTransferFiles]);
                  // Yes skips this file, No stops and removes the files already uploaded, Try
                  // again repeats the upload.
                  errorAmazonMessage(R.string.error, errMS, R.string.yes, R.string.no, R.string.button_title_try_again, android.R.drawable.ic_dialog_alert);
                  audioControlUpdate();
            }

        } else   {
                isAmazonTransferring = isTransfering;
                Log.i("EditBaseActivity", "setTransfering end " + isAmazonTransferring);
                audioControlUpdate();
          }
   }

    /**
     * Shows the upload error with three choices. Yes moves on without this file, the neutral
     * button repeats it, and No deletes every file already uploaded and stops the save with the
     * buttons enabled. The dialog cannot be dismissed without a choice.
     */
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

        // nextSaveTask adds one before uploading, so stepping back one makes it upload the same
        // index again.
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

                // Only files before the failed one can have been uploaded. deleteFileOnAmazon
                // skips those not marked as successful.
                for(int i =0; i< amazonCurrentTransferFiles; i++)  deleteFileOnAmazon(i);

                Log.d("EditBaseActivity", "errorAmazonMessage press No " + which, 1);
            }
        });

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Removes an uploaded file from the bucket, using the same folder rule as the upload, and
     * clears the cardData field that held its URL. Files not marked as successful are left alone,
     * so a second call for the same index does nothing.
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

    /**
     * Handles the audio request (code 1) only. One denied permission ends handling with only a log
     * entry; when all are granted, recording starts. An empty result array skips the loop and also
     * starts recording. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults){
            if (requestCode == 1) {

                Log.d("EditBaseActivity", "onRequestPermissionsResult AudioRec");
                int perIndex = 0;
                for(int result: grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        // The message is only logged; the user is not told.
                        String errMessage = String.format(getString(R.string.permissionDenied), permissions[perIndex]);
                        Log.d("EditBaseActivity", "onRequestPermissionsResult AudioRec " + errMessage);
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

    /**
     * Hides the soft keyboard for the window of the given view. Failures are only logged.
     */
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
     * Last step of the save chain, reached from nextSaveTask once the uploads are done. It
     * disables the buttons, clears old errors and hides the keyboard. Personal modifications first
     * ask about upgrading; that dialog's buttons either save anyway or re-enable the buttons.
     */
    public void saveCrm(View view) {
        Log.d("EditBaseActivity", "saveCrm", 5);

        setButtonsEnable(false);
        // nextSaveTask passes null, so the save button stands in for the view whose window token
        // hides the keyboard.
        if (view == null) {
            saveDataBtn = (Button) findViewById(R.id.SaveBtn);
            view = saveDataBtn;
        }

        // идет сохранение данных на сервис
        ErrorLog.Clear();
        hideKeyBoard(view);
        if (isPersonalModification())
            saveWithUpgradeToProVersionMessage(R.string.message_update_to_pro_when_save_title, R.string.message_update_to_pro_when_save_msg, R.string.ok, R.string.upgrade);
        else
            SaveData();
    }

    /**
     * Reloads whatever may have changed on another screen: the custom-field rows, cardData's
     * settings, the detected address and fields shown in a validated form. It then starts an
     * analytics session and sends the error log when the remote flag "wntlg" is "1".
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("EditBaseActivity", "onStart", 5);

        {
            boolean onlyOneCrm = true;

            // Outside multi mode there is only one CRM. In multi mode custom fields are shown only
            // when exactly one CRM is logged in.
            if (CrmData.isMultiMode()) {
                if (CrmData.getCountLoggedCrm() == 1)
                    onlyOneCrm = true;
                else
                    onlyOneCrm = false;
            }

            if (Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && onlyOneCrm) {
                try {
                    // The file is re-read on every start, so definitions refreshed by
                    // CustomFieldsFromCrmTask take effect.
                    customFields = loadCustomFieldsJson();
                    onUpdateCustomFields();
                } catch (Exception ex) {
                    Log.e("EditBaseActivity", "onStart; setControlsLimitation; E3.5: " + ex.getMessage());
                }
            }
        }

        cardData.updateAllValues(this);
        UpdateAddress();
        // Runs after updateAllValues so that the validation settings compared are the current
        // ones.
        ReUpdateValidatedFields();

        try {
            FlurryAgent.onStartSession(this);
        } catch (Exception ex) {
            /*ignore*/
        }

        // send the error log when the remote flag asks for it
        String chCognito = GoogleHelper.getInstance().getDataFromCognitoDB("wntlg");
        if (!TextUtils.isEmpty(chCognito) && chCognito.equalsIgnoreCase("1"))
            Utils.sendLogError(this, "log_iwant");
    }

    /**
     * Re-applies layout choices that depend on settings and the current CRM: image area, reminder
     * row and campaign row. The note that a location will be saved shows only when cardData holds
     * a location string.
     */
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

    /**
     * Stops the recorder and the location updates when the screen leaves view. Removing updates
     * needs the location permission, so it is skipped without it. The custom-field values are also
     * stored into cardData so a later onUpdateCustomFields can restore them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioRec.isRecording()) audioRec.stopRecord();
        if (audioRec.isPlaying()) audioRec.stopPlaying();

        if (locationManager != null && locationListener != null) {
            boolean isAccessFileLocation = Utils.checkPermission(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0, false);
            if (isAccessFileLocation) locationManager.removeUpdates(locationListener);
        }

        Log.d("EditBaseActivity", "onStop", 5);

        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception ex) {
            /*ignore*/
        }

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
            // Settings open only while the buttons are enabled, that is, not during a save or
            // upload.
            if (isMenuAvialable) PreferencesActivity.start(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the latest fixes from both providers to cardData. Either may be null.
     */
    protected void onUpdateLocation() {
        if (cardData != null) {
            cardData.setLocation(locationGPS, locationNetwork);
        }
    }

    /**
     * Marks the last name as required for the one CRM type tested here. isValidData also requires
     * the last name for that type.
     */
    protected void onUpdateMandatoryLabels() {
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm")) {
            TextView lastNameTitle = (TextView) findViewById(R.id.LastNameTitle);
            lastNameTitle.setText(getString(R.string.LastName) + "*");
            lastNameTitle.setTextColor(Color.RED);
        }
    }

    /**
     * Copies cardData into the fields, always at index 0. The job title falls back to the "Job"
     * field when "JobPosition" is empty.
     */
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

    /**
     * When the phone or web validation setting has changed since the last check, the stored flag
     * is flipped and the affected fields are reloaded from cardData. This replaces whatever is
     * typed in those fields.
     */
    protected void ReUpdateValidatedFields() {
        if (oldPhoneNumberValidationVaue != cardData.isValidatePhoneNumber(this)) {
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

    /**
     * Removes the inflated custom-field rows and hides their section. The list is emptied so the
     * rows are not removed or read again.
     */
    protected void ClearCustomFields() {
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.CustomFieldsLayout);
        if (linLayout != null) {
            linLayout.setVisibility(View.GONE);
            if (customFiledsViewArray != null) {
                for (View view: customFiledsViewArray) {
                    linLayout.removeView(view);
                }
                customFiledsViewArray.clear();
            }
        }
    }

    /**
     * Rebuilds the custom-field rows from customFields. Current values are stored into cardData
     * first, so the rows come back with what the user typed. A required field gets "*" and a red
     * title, which isValidData relies on. Each row shows the stored value, else the field's
     * default. A definition without label, name, default or mandatory throws, and the section
     * stays hidden.
     */
    protected void onUpdateCustomFields() {
        onStorageCustomData();
        ClearCustomFields();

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
                        // Recorded before filling so that ClearCustomFields can always remove it.
                        customFiledsViewArray.add(item);


                        if (customFieldInfo.getBoolean("mandatory")) {
                            manadatiry = "*";
                        }
                        TextView customLabel = (TextView) item.findViewById(R.id.CustomTitle);
                        customLabel.setText(customFieldInfo.getString("label") + manadatiry);
                        if (customFieldInfo.getBoolean("mandatory")) {
                            customLabel.setTextColor(Color.RED);
                        }

                        // The CRM field name is kept in a view of its own. onStorageCustomData
                        // uses it as the key when storing the value.
                        TextView customCrmFieldNameLabel = (TextView) item.findViewById(R.id.CustomCrmFieldName);
                        String customFieldName = customFieldInfo.getString("name");
                        customCrmFieldNameLabel.setText(customFieldName);

                        String defaultVal = customFieldInfo.getString("default");

                        EditText customEdit = (EditText) item.findViewById(R.id.CustomEdit);
                        String storagedValue = cardData.getCustomData(customFieldName);
                        if (!TextUtils.isEmpty(storagedValue)) {
                            customEdit.setText(storagedValue);
                        } else if (!TextUtils.isEmpty(defaultVal)) {
                            customEdit.setText(defaultVal);
                        }
                        // Layout params come from inflating with the parent, so the row can be
                        // stretched to full width here.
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
	
    /**
     * Copies every field back into cardData after clearing it, so anything cardData held but these
     * fields don't is lost. It runs before prepareDataforAmazonTransfer, so the "Attach" and URL
     * fields set later survive. The extra company text comes from the "comp_extra_infa" setting.
     */
    private void onStorage ()
	{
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
        cardData.setField("AboutCompany", Crm.getPrefsByKey(EditBaseActivity.this, "comp_extra_infa"), 0);
        onStorageCustomData();
    }

    /**
     * Replaces cardData's custom data with the non-empty values of the current rows, keyed by CRM
     * field name. It does nothing when the CRM has no custom fields or no rows were built.
     */
    private void onStorageCustomData() {
        if (Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && customFiledsViewArray != null) {
            cardData.clearCustomData();
            for (View view: customFiledsViewArray) {
                String Value = ((EditText)view.findViewById(R.id.CustomEdit)).getText().toString();
            	if (!TextUtils.isEmpty(Value)) {
                    cardData.setCustomData(((TextView)view.findViewById(R.id.CustomCrmFieldName)).getText().toString(), Value);
            	}
            }
        }
    }

    /**
     * Enables or disables every action button and the settings menu together.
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
	
    /**
     * Builds the upload queue. The order is fixed: card image (when upload is on and a picture
     * exists), then the voice note, then each attachment that compressed into the temp folder. For
     * example, a card image, a note and two attachments with one failed compression give three
     * entries. The list is also written as JSON to "Attach". The index starts at -1 for
     * nextSaveTask.
     */
    private void prepareDataforAmazonTransfer()
    {
        Log.d("EditBaseActivity", "prepareDataforAmazonTransfer");
        allTransferFilesData = null;
        listTransferImgToS3 = "";
        predNoteTransferImgToS3 = "";
        amazonCountTransferFiles = 0;
        int i;

        if (Utils.willUploadCardImageS3(this) && isImageFileExists) {
    		amazonCountTransferFiles++;
    	}
    	
        amazonCurrentTransferFiles = -1;
        
		if (audioRec.isAudioFileExist() && Utils.willUploadVoiceNoteS3(this)) {
    		amazonCountTransferFiles++;
    	}

        int countImgLine = 0;
        if (Utils.willUploadCardImageS3(this) && arrListImgLine != null && arrListImgLine.size() > 0) {
            for (i = 0; i < arrListImgLine.size(); i++) {
                try {
                    String origPath = arrListImgLine.get(i).path;
                    File file = new File(origPath);
                    String comprPath = System.getProperty("java.io.tmpdir") + File.separator + file.getName();

                    // A picture that fails to compress gets a null compressedPath and is left out
                    // of both the count and the queue.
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

        // No files means no arrays, and "Attach" is left as onStorage set it.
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

            int item = -1;
            // These conditions must match the counting above, or the items would not fill the
            // arrays of amazonCountTransferFiles entries exactly.
            if (Utils.willUploadCardImageS3(EditBaseActivity.this) && isImageFileExists) {
            	item++;
                amazonTransferFilesName[item] = Crm.getPrefsByKey(EditBaseActivity.this, "image_uri");
                carddataTransferNote[item] = this.getResources().getString(R.string.img_note);
                carddataTransferFieldName[item] = "ImgNote";
                amazonTransferDescription[item] = this.getResources().getString(R.string.amazon_img_file);
                amazonIsImgFile[item] = true;
            }

            // The voice note keeps the default false image flag, so it goes to the non-image
            // folder and its URL goes to "VoiceNote".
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
                        ja.put(ja.length(), jo);
                    }
                    allTransferFilesData = ja;
            	} catch (Exception e) {
            		Log.e("EditBaseActivity", "prepareDataforAmazonTransfer E: " + e.getMessage());
            	}
            }

            // Each file's path, image flag, note label and target field go to cardData as one JSON
            // array.
            cardData.setField("Attach", allTransferFilesData.toString(), 0);
        }
	}

    /**
     * Runs the save chain one step. Without uploads it saves at once. Otherwise it moves to the
     * next file and starts uploading it, saving when none are left. For example, with two files
     * the index goes -1 to 0 (upload), 0 to 1 (upload), 1 to 2 (save).
     */
    private void nextSaveTask()
    {
        if (!isNeedS3Transfer) {
        	saveCrm(null);
            return;
        }

        amazonCurrentTransferFiles++;
        Log.d("EditBaseActivity", String.format("nextSaveTask cur = %d; all = %d", amazonCurrentTransferFiles, amazonCountTransferFiles), 1);

        if (amazonCurrentTransferFiles < amazonCountTransferFiles) {
        	startAmazonTransfer();
        } else {
            saveCrm(null);
        }
    }

    /**
     * Lists the logged-in CRMs plus a last entry for device contacts. Checks come from
     * "multi_last_sel", or all are checked when it is empty; the last entry follows
     * isSaveInLocalContacts. When the ask-list setting is off, the checks are used as they are and
     * the save button is pressed; otherwise a dialog lets the user change them first.
     */
    private void createDlgSelectMultiCrmItem () {
        Log.d("EditBaseActivity", "createDlgSelectMultiCrmItem");
        ArrayList<GlobalVariables.CrmInfo> crmlist = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlist, true, false);

        int x = crmlist.size();

        // One slot more than the CRMs for the device-contacts entry. Its ID slot stays 0 and is
        // never read.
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

        final boolean chkItems[] = new boolean[countLogged];
        if (TextUtils.isEmpty(lastSelectActiveCrm)) {
            Arrays.fill(chkItems, Boolean.TRUE);
        } else {
            for(int i=0; i < countLogged - 1; i++) {
                // IDs are stored as ",3,11,", so the commas around the ID keep ",1," from matching
                // inside ",11,".
                chkItems[i] = lastSelectActiveCrm.contains("," + loggedCrmIdArray[i] + ",");
            }
        }
        chkItems[countLogged - 1] = isSaveInLocalContacts();

        if (PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_pro_ask_list_crm_save_key), false) == false) {
            // Without the dialog the checks are not saved to "multi_last_sel".
            prepareArraysForSave(chkItems, loggedCrmIdArray, loggedCrmArray, false);
            ((Button)findViewById(R.id.SaveBtn)).performClick();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.title_multicrm_list_for_save);
            // The dialog updates chkItems in place, and the OK handler reads the same array.
            alert.setMultiChoiceItems(loggedCrmArray, chkItems, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked){
                    chkItems[which] = isChecked;
                }});
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("EditBaseActivity", "click ok");
                    prepareArraysForSave(chkItems, loggedCrmIdArray, loggedCrmArray, true);

                    final boolean isSaveToContact = chkItems[chkItems.length - 1];
                    PreferenceUtils.setBooleanFlag(EditBaseActivity.this, getString(R.string.prefs_contact_save_to_contacts_key), isSaveToContact);

                    ((Button)findViewById(R.id.SaveBtn)).performClick();
                }
            });
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("EditBaseActivity", "click cancel");
                }
            });
            Log.d("EditBaseActivity", "alert.show()");
            alert.show();
        }
    }

    /**
     * Turns the checks into the parallel arrays of chosen CRM IDs and names, leaving out the
     * device-contacts entry, which only sets the save-to-contacts flag. It marks the selection as
     * done for onSaveData. With nothing checked both arrays stay null. When asked, it saves the
     * selection as ",id1,id2,".
     */
    private void prepareArraysForSave(boolean[] chkItems, int[] loggedCrmIdArray, String [] loggedCrmArray, boolean saveChecksToShPref)
    {
        isDlgSelectCrmItemLunch = true;
        multiCrmCheckedItemForSave = null;
        multiCrmCheckedItemNameForSave = null;

        int cnt = 0;
        for(int i = 0; i < chkItems.length - 1; i++)
        {
            if(chkItems[i])
            {
                cnt++;
            }
        }
        Log.d("EditBaseActivity", "checked = " + cnt);

        boolean isSaveToContact = chkItems[chkItems.length - 1];

        PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), isSaveToContact);

        if(cnt != 0)
        {
            multiCrmCheckedItemForSave = new int [cnt];
            multiCrmCheckedItemNameForSave = new String [cnt];
            int j = 0;
            String ss = ",";
            for(int i = 0; i < chkItems.length - 1; i++)
            {
                if(chkItems[i])
                {
                    multiCrmCheckedItemForSave[j] = loggedCrmIdArray[i];
                    multiCrmCheckedItemNameForSave[j] = loggedCrmArray[i];
                    // Builds the stored form one ID at a time, for example ",3," and then ",3,7,".
                    ss = String.format("%s%d,", ss, loggedCrmIdArray[i]);
                    j++;
                }
            }

            if(saveChecksToShPref)
            {
                SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("multi_last_sel", ss);
                ed.commit();
            }
        }
    }

    /**
     * Entry point of a save. It stores the reminder comment. In multi mode it works in two passes:
     * the first only opens the CRM selection and returns, the second (after the selection pressed
     * save again) needs at least one target. For one CRM type a pending attach-permission notice
     * is shown instead of saving. Otherwise the fields are stored and saving goes on, maybe after
     * asking once about creating a custom field.
     */
    public void onSaveData(final View view)
    {
        Log.d("EditBaseActivity", "onSaveData");
        wasSavedDataError = false;

        if(Utils.isRemainder(this))
        {
            EditText edRemind = (EditText)EditBaseActivity.this.findViewById(R.id.etRemindComments);
            String remindDefText = edRemind.getText().toString();
            if(TextUtils.isEmpty(remindDefText))
                remindDefText = "";
            Crm.savePrefsByKey(this, "remind_descr", remindDefText);
        }

        if(CrmData.isMultiMode())
        {
            if(isDlgSelectCrmItemLunch == false)
            {
                createDlgSelectMultiCrmItem();
                return;
            }
            else
            {
                isDlgSelectCrmItemLunch = false;
                // Saving to device contacts alone is allowed; with that off as well, at least one
                // CRM must be chosen.
                if((isSaveInLocalContacts() == false) && ((multiCrmCheckedItemForSave == null) || multiCrmCheckedItemForSave.length == 0))
                {
                    Toast.makeText(this, R.string.toast_nothing_selected_multicrm, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if(multiCrmCheckedItemForSave != null && multiCrmCheckedItemForSave.length != 0)
                    {
                        Log.d("EditBaseActivity", "Selected items\n");
                        for(String s : multiCrmCheckedItemNameForSave)
                        {
                            Log.d("EditBaseActivity", "\n" + s);
                        }
                    }
                }
            }
        }
        // The notice appears when "btrnoaer" is false and "btrnsdpaf" is true. Its OK clears
        // "btrnsdpaf", so the next save goes through.
        if("bitrix24".equalsIgnoreCase(Crm.getTypeCrmFromSet(this)) && (Crm.getBoolPrefsByKey(this, "btrnoaer") == false) && (Crm.getBoolPrefsByKey(this, "btrnsdpaf")))
        {
            showDialogBitrixNeedAttachPermition();
        }
        else
        {
            // Fields are stored before the optional dialog, so both of its answers continue with
            // the same data.
            onStorage();
            // "cr_custom_fld" stays 0 until answered; the dialog stores 1 or 2, so it is asked
            // only once.
            if(isCrmRequaedCreateCustomField() && (Crm.getIntPrefsByKey(this, "cr_custom_fld") == 0))
            {
                String msg = String.format(getString(R.string.dlgMsgAskNeedCreateCustomFields), "BCR Note");
                showAskCreateBcrCustomFieldDialog(view, R.string.dlgTitleAskNeedCreateCustomFields, msg, R.string.yes, R.string.no);
            }
            else
                continueSaveData(view);
        }
    }

    /**
     * Tells the user about the missing attachment permission. OK clears "btrnsdpaf" so the notice
     * does not come back.
     */
    public void showDialogBitrixNeedAttachPermition()
    {
        Log.d("EditBaseActivity", "showDialogAboutBadCamera");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.dlgBitrixDontPermitionAttachFile);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Crm.savePrefsByKey(EditBaseActivity.this, "btrnsdpaf", false);
            }
        });

        alert.show();
    }

    /**
     * Validates the data for each chosen CRM, making each one current first because isValidData
     * checks against the current CRM type. The first failure stops the save. Uploads are needed
     * when any target cannot take attachments. Multi mode with no CRM chosen passes at once. Then
     * the upload queue is built, or skipped when earlier uploads are already protected.
     */
    private void continueSaveData(final View view)
    {
        boolean res = false;
        isNeedS3Transfer = false;
        try
        {

            if (CrmData.isMultiMode())
            {
                if (multiCrmCheckedItemForSave != null && multiCrmCheckedItemForSave.length != 0)
                {
                    Log.d("EditBaseActivity", "onSaveData " + multiCrmCheckedItemForSave.length, 1);
                    for (int i = 0; i < multiCrmCheckedItemForSave.length; i++)
                    {
                        if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[i]))
                        {
                            res = isValidData();
                            Log.d("EditBaseActivity", String.format("onSaveData isValidData %s  %s", CrmData.get_crm_type(), res), 1);
                            if(res == false)
                                return;

                            if (!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                            {
                                isNeedS3Transfer = true;
                            }
                        }
                    }
                }
                else
                {
                    res = true;
                }
            }
            else
            {
                res = isValidData();
                if(!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                {
                    isNeedS3Transfer = true;
                }
            }
            if (res)
            {
                hideKeyBoard(view);

                if(isAmazonTransferFileProtect)
                {
                    // Setting the index to the count makes nextSaveTask find no file left and go
                    // straight to saving.
                    amazonCurrentTransferFiles = amazonCountTransferFiles;
                }
                else
                {
                    prepareDataforAmazonTransfer();
                }
                // Logs a send event before the chain starts; the result is reported separately.
                Utils.sendStatistic(mTracker, "Send Into Crm", "Start Send", null, 1L);

                nextSaveTask();
            }
        }
        catch(Exception e)
        {
            Log.e("EditBaseActivity", "continueSaveData E: " + e.getMessage());
        }
    }

    /**
     * Ends a multi-CRM save. A note about a failed device-contact save and the list of successful
     * CRMs are put together and logged, and finishWithDlg shows the final dialog.
     */
    private void showResultSaveMultiCrmAndFinish(boolean showToast)
    {
        String saveInLocalContacts = "";
        if(isSaveInLocalContacts() && (islocalCotactSaved == false))
        {
            saveInLocalContacts = getString(R.string.toast_error_save_to_phone);
        }
        if(showToast)
        {
            String listSuccCrm = "";
            for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
            {
                if(arrMultiCrmSaveResultSucc[i])
                    listSuccCrm = String.format("%s%s\n", listSuccCrm, multiCrmCheckedItemNameForSave[i]);
            }
            String msg = String.format(getString(R.string.toast_finish_multicrm_saved_succ), listSuccCrm, saveInLocalContacts);
            Log.d("EditBaseActivity", "showResultSaveMultiCrmAndFinish " + msg, 4);
        }
        finishWithDlg();
    }

    /**
     * Builds the error view for the failure dialog. The first failure inflates the frame, and each
     * failure adds a row with the CRM name and, when there is one, its error text behind a "more"
     * link. It returns null when nothing failed or building threw.
     */
    private View createViewWithSavesError()
    {
        Log.d("EditBaseActivity", "createViewWithSavesError", 4);
        View view = null;
        boolean firstFail = true;
        LinearLayout parentLayout = null;
        LayoutInflater inflater = LayoutInflater.from(this);

        try
        {
            for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
            {
                if(!arrMultiCrmSaveResultSucc[i])
                {
                    if(firstFail)
                    {
                        firstFail = false;
                        view = inflater.inflate(R.layout.pro_vers_save_error, null);

                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            ((TextView) view.findViewById(R.id.tvMsg)).setTextColor(getResources().getColor(R.color.universalTextColor));
                        parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
                    }

                    View childView = inflater.inflate(R.layout.pro_vers_save_error_item, null);
                    ((TextView) childView.findViewById(R.id.tvCrmName)).setText(multiCrmCheckedItemNameForSave[i]);
                    if(!TextUtils.isEmpty(multiCrmError[i]))
                    {
                        ((TextView) childView.findViewById(R.id.tvSaveError)).setText(multiCrmError[i]);
                        ((TextView) childView.findViewById(R.id.tvMore)).setVisibility(View.VISIBLE);
                    }

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        ((TextView)childView.findViewById(R.id.tvCrmName)).setTextColor(getResources().getColor(R.color.universalTextColor));
                        ((TextView)childView.findViewById(R.id.tvSaveError)).setTextColor(getResources().getColor(R.color.universalTextColor));
                    }

                    // Rows are added only when the frame was inflated and has the parent layout.
                    if((parentLayout != null) && (childView != null))
                        parentLayout.addView(childView);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("EditBaseActivity", "createViewWithSavesError E: " + e.getMessage());
            view = null;
        }

        return view;
    }

    /**
     * Sums up a finished multi-CRM run. Any success protects the uploaded files from deletion
     * later; when every CRM failed they are deleted in the background. The local database and
     * device-contact saves happen once per screen. Full success counts the save and finishes after
     * the billing check; otherwise a dialog lists the failures.
     */
    private void postProcessingMultiCrmSave()
    {
        Log.d("EditBaseActivity", "postProcessingMultiCrmSave", 1);
        updateProgress(false, "");
        atr = amazonTransferResult.UNKN;
        int countFail = 0;
        String listCrmSavedError = "";
        String listCrmSavedSucc = "";
        boolean firstFail = true;
        View view = null;
        for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
        {
            if(arrMultiCrmSaveResultSucc[i] == false)
            {
                if(firstFail)
                {
                    firstFail = false;
                    view = createViewWithSavesError();
                }

                listCrmSavedError = String.format("%s%s\n", listCrmSavedError, multiCrmCheckedItemNameForSave[i]);
                countFail++;
            }
            else
            {
                // Once one CRM holds the file URLs, the files must stay in the bucket and later
                // retries must not upload them again.
                isAmazonTransferFileProtect = true;
                listCrmSavedSucc = String.format("%s%s\n", listCrmSavedSucc, multiCrmCheckedItemNameForSave[i]);
            }
        }
        Log.d("EditBaseActivity", String.format("postProcessingMultiCrmSave count fail saved - %d; all - %d", countFail, multiCrmCheckedItemNameForSave.length), 1);
        // Deletion runs on a background thread; DeleteFilesFromAmazom skips it when the files are
        // protected.
        if(countFail == multiCrmCheckedItemForSave.length)
        {
            DeleteFilesFromAmazom dffa = new DeleteFilesFromAmazom(this);
            dffa.execute();
        }

        if(isFirstTime)
        {
            isFirstTime = false;
            saveContactToLocalDbForSync();
            if(isSaveInLocalContacts())
            {
                // Waits 300 ms between the local-database save and the device-contact save, as
                // SaveContactTask does.
                Utils.SleepMilSec(300L);
                if(islocalCotactSaved == false)
                    islocalCotactSaved = saveContactToLocalContacts();
            }
        }
        if(countFail == 0)
        {
            int count = Crm.getIntPrefsByKey(this, "countsuccsaved") + 1;
            Crm.savePrefsByKey(this, "countsuccsaved", count);
            // The final dialog is shown only when the billing check returns true.
            if(Billing.getBillingPtr().chechRateRecognizeIterration(this))
            {
                showResultSaveMultiCrmAndFinish(true);
            }
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.app_name);
            String msg = "";
            // Successful CRMs are named in the message, so the user knows which ones already have
            // the contact.
            if (TextUtils.isEmpty(listCrmSavedSucc) == false)
                msg = String.format(getString(R.string.toast_finish_multicrm_saved_succ), listCrmSavedSucc + "\n", "");
            if(view != null)
            {
                alert.setView(view);
                if (TextUtils.isEmpty(msg) == false)
                    ((TextView) view.findViewById(R.id.tvMsg)).setText(String.format("%s%s", msg, getString(R.string.dlg_multicrm_error_for_save)));
                else
                    ((TextView) view.findViewById(R.id.tvMsg)).setText(R.string.dlg_multicrm_error_for_save);
            }
            else
            {
                msg += getString(R.string.dlg_multicrm_error_for_save) + "\n" + listCrmSavedError;
                alert.setMessage(msg);
            }
            Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1L);
            Log.d("EditBaseActivity", "msg: " + getString(R.string.dlg_multicrm_error_for_save) + "\n" + listCrmSavedError);

            // OK finishes with the result dialog when something was saved, or closes the screen
            // without a rescan when nothing was.
            final boolean isSuccSave = !TextUtils.isEmpty(listCrmSavedSucc);
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d("EditBaseActivity", "click ok");
                    if(isSuccSave)
                        showResultSaveMultiCrmAndFinish(false);
                    else
                    {
                        GlobalVariables.needScanAgain = false;
                        finish();
                    }
                }
            });

            // Edit only closes the dialog. The result flags are kept, so the next save sends only
            // to the CRMs that failed, as long as the selection stays the same.
            alert.setNegativeButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("EditBaseActivity", "click edit");
                }
            });
            Log.d("EditBaseActivity", "alert.show()");
            alert.show();
        }
    }

    /**
     * Expands an error row. The "more" and "hide" links share a parent, and the error text sits
     * one level higher, in the row itself.
     */
    public void onMoreClick(View view)
    {
        Log.d("EditBaseActivity", "onMoreClick ");
        try
        {
            ViewParent viewParent = view.getParent();
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvHideMore)).setVisibility(View.VISIBLE);
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvMore)).setVisibility(View.GONE);

            ViewParent viewParentParent = viewParent.getParent();
            ((TextView) ((LinearLayout)viewParentParent).findViewById(R.id.tvSaveError)).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {}
    }

    public void onHideMoreClick(View view)
    {
        Log.d("EditBaseActivity", "onHideMoreClick ");
        try
        {
            ViewParent viewParent = view.getParent();
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvHideMore)).setVisibility(View.GONE);
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvMore)).setVisibility(View.VISIBLE);

            ViewParent viewParentParent = viewParent.getParent();
            ((TextView) ((LinearLayout)viewParentParent).findViewById(R.id.tvSaveError)).setVisibility(View.GONE);
        }
        catch (Exception e) {}
    }

    /**
     * Moves the multi-CRM chain one step. CRMs that already succeeded are skipped by recursing,
     * each send runs as MultiCrmSaveContactTask whose onPostExecute calls back here, and reaching
     * the end runs the summary. For example, with three CRMs where the second succeeded before,
     * the index goes 0 (send), 1 (skip), 2 (send), 3 (summary).
     */
    private void queueSaveMultiData()
    {
        currentItemMultiCrmForSave++;
        if(currentItemMultiCrmForSave > multiCrmCheckedItemForSave.length)
        {
            Log.e("EditBaseActivity", "queueSaveMultiData curItem  > all items " + currentItemMultiCrmForSave );
            return;
        }
        else
        {
            if (currentItemMultiCrmForSave == multiCrmCheckedItemForSave.length)
            {
                Log.d("EditBaseActivity", "queueSaveMultiData cycle complete", 5);
                postProcessingMultiCrmSave();
            } else
            {
                if (arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave])
                {
                    queueSaveMultiData();
                } else
                {
                    Log.d("EditBaseActivity", "queueSaveMultiData will save crm - " + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave], 1);
                    // The CRM must be made current before the task runs, because sendToCrm works
                    // on the current CRM.
                    if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[currentItemMultiCrmForSave]))
                    {
                        MultiCrmSaveContactTask saveContactTask = new MultiCrmSaveContactTask(this);
                        saveContactTask.execute();
                    }
                    else
                    {
                        Log.e("EditBaseActivity", "queueSaveMultiData error initial current crm " + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);
                    }
                }
            }
        }
    }

    /**
     * Sends the stored contact. In multi mode with no CRM chosen only the local saves run,
     * followed by the contacts-only dialog. With CRMs chosen the per-CRM arrays are reset and the
     * chain starts. In single mode SaveContactTask does everything.
     */
    public void SaveData()
    {
        if(CrmData.isMultiMode())
        {
            if(multiCrmCheckedItemForSave == null || multiCrmCheckedItemForSave.length == 0)
            {
                if(isSaveInLocalContacts())
                {
                    if(isFirstTime)
                    {
                        isFirstTime = false;
                        saveContactToLocalDbForSync();
                        if(isSaveInLocalContacts())
                        {
                            Utils.SleepMilSec(300L);
                            if(islocalCotactSaved == false)
                                islocalCotactSaved = saveContactToLocalContacts();
                        }
                    }
                    finishWithDlgOnlySaveContact();
                }
            }
            else
            {
                Log.d("EditBaseActivity", String.format("SaveData all items = %d",multiCrmCheckedItemForSave.length), 1);
                currentItemMultiCrmForSave = -1;
                islocalCotactSaved = false;
                // Results are reset only when the selection differs from the last run, so every CRM
                // then starts as failed; messages always start empty.
                if(!Arrays.equals(multiCrmLastSavedItems, multiCrmCheckedItemForSave))
                {
                    arrMultiCrmSaveResultSucc = new boolean[multiCrmCheckedItemForSave.length];
                    Arrays.fill(arrMultiCrmSaveResultSucc, Boolean.FALSE);
                }
                // A copy, so that later changes to the selection array do not change what the next
                // run compares against.
                multiCrmLastSavedItems = multiCrmCheckedItemForSave.clone();
                multiCrmError = new String[multiCrmCheckedItemForSave.length];
                Arrays.fill(multiCrmError, "");
                queueSaveMultiData();
            }
        }
        else
        {
            // The device-contact flag is read now and passed in, so the task uses the value from
            // the moment of the call.
            SaveContactTask saveContactTask = new SaveContactTask(isSaveInLocalContacts(), this);
            saveContactTask.execute();
        }
    }

    /**
     * During an upload this cancels it, or only clears the uploading state when it has already
     * failed or been cancelled; setTransfering then opens the retry dialog. Without an upload it
     * hides the keyboard and asks before discarding the edits.
     */
    public void onCancelEdit(View view)
    {
        Log.d("EditBaseActivity", "onCancelEdit", 1);
        if(isAmazonTransferring)
        {
            try
            {
                Log.d("EditBaseActivity", "onCancelEdit change status transf" + googleHelper.getAmazonTransferId(), 1);
                if (observer == null)
                {
                    observer = AmazonUtil.getTransferUtility(this).getTransferById(googleHelper.getAmazonTransferId());
                }

                Log.d("EditBaseActivity", "onCancelEdit status Transf = " + observer.getState());
                if ((observer.getState() == TransferState.FAILED) || (observer.getState() == TransferState.CANCELED))
                {
                    Log.d("EditBaseActivity", "onCancelEdit change status transf = false", 5);
                    setTransfering(false);
                }
                else
                {
                    Log.d("EditBaseActivity", "onCancelEdit try Transf canceled", 1);
                    AmazonUtil.getTransferUtility(this).cancel(googleHelper.getAmazonTransferId());
                    setTransfering(false);
                }
            } catch (Exception e)
            {
                Log.e("EditBaseActivity", "onCancelEdit; E1" + e.getMessage());
                // Any error while cancelling is reported as a failed upload, so the chain still
                // reaches the retry dialog.
                transferCallback("", GoogleHelper.statusOperation.ERROR);
            }
        }
        else
        {
            try
            {
                final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e)
            {
                Log.e("EditBaseActivity", "onCancelEdit; E: " + e.getMessage());
            }

            Utils.cancelEditMessage(this, R.string.cancel,
                    R.string.message_cancel_without_save_msg, R.string.ok,
                    R.string.cancel, 0);
        }
    }

    private boolean deGetFillEmailArr(JSONArray ja){
        boolean isFill = false;

        String strEmail = ((EditText)findViewById(R.id.Email)).getText().toString().trim();
        if(TextUtils.isEmpty(strEmail))   {
            return isFill;
        }

        if(Utils.isEmailValid(strEmail)){
            ja.put(strEmail);
            isFill = true;
        }else{
            // check on two email and more
            String [] emailMasArr = strEmail.split(" ");
            if(emailMasArr.length > 1){
                for(String emailEachStr : emailMasArr){
                    if(Utils.isEmailValid(emailEachStr)){
                        isFill = true;
                        try{
                            ja.put(ja.length(), emailEachStr);
                        }catch(Exception e){
                            Log.e("EditBaseActivity", "deGetFillEmailArr; E" + e.getMessage());
                        }
                    }
                }

                if(!isFill){
                    //try concatenating all together
                    strEmail = strEmail.replaceAll("\\s" ,"");
                    if(Utils.isEmailValid(strEmail)) {
                        ja.put(strEmail);
                        isFill = true;
                    }
                }
            }
        }

        return isFill;
    }

    /**
     * Adds the web field's trimmed text, unchecked, as the company domain.
     */
    private boolean deGetFillCompanyDomenArr(JSONArray ja){
        boolean isFill = false;

        String strWeb = ((EditText)findViewById(R.id.Web)).getText().toString().trim();
        if(!TextUtils.isEmpty(strWeb))   {
            isFill = true;
            ja.put(strWeb);
        }
        return isFill;
    }

    /**
     * Adds each of the three phone fields whose value starts with "+", keeping only "+" and
     * digits; "+1 (555) 010-2000" becomes "+15550102000". Numbers without "+" are skipped. It
     * returns true when ja holds anything, entries from before the call included.
     */
    private boolean deGetFillPhoneArr(JSONArray ja){

        int[] arIdSrcPhoneNumbers = {R.id.Work, R.id.Mobile, R.id.Fax};

        for(int idPhoneField: arIdSrcPhoneNumbers){
            try {
                String strPhone = ((EditText)findViewById(idPhoneField)).getText().toString().trim();
                if(!TextUtils.isEmpty(strPhone)) {
                    if(strPhone.startsWith("+")) { // only valid phone number
                        strPhone = strPhone.replaceAll("[^\\+\\d]", "");
                        if(!TextUtils.isEmpty(strPhone)){
                            ja.put(strPhone);
                        }
                    }
                }
            }catch (Exception e){}
        }

        return ja.length() > 0;
    }

    /**
     Валидные варианты поисковых запросов:
     https://twitter.com/username
     username
     @username
     Берется идентификатор, состоящий из символов: [a-zA-Z0-9_]
     */
    private boolean deGetFillTwitter(JSONArray ja){
        boolean isFill = false;

        String strTw = ((EditText)findViewById(R.id.Twitter)).getText().toString().trim();

        if(TextUtils.isEmpty(strTw)){
           return isFill;
        }

        // A value with "/" is treated as a link and cut down to the last path part. A value with
        // "@" keeps the handle after it. A plain value is used as is, without checks.
        if(strTw.contains("/")){
            strTw = Utils.corectWithClearHttp(strTw);
            strTw = Utils.trimEndingW(strTw);
            strTw = Utils.hidePartStr(strTw, "^(.*)\\/(\\w+)", 1, ""); //^(.*)\/(\w+)
            if(!TextUtils.isEmpty(strTw)){
                ja.put(strTw);
                isFill = true;
            }
        }else {
            if(strTw.contains("@")){
                strTw = Utils.hidePartStr(strTw, "^.*(@)(\\w+)", 1, ""); //^.*(@)(\w+)
                if(!TextUtils.isEmpty(strTw)){
                    ja.put(strTw);
                    isFill = true;
                }
            }else { // Просто берем логин без проверки на корректность
                ja.put(strTw);
                isFill = true;
            }
        }
        return isFill;
    }

    /**
     * Builds the lookup request as a JSON object with "email", "phone", "twitter" and "company"
     * arrays, each present only when something was found. It returns null when all four are empty
     * or building fails, which onPeopleEnrichment shows as nothing to look up.
     */
    private String deGetParamsForFind(){

        try {
            JSONArray arrEmail = new JSONArray();
            boolean isFillMail = deGetFillEmailArr(arrEmail);
            JSONArray arrPhones = new JSONArray();
            boolean isFillPhone = deGetFillPhoneArr(arrPhones);
            JSONArray arrTwitter = new JSONArray();
            boolean isFillTwitter = deGetFillTwitter(arrTwitter);
            JSONArray isFillCompanyDomen = new JSONArray();
            boolean isFillCompanyDomenArr = deGetFillCompanyDomenArr(isFillCompanyDomen);
            if(isFillMail || isFillPhone || isFillTwitter || isFillCompanyDomenArr){
                JSONObject joParams = new JSONObject();
                if(isFillMail){
                  joParams.put("email", arrEmail);
                }
                if(isFillPhone){
                    joParams.put("phone", arrPhones);
                }

                if(isFillTwitter){
                    joParams.put("twitter", arrTwitter);
                }

                if(isFillCompanyDomenArr){
                    joParams.put("company", isFillCompanyDomen);
                }
                return  joParams.toString();
            }
        }catch (Exception e){
            Log.e("EditBaseActivity", "deGetParamsForFind; E: "+ e.getMessage());
        }

        return null;
    }

    /**
     * Registers one more lookup provider from the JSON stored under "tcls_set1". The provider is
     * skipped, with only a log entry, when the setting is empty, "active" is false or "prm_a" is
     * missing. With "cr" true the value goes through Utils.ds first.
     */
    private void addTrueCallProvider(DataEnrichment de){

        try {
            String prTrueCall = Crm.getPrefsByKey(this, "tcls_set1");
            if(!TextUtils.isEmpty(prTrueCall)) {
                JSONObject joTrueCall = new JSONObject(prTrueCall);

                boolean isActive = joTrueCall.optBoolean("active", true);
                if(!isActive){
                    throw new RuntimeException("active == false");
                }

                boolean isEncrypt = joTrueCall.optBoolean("cr", false);
                String prmAuth = joTrueCall.optString("prm_a");
                if(TextUtils.isEmpty(prmAuth)){
                    throw new RuntimeException("auth - Empty!");
                }else{
                    if(isEncrypt){
                        prmAuth = Utils.ds(prmAuth, "");
                    }
                }

                JSONObject joPrvParamAuth = new JSONObject().put("auth", prmAuth);

                String prmWeb = joTrueCall.optString("prm_w");
                if(!TextUtils.isEmpty(prmWeb)){
                    if(isEncrypt) {
                        Utils.ds(prmWeb, "");
                    }
                    joPrvParamAuth.put("auth", prmAuth);
                }

                de.addProvider("truecaller", joPrvParamAuth.toString()); // Provider's Id and API key
            }
        }catch (Exception e){
            Log.d("EditBaseActivity", "addTClProvider E:" + e.getMessage());
        }
    }

	/**
	 * Looks up extra contact data. The "fc_key_type" setting holds "key:type", split at the last
	 * colon, so "ab:cd:2" gives key "ab:cd" and type "2". Type "1" or "2" chooses the key's
	 * provider, and the extra provider is added after that. The request comes from
	 * deGetParamsForFind. Results go through deProcessingResult; errors and empty results are
	 * shown through updateProgress.
	 */
	public void onPeopleEnrichment(View v){
        if (isPersonalModification()){
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                                 R.string.enrichment_message_update_to_pro_msg,
                                 R.string.upgrade,
                                 R.string.cancel);
        }else{
            String key_type = Crm.getPrefsByKey(this, "fc_key_type");
            if (TextUtils.isEmpty(key_type)){
                Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
            }else{
                int idx = key_type.lastIndexOf(":");
                if (idx == -1){
                    Log.e("EditBaseActivity", "onPeopleEnrichment; error key - "+key_type);
                    Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
                }else{
                    String key = key_type.substring(0, idx);
                    String type = key_type.substring(idx+1, key_type.length());
                    String param = deGetParamsForFind();

                    if (Utils.isDebugMode(this))
                        Log.d("EditBaseActivity", "DE param -"+param, 5);

                    // With nothing to search for, only a warning is shown and no request is made.
                    if(TextUtils.isEmpty(param)){ // nothing for find?
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.de_empty_data_for_find);
                        alert.setPositiveButton(R.string.ok, null);
                        alert.show();
                    }else{

                        DataEnrichment de = new DataEnrichment(this);

                        if (type.equalsIgnoreCase("1")){
                            de.addProvider("daaata", Utils.ds(key, "")); // Provider's Id and API key
                        }

                        if (type.equalsIgnoreCase("2")){
                            de.addProvider("fullcontact", Utils.ds(key, ""));
                        }

                        addTrueCallProvider(de);

                        try {
                            Utils.sendStatistic(mTracker, "Enrichment", "Click Enrichment", null, 1L);
                            updateProgress(true, getString(R.string.requestFC));
                            de.launchFindData(param, new IDataEnrichmentResult() {
                                @Override
                                public void onResult(int id, String result) {
                                    Log.d("EditBaseActivity", String.format("DE onResult id - %d  result - %s", id, result));
                                    updateProgress(false, "");
                                    deProcessingResult(result);
                                }

                                @Override
                                public void onError(int id, String error) {
                                    Log.e("EditBaseActivity", String.format("DE onError id - %d  Error - %s", id, error));
                                    updateProgress(false, error);
                                    Utils.sendStatistic(mTracker, "Enrichment", "Error Enrichment", null, 1L);
                                }

                                @Override
                                public void onDontFind(int id) {
                                    Log.d("EditBaseActivity", String.format("DE onDontFind id - %d", id));
                                    updateProgress(false, getString(R.string.de_nothing_find));
                                    Utils.sendStatistic(mTracker, "Enrichment", "Empty Result Enrichment", null, 1L);
                                }
                            });
                        }catch(Exception e){
                            Log.e("EditBaseActivity", "onPeopleEnrichment; error launch - "+e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only shows a notice, or the upgrade offer for personal modifications; no lookup runs here.
     */
    public void onCompanyEnrichment(View v){
        if (isPersonalModification()){
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                                 R.string.enrichment_message_update_to_pro_msg,
                                 R.string.upgrade,
                                 R.string.cancel);
        }else{
            Utils.ShowInforamtionAlterDialog(this, R.string.message_enrichment_feature_title, R.string.message_enrichment_feature_msg);
        }
    }

    /**
     * Upgrade offer whose positive button opens the product page in a browser.
     */
    public void buyProVersionMessage(int titleMsgId, int testMsgId, int positiveButtonCaptionId, int negativeButtonCaptionId){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleMsgId);
        alert.setMessage(testMsgId);
        alert.setPositiveButton(positiveButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.runUrl(EditBaseActivity.this, "https://vendor.example/products/business-card-reader-crm-pro.html");

                    }
                });

        alert.setNegativeButton(negativeButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // canceled.
                    }
                });

        alert.show();
    }

    /**
     * Upgrade prompt shown before saving in personal modifications. The positive button saves
     * anyway. The negative button opens the product page, and it and cancelling both re-enable the
     * buttons saveCrm disabled.
     */
    public void saveWithUpgradeToProVersionMessage(int titleMsgId, int testMsgId, int positiveButtonCaptionId, int negativeButtonCaptionId){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleMsgId);
        alert.setMessage(testMsgId);

        alert.setPositiveButton(positiveButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditBaseActivity.this.SaveData();
                    }
                });

        alert.setNegativeButton(negativeButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.runUrl(EditBaseActivity.this, "https://vendor.example/products/business-card-reader-crm-pro.html");
                        EditBaseActivity.this.setButtonsEnable(true);
                    }
                });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface arg0) {
                EditBaseActivity.this.setButtonsEnable(true);
            }
        });

        alert.show();
    }

	/**
	 * After a final dialog back leaves at once; otherwise the user is asked before the edits are
	 * discarded.
	 */
	@Override
	public void onBackPressed(){
		if(launchedFinalDlg) {
			finish();
		}else {
            Utils.cancelEditMessage(this, R.string.cancel, R.string.message_cancel_without_save_msg, R.string.ok, R.string.cancel, 0);
        }
	}

	/**
	 * Saves the card for later sync when the subclass allows it. It returns false only when the
	 * save threw.
	 */
	public boolean saveContactToLocalDbForSync(){
		boolean isSaveSucc = true;
		try {
			if(isSaveDataToLocalDbForSycn()){
				cardData.SaveDataToLocalDbForSycn(this);
			}
		}catch (Exception e) {
			isSaveSucc = false;
			Log.e("EditBaseActivity", "saveContactToLocalDbForSync; E: "+e.getMessage());
		}

		return isSaveSucc;
	}

	/**
	 * Saves to the device's contacts. When the duplicate check is on and any of the four phones
	 * already has a contact, it warns (if allowed) and returns false without saving. The account
	 * stored in the settings is used with the "com.google" type; with none set, both stay null. It
	 * returns true even when saving to contacts is off.
	 */
	public boolean saveContactToLocalContacts(){
		boolean isSaveSucc = true;

		if(isVerifyContactExistInLocalContacts() &&
					(contactExists(cardData.Mobile) ||
					 contactExists(cardData.Work) ||
					 contactExists(cardData.Home) ||
					 contactExists(cardData.Fax))) {

				if (ShowAlterMessageWhenContactExistInLocalContacts()) {
					Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.contactExistInLocalContacts);
				}

				isSaveSucc = false;
		}else {
			if(isSaveInLocalContacts()) {
				String sAccType = null;
				String sAccName = null;
				String sContactAcc = PreferenceUtils.getStringValue(this, getString(R.string.prefs_contact_account_key), "");
				if (!TextUtils.isEmpty(sContactAcc)) {
					sAccType = "com.google";
					sAccName = sContactAcc;
				}

				if(isPersonalModification()){
					cardData.saveContactPersonal(this, sAccType, sAccName);
				}else{
					cardData.saveContact(this, sAccType, sAccName);
				}
			}
		}

		return isSaveSucc;
	}

    /**
     * Determines whether a phone number has a corresponding contact
     *
     * @param phoneNumber a given phone number
     * @return true if there is one or more contacts associated with the given phone number
     */
    public boolean contactExists(String phoneNumber) {
    	// True when the contacts phone lookup finds at least one contact for the number.
    	// Uri.encode escapes the number for the lookup path.
    	Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    	final String[] mPhoneNumberProjection = new String[] {
        	ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        };
    	Cursor cur = getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
    	try {
	        if (cur.moveToFirst()) {
	            return true;
	        }
    	} finally {
        	if (cur != null) {
            	cur.close();
            }
    	}

    	return false;
    }

	/**
	 * Shows the final dialog after a save: Scan asks for a new scan, Quit may first show the
	 * network offer, and in multi mode the message lists the CRMs that accepted the contact. Share
	 * appears in multi mode when isValidShare passes; for corporate users it only shows the pro
	 * notice. Other users get the shared dialog with a pro offer. Upload statistics and URLs are
	 * recorded first.
	 */
	private void finishWithDlg(){
		Log.d("EditBaseActivity", "finishWithDlg");

		sendAmazonTraficStatisticToGoogleAnalitic();

		saveImgAndAudioUrlToLocalDB();

		// From now on back leaves at once instead of asking to discard (see onBackPressed).
		this.launchedFinalDlg = true;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(R.string.app_name);

		alert.setNegativeButton(getString(R.string.scan), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Перезапуск приложения
				GlobalVariables.needScanAgain = true;
				finish();
			}
		});

		alert.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GlobalVariables.needDestroyApk = true;

                int countNetworkOffer = Utils.getCountNetworkOfferCredits(EditBaseActivity.this);
                // With network-offer credits promoAction may show its dialog, which then finishes
                // the screen itself. Otherwise the screen is finished here.
                if(countNetworkOffer > 0){
                   if (!EditBaseActivity.this.promoAction()) {
                       finish();
                   }
                }else
				    finish();
			}
		});

		String message = getString(R.string.msg_dlg_lead_saved);

		if(CrmData.isMultiMode()){
			String listSuccCrm = "";
			for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++){
					if(arrMultiCrmSaveResultSucc[i]){
					listSuccCrm  = String.format("%s%s\n", listSuccCrm, multiCrmCheckedItemNameForSave[i]);
				}
			}
			message = String.format("%s:\n%s", message, listSuccCrm, "");
		}

		// Выключаем кнопку назад с помощью слушателя
		DialogInterface.OnKeyListener keyListner = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is handled on key release only, and only when it was not cancelled; it
				// closes the screen and the key is consumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
					finish();
				} else {
					return false; // leave it to the dialog
				}
				return true; // не передаем в диалог нажатие
			}
		};

		if(CrmData.isMultiMode() || Crm.isCorporateUser(this)){
			if(CrmData.isMultiMode()) {
				if (isValidShare()){
					alert.setNeutralButton(getString(R.string.share),new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog,int which){
							vcardClick(true);
							Utils.sendStatistic(mTracker, "Share My Info", "Click Share", null, 1L);
						}
					});
				}
			}else{ // CrmData.isMultiMode не включен и используется корпоративная версия
				alert.setNeutralButton(getString(R.string.share),new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog,int which){
					// Для этого кейса мы должны показать сообщение и перейти на главный экран
						Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}

			alert.setMessage(message);
			alert.setOnKeyListener(keyListner);
			Log.d("EditBaseActivity", "alert.show()");
			alert.show();
		}else {
			Utils.ShowInforamtionAndOffersBuyProAlterDlg(this, R.string.app_name,
					R.string.msg_dlg_lead_saved,
					R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GlobalVariables.needDestroyApk = true;

							int countNetworkOffer = Utils.getCountNetworkOfferCredits(EditBaseActivity.this);
							if(countNetworkOffer > 0){
								if (!EditBaseActivity.this.promoAction()) {
									finish();
								}
							}else
								finish();
						}
					},
					R.string.scan, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Перезапуск приложения
							GlobalVariables.needScanAgain = true;
							finish();
						}
					},
					R.string.share, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
								finish();
						}
					}, keyListner);
		}
	}

	/**
	 * Records where the card picture and uploaded files ended up for the contact ID stored under
	 * "loc_db_save_cont_id". A negative ID means there is no row to update. With
	 * "img_loc_path_insert" set, a new row is inserted with the local picture path; otherwise the
	 * existing row is updated. Only files marked as uploaded add columns.
	 */
	private void saveImgAndAudioUrlToLocalDB(){

		long nContactId = Crm.getLongPrefsByKey(this, "loc_db_save_cont_id");
		if(nContactId >= 0){
			Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB : "+nContactId, 5);
			String localPathImg = Crm.getPrefsByKey(this, "path_image_uri_fs");
			boolean isNeedRequest = false;
			boolean bRequestInsert = Crm.getBoolPrefsByKey(this, "img_loc_path_insert");
			ContentValues cv = new ContentValues();
			Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB  bRequestInsert = "+bRequestInsert, 5);
			if(bRequestInsert && !TextUtils.isEmpty(localPathImg)){
				cv.put("img", localPathImg);
				isNeedRequest = true;
			}
			// The index has moved past every attempted file, so this covers all of them. Several
			// images write the same "s3_img" column, so the last one is stored.
			for(int i = 0; i < amazonCurrentTransferFiles; i++){
					try{
						if(amazonIsSuccTransferFiles[i]){
							isNeedRequest = true;
							if(!amazonIsImgFile[i]){
								cv.put("audio", amazonTransferFilesName[i]);
								cv.put("s3_audio", getAmazonURL(i));
							}else{
								cv.put("s3_img", getAmazonURL(i));
							}
						}
					}catch (Exception e) {
						Log.e("EditBaseActivity","saveImgAndAudioUrlToLocalDB E: "+e.getMessage());
					}
			}

			if(isNeedRequest) {
				try {
					SQLiteDatabase db = DBManager.getInstance().openDatabase();
					if(db != null) {
						if(bRequestInsert){
							cv.put("contact_id", nContactId);
							long chCount = db.insert("urls", null, cv);
							Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB insert rows count = " + chCount, 5);
						}else {
							String [] strArg = {nContactId+""};
							long chCount = db.update("urls", cv, "contact_id = ?", strArg);
							Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB updated rows count = " + chCount, 5);
						}
						DBManager.getInstance().closeDatabase();
					}

				}catch (Exception e) {
					Log.e("EditBaseActivity","saveImgAndAudioUrlToLocalDB; E1: "+e.getMessage());
				}
			}
		}
	}

    /**
     * Final dialog for a multi-mode save to device contacts only. Its message reports a failed
     * device-contact save, and otherwise the same Scan, Quit and Share choices as finishWithDlg
     * apply, without the CRM list.
     */
    private void finishWithDlgOnlySaveContact() {
        Log.d("EditBaseActivity", "finishWithDlgOnlySaveContact");
        sendAmazonTraficStatisticToGoogleAnalitic();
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
        if (isSaveInLocalContacts() && !islocalCotactSaved) {
            message = getString(R.string.toast_error_save_to_phone);
        }
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    finish();
                    handled = true;
                }
                return handled;
            }
        };
        if (CrmData.isMultiMode() || Crm.isCorporateUser(this)) {
            if (CrmData.isMultiMode()) {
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
     * Sharing needs a valid e-mail address and at least a first or last name in cardData.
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

    /**
     * Shares the user's own vCard by e-mail once its data has been entered, then closes the
     * screen. Without that data the first call opens VcardDataActivity for result 3525, whose OK
     * calls back with false. A call with false and still no data just closes the screen.
     */
    private void vcardClick(boolean isFirstTime) {
        Log.d("EditBaseActivity", "vcardClick");
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean dataVCFSaved = prefs.getBoolean("vcf_data_saved", false);
        if (dataVCFSaved) {
            File vcfFile = new File(getExternalFilesDir(null), "generated.vcf");
            boolean isCreate = Utils.createVCFile(this, vcfFile);
            if (!isCreate) {
                Toast.makeText(this, R.string.toast_error_create_vcf, Toast.LENGTH_LONG).show();
                finish();
            } else {
                String email = cardData.getField("Email", 0);
                String name = cardData.getField("FirstName", 0);
                if (TextUtils.isEmpty(name)) {
                    name = cardData.getField("LastName", 0);
                }
                String textLetter = Utils.createTextLetter(this, name);
                Utils.sendVcfMail(this, vcfFile.getAbsolutePath(), email, textLetter);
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

    /**
     * Like updateProgress, but leaves the buttons alone, since startAmazonTransfer and
     * setTransfering manage them. Any pending ErrorLog text is added to the toast and cleared.
     */
    private void updateProgressForAmazonTransf(boolean visible, String message) {
        String messageLocal = message;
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

    /**
     * Shows the progress bar and a message and disables the buttons while progress is visible.
     * Pending ErrorLog text is taken and cleared; an unknown login error with no message gets a
     * generic heading. After a CRM save error the message opens an error dialog with its details
     * instead of a toast.
     */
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
            if (wasSavedDataError) {
                new ShowErrorDialog(this, "", messageLocal, descr, detail).run();
                wasSavedDataError = false;
            } else {
                Toast.makeText(getApplicationContext(), messageLocal, Toast.LENGTH_LONG).show();
            }


        }
        waitProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        setButtonsEnable(!visible);
    }

    /**
     * Keeps the fix under its provider name, matched without case for "gps" and "network"; fixes
     * from other providers are ignored.
     */
    private void saveLocation(Location location) {
        try {
            if (location != null) {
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

    /**
     * Default for subclasses: existing contacts are not checked before saving to device contacts.
     */
    protected boolean isVerifyContactExistInLocalContacts() {
        return false;
    }

    protected boolean ShowAlterMessageWhenContactExistInLocalContacts() {
        return true;
    }

    /**
     * Default for subclasses: save to device contacts.
     */
    protected boolean isSaveInLocalContacts() {
        return true;
    }

    /**
     * Subclasses can use this to limit the controls; onCreate calls it after the fields are
     * filled.
     */
    protected void setControlsLimitation() {

    }

    /**
     * Default for subclasses: not a personal modification, so saving and lookups run without
     * upgrade prompts.
     */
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
     * Default for subclasses: no send, so the save is reported as failed.
     */
    protected boolean sendToCrm() {
        Log.e("EditBaseActivity", "sendToCrm() dont override!!");
        return false;
    }

    /**
     * True when the response's "result" is "SUCCESS" in any case. Anything else is logged with
     * "code" and "message"; if either is missing, or the text is not JSON, the result is also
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

    /**
     * Points the user to an empty required field: toast, focus, and scroll to the field's bottom
     * edge.
     */
    private void showAndPosositionMandatoryField(EditText mandatoryEdit) {
        Toast.makeText(getApplicationContext(), getString(R.string.fill_mandatory_fields_msg), Toast.LENGTH_SHORT).show();
        mandatoryEdit.setFocusableInTouchMode(true);
        mandatoryEdit.requestFocus();
        ScrollView scroll = (ScrollView) findViewById(R.id.mainScrollView);
        scroll.scrollTo(0, mandatoryEdit.getBottom());
        Log.d("EditBaseActivity", "showAndPosositionMandatoryField isValidData false", 1);
    }

    /**
     * Asks whether to create the custom field. Yes stores 1 and No stores 2 under "cr_custom_fld",
     * so onSaveData asks only once; both go on with saving. It cannot be dismissed without an
     * answer.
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

    /**
     * True for the two CRM types tested here: in multi mode when a saved login of either exists,
     * otherwise when it is the current type.
     */
    private boolean isCrmRequaedCreateCustomField() {
        boolean required = false;
        if (CrmData.isMultiMode()) {
            if (CrmData.isLoggedSaved("pipedrivecrm") || CrmData.isLoggedSaved("amocrm")) {
                required = true;
            }
        } else if (Crm.getTypeOfCrm(this).equalsIgnoreCase("pipedrivecrm") || Crm.getTypeOfCrm(this).equalsIgnoreCase("amocrm")) {
            required = true;
        }
        return required;
    }

    /**
     * Checks the required fields of the current CRM type and stops at the first empty one. Six
     * types require the last name, and two of them, plus one other type, also require the first
     * name. When custom fields are in use, every row whose title is red (set for required fields
     * by onUpdateCustomFields) must be filled.
     */
    protected boolean isValidData() {
        boolean result = false;

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("basecrm") || Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")
                || Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm")
                || (Crm.getTypeOfCrm(this).equalsIgnoreCase("zohocrm")) || (Crm.getTypeOfCrm(this).equalsIgnoreCase("apptivocrm")) || (Crm.getTypeOfCrm(this).equalsIgnoreCase("orocrm"))) {
            EditText mandatoryEdit = (EditText) findViewById(R.id.LastName);
            if (TextUtils.isEmpty(mandatoryEdit.getText().toString())) {
                showAndPosositionMandatoryField(mandatoryEdit);
                return result;
            }
        }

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

    /**
     * Reads the app-private file "fields.xml" in chunks of 1024 characters and parses it as JSON.
     * It returns null when the file is missing or the content is not valid JSON. The reader is
     * closed in every case.
     */
    private JSONObject loadCustomFieldsJson() {
        JSONObject customFieldsJSON = null;
        BufferedReader reader = null;
        try {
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
                    // read returns -1 at the end of the file, which ends the loop.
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


    /**
     * Reads the detect-country setting; off by default.
     */
    protected boolean isDetectCountry(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
    }

    /**
     * Starts the IP-based lookup only when the stored address is missing or stale.
     */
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

    /**
     * Passes the looked-up address to cardData. With country detection on, it also fills City,
     * Region and Country, but only the empty ones, so typed values stay.
     */
    private void UpdateAddress() {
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
        // A lookup is due when no country is known or the last one is over 600000 ms (10 minutes)
        // old. For example, 9 minutes after an update no lookup is due, after 11 minutes one is.
        if (TextUtils.isEmpty(locationCountry) || (locationLastUpdateTime + 600000) < new Date().getTime()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Sends one analytics event for images and one for audio when at least one file of that kind
     * was uploaded, however many there were.
     */
    private void sendAmazonTraficStatisticToGoogleAnalitic() {
        Log.d("EditBaseActivity", "sendAmazonTraficStatToGA", 1);
        int countImg = 0;
        long sizeImg = 0;
        int countMp4 = 0;
        long sizeMp4 = 0;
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
        if (countImg > 0) {
            Utils.sendStatistic(mTracker, "Transfer File", "Image", null, 1L);
        }
        if (countMp4 > 0) {
            Utils.sendStatistic(mTracker, "Transfer File", "Audio", null, 1L);
        }
    }

	/**
	 * Lets the user pick one of two or more campaigns. The dialog stops with only a log entry when
	 * the list is missing, shorter than two or its "records" length differs from "count". The
	 * first radio button comes from the layout, the rest are added, and the current campaign is
	 * pre-checked. Select stores the choice; cancel unchecks the box when no campaign was chosen
	 * before.
	 */
	private void dlgSelectCampaign(Context context, DialogInterface.OnClickListener onClick) {
		Log.d("EditBaseActivity", "dlgSelectCampaign " + campaignJSON.toString(), 5);
		try {
			if (campaignJSON == null) throw new RuntimeException("campaignJSON == null");
			final int count = campaignJSON.getInt("count");
			if (count < 2)
				throw new RuntimeException("campaignJSON count = " + count);
			final JSONArray ja = campaignJSON.getJSONArray("records");
			if (ja.length() != count)
				throw new RuntimeException("ja.length() != " + count);
			final String cName[] = new String[count];
			final String cId[] = new String[count];
			int rbIdArr[] = new int[count];
			final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
			alert.setCancelable(false);
			alert.setTitle(R.string.app_name);
			final View view = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
			TextView tvMsg = (TextView) view.findViewById(R.id.tvRemindMessage);
			tvMsg.setText(R.string.tv_campaign_select_name_dld);
			JSONObject jo = (JSONObject) ja.getJSONObject(0);
			cName[0] = jo.getString("name");
			cId[0] = jo.getString("id");
			if (Build.VERSION.SDK_INT < 11) {
				tvMsg.setTextColor(context.getResources().getColor(R.color.universalTextColor));
			}

			final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
			alert.setView(view);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
					Log.d("EditBaseActivity", "dlgSelectCampaign onCheckedChanged idx " + radioGroup.indexOfChild(rb));
				}
			});
			RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
			rb.setText(cName[0]);
			rbIdArr[0] = rb.getId();
			// The name shown before the dialog opened; it pre-checks the matching button and
			// decides what cancel does.
			final String predCampaign = ((TextView) findViewById(R.id.tvCampaign)).getText().toString();
			rb.setChecked(true);

			ViewGroup.LayoutParams lp = rb.getLayoutParams();

			for (int i = 1; i < count; i++) {
				jo = (JSONObject) ja.getJSONObject(i);
				cName[i] = jo.getString("name");
				cId[i] = jo.getString("id");
				RadioButton rbNew = new RadioButton(context);
				rbNew.setLayoutParams(lp);
				rbNew.setGravity(Gravity.CENTER_VERTICAL);
				rbNew.setText(cName[i]);
				radioGroup.addView(rbNew);
				rbIdArr[i] = rbNew.getId();
				if (cName[i].equalsIgnoreCase(predCampaign))
					rbNew.setChecked(true);
			}

			alert.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index is the checked button's position in the group; when the view
					// cannot be found, its ID is looked up in rbIdArr instead.
					int radioButtonID = radioGroup.getCheckedRadioButtonId();
					View radioButton = radioGroup.findViewById(radioButtonID);
					int idx = 0;
					if (radioButton == null) {
						for (int i = 0; i < rbIdArr.length; i++) {
							if (rbIdArr[i] == radioButtonID) {
								idx = i;
								break;
							}
						}
					} else {
						idx = radioGroup.indexOfChild(radioButton);
					}
					Log.d("EditBaseActivity", "click dlgSelectCampaign - " + cName[idx]);
					((TextView) findViewById(R.id.tvCampaign)).setText(cName[idx]);
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm", "T", false);
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_name", cName[idx], false);
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_id", cId[idx], true);
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel unchecks the box only when no campaign was chosen before the dialog
					// opened.
					if (TextUtils.isEmpty(predCampaign)) {
						((CheckBox) findViewById(R.id.chBoxCampaign)).setChecked(false);
					}
				}
			});
			alert.show();
		} catch (Exception e) {
			Log.e("EditBaseActivity", "dlgSelectCampaign E: " + e.getMessage());
		}
	}

	/**
	 * Offers to open the location settings. The checkbox is the opposite of "loc_remind": ticking
	 * "don't remind" stores false.
	 */
	private void locationActivateDlg() {
		View checkBoxView = View.inflate(this, R.layout.chbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.chBox);
		checkBox.setChecked(!Crm.getBoolPrefsByKey(EditBaseActivity.this, "loc_remind"));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Crm.savePrefsByKey(EditBaseActivity.this, "loc_remind", !isChecked);
			}
		});
		checkBox.setText(R.string.title_dont_remind);
		AlertDialog.Builder dialog = new AlertDialog.Builder(EditBaseActivity.this);
		dialog.setTitle(R.string.title_location_set_dlg);
		dialog.setMessage(R.string.msg_location_set_dlg).setView(checkBoxView).setCancelable(false);

		dialog.setPositiveButton(R.string.btn_set_location_set_dlg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				EditBaseActivity.this.startActivity(myIntent);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				return;
			}
		});
		dialog.show();
	}

	/**
	 * Handles every result: 111 adds a picked picture, 112 adds the camera picture, 3525 goes on
	 * with vCard sharing, and 3526 applies the values chosen on the comparison screen. Result 3526
	 * clears the shared comparison list however it ends.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("EditBaseActivity", "onActivityResult; requestCode = " + requestCode + ", resultCode = " + resultCode, 1);
		switch (requestCode) {
		case 111:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Log.d("EditBaseActivity", "TAKE_GALLERY_PICTURE;", 5);
				Uri imageUri = data.getData();
				processingImgFromActivityResult(imageUri);
			}
			break;
		case 112:
			// Cleared whatever the result, so a cancelled capture does not block the next one.
			photoInProcess = false;
			if (resultCode == Activity.RESULT_OK) {
				String path = "";
				try {
					// The path comes from the capture URI; when that fails or is empty, the file
					// created for the capture is used.
					path = Utils.uriImgToPath(this, curPhotoUri);
					File f = new File(path);
					path = f.getAbsolutePath();
				} catch (Exception e) {
					Log.e("EditBaseActivity", "TAKE_PHOTO_PICTURE; E: " + e.getMessage());
				}
				if (TextUtils.isEmpty(path)) {
					try {
						path = GlobalVariables.lastPhotoProVerFile.getAbsolutePath();
					} catch (Exception e) {
						Log.e("EditBaseActivity", "TAKE_PHOTO_PICTURE; 2 E: " + e.getMessage());
					}
				}
				if (!TextUtils.isEmpty(path)) {
					Log.d("EditBaseActivity", "TAKE_PHOTO_PICTURE; " + path, 10);
					addImg(path);
				}
			}
			break;
		case 3525:
			if (resultCode == Activity.RESULT_OK)
				vcardClick(false);
			else
				this.finish();
			break;
		case 3526:
			if (resultCode == Activity.RESULT_OK) {
				if (GlobalVariables.arrayFCD == null) {
					Log.e("EditBaseActivity", "onActivityResult; cardData.arrayFCD == null");
					break;
				}
				EditText ed;
				GlobalVariables.FCData o;
				int count = 0;
				for (int i = 0; i < GlobalVariables.arrayFCD.size(); i++) {
					o = GlobalVariables.arrayFCD.get(i);
					// sel 0 is the field's current value and ID 0 means no edit text, so both are
					// skipped. sel must also be a valid index into val.
					if (o.sel != 0 && o.id != 0) {
						if ((o.val.length - 1) >= o.sel) {
							ed = (EditText) findViewById(o.id);
							ed.setText(o.val[o.sel]);
							count++;
						}
					}
				}
				// The extra company text may have been set on the comparison screen, so it is
				// copied into cardData here.
				cardData.setField("AboutCompany", Crm.getPrefsByKey(this, "comp_extra_infa"), 0);

				if (count > 0) {
					getResources().getString(R.string.elementsChanged);
				}
			}
			if (GlobalVariables.arrayFCD != null) {
				if (GlobalVariables.arrayFCD.size() > 0)
					GlobalVariables.arrayFCD.clear();
				GlobalVariables.arrayFCD = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a lookup result into comparison rows. The three arrays are parallel: result key,
	 * edit-text ID and title view, with 0 in the last slot for the company text. A row holds the
	 * current value first, then the normalized results, with duplicates removed. For example,
	 * "Smith" with results ["Smith","Smyth"] gives ["Smith","Smyth"] and is kept, while ["Smith"]
	 * alone gives one value and is dropped.
	 */
	private void deProcessingResult(String result) {
		String F_TWITTER = "twitter";
		String F_FB = "facebook";
		String F_LINKED = "linkedin";
		String F_WEB = "webs";
		String F_PHONES = "phones";
		String F_ABOUT_COMP = "about_company";
		String[] fields = new String[] { "firstname", "lastname", "city", "state", "country", "company", "title", "postalCode", "street", F_FB, F_TWITTER,
				F_LINKED, "skype", F_WEB, F_PHONES, F_ABOUT_COMP };
		int[] editTextId = new int[] { R.id.FirstName, R.id.LastName, R.id.City, R.id.Region, R.id.Country, R.id.Company, R.id.JobPosition, R.id.ZipCode,
				R.id.StreetAddress, R.id.Facebook, R.id.Twitter, R.id.LinkedIn, R.id.Skype, R.id.Web, R.id.Work, 0 };
		int[] names = new int[] { R.id.FirstNameTitle, R.id.LastNameTitle, R.id.CityTitle, R.id.RegionTitle, R.id.CountryTitle, R.id.CompanyTitle,
				R.id.JobPositionTitle, R.id.ZipCodeTitle, R.id.StreetAddressTitle, R.id.FacebookTitle, R.id.TwitterTitle, R.id.LinkedInTitle, R.id.SkypeTitle,
				R.id.WebTitle, R.id.WorkTitle, 0 };

		Log.d("EditBaseActivity", "test fields: " + fields.length + "  len = " + editTextId.length);
		JSONObject jo;
		String[] sa;
		JSONArray ja;
		EditText ed;
		String s, recognizeField;
		// The shared list is emptied or created here and handed to FullContDiffActivity, which
		// edits it, and onActivityResult then applies it.
		if (GlobalVariables.arrayFCD != null) {
			GlobalVariables.arrayFCD.clear();
		} else {
			GlobalVariables.arrayFCD = new ArrayList<GlobalVariables.FCData>();
		}
		try {
			jo = new JSONObject(result);
			for (int i = 0; i < fields.length; i++) {
				ja = null;
				sa = null;
				ja = jo.optJSONArray(fields[i]);
				if (ja != null) {
					// fields without an edit text get no leading "recognized" value
					int zsuv = editTextId[i] == 0 ? 0 : 1;

					sa = new String[ja.length() + zsuv];
					if (editTextId[i] != 0) {
						ed = (EditText) findViewById(editTextId[i]);
						recognizeField = ed.getText().toString();
						sa[0] = deGetShortValue(fields[i], recognizeField);
					}
					for (int j = 0; j < ja.length(); j++) {
						s = ja.optString(j);
						if (!TextUtils.isEmpty(s)) {
							sa[j + zsuv] = deGetShortValue(fields[i], s);
						}
					}
					sa = deWithoutDublicate(sa);
					// A row is kept only when it offers a choice (two or more values). Company
					// text has no field, so it is always kept.
					if ((sa.length >= 2) || (zsuv == 0)) {
						// add to arr
						if (names[i] == 0) {
							s = getString(R.string.de_about_company);
						} else {
							s = ((TextView) findViewById(names[i])).getText().toString();
						}
						GlobalVariables.FCData fcData = new GlobalVariables.FCData(s, sa, editTextId[i]);
						// The company text row is flagged, since it has no edit text to fill.
						if (fields[i].equalsIgnoreCase(F_ABOUT_COMP)) {
							fcData.aboutCompany = true;
						}
						GlobalVariables.arrayFCD.add(fcData);
					}
				}
			}
			if (GlobalVariables.arrayFCD.size() > 0) {
				Intent intent = new Intent(this, FullContDiffActivity.class);
				startActivityForResult(intent, 3526);
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", String.format("deProcessingResult E %s", e.getMessage()));
		}

	}

	/**
	 * Drops nulls and exact (case-sensitive) duplicates and keeps the first of each in order;
	 * ["a", null, "a", "b"] becomes ["a","b"].
	 */
	private String[] deWithoutDublicate(String[] sa) {
		Set<String> lump = new HashSet<String>();
		String[] res = new String[sa.length];
		String s;
		int count = 0;
		for (int i = 0; i < sa.length; i++) {
			s = sa[i];
			if (s == null)
				continue;
			if (lump.contains(s))
				continue;
			lump.add(s);
			res[count++] = s;
		}
		String[] destinationArray = new String[count];
		System.arraycopy(res, 0, destinationArray, 0, count);

		return destinationArray;
	}

	/**
	 * Normalizes one lookup value by key: profile links keep only their last part, handles lose
	 * "@", web addresses are cleaned and phone numbers corrected. Other keys pass through
	 * unchanged.
	 */
	private String deGetShortValue(String type, String in) {
		String s = in;
		switch (type.toLowerCase()) {
		case "facebook":
		case "linkedin":
			s = in;
			s = Utils.getLastValueInHTTP(s);
			break;
		case "twitter":
			s = in.replaceAll("@", "");
			s = Utils.getLastValueInHTTP(s);
			break;
		case "webs":
			s = Utils.corectWithClearHttp(in);
			s = Utils.trimEndingW(s);
			break;
		case "phones":
			s = Utils.corectionPhone(in);
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Splits a drop-down entry at its last space before the trailing number. left gives the text
	 * and otherwise the number. "Acme Inc 2131" gives "Acme Inc" and "2131". Text without a
	 * trailing " number" gives "".
	 */
	private String getParsData(String in, boolean left) {
		Pattern datePatt = Pattern.compile("(.*)\\s(\\d+)$");
		Matcher m = datePatt.matcher(in);
		if (m.matches()) {
			if (left)
				return m.group(1);
			else
				return m.group(2);
		}
		return "";
	}

	/**
	 * Lets the user pick a reminder time. The radio buttons follow remind_times_array and the
	 * current time is pre-checked. Select shows the text and stores the minutes at the same index
	 * of remind_times_minut_value_array, together with the flags to save to the CRM and not to the
	 * calendar. In multi mode an extra note is shown.
	 */
	private void dlgSelectRemindTime(Context context, DialogInterface.OnClickListener onClick) {
		Log.d("EditBaseActivity", "dlgSelectRemindTime");
		final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert.setTitle(R.string.app_name);

		String[] timesArr = context.getResources().getStringArray(R.array.remind_times_array);
		int rbIdArr[] = new int[timesArr.length];
		final View view = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
		TextView tv = (TextView) view.findViewById(R.id.tvRemindMessage);
		tv.setText(timesArr[0]);
		if (Build.VERSION.SDK_INT < 11) {
			tv.setTextColor(context.getResources().getColor(R.color.universalTextColor));
		}

		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
		alert.setView(view);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
				Log.d("EditBaseActivity", "dlgSelectRemindTime onCheckedChanged idx " + radioGroup.indexOfChild(rb));
			}
		});
		RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
		rb.setText(timesArr[0]);
		rbIdArr[0] = rb.getId();

		if (CrmData.isMultiMode()) {
			((TextView) view.findViewById(R.id.tvRemaindOnly)).setVisibility(View.VISIBLE);
		}

		final String predRemind = ((TextView) findViewById(R.id.tvRemindTime)).getText().toString();
		rb.setChecked(true);
		ViewGroup.LayoutParams lp = rb.getLayoutParams();

		for (int i = 1; i < timesArr.length; i++) {
			RadioButton rbNew = new RadioButton(context);
			rbNew.setLayoutParams(lp);
			rbNew.setGravity(Gravity.CENTER_VERTICAL);
			rbNew.setText(timesArr[i]);
			radioGroup.addView(rbNew);
			rbIdArr[i] = rbNew.getId();
			if (timesArr[i].equalsIgnoreCase(predRemind))
				rbNew.setChecked(true);
		}

		if (tv != null) {
			tv.setText(R.string.tv_remind_select_time);
		}

		alert.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radioButton = radioGroup.findViewById(radioButtonID);
				// The index is the position in the group; when the view cannot be found, its ID is
				// looked up in rbIdArr instead.
				int idx = 0;
				if (radioButton == null) {
					for (int i = 0; i < rbIdArr.length; i++) {
						if (rbIdArr[i] == radioButtonID) {
							idx = i;
							break;
						}
					}
				} else {
					idx = radioGroup.indexOfChild(radioButton);
				}
				Log.d("EditBaseActivity", "click dlg select remind - " + getResources().getStringArray(R.array.remind_times_array)[idx]);
				((TextView) findViewById(R.id.tvRemindTime)).setText(timesArr[idx]);
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_save_crm", true);
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_save_clnd", false);
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_value", getResources().getIntArray(R.array.remind_times_minut_value_array)[idx]);
			}
		});

		alert.setNegativeButton(context.getString(R.string.cancel), onClick);
		alert.show();
	}

	/**
	 * Adds a picture to the image line. Its entry is added to arrListImgLine first, then a
	 * thumbnail half the container size is shown, and a long press offers deletion. The new view
	 * goes before the last two children of the container. The line scrolls right 300 ms later,
	 * after the view has been added. It returns false if building the view threw.
	 */
	private boolean addImg(String path) {
		boolean res = false;
		if (arrListImgLine == null) {
			arrListImgLine = new ArrayList<EditBaseActivity.ImgInfo>();
		}
		imgCount++;
		int position = imgCount;
		String comprPath = null;
		try {
			int size_dp = (int) (getResources().getDimension(R.dimen.img_line_container_size) / 2);

			arrListImgLine.add(new ImgInfo(position, path, comprPath));

			LayoutInflater ltInflater = getLayoutInflater();
			LinearLayout llContainerImg = (LinearLayout) findViewById(R.id.llContainerImg);
			View v = ltInflater.inflate(R.layout.img_container, llContainerImg, false);
			LinearLayout llimgLayout = (LinearLayout) v.findViewById(R.id.rootImgLineLayout);
			// The tag is the ImgInfo position, which deleteArrItem matches when the picture is
			// removed.
			llimgLayout.setTag(Integer.valueOf(position));
			TextView tv = (TextView) v.findViewById(R.id.tvClose);
			tv.setTypeface(face);
			Bitmap bitmap = Utils.compressImageToBitmap(this, path, size_dp, size_dp, true);
			ImageView iv = (ImageView) v.findViewById(R.id.ivImg);
			iv.setImageBitmap(bitmap);
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					EditBaseActivity.this.clickDestroyImg(v);
					return true;
				}
			});
			int pos = llContainerImg.getChildCount();
			llContainerImg.addView(v, pos - 2);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollImagesRight();
				}
			}, 300);
			updateImgLine();

			res = true;
		} catch (Exception e) {
			Log.e("EditBaseActivity", "addImg E " + e.getMessage());
			res = false;
		}
		return res;
	}

    /**
     * Under the limit a picture may be added unless a capture is in progress. At the limit it is
     * refused, and outside multi mode and with no capture in progress the pro offer is shown.
     */
    private boolean canAddImg() {
        boolean bRes = false;
        if ((arrListImgLine != null) && arrListImgLine.size() >= maxItemsAvialable) {
            if (!photoInProcess && !CrmData.isMultiMode()) {
                Utils.ShowInforamtionAndOffersBuyProAlterDlg(this, R.string.dlg_title_property_available_pro_vers, R.string
                        .dlg_msg_property_available_pro_vers);
            }
        } else {
            if (photoInProcess == false) {
                bRes = true;
            }
        }
        return bRes;
    }

    /**
     * Takes a photo into a new file in the BCR folder. It first tries a file URI, and when
     * starting the camera throws on Android N or later it tries again with a FileProvider content
     * URI. photoInProcess is set before each start and cleared when the second try fails too.
     */
    public void photoClick(View view){
        if(canAddImg()) {
            try {
                GlobalVariables.lastPhotoProVerFile = getOutputMediaFile();
                curPhotoUri = Uri.fromFile(GlobalVariables.lastPhotoProVerFile);
            } catch (Exception e) {
                // Also reached when getOutputMediaFile returns null because the folder could not
                // be made.
                return;
            }
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Log.d("EditBaseActivity", "photoClick path " + curPhotoUri.getPath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, curPhotoUri);
                photoInProcess = true;
                startActivityForResult(intent, 112);
            } catch (Exception e) {
                Log.e("EditBaseActivity", "photoClick E " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    curPhotoUri  = FileProvider.getUriForFile(this,"com.fenvidex.businesscardreader.salesforceiqcrm.provider", GlobalVariables.lastPhotoProVerFile);
                    Log.d("EditBaseActivity", "photoClick new path " + curPhotoUri.getPath());
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, curPhotoUri);
                    try {
                        photoInProcess = true;
                        startActivityForResult(intent2, 112);

                    } catch (Exception exx) {
                        Log.e("EditBaseActivity", "photoClick E^2 " + exx.getMessage());
                        photoInProcess = false;
                    }
                }
            }
        }
    }

    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * New file in the public Pictures/BCR folder, named by the time down to milliseconds as 17
     * digits plus ".jpg", a form clearBcrFolder later deletes. It returns null when the folder
     * cannot be created.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR");
        File mediaFile;
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.US);
        final String fName = df.format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + fName + ".jpg");
        Log.i("EditBaseActivity", "getOutputMediaFile - " + mediaFile.getAbsolutePath(), 1);
        return mediaFile;
    }

    /**
     * Opens the gallery picker; the result comes back as code 111.
     */
    public void imgAddClick(View view) {
        if(canAddImg()) {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Asks before removing a picture. The container is the grandparent of the pressed image, and
     * its tag is the ImgInfo position. The view is removed only when the list entry was found.
     */
    public void clickDestroyImg(View view) {
        Log.d("EditBaseActivity", "clickDestroyImg " );
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.S3_img_line_dlg_delete_title);
        alert.setMessage(R.string.S3_img_line_dlg_delete_msg);

        final View v = view;
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final View ll = getImgContainer(v);
                if(ll != null) {
                    final int imgNumb = (int)(ll.getTag());
                    if(deleteArrItem(imgNumb)) {
                        final LinearLayout lLContainer = (LinearLayout) findViewById(R.id.llContainerImg);
                        lLContainer.removeView(ll);
                    } else
                        Log.e("EditBaseActivity", "clickDestroyImg error delete item from Arr");
                } else
                    Log.e("EditBaseActivity", "clickDestroyImg ll = null");

                updateImgLine();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Hides both add controls only when the line is full and hiding is enabled, which happens only
     * in multi mode.
     */
    private void updateImgLine() {
        if((arrListImgLine != null) && (arrListImgLine.size() == maxItemsAvialable) && bHideButtonAddImg) {
            final TextView textView = (TextView) findViewById(R.id.tvAddImg);
            textView.setVisibility(View.GONE);
            final TextView textView2 = (TextView) findViewById(R.id.tvPhoto);
            textView2.setVisibility(View.GONE);
        } else {
            final TextView textView = (TextView) findViewById(R.id.tvAddImg);
            textView.setVisibility(View.VISIBLE);
            final TextView textView2 = (TextView) findViewById(R.id.tvPhoto);
            textView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the picture's container, the grandparent of the pressed view, when it is a
     * LinearLayout; otherwise null.
     */
    private View getImgContainer(View v) {
        try {
            final ViewParent parent = v.getParent();
            if (parent == null) {
                Log.e("EditBaseActivity", "parent 1 = null");
            } else if (parent instanceof ViewGroup) {
                final ViewParent parent2 = ((ViewGroup) parent).getParent();
                if (parent2 == null)
                    Log.e("EditBaseActivity", "parent 2 = null");
                else if (parent2 instanceof LinearLayout) {
                    return (LinearLayout) parent2;
                } else
                    Log.e("EditBaseActivity", "parent 3 not LL");
            } else
                Log.e("EditBaseActivity", "parent 4 not ViewGroup");
        } catch (Exception e) {
            Log.e("EditBaseActivity", "E " + e.getMessage());
        }
        return null;
    }

    /**
     * Removes the first entry whose position equals id and reports whether one was found.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean deleteArrItem(int id) {
        boolean resFind = false;
        for (int i = 0; i < arrListImgLine.size(); i++)
            if (arrListImgLine.get(i).position == id) {
                resFind = true;
                arrListImgLine.remove(i);
                break;
            }
        return resFind;
    }

    /**
     * Adds the picked picture when its URI can be turned into a file.
     */
    private void processingImgFromActivityResult(Uri imageUri) {
        if (imageUri != null) {
            Log.d("EditBaseActivity", "processingImgFromActivityResult imageUri - " + imageUri, 1);
            final File f = uriImgToFile(imageUri);
            if (f != null) {
                Log.d("EditBaseActivity", "processingImgFromActivityResult new imageUri - " + Uri.fromFile(f), 1);
                addImg(f.getAbsolutePath());
            }
        }
    }


    /**
     * Turns upload states into atr and ends the upload. Waiting for the network counts as a
     * failure, like failed and cancelled. Other states only show progress and are ignored.
     */
    private class UploadAmazonListener implements TransferListener {
        @Override
        public void onError(int id, Exception e) {
            Log.e("EditBaseActivity", "Error during upload: " + id + " " + e.getMessage());
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d("EditBaseActivity", "onProgressChanged upload (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 5);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d("EditBaseActivity", String.format("onStateChanged upload: %s %s", newState, id == 0 ? "(our interrupt)" : ""), 1);

            switch (newState) {
                case FAILED:
                case CANCELED:
                case WAITING_FOR_NETWORK:
                    atr = amazonTransferResult.FAIL;
                    setTransfering(false);
                    break;
                case COMPLETED:
                    atr = amazonTransferResult.SUCC;
                    setTransfering(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns a picked image URI into a file. A content URI is resolved through its DATA column. Any
     * other scheme uses the URI path. It returns null when the lookup fails or the column is
     * empty.
     */
    public File uriImgToFile(Uri imgUri) {
        Cursor cursor = null;
        Log.d("EditBaseActivity", "uriImgToFile;  " + imgUri, 9);
        if (imgUri == null) {
            return null;
        } else if (imgUri != null && "content".equals(imgUri.getScheme())) {
            try {
                cursor = getContentResolver().query(imgUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                cursor.moveToFirst();
                final String filePath = cursor.getString(0);
                if (!TextUtils.isEmpty(filePath)) {
                    final File f = new File(filePath);
                    Log.d("EditBaseActivity", "filePath =  " + filePath, 1);
                    return f;
                }
            } catch (Exception e) {
                Log.e("EditBaseActivity", "uriImgToFile; E: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (imgUri != null) {
            final File f = new File(imgUri.getPath());
            return f;
        }
        return null;
    }

    private void scrollImagesRight() {
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewImgLine);

        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    /**
     * Shows drop-down entries without their numeric suffix. The separator row (5678) is centred,
     * the others left-aligned.
     */
    public class ListViewAdapter extends BaseAdapter {
        private ArrayList<String> list;
        private LayoutInflater inflater;

        public ListViewAdapter(Context context, ArrayList<String> list) {
            inflater = LayoutInflater.from(context);
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are reused through convertView, so gravity and layout are set on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popup_window_list_item, null);
            }
            int gravity = Gravity.LEFT;
            final TextView tv = ((TextView) convertView.findViewById(R.id.text));
            tv.setText(getParsData(list.get(position), true));
            final int code = Utils.strToInt(getParsData(list.get(position), false), 0);
            tv.setTextSize(textSize);
            final LinearLayout.LayoutParams mLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (code == 5678) {
                mLayoutParam.gravity = Gravity.CENTER;
                gravity = Gravity.CENTER;
            } else
                mLayoutParam.gravity = Gravity.LEFT;
            tv.setGravity(gravity);
            tv.setLayoutParams(mLayoutParam);
            return convertView;
        }
    }

    /**
     * Looks up the address for the device's IPv4 address on a background thread. Only one lookup
     * runs at a time; a task started meanwhile skips its request.
     */
    class LocationTask extends AsyncTask<Void, Void, Void> {
        boolean bIgnore;
        JSONObject resultJSON = null;
        Context context;

        LocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (bUpdatingLocation)
                bIgnore = true;
            bUpdatingLocation = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (!bIgnore)
                    resultJSON = getLocationInfo();
            } catch (Exception e) {
                Log.e("EditBaseActivity", "getMyTasks; doInBackground E1 " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            bUpdatingLocation = false;
            // The stored location is cleared before the new one is applied, so a failed lookup
            // leaves it empty.
            locationCountry = "";
            locationCity = "";
            locationRegion = "";
            if (resultJSON != null) {
                locationLastUpdateTime = new Date().getTime();
                // A missing key gives "", and the text "null" is removed. A two-letter country is
                // turned into its full name.
                locationCountry = resultJSON.optString("country").replace("null", "");
                locationCity = resultJSON.optString("city").replace("null", "");
                locationRegion = resultJSON.optString("region").replace("null", "");
                if (locationCountry.length() == 2)
                    locationCountry = Utils.getCountryByCode(locationCountry);
                UpdateAddress();
            }
        }

        /**
         * Returns the first non-loopback address of the requested family, upper-cased, with any
         * IPv6 zone suffix removed ("FE80::1%WLAN0" becomes "FE80::1"). It returns "" when none is
         * found or listing fails.
         */
        public String getIpAddress(boolean useIPv4) {
            try {
                final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();

                            boolean isIPv4 = (!addr.isLoopbackAddress()) && (addr instanceof Inet4Address);
                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                    return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("EditBaseActivity", "getIpAddress err = " + ex.getMessage());
            }
            return "";
        }

        /**
         * Asks the public IP information service about the device's local IPv4 address and returns
         * its JSON. It returns null when there is no address, the request fails or the response is
         * empty or not JSON.
         */
        private JSONObject getLocationInfo() {
            try {
                final String ipAddress = getIpAddress(true);
                if (!TextUtils.isEmpty(ipAddress)) {
                    final String url = "http://ipinfo.io/" + ipAddress + "/json";
                    Log.i("EditBaseActivity", "getMyTasks; teamLocationUrl: " + url, 9);
                    final RestClient client = new RestClient(url);
                    try {
                        client.execute(RestClient.GET_METHOD);
                    } catch (Exception e) {
                        Log.e("EditBaseActivity", "getLocationInfo; E: " + e.getMessage() + "; code - " + client.getResponseCode());
                        return null;
                    }
                    final String response = client.getResponse();
                    final int responseCode = client.getResponseCode();

                    Log.d("EditBaseActivity", "executeMethod; Code - " + responseCode + "; response - " + response, 5);
                    if (TextUtils.isEmpty(response))
                        return null;
                    try {
                        JSONObject jsonResponce = new JSONObject(response);
                        Log.d("EditBaseActivity", "executeMethod: " + jsonResponce.toString());
                        return jsonResponce;
                    } catch (JSONException e) {
                        Log.e("EditBaseActivity", "executeMethod; E2: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e("EditBaseActivity", "getMyTasks; E3: " + e.getMessage());
            }
            return null;
        }
    }


    /**
     * Shows the network offer when the "pref_nw_offer_cnt" counter is positive and returns true,
     * so the caller does not finish the screen itself. Otherwise it returns false.
     */
    private boolean promoAction() {
        try {
            final int count = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
            if (count > 0) {
                shareNetworkPostDlg(count);
                return true;
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "promoAction " + e.getMessage());
        }
        return false;
    }

    /**
     * With "fb_offer_remind" false the screen just finishes. Otherwise the dialog offers sharing,
     * and both buttons finish the screen. The checkbox is stored inverted, so ticking "don't
     * remind" stores false.
     */
    private void shareNetworkPostDlg(final int countPosts) {
        final View checkBoxView = View.inflate(EditBaseActivity.this, R.layout.chbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.chBox);


        if (Crm.getBoolPrefsByKey(this, "fb_offer_remind") == false) {
            finish();
        } else {
            checkBox.setChecked(!Crm.getBoolPrefsByKey(this, "fb_offer_remind"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Crm.savePrefsByKey(EditBaseActivity.this, "fb_offer_remind", !isChecked);
                }
            });
            checkBox.setText(R.string.title_dont_remind);

            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.title_network_offer_post_dlg);
            String msg = String.format(getString(R.string.msg_network_offer_post_dlg), countPosts);
            dialog.setMessage(msg)
                    .setView(checkBoxView)
                    .setCancelable(false);

            dialog.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final Intent intent = new Intent(EditBaseActivity.this, SocNetworkOfferActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the sharing screen with the credit count and promo ID, then finishes this one.
     */
    private void startSharePostFB(int countCredits, String elitePromoId) {
        final Intent intent = new Intent(EditBaseActivity.this, TwitterActivity.class);
        intent.putExtra("cred_cnt",countCredits);
        intent.putExtra("promo_id",elitePromoId);
        startActivity(intent);
        finish();
    }

    /**
     * Deletes every uploaded file off the main thread, unless the files are protected by a
     * successful CRM save.
     */
    class DeleteFilesFromAmazom extends AsyncTask<Void, Void, Void> {

        Context context;

        DeleteFilesFromAmazom(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isAmazonTransferFileProtect)
                for (int i = 0; i < amazonCountTransferFiles; i++)
                    deleteFileOnAmazon(i);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

	// SeekCampaign
	class GetCampaignData extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches campaigns or sources for the given CRM type and converts them to {"count",
		 * "records":[{"id","name"}]}. The fetchers set count and may set error. Unknown types give
		 * null, which becomes a "search failed" toast.
		 */
		Context context = null;
		JSONObject jo = null;
		String error = "";
		String typeCrm = "";
		int count = 0;

		GetCampaignData(Context context, String typeCrm) {
			super();
			this.typeCrm = typeCrm;
			this.context = context;
			error = "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Old errors are cleared so that the progress messages show only this search's errors.
			ErrorLog.Clear();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				switch (typeCrm) {
				case "salesforcecrm":
					jo = getSFCampaign(context);
					break;
				case "zohocrm":
					jo = getZohoCampaign(context);
					break;
				case "bitrix24":
					jo = getBitrixSource(context);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"GetCampaignData; E: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			updateProgress(false, "");

			// A null result shows the fetcher's error, or a general one, and unchecks the box
			// through endSeekCampaign.
			if (jo == null) {
				if (TextUtils.isEmpty(error)){
					error = context.getString(R.string.error_seek_campaign);
				}
				Toast.makeText(context, error, Toast.LENGTH_LONG)
						.show();
				endSeekCampaign(false, 0);
			} else {
				campaignJSON = jo;
				
				// An empty list still counts as a reply: campaignJSON is stored, the user is told
				// nothing was found, and the box is unchecked.
				if (count == 0){
					Toast.makeText(context,
							context.getString(
									R.string.dont_seek_campaign),
									Toast.LENGTH_LONG).show();
				} 

				endSeekCampaign(count > 0, count);
			}
		}

		/**
		 * Gets a token, by the newer or the older sign-in, then queries up to 50 active campaigns,
		 * newest start first. A 200 reply is converted. A 400 with INVALID_TYPE sets the "not
		 * supported" error. A 401 with INVALID_SESSION_ID under the newer sign-in refreshes the
		 * token and tries again. Everything else gives null.
		 */
		private JSONObject getSFCampaign(Context context) {
			try {
				String sf_token = "";
				if (Utils.isSalesForceNewAuthorize(context)){
					sf_token = Crm.getCrmKey(context);
				} else {
					sf_token = Crm.salesForceCrmGetToken(context,
							Crm.getCrmUserName(context),
							Crm.getCrmPassword(context),
							Crm.getCrmSecurityKey(context));
				}
				String sf_urlBase = Crm.getCrmUrl(context);
				if (TextUtils.isEmpty(sf_token)) {
					return null;
				} else {
					String url = Crm.getSalesForceCrmApiSaveUrl(sf_urlBase,
							"services/data/v20.0/query/");
					url = url
							+ "?q=SELECT+Id,Name+FROM+Campaign+WHERE+IsActive=TRUE+order+by+startdate+desc+LIMIT+50";

					Log.d("EditBaseActivity",
							"getSFCampaign; url - " + url,
							5);

					RestClient client = new RestClient(url);
					client.setEnableTLS_1_1(true);
					client.addHeader("Content-Type", "application/json");
					client.addHeader("accept-charset", "UTF-8");
					client.addHeader("Authorization", "Bearer " + sf_token);

					try {
						client.execute(RestClient.GET_METHOD);
					} catch (Exception e) {
						Log.e("EditBaseActivity",
								"getSFCampaign; E: " + e.getMessage() + "; code - "
										+ client.getResponseCode());
						return null;
					}

					Log.d("EditBaseActivity", "getSFCampaign; code - "
							+ client.getResponseCode() + "; response - "
							+ client.getResponse(),
								5);

					String result = client.getResponse();

					if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {// 200
						JSONObject jo = new JSONObject(result);
						int cnt = jo.getInt("totalSize");

						JSONObject js = new JSONObject().put("count", cnt);
						if (cnt != 0) {
							JSONArray jsonArray = jo.getJSONArray("records");

							JSONArray jsArray = new JSONArray();
							// The loop runs to totalSize, so it expects every record to be present
							// in the "records" array.
							for (int i = 0; i < cnt; i++) {
								jo = jsonArray.getJSONObject(i);
								String id = jo.getString("Id");
								String name = jo.getString("Name");
								jsArray.put(jsArray.length(), new JSONObject().put("id", id).put("name", name));
							}
							js.put("records", jsArray);
							count = cnt;
							Log.d("EditBaseActivity",
									"getSFCampaign; js - " + js.toString(),
									5);
						}
						return js;
					} else if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST
							&& result.contains("\"errorCode\":\"INVALID_TYPE\"")) {
						error = context.getString(
								R.string.err_campaign_dont_support);
						return null;
					} else if (Utils.isSalesForceNewAuthorize(context)
							&& client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
							&& result.contains("INVALID_SESSION_ID")) {
						String auth = Crm.salesForceCrmGetTokenNew(context,
								Crm.getCrmSecurityKey(context));
						if (!TextUtils.isEmpty(auth)) {
							// Repeats the whole request after a successful token refresh.
							return getSFCampaign(context);
						}
					}
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getSFCampaign; token " + e.getMessage());
				return null;
			}
			return null;
		}
		
		/**
		 * Logs in, then asks for all campaigns, newest first, on the domain stored under "zhdomn"
		 * ("com" by default). A single row comes as an object and is wrapped into an array. Each
		 * row's "FL" list gives the ID ("CAMPAIGNID") and the name ("Campaign Name"). Rows missing
		 * either, or that throw, are skipped, and count is the number kept. A "nodata" reply sets
		 * error to its message.
		 */
		private JSONObject getZohoCampaign(Context context) {
			
			Log.d("EditBaseActivity",
					"getZohoCampaign;",
					5);

			try {
				String auth = Crm.zohoCrmLogin(context,
						Crm.getCrmUserName(context),
						Crm.getCrmPassword(context), false);
				String result = "";
				if (TextUtils.isEmpty(auth)) {
					return null;
				} else {
					String zhdom = Crm.zohoGetTmp2Value(context, "zhdomn");
					if (TextUtils.isEmpty(zhdom))
						zhdom = "com";
					String url = String.format(
							"https://crm.zoho.%s/crm/private/json/%s/getRecords",
							zhdom, "Campaigns");
					RestClient client = new RestClient(url);
					client.addHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					client.addParam("scope", "crmapi");
					client.addParam("authtoken", auth);
					client.addParam("sortColumnString", "Created Time");
					client.addParam("sortOrderString", "desc");

					try {
						client.execute(RestClient.GET_METHOD);
					} catch (Exception e) {
						Log.e("EditBaseActivity",
								"getZohoCampaign; get List E: " + e.getMessage());
						return null;
					}
					Log.d("EditBaseActivity", "getZohoCampaign; code - "
							+ client.getResponseCode() + "; response - "
							+ client.getResponse(),
								5);

					result = client.getResponse();
					if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject rarr = new JSONObject(result);
						rarr = rarr.getJSONObject("response");
						JSONObject rarrr = rarr.optJSONObject("result");
						if (rarrr == null) {
							rarrr = rarr.optJSONObject("nodata");
							if (rarrr != null) {
								error = rarrr.optString("message");
							}
						} else {
							JSONObject resobj = rarrr
									.getJSONObject("Campaigns");
							JSONArray linearray = resobj.optJSONArray("row");
							if (linearray == null) {
								rarr = resobj.optJSONObject("row");
								if (rarr == null)
									return null;
								linearray = new JSONArray();
								linearray.put(rarr);
							}
							JSONObject js = null;
							JSONArray jsArray = null;
							int cnt = linearray.length();
							 js = new JSONObject().put("count",cnt);
							
							if (cnt != 0) {
								jsArray = new JSONArray();
								
								for (int i = 0; i < cnt; i++) {
									String id = "";
									String name = "";
									try {
										JSONObject objstr = linearray
												.getJSONObject(i);
										JSONArray tmp22 = objstr
												.getJSONArray("FL");
										// Stops reading a row's pairs once both ID and name are
										// found.
										for (int g = 0; g < tmp22.length(); g++) {
											objstr = tmp22.getJSONObject(g);
											String val = objstr.getString("val");
											if ("CAMPAIGNID"
													.equalsIgnoreCase(val)) {
												id = objstr.getString("content");
											} else {
												if ("Campaign Name"
														.equalsIgnoreCase(val)) {
													name = objstr
															.getString("content");
												}
												if (!TextUtils.isEmpty(id)
														&& !TextUtils.isEmpty(name)) {
													break;
												}
											}
										}
										
										if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
											continue;
										
										jsArray.put(jsArray.length(), new JSONObject()
												.put("id", id).put("name", name));
										
									} catch (Exception e) {

									}
								}
								
								js.put("records", jsArray);
								// The count is set again after filtering, so it matches the
								// records actually kept.
								js.put("count", jsArray.length());
								count = jsArray.length();

								Log.d("EditBaseActivity",
										"getBitrixSource; js - " + js.toString(),
										5);
							}
							return js;
						}
					}
				}

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getZohoCampaign; E: " + e.getMessage());
				return null;
			}
			return null;
		}

		/**
		 * Lists the status entries whose entity is SOURCE, sorted descending, through a webhook
		 * URL built from the stored password. An empty URL logs an error for updateProgress and
		 * returns null. Each entry's STATUS_ID and NAME become a record.
		 */
		private JSONObject getBitrixSource(Context context) {
			String webHook = Crm.bitrixGetUrlWithWebhook(
					Crm.getCrmPassword(context), false);
			if (TextUtils.isEmpty(webHook)) {
				ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
				return null;
			}

			String urlExt = "/crm.status.list/?order%5BSORT%5D=DESC&filter%5BENTITY_ID%5D=SOURCE";

			String url = webHook + urlExt;

			RestClient client = new RestClient(url);
			
			Log.d("EditBaseActivity",
					"getBitrixSource url = "
							+ Crm.bitrixGetUrlWithWebhook(
									Crm.getCrmPassword(context), true)
							+ urlExt,
					5);

			try {
				client.execute(RestClient.GET_METHOD);
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getBitrixSource; E: " + e.getMessage());
				return null;
			}

			try {
				Log.d("EditBaseActivity", "getBitrixSource; code - "
						+ client.getResponseCode() + "; response - "
						+ client.getResponse(),
							5);

				String result = client.getResponse();
				if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {// 200
					JSONObject jo = new JSONObject(result);
					int cnt = jo.getInt("total");

					JSONObject js = new JSONObject().put("count", cnt);
					if (cnt != 0) {
						JSONArray jsonArray = jo.getJSONArray("result");
						JSONArray jsArray = new JSONArray();

						for (int i = 0; i < cnt; i++) {
							jo = jsonArray.getJSONObject(i);
							String id = jo.getString("STATUS_ID");
							String name = jo.getString("NAME");
							jsArray.put(jsArray.length(), new JSONObject().put("id", id).put("name", name));
						}
						js.put("records", jsArray);
						count = cnt;
						Log.d("EditBaseActivity",
								"getBitrixSource; js - " + js.toString(),
								5);
					}
					return js;
				} else if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST
						&& result.contains("\"errorCode\":\"INVALID_TYPE\"")) {
					error = context.getString(
							R.string.err_campaign_dont_support);
					return null;
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getBitrixSource; token " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Fetches the custom-field definitions from the CRM again, reloads the file and rebuilds the
	 * rows. It runs after a save failed because of a missing required custom field.
	 */
	class CustomFieldsFromCrmTask extends
			AsyncTask<Void, String, Void> {
		Activity activity;

		public CustomFieldsFromCrmTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (Crm.isCrmSupportCustomFields(activity).equalsIgnoreCase(
						"yes")) {
					cardData.getCustomFieldsFromCrm(activity);
				}

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"SaveContactTask; Save Local Contacts E1: "
								+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (Crm.isCrmSupportCustomFields(activity).equalsIgnoreCase(
					"yes")) {
				customFields = loadCustomFieldsJson();
			}

			onUpdateCustomFields();
			updateProgress(false, "");
		}
	}

	/**
	 * Saves the contact in single-CRM mode: local sync database, then the CRM, then device
	 * contacts 300 ms later when asked. A CRM failure marks the save as failed, deletes
	 * unprotected uploads and may detect a missing required custom field. onPostExecute counts
	 * successes and shows the final dialog, or refreshes the custom fields after that specific
	 * error.
	 */
	class SaveContactTask extends AsyncTask<Void, String, Void> {
		boolean bErrorLocalSave = false;
		boolean bErrorSendToCrmApi = false;
		boolean bSaveInLocalContacts = false;
		boolean errorCustomField = false;
		Activity activity;

		public SaveContactTask(boolean bCreateContactOnDevice,
				Activity activity) {
			this.bSaveInLocalContacts = bCreateContactOnDevice;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String message = "";

				// Progress goes through publishProgress so that onProgressUpdate shows it on the
				// main thread.
				publishProgress(getString(R.string.contact_saving));

				saveContactToLocalDbForSync();

				// Uses the subclass's sendToCrm; the default always fails.
				bErrorSendToCrmApi = !sendToCrm();

				if (!bErrorSendToCrmApi) {
					message = getString(R.string.contact_saved);
					atr = amazonTransferResult.UNKN;

					if (bSaveInLocalContacts) {
						Utils.SleepMilSec(300);
						bErrorLocalSave = !saveContactToLocalContacts();
						if (!bErrorLocalSave)
							message = getString(R.string.contact_saved);
						else if (Crm.isSupprtCrm(activity))
							message = getString(R.string.contact_unsaved_local);
						else
							message = getString(R.string.contact_unsaved);
					}
				} else {
					// Makes the next updateProgress show an error dialog with details instead of a
					// toast.
					wasSavedDataError = true;
					message = getString(R.string.contact_unsaved_crm);
					// Without a logged error the user is also told to check the connection.
					if (!ErrorLog.isError())
						message += "\n" + getString(R.string.contact_unsaved_check_connect);

					// The CRM did not take the contact, so the uploaded files are deleted unless a
					// success in an earlier multi-CRM run protects them.
					if (!isAmazonTransferFileProtect) {
						for (int i = 0; i < amazonCountTransferFiles; i++) {
							deleteFileOnAmazon(i);
						}

						atr = amazonTransferResult.UNKN;
					}

					if (Crm.isCrmSupportCustomFields(activity)
							.equalsIgnoreCase("yes") && ErrorLog.isError()) {
						String messageTmp = ErrorLog.get();
						// Only for the one CRM type tested here does a MANDATORY_FIELDS_MISSING
						// error count as a custom-field problem. The logged error is then replaced
						// by the "refresh custom fields" message.
						if (Crm.getTypeOfCrm(activity).equalsIgnoreCase("vtigercrm"))
							errorCustomField = messageTmp.indexOf("MANDATORY_FIELDS_MISSING") >= 0;
						if (errorCustomField
								) {
							ErrorLog.Clear();
							message = getString(R.string.need_refresh_custom_fields);
						}
					}
				}

				if (!TextUtils.isEmpty(message))
					publishProgress(message);
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"SaveContactTask; Save Local Contacts E1: "
								+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateProgress(false, "");

			if (bErrorLocalSave || bErrorSendToCrmApi) {
				Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1L);
				if (Crm.isCrmSupportCustomFields(activity)
						.equalsIgnoreCase("yes") && errorCustomField) {
					// Reloads the custom-field definitions so the next try can fill the newly
					// required field.
					CustomFieldsFromCrmTask task = new CustomFieldsFromCrmTask(
							activity);
					task.execute();
				}
			} else {
				int count = Crm.getIntPrefsByKey(EditBaseActivity.this, "countsuccsaved");
				Crm.savePrefsByKey(EditBaseActivity.this, "countsuccsaved", ++count);

				// As in the multi-CRM path, the final dialog is shown only when the billing check
				// returns true.
				if (Billing.getBillingPtr().chechRateRecognizeIterration(activity))
					finishWithDlg();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String stage = values[0];
			updateProgress(true, stage);
		}

	}

	/**
	 * Sends the contact to the current CRM of the multi-CRM chain. The result and any error go
	 * into the per-CRM arrays at currentItemMultiCrmForSave. ErrorLog is cleared so the next CRM
	 * starts clean. onPostExecute moves the chain on through queueSaveMultiData.
	 */
	class MultiCrmSaveContactTask extends
			AsyncTask<Void, String, Void> {
		Activity activity;

		public MultiCrmSaveContactTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				String stage = String.format("%s to %s",
						getString(R.string.contact_saving),
						multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);

				Log.d("EditBaseActivity",
						"MultiCrmSaveContactTask; doInBackground " + stage, 1);

				publishProgress(stage);

				boolean res = sendToCrm();
				// The index is not changed while this task runs, since the chain only moves on
				// from onPostExecute.
				arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave] = res;
				if (!res) {
					multiCrmError[currentItemMultiCrmForSave] = ErrorLog.get();
				}
				ErrorLog.Clear();

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"MultiCrmSaveContactTask; doInBackground " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateProgress(false, "");

			queueSaveMultiData();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String stage = values[0];
			Log.d("EditBaseActivity",
					"MultiCrmSaveContactTask; onProgressUpdate " + stage, 1);
			updateProgress(true, stage);
		}
	}
}
