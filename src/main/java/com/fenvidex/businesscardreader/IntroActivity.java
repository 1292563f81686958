/*
 * Runs the first-run intro: Next warns once about a camera without autofocus, requests missing
 * runtime permissions, then picks an account, either automatically or through a dialog. A
 * dialog-chosen email is registered with the server through an OCRServerManager socket request.
 * The reply comes back as a broadcast, handled only between onStart and onStop and matched to the
 * manager's active request id. Based on the reply's billing field or error code, the helper is
 * initialised, with a billing sync in the fallback path, and startNextActivity opens the matching
 * next screen. isSocketRequestRunning blocks Next and duplicate requests while a reply is pending,
 * and the static fields keep selection state across activity instances.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenvidex.businesscardreader.billing.Billing;

import java.util.ArrayList;
import java.util.HashMap;

public class IntroActivity extends BaseActivity {

    private static String LOG_TAG = "IntroActivity";
    /**
     * Static so it outlives this instance; once nextStep sets it, onResume retries account
     * selection while no email is initialised, e.g. after returning from the add-account screen.
     */
    private static boolean isGoogleAccSelLunched = false;
    /**
     * Set before the socket request so the asynchronous reply handler and startOldInitialise know
     * which account to initialise.
     */
    private static String selectedEmail = "";
    private BroadcastReceiver _socketResponseReceiver;
    OCRServerManager oCRServerManager;
    /**
     * Limits the autofocus warning to once per instance; the next Next click goes straight to the
     * permission check.
     */
    private boolean isDlgAboutBadCameraShowed = false;
    /**
     * True from a successful start of the socket request until an OK reply, a final error or the
     * fallback; while true, onNextClick and startSocketRequest do nothing.
     */
    boolean isSocketRequestRunning = false;
    /**
     * Billing sync callback; it only logs the outcome.
     */
    Billing.GetResultSyncListener getResSync;
    /**
     * The permissions actually requested: a prefix of PERMISSIONS_REQUIRED built in onCreate.
     */
    String[] arr_permission;
    private static final int PERMISSION_REQUEST_CODE = 1;    // Id to identify a permission request.

    /**
     * Order matters: onCreate drops the last entry outside multi mode, so READ_PHONE_STATE has to
     * stay last.
     */
    final String[] PERMISSIONS_REQUIRED = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Example: six entries, not multi mode, so the count becomes 5 and READ_PHONE_STATE is
        // never requested.
        int countPermission = PERMISSIONS_REQUIRED.length;

        // the last permission is only requested in multi mode
        if (!CrmData.isMultiMode())
            countPermission--;

        arr_permission = new String[countPermission];

        System.arraycopy(PERMISSIONS_REQUIRED, 0, arr_permission, 0, countPermission);

        setContentView(R.layout.intro);

        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void isSyncSucc(boolean isSucc) {
                Log.d(LOG_TAG, "isSyncSucc " + isSucc, 3);
            }

            @Override
            public void needResync() {
                Log.d(LOG_TAG, "needResync", 3);

            }
        };

        Utils.sendStatistic(mTracker, "Welcome Wizard", "Start Welcome", null, 1L);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);

        // A new receiver each start, paired with the unregister in onStop, so socket replies are
        // handled only while the activity is started; replies broadcast while stopped are not seen
        // here.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };

        registerReceiver(_socketResponseReceiver, new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);

        if (_socketResponseReceiver != null)
            unregisterReceiver(_socketResponseReceiver);
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d(LOG_TAG, "onResume()", 9);

        // Retry selection only after it was launched and while no email is saved, and not during a
        // pending permission request; return skips onUpdate.
        if (isGoogleAccSelLunched && !GoogleHelper.isEmailInitial()) {
            if (!processingRequestPermission)
                selectAndSaveAccount();
            return;
        } else
            onUpdate();
    }

    /**
     * With null accounts, more than one account, or the offerAddGoogleAcc resource set, the dialog
     * is shown and onClickListener handles the choice. With exactly one account and offering
     * disabled, that account is used directly, with no server request. Example: accounts {"a"} and
     * the flag false, so the helper is initialised with "a" and the next screen opens.
     */
    private void selectAndSaveAccount() {
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));

        String[] acc = GoogleHelper.getAllAccounts(this);

        if (acc == null)
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
        else {
            boolean offerAddGoogleAcc = getResources().getBoolean(R.bool.offerAddGoogleAcc);
            if (offerAddGoogleAcc || acc.length != 1) {
                GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
            } else {
                googleHelper.initialGoogleHelper(acc[0]);
                startNextActivity();
            }
        }
    }


    /**
     * Neutral confirms the highlighted account and starts registration, negative abandons the app,
     * positive opens the add-account screen; onResume then shows the dialog again.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Log.d(LOG_TAG, "click dlg select acc IntroActivity " + which);

            GlobalVariables.bGoogleAccSelectShow = false;
            String email = null;

            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    email = GoogleHelper.loadSelectedItemGoogleAccDlg(IntroActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + email);

                    if (!TextUtils.isEmpty(email)) {

                        Log.d(LOG_TAG, "click select " + email);

                        // Makes sure a helper singleton exists, reusing GoogleHelper.getInstance()
                        // when present, because the reply handler and startOldInitialise call
                        // getInstance() on it.
                        if (googleHelper == null) {
                            Log.d(LOG_TAG, "click googleHelper == null");

                            if (GoogleHelper.getInstance() == null) {
                                Log.d(LOG_TAG, "click getInstance == null");

                                googleHelper = new GoogleHelper(IntroActivity.this);
                                if (googleHelper == null) {
                                    Log.e(LOG_TAG, "click select googleHelper = null");
                                    finish();
                                    return;
                                }
                            } else
                                googleHelper = GoogleHelper.getInstance();
                        }

                        Log.d(LOG_TAG, "click initialGoogleHelper");

                        Utils.sendStatistic(mTracker, "Welcome Wizard", "End Welcome", null, 1L);

                        selectedEmail = email;
                        startSocketRequest("anu", email);
                    } else {
                        Log.e(LOG_TAG, "click select but unkn");
                        finish();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    // Cancelling account choice sets the global tear-down flag and closes the
                    // intro.
                    GlobalVariables.needDestroyApk = true;
                    finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.getInstance();
                    GoogleHelper.startAddGoogleAccActivity(IntroActivity.this);
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds the request parameters: the code, a timeout of "3", and for "anu" a newline-separated
     * key=value payload carrying email, key, owner name and new_user=1. An empty email only shows
     * a toast. The running flag is set only when the manager reports that the request started.
     */
    private void startSocketRequest(String codeRequest, String email) {
        Log.d(LOG_TAG, "startSocketRequest " + codeRequest, 3);

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
        } else if (!isSocketRequestRunning) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("code", codeRequest);
            params.put("timeout", "3");

            switch (codeRequest) {
                case "anu":
                    Log.d(LOG_TAG, "startSocketRequest email " + email, 3);
                    String ownerName = Utils.getOwnerName(this);
                    // Falls back to "unkn" so the name field in the payload is never empty.
                    if (TextUtils.isEmpty(ownerName))
                        ownerName = "unkn";
                    params.put("param", String.format("email=%s\nkey=%s\nname=%s\ndescr=Android IntroActivity new User\nnew_user=1", email, "universal_key", ownerName));
                    break;
            }

            oCRServerManager = new OCRServerManager(this, params, null, null);

            if (oCRServerManager.startSocketRequest()) {
                isSocketRequestRunning = true;
                Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
                onUpdate();
            }
        }
    }

    /**
     * Reads the request id, response text, request code and result code from the broadcast.
     * RESULT_OK parses the reply, RESULT_CANCELED tries another attempt, and any other result ends
     * the request and interprets the response text as an error.
     */
    private void handleSocketResponse(@NonNull Intent intent) {

        int socId = intent.getIntExtra("req_id", -1);
        String result = intent.getStringExtra("req_resp");
        String reqCode = intent.getStringExtra("req_code");
        int codeResult = intent.getIntExtra("req_code_result", 0);

        // Replies whose id differs from the manager's active id, such as a late reply to an
        // earlier attempt, are dropped; if the lookup throws, the reply is processed anyway.
        if (oCRServerManager != null) {
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();

                if (socId != actId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actId, socId), 5);
                    return;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }
        }

        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", reqCode, codeResult == Activity.RESULT_OK), 5);

        if (codeResult == Activity.RESULT_OK) {
            switch (reqCode) {

                case "anu":
                    Log.d(LOG_TAG, "ADD_NEW_USER result - " + result, 3);

                    String billing = "";

                    // The reply is parsed as newline-separated key=value lines, and only "billing"
                    // is used. Example: "billing=0\nx=1" gives "0", so startOldInitialise also
                    // syncs billing. Any other value, including a missing field (""), initialises
                    // the helper and advances without a sync.
                    String[] aPairs = result.split("\n");

                    if (aPairs.length > 0) {

                        for (int i = 0; i < aPairs.length; i++) {

                            String[] aFields = aPairs[i].split("=");

                            switch (aFields[0]) {
                                case "billing":
                                    billing = aFields[1];
                                    break;
                            }

                        }

                        if ("0".equalsIgnoreCase(billing))
                            startOldInitialise();
                        else {
                            GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                            startNextActivity();
                        }
                    }

                    break;

                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", reqCode), 5);
            }

            // Cleared after any OK reply so Next works again.
            isSocketRequestRunning = false;
            onUpdate();

        } else if (codeResult == Activity.RESULT_CANCELED) {
            // A cancelled attempt hands over to tryLaunchNextSocketRequest, which may retry or
            // fall back.
            tryLaunchNextSocketRequest();
        } else {

            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", socId, result), 1);

            isSocketRequestRunning = false;
            onUpdate();

            // Results shorter than four characters are treated as error codes: "013" falls back to
            // startOldInitialise and other codes are only logged. Longer text is shown to the user
            // as a toast.
            if (!TextUtils.isEmpty(result)) {
                //Handle send Errors
                if (result.length() < 4) {
                    switch (result) {
                        case "013":
                            startOldInitialise();
                            break;

                        default:
                            Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code - (%s)", result), 1);
                            break;
                    }
                } else {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Asks the manager for another attempt. When none is started, it drops the manager, clears the
     * running flag and falls back to startOldInitialise, so the user still proceeds. It does
     * nothing without a manager.
     */
    public void tryLaunchNextSocketRequest() {

        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

        if (oCRServerManager == null)
            return;

        if (!oCRServerManager.nextSocketRequest()) {
            oCRServerManager = null;
            isSocketRequestRunning = false;
            onUpdate();

            startOldInitialise();
        }
    }


    /**
     * Initialises the singleton helper with selectedEmail, syncs billing for that account with
     * getResSync, then advances; it relies on GoogleHelper.getInstance() being non-null.
     */
    private void startOldInitialise() {
        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
        Billing.getBillingPtr().sync(this, getResSync); //Sync Billing after selected account
        startNextActivity();
    }

    /**
     * OK continues with the same permission check as onNextClick, so the warning never blocks the
     * flow.
     */
    public void showDialogAboutBadCamera() {
        Log.d(LOG_TAG, "showDialogAboutBadCamera");

        isDlgAboutBadCameraShowed = true;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.dlg_msg_camera_without_autofocus);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // check for the required permissions.
                if (checkPermission(IntroActivity.this, arr_permission, PERMISSION_REQUEST_CODE))
                    nextStep();

            }
        });
        alert.show();
    }

    public void startNextActivity() {
        Log.d(LOG_TAG, "startNextActivity " + (googleHelper == null));
        GoogleHelper.getInstance().isNewUser = true; // the account chosen in the intro gets the new user's free credits
        Intent intent;

        // CRM with multi mode opens MultiLogActivity. CRM of type "personal" turns saving to
        // contacts on and image and voice uploads off, stores account info, marks the intro shown
        // and finishes without opening a screen. Any other CRM opens IntroActivity2Crm, and no CRM
        // opens IntroActivity2.
        if (Crm.isSupprtCrm(this)) {
            if (CrmData.isMultiMode())
                intent = new Intent(getApplicationContext(), MultiLogActivity.class);
            else {
                if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {

                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), true);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_card_image_key), false);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_voice_note_key), false);

                    Crm.saveCrmAccountInfo(this, "", "", "x", "", "", false);

                    Crm.savePrefsByKey(IntroActivity.this, "IntroViewShowed", true);
                    this.finish();
                    return;
                }
                intent = new Intent(getApplicationContext(), IntroActivity2Crm.class);
            }
        } else
            intent = new Intent(getApplicationContext(), IntroActivity2.class);

        startActivity(intent);
        this.finish();
    }

    public void onNextClick(View view) {
        Log.d(LOG_TAG, "onNextClick " + (googleHelper == null));

        if (!isSocketRequestRunning) {

            // A failing feature lookup is ignored and treated like a camera with autofocus.
            try {
                // Check that the device supports the auto-focus feature
                boolean hasCameraAutofocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
                if (!hasCameraAutofocus && !isDlgAboutBadCameraShowed) {
                    showDialogAboutBadCamera();
                    return;
                }
            } catch (Exception ignore) {
            }

            // check for the required permissions.
            if (checkPermission(this, arr_permission, PERMISSION_REQUEST_CODE))
                nextStep();
        }
    }

    /**
     * Skips account selection when an email is already initialised; otherwise it marks selection
     * as launched so onResume can retry it.
     */
    private void nextStep() {
        if (GoogleHelper.isEmailInitial()) {
            startNextActivity();
            return;
        }

        isGoogleAccSelLunched = true;

        selectAndSaveAccount();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");
        // A message is built for each denied permission but only logged. The outcome depends only
        // on READ_CONTACTS: if it is missing, the app is flagged for tear-down, a toast shows and
        // the activity finishes. Otherwise the "first_lunch" preference that checkPermission tests
        // is stored, so later checks skip requesting, a helper singleton is ensured, and nextStep
        // continues.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            String message = "";
            int index = 0;

            //Search Deny permission
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    message = String.format(getString(R.string.permissionDenied), permissions[index]);
                    Log.d(LOG_TAG, "onRequestPermissionsResult " + message);
                }

                index++;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                GlobalVariables.needDestroyApk = true;
                message = String.format(getString(R.string.permissionDenied), Manifest.permission.READ_CONTACTS);
                Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                finish();

            } else {
                Crm.savePrefsByKey(this, "first_lunch", "+");

                if(GoogleHelper.getInstance() == null){
                    // The constructor is expected to register the singleton; the field is assigned
                    // only if getInstance returns one afterwards.
                    new GoogleHelper(this);
                    if(GoogleHelper.getInstance() != null)
                        googleHelper = GoogleHelper.getInstance();
                }

                nextStep();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Returns true at once below API 23 or once the "first_lunch" preference is non-empty.
     * Otherwise it collects the ungranted permissions and, if any exist, requests them with the
     * given code and returns false; context must be an Activity for that cast. Example: CAMERA and
     * WRITE_CONTACTS ungranted, so only those two are requested and false is returned.
     */
    public static boolean checkPermission(Context context, String[] PERMISSIONS, int PERMISSION_REQUEST_CODE) {

        Log.d(LOG_TAG, "checkPermission", 1);

        // check for the given permissions.
        boolean isAllPermissionAllow = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && TextUtils.isEmpty(Crm.getPrefsByKey(context, "first_lunch"))) {
            ArrayList<String> listPermissionsNeeded = new ArrayList<>();

            // Checks if a permission is not granted.
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(permission);

            }

            if (!listPermissionsNeeded.isEmpty()) {
                // Turn the array list into a standard array.
                String[] strPermissions = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(strPermissions);

                // Ask permission.
                ActivityCompat.requestPermissions((Activity) context, strPermissions, PERMISSION_REQUEST_CODE);
            } else {
                isAllPermissionAllow = true;
            }
        } else {
            isAllPermissionAllow = true;
        }

        return isAllPermissionAllow;
    }
}
