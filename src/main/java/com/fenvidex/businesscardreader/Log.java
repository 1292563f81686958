/*
 * Static logging helper that sends each message to logcat and, when allowed, appends it to a
 * per-day file in a fixed folder on external storage. Error messages also go to Crashlytics.
 * zipFiles first writes a fresh device-info report, then zips every file in the log folder
 * together with that report. The archive is then attached to an email chooser or handed to a
 * transfer call whose listener only logs progress. Static flags are shared by all callers: isLog
 * gates all output, curLogLevel filters the leveled overloads, isStorageLogOnSdCard gates file
 * writes, and isStopedRecording pauses file writes while an archive is built.
 */
package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.crashlytics.android.Crashlytics;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {
    /**
     * Prefixed to every logcat tag, so a tag "Log" is printed as "BusinessCardReader->Log".
     */
    public static final String LOG_TAG = "BusinessCardReader->";

    /**
     * Appended directly to the external storage root path; the slashes at both ends let a file
     * name be concatenated straight after it.
     */
    static final String STORAGE_PATH = "/BusinessCardReader.Mobile/Logs/";
    /**
     * Created on the first upload in sendLogsToAmazon and reused for every later upload.
     */
    private static UploadAmazonListener uploadAmazonListener = null;

    /**
     * When false, messages still reach logcat but nothing is written to the daily file.
     */
    public static boolean isStorageLogOnSdCard = true;
    /**
     * Set to true by zipFiles just before archiving and reset to false before it returns, so
     * StorageOnSdCard writes nothing into files that are being zipped.
     */
    public static boolean isStopedRecording = false;

    public static boolean isLog = true;
    /**
     * The leveled overloads print only when logLevel <= curLogLevel; with the default 10, levels 1
     * to 10 pass and 11 is dropped. The unleveled overloads ignore this value.
     */
    public static int curLogLevel = 10;
    /**
     * With curLogLevel 10, a call with logLevel 9 passes, and its file line carries the header
     * "d:" + h.
     */
    public static void d(String h, String s, int logLevel) {
        if (isLog && (logLevel <= curLogLevel)) {
            // The logcat text gets its own time prefix; StorageOnSdCard stamps the file line
            // separately.
            android.util.Log.d(LOG_TAG + h, "["+ getTime() + "] " + s);
            StorageOnSdCard("d:" + h, s);
        }
    }
    /**
     * Unleveled variant: only isLog is checked.
     */
    public static void d(String h, String s) {
        if (isLog) {
            android.util.Log.d(LOG_TAG + h, "["+ getTime() + "] " + s);
            StorageOnSdCard("d:" + h, s);
        }
    }
    /**
     * Same as the leveled debug call, but the pair "h s" is also recorded with Crashlytics.
     */
    public static void e(String h, String s, int logLevel) {
        if (isLog && (logLevel <= curLogLevel)) {
            android.util.Log.e(LOG_TAG + h, "["+ getTime() + "] " + s);
            StorageOnSdCard("e:" + h, s);

            // Any exception from Crashlytics is swallowed, so a logging call never fails because
            // of it.
            try {
                Crashlytics.getInstance();
                Crashlytics.log(String.format("%s %s", h, s));
            } catch (Exception e) {
                // do nothing
            }
        }
    }
    /**
     * Unleveled error variant; it also records to Crashlytics.
     */
    public static void e(String h, String s) {
        if (isLog) {
            android.util.Log.e(LOG_TAG + h, "["+ getTime() + "] " + s);
            StorageOnSdCard("e:" + h, s);

            try {
                Crashlytics.getInstance();
                Crashlytics.log(String.format("%s %s", h, s));
            } catch (Exception e) {
                // do nothing
            }
        }
    }
    /**
     * Leveled info variant; the file line uses the "i:" header.
     */
    public static void i(String h, String s, int logLevel) {
        if (isLog && (logLevel <= curLogLevel)) {
            android.util.Log.i(LOG_TAG + h, "["+ getTime() + "] " +  s);
            StorageOnSdCard("i:" + h, s);
        }
    }
    /**
     * Unleveled info variant.
     */
    public static void i(String h, String s) {
        if (isLog) {
            android.util.Log.i(LOG_TAG + h, "["+ getTime() + "] " +  s);
            StorageOnSdCard("i:" + h, s);
        }
    }

    /**
     * Four-digit year, month and day joined by underscores. All messages from one calendar day
     * therefore share one file name. Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String getDate(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        return df.format(c.getTime());
    }

    /**
     * 24-hour time with milliseconds, such as "14:05:09.123". A new formatter is built on each
     * call, so no instance is shared between threads.
     */
    public static String getTime(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return df.format(c.getTime());
    }

    /**
     * Appends one line "[time] h->s" to today's file. On API 23 and above, the call returns
     * silently when write-storage permission is not granted. A null application context skips the
     * permission check, and the write is attempted anyway.
     */
    public static void StorageOnSdCard(String h, String s) {
        if (isStorageLogOnSdCard && (!isStopedRecording)) {

            Context context = BaseBusinessCardReaderApplication.getAppContext();
            // Runtime permissions exist only from Marshmallow; on older versions the write goes
            // ahead without a check.
            if ((context != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }

            try {
                // The folder path and the file path are both built from the external storage root.
                // The file name is the day stamp plus ".log".
                String path = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
                String filePath = path + Log.getDate() + ".log";
                File file_path = new File(path);
                File file_filePath = new File(filePath);
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // FileWriter below throws an IOException, which the catch handles.
                if (!file_path.exists()) {
                    file_path.mkdirs();
                }
                if (!file_filePath.exists()) {
                    file_filePath.createNewFile();
                }
                // Append mode adds one line per call instead of replacing the day's content. The
                // writer is opened and closed for each message.
                FileWriter fw = new FileWriter(file_filePath, true);
                fw.write("["+ Log.getTime() + "] " + h + "->" + s + "\n");
                fw.flush();
                fw.close();
            } catch (IOException e) {
                android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] " + h + "->" + s);
                android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] StorageOnSdCard E2: " + e.getMessage());
            }
        }
    }

    /**
     * The archive name is the day stamp plus ".zip.doc". No email is started when zipFiles returns
     * an empty string.
     */
    public static void sendLogsByEmail(Context context) {
        String zipresult;
        String curDate = Log.getDate();
        String archName = curDate + ".zip.doc";
        zipresult = zipFiles(context, archName, true);

        if(!TextUtils.isEmpty(zipresult)) {
            Log.sendMail(zipresult, context);
        }
    }

    public static void sendSuggestionsByEmail(Context context, String address, String subj, String body) {
        Log.sendMail(context, address, subj, body);
    }

    /**
     * The archive name joins the current epoch milliseconds, the app version, sname and the stored
     * "part_idpool" value with underscores, then adds ".zip". The success message below logs only
     * that the transfer call returned; later progress arrives through the listener.
     */
    public static void sendLogsToAmazon (Context context, String sname){
        String zipresult;
        Calendar cal = Calendar.getInstance();
        String idpool = Crm.getPrefsByKey(context, "part_idpool");
        String curDate = String.format("%d_%s_%s_%s.zip", cal.getTimeInMillis(), GlobalVariables.version, sname, idpool);
        zipresult = zipFiles(context, curDate, true);

        if(!TextUtils.isEmpty(zipresult)) {
            // The sub-folder constant and the archive's full path are joined with a single space,
            // and the result is passed to doTransfer as one string.
            String id_sub_file = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, zipresult);
            try {
                if (uploadAmazonListener == null) {
                    uploadAmazonListener = new UploadAmazonListener();
                }
                GoogleHelper.getInstance().doTransfer(id_sub_file, uploadAmazonListener, null);
                Log.d( "BusinessCardReader->", "startAmazonTransfer log beg succ!", 1);
            } catch (Exception e) {
                Log.e( "BusinessCardReader->", "startAmazonTransfer log error "+ e.getMessage(), 1);

            }
        } else {
            Log.e( "BusinessCardReader->", "startAmazonTransfer empty zip-file",1);
        }
    }

    // ***************************************************************************
    private static String zipFiles(Context context, String curDate, boolean bShowError) {
        // Returns the full path of the new archive. It returns "" when the log folder is missing
        // or empty, or when archiving fails; failures are logged and, if bShowError is set, shown
        // as a long toast.
        String[] _files = null;
        String zipFile = "";
        String path;
        try {
            // The device report is rewritten first, so the copy added to the archive is current.
            StorageOnSdCardDeviceInfo(context);
            path = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            File f = new File(path);
            if (f.isDirectory()) {
                // list() gives bare names, so the loop makes each one an absolute path. Earlier
                // archives left in the folder are listed and zipped along with the logs.
                _files = f.list();
                // An empty folder yields "", so callers send nothing.
                if (_files.length < 1)
                    return "";
                for (int i = 0; i < _files.length; i++)
                    _files[i] = path + _files[i];
                // the device info is kept in the app's own folder and only zipped with the logs
                _files = Arrays.copyOf(_files, _files.length + 1);
                _files[_files.length - 1] = context.getFilesDir().getPath() + "/device_info.txt";
            }
            // _files stays null when the path is not a directory; the archive step is then skipped
            // and "" is returned.
            if (_files != null) {
                String zipName = path + curDate;
                File file_path = new File(path);
                File file_zipFile = new File(zipName);
                if (!file_path.exists())
                    file_path.mkdirs();
                // Any earlier file with the same archive name is removed before the new archive is
                // written.
                if (file_zipFile.exists())
                    file_zipFile.delete();

                Archive arch = new Archive(_files, zipName);
                // File writes are paused from here on. Log calls made during zipping still reach
                // logcat.
                isStopedRecording = true;
                try {
                    try {
                        arch.zip();
                        // zipFile is set only after zip() completes without throwing, so a failed
                        // archive never returns a path.
                        zipFile = zipName;
                    } catch (IOException e) {
                        android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] archive.zip() E: " + e.getMessage());
                        if (bShowError) {
                            // The toast shows the localized message and then the raw message in
                            // parentheses. Both callers pass true.
                            Toast toast = Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (Exception e) {
                        android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] archive.zip() E: " + e.getMessage());
                        if (bShowError) {
                            Toast toast = Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] sendMail E: " + e.getMessage());
                    if (bShowError) {
                        Toast toast = Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] sendMail E1: " + e.getMessage());
            if (bShowError) {
                Toast toast = Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Resets the flag on every path that gets past the outer try, so file logging resumes.
        isStopedRecording = false;
        return zipFile;
    }

    //*******************************************************************************
    public static void sendMail(String archive, Context context) {
        // ACTION_SENDTO with a "mailto:" URI limits the chooser to email apps. The subject comes
        // from string resources.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));
        String ident = "", id = "", em = "";

        // The identity lookups are optional; if either throws, id and em keep their empty
        // defaults.
        try {
            id = AmazonUtil.getIdentityId(context);
            em = GoogleHelper.getEmailAccount();
        } catch (Exception e) {
        }

        // bIdenty becomes true only when the email or the ID is non-empty. If both are empty, the
        // identity block is left out of the message, even when it holds a CRM line.
        boolean bIdenty = false;
        ident = context.getResources().getString(R.string.log_email_message_identy);
        if (!TextUtils.isEmpty(em)){
            bIdenty = true;
            ident += "Account for sync credits : "+ em + "\n";
        }
        if (!TextUtils.isEmpty(id)){
            bIdenty = true;
            ident += "ID : "+ id + "\n";
        }
        String tpCrm = Crm.getTypeCrmFromSet(context);
        if (!TextUtils.isEmpty(tpCrm)){
            ident += "CRM : "+ tpCrm + "\n";
        }
        String msg = context.getResources().getString(R.string.log_email_message);
        if (bIdenty)
             msg += ident;
        i.putExtra(Intent.EXTRA_TEXT,  msg);
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + archive));
        context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.log_send_email_msg)));
    }


    /**
     * Sends a plain-text message with no attachment; the chooser title comes from the same
     * resource as for log mail.
     */
    public static void sendMail(Context context, String addressTo, String subj, String body) {

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {addressTo});
        i.putExtra(Intent.EXTRA_SUBJECT, subj);
        i.putExtra(Intent.EXTRA_TEXT,  body);
        context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.log_send_email_msg)));
    }

    /**
     * Checks only today's file. It returns false both when the file is absent and when the check
     * throws.
     */
    public static Boolean isLogFileExist() {
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            String filePath = path + Log.getDate() + ".log";
            File file_filePath = new File(filePath);
            if (file_filePath.exists()) {
                return true;
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG + "Log", "["+ Log.getTime() + "] StorageOnSdCard E1: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns "" when the lookup throws; the value found is logged at level 10.
     */
    private static String getWiFiMac(Context context) {
        String macAddr = "";

        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddr = wifiInf.getMacAddress();
            i(LOG_TAG, "getWiFiMac; macAddr = "+macAddr, 10);

        } catch (Exception e) {
            e(LOG_TAG, "getWiFiMac; E: "+ e.getMessage(), 1);
            macAddr = "";
        }
        return macAddr;
    }

    /**
     * Builds a multi-line report, with each entry written as "\nKEY - value". If any step in the
     * outer try throws, the entries added so far are still logged and returned.
     */
    @SuppressLint("NewApi")
    public static String logPhoneInfo (Context context) {

        StringBuilder info = new StringBuilder();
        try {
            info.append("\nBUILD_VERSION - "+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            info.append("\nCRM_TYPE - "+ Crm.getTypeCrmFromSet(context));
            info.append("\nOS_NAME - "+ System.getProperty("os.name"));
            info.append("\nOS_VERSION - "+ System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");

            try {
                // If the Google Play services package lookup throws, for example because it is not
                // installed, the line is simply left out.
                int v = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                info.append("\nPLAY_SERVICE_V - "+ v);
            } catch (Exception e) { /* ignore */ }
            //Android Version
            info.append("\nSDK - "+ android.os.Build.VERSION.SDK_INT);
            info.append("\nRELEASE - "+ Build.VERSION.RELEASE);
            info.append("\nMANUFACTURER - "+ Build.MANUFACTURER);
            info.append("\nDEVICE - "+ Build.DEVICE);
            info.append("\nMODEL - "+ Build.MODEL);
            info.append("\nPRODUCT - "+ Build.PRODUCT);
            info.append("\nBOARD - "+ Build.BOARD);
            info.append("\nBRAND - "+ Build.BRAND);
            info.append("\nDISPLAY - "+ Build.DISPLAY);
            info.append("\nBOOTLOADER - "+ Build.BOOTLOADER);
            info.append("\nUNKNOWN - "+ Build.UNKNOWN);
            info.append("\nHOST - "+ Build.HOST);
            info.append("\nID - "+ Build.ID);
            info.append("\nTAGS - "+ Build.TAGS);
            info.append("\nTYPE - "+ Build.TYPE);
            info.append("\nUSER - "+ Build.USER);
            //scerrn res
            try {
                int width, height;
                Point size = new Point();
                WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Display.getSize exists from API 13; older versions use the getWidth and
                // getHeight pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);
                    width = size.x;
                    height = size.y;
                } else {
                    Display d = w.getDefaultDisplay();
                     width = d.getWidth();
                    height = d.getHeight();
                }
                info.append("\nSCREEN_RESOLUTION - "+ "width = " + width + " height = " + height);
            } catch (Exception e) {
                e(LOG_TAG, "logPhoneInfo; Can't get SCREEN RESOLUTION - "+ e.getMessage(), 1);
            }
            //END
            PackageManager manager = context.getPackageManager();
            // With no package manager, the report so far is returned and the feature lines are
            // skipped.
            if (manager == null) {
                return info.toString();
            }
            // Agregate all possible Features
            info.append("\nFEATURE_BLUETOOTH - "+ manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            info.append("\nFEATURE_CAMERA - "+ manager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            info.append("\nFEATURE_CAMERA_AUTOFOCUS - "+ manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
            info.append("\nFEATURE_CAMERA_FLASH - "+ manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            info.append("\nFEATURE_LOCATION - "+ manager.hasSystemFeature(PackageManager.FEATURE_LOCATION));
            info.append("\nFEATURE_LOCATION_GPS - "+ manager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
            info.append("\nFEATURE_LOCATION_NETWORK - "+ manager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
            info.append("\nFEATURE_SENSOR_ACCELEROMETER - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
            info.append("\nFEATURE_TELEPHONY - "+ manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            info.append("\nFEATURE_SENSOR_COMPASS - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            info.append("\nFEATURE_SENSOR_LIGHT - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
            info.append("\nFEATURE_SENSOR_PROXIMITY - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));
            // Each block is guarded by an SDK level, so feature constants are queried only on
            // versions where the code expects them.
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                // android:targetSdkVersion="9" required for these features:
                try {
                    // A throw in this group stops the rest of the group but not the report; it is
                    // logged at level 1.
                    info.append("\nFEATURE_CAMERA_FRONT - "+ manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                    info.append("\nFEATURE_SENSOR_BAROMETER - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
                    info.append("\nFEATURE_SENSOR_GYROSCOPE - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));

                    info.append("\nSERIAL - "+ Build.SERIAL);
                } catch (Exception e) {
                    e(LOG_TAG, "logPhoneInfo; E: "+ e.getMessage(), 1);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= 12) {
                info.append("\nFEATURE_USB_HOST - " + manager.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
                info.append("\nFEATURE_USB_ACCESSORY - " + manager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
            }
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                info.append("\nFEATURE_INPUT_METHODS - " + manager.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
            }
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                info.append("\nFEATURE_DEVICE_ADMIN - " + manager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
                info.append("\nFEATURE_SENSOR_STEP_COUNTER - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
                info.append("\nFEATURE_SENSOR_STEP_DETECTOR - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
            }
            if (android.os.Build.VERSION.SDK_INT >= 20) {
                info.append("\nFEATURE_SENSOR_HEART_RATE - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
            }
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                info.append("\nFEATURE_GAMEPAD - "+ manager.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
                info.append("\nFEATURE_MANAGED_USERS - "+ manager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
                info.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
                info.append("\nFEATURE_SENSOR_HEART_RATE_ECG - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
                info.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY - "+ manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));
            }
            // print code version
            info.append("\nReleaze - 124");

            info.append("\nBilling - " + CrmData.getBillingType());
            info.append("\nS3ImgTr - " + Utils.willUploadCardImageS3(context));
            info.append("\nS3VoiceTr - " + Utils.willUploadVoiceNoteS3(context));
            info.append("\nUsRcgn - " + String.format("%d_%d",Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()));
            info.append("\nEmail - " + GoogleHelper.getEmailAccount());
            info.append("\nCorpor - " + Crm.isCorporateUser(context));
            info.append("\nPrevImg - " + Utils.isShowCardImage(context));
            info.append("\nLogged - " + CrmData.isLoggedCurrentCrm());
            info.append("\nCrd - " + Utils.getAbreavituraCredentional(context));
            // The comparison ignores case. For "multicrm" one "Pro" line is added per logged name,
            // and none if the array is null; other CRM types get the lead flag instead.
            if (Crm.getTypeCrmFromSet(context).equalsIgnoreCase("multicrm")) {
                String[] pro = CrmData.getLoggedNameArray(true);
                if (pro != null)
                    for (String x : pro)
                        info.append("\nPro - " + x);
            }
            else {
                info.append("\nLeed - " + Crm.isLeadNeedSave(context));
            }

            SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            // Read from the private "Prefs" file and false when the key is absent.
            info.append("\nRateLater - " + prefs.getBoolean("rateLater", false));

            String snotif = Utils.getPushNotifId(context);
            // The notification line is added only when the stored ID is non-empty.
            if (!TextUtils.isEmpty(snotif))
                info.append("\nNotif=" + snotif);

            info.append("\nSuccCnt - " + Crm.getIntPrefsByKey(context, "countsuccsaved"));

            info.append("\nLanguages - " + PreferenceUtils.getRecognitionLanguages(context, context.getString(R.string.key_recognition_languages_bcr)));

            // The greedy regex removes everything up to the last word character followed by a
            // colon: "ab:cd" becomes "cd", and "a:b:c" becomes "c".
            info.append("\nId - " + AmazonUtil.getIdentityId(context).replaceAll("(^.*\\w\\:)", ""));

            // inst referrer status
            info.append("\nInst referrer - " + Crm.getPrefsByKey(context, "inst_res_ref"));
            // The receiver error line is added only when a stored value exists.
            String res = Crm.getPrefsByKey(context, "inst_res_excpt");
            if (! TextUtils.isEmpty(res))
                info.append("\nInst receiver E - " + res);


        } catch (Exception e) {
            // Uses the unleveled error call, so the failure also reaches the daily file and
            // Crashlytics.
            e(LOG_TAG, "logPhoneInfo; E12: "+ e.getMessage());
        }

        // The whole report goes to logcat only, not to the daily file.
        android.util.Log.d(LOG_TAG, " Device Info: " + info.toString());
        return info.toString();
    }

    /**
     * Overwrites device_info.txt in the app's internal files folder with a new report on each
     * call; append mode is false. A failure is logged to logcat only.
     */
    public static void StorageOnSdCardDeviceInfo(Context context) {
        try {
            String path = context.getFilesDir().getPath() + "/";
            String filePath = path + "device_info" + ".txt";
            File file_path = new File(path);
            File file_filePath = new File(filePath);
            if (!file_path.exists()) {
                file_path.mkdirs();
            }
            if (!file_filePath.exists()) {
                file_filePath.createNewFile();
            }
            FileWriter fw = new FileWriter(file_filePath, false);
            fw.write(logPhoneInfo(context));
            fw.flush();
            fw.close();
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG + "Log", "[" + Log.getTime() + "] StorageOnSdCard E3: " + e.getMessage());
        }
    }

    /**
     * Returns the text after the last dot, so "a.tar.log" gives "log". A name with no dot gives
     * lastIndexOf -1, so the whole name is returned.
     */
    public static String getFileExt(String fileName) {
        return fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }

    // removes files older than the given number of days (by last modified time)
    // and any files that are not *.log
    public static void clearOldLogs(int countOfDaysToKeepLogs) {
        // Every file in the folder is checked. Archives and other files without a ".log" extension
        // are removed whatever their age.
        Date today;
        String[] files;
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            File dir = new File(path);
            if (dir.isDirectory()) {
                today = new Date();
                files = dir.list();
                if (files != null) {

                    // A null listing is skipped. Each name is resolved against the folder before
                    // its age is read.
                    for (int i = 0; i < files.length; i++) {
                        File file = new File(dir, files[i]);
                        if (file.exists()) {
                            // Whole days by integer division: a file modified 36 hours ago gives
                            // 1. With 1 day to keep, 1 > 1 is false and the file stays.
                            int diffInDays = (int)( (today.getTime() - file.lastModified()) / (1000 * 60 * 60 * 24) );
                            String sFileExt = getFileExt(files[i]);

                            if (diffInDays > countOfDaysToKeepLogs || (! sFileExt.equalsIgnoreCase("log") )) {
                                // A deletion is logged at level 9 only when delete() reports
                                // success.
                                if (file.delete())
                                    i(LOG_TAG + "Log", "clearOldLogs(); File deleted - "+file.getName(), 9);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the sweep; it is logged at level 1, and files already removed
            // stay removed.
            e(LOG_TAG, "clearOldLogs; E: "+ e.getMessage(), 1);
        }
    }

    /**
     * Transfer callbacks only write log lines; none of them changes state or notifies the caller.
     */
    public static class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            // Errors are logged at level 1 with the transfer ID.
            e(LOG_TAG, "Error during upload logs: " + id + " " + e.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Progress is logged at level 1, so every progress event appears while curLogLevel is
            // at least 1.
            d(LOG_TAG, "onProgressChanged upload (bytesCurrent) logs: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            d(LOG_TAG, String.format("onStateChanged logs %s", newState), 1);

            // Each case only breaks, so the state shows up only in the log line above.
            switch (newState) {
                case COMPLETED:
                    break;
                case FAILED:
                    break;
                case IN_PROGRESS:
                    break;
                case CANCELED:
                    break;
                default:
            }
        }
    }
}
