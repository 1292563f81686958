/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field, starts crash reporting and analytics, subscribes to messaging topics, and fills
 * GlobalVariables with version, bucket and mode values. It then seeds default preferences and
 * creates the CRM data, billing and database objects before loading the GoogleHelper sets. Most
 * optional steps sit in their own try/catch, so a failure is logged and the later steps still run.
 * getAppContext gives the stored context to code without its own Context, and getDefaultTracker
 * lazily builds one shared analytics tracker.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.businesscardreader.billing.Billing;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BaseBusinessCardReaderApplication extends MultiDexApplication {
    /**
     * Number of days passed to Log.clearOldLogs at startup.
     */
    private static final int LOG_DAYS_STORAGE = 20;
    private static final String LOG_TAG = "BCRApplication";
    /**
     * Set in onCreate, so getAppContext returns null until onCreate has run.
     */
    private static Context context;
    /**
     * Static and created lazily, so every caller of getDefaultTracker gets the same tracker.
     */
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();


        // Must run before crPrefKeysAvbRecognize, which reads this static field rather than this.
        context = getApplicationContext();

        Fabric.with(this, new Answers(), new Crashlytics());
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Digits")
                .putSuccess(true));

        try {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            FirebaseMessaging.getInstance().subscribeToTopic("BCR");
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; FirebaseMessaging E - " + e.getMessage());
        }
        try {
            // An empty or null installer name skips the assignment, so isAmazonApk keeps whatever
            // value it already had.
            String installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
            if (!TextUtils.isEmpty(installer)) {
                GlobalVariables.isAmazonApk = installer.startsWith("com.amazon");
                Log.d(LOG_TAG, "onCreate getInstallerPackageName " + installer, 3);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate test onAmazon Apk error " + e.getMessage());
        }
        // Example: VERSION_CODE 124 from an installer starting with "com.amazon" gives "124a";
        // otherwise "124g". It must follow the installer check for the suffix to be right.
        GlobalVariables.version = String.format("%s%s", BuildConfig.VERSION_CODE, (GlobalVariables.isAmazonApk) ? "a" : "g");

        // The resource flag only decides the bucket subdirectories below; testMode is then
        // replaced by BuildConfig.DEBUG, so the later checks see the build flag instead.
        GlobalVariables.testMode = getResources().getBoolean(R.bool.test_mode);


        GlobalVariables.encryptPoolId = String.format("%s:%s", Constants.AMAZON_REGION.getName(),
                Utils.ds(getResources().getString(R.string.crm_h2), ""));
        GlobalVariables.bucketName = getResources().getString(R.string.bucket_name);
        GlobalVariables.bucketSubDir = Constants.BUCKET_SUB_DIR;
        GlobalVariables.bucketSubDirImg = Constants.BUCKET_SUB_DIR_IMG;

        if (!GlobalVariables.testMode) {
            // Outside test mode each subdirectory gets the CRM type and a trailing slash appended
            // to the base constant.
            GlobalVariables.bucketSubDir += Crm.getTypeCrmFromSet(this) + "/";
            GlobalVariables.bucketSubDirImg += Crm.getTypeCrmFromSet(this) + "/";
        }

        // From here on testMode follows the build type; with DEBUG false the test file block is
        // skipped.
        GlobalVariables.testMode = BuildConfig.DEBUG;

        if (GlobalVariables.testMode) {
            String fileName = createTestFile("test.jpg");
            // Stores the test file path under "image_uri"; an empty string is saved if the file
            // could not be created.
            Crm.savePrefsByKey(this, "image_uri", fileName);
            Log.d(LOG_TAG, "onCreate test img file " + fileName, 3);
        }

        Log.d(LOG_TAG, String.format("============ %s (%s) %s============", GlobalVariables.bucketName, BuildConfig.VERSION_CODE, GlobalVariables.bucketSubDir), 3);

        try {
            Log.clearOldLogs(LOG_DAYS_STORAGE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E0 - " + e.getMessage());
        }

        try {
            // With readAgain true, defaults from the XML are applied to any preference that has no
            // value yet; existing values are not overwritten.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate E1 - " + e.getMessage());
        }

        try {
            // "1" is the fallback when the key is unset, so an unset key or a stored "1" both get
            // replaced by the first account name.
            if (PreferenceUtils.getStringValue(this, getString(R.string.prefs_contact_account_key), "1").equals("1")) {
                PreferenceUtils.setStringValue(this, getString(R.string.prefs_contact_account_key), Utils.getFirstAccountName(this));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E2 - " + e.getMessage());
        }
        try {
            // The returned value is discarded.
            PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E3 - " + e.getMessage());
        }

        // The new instance is not kept; the later calls go through CrmData's static methods, so
        // this must come before isDebugMode and setDfaultCurrentCrm.
        new CrmData(this, getResources().getBoolean(R.bool.isMultiCrm));

        if (CrmData.isDebugMode()) {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic("debug");
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate; FirebaseMessaging debug E - " + e.getMessage());
            }
        }
        // Runs after CrmData setup and before billing and database setup.
        crPrefKeysAvbRecognize();
        String flurryKey = getString(R.string.flurry_key);
        if (!TextUtils.isEmpty(flurryKey)) {
            android.util.Log.d(LOG_TAG, "flurryKey - is set");
            try {
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .build(this, flurryKey);
            } catch (Exception e) {
                Log.e(LOG_TAG, "FlurryAgent; E3 - " + e.getMessage());
            }
        } else {
            android.util.Log.e(LOG_TAG, "flurryKey - is empty, need to add flurry_key value to non_localized_strings.xml");
        }
        Log.d(LOG_TAG, "onCreate Billing.getBillingPtr() == null - " + (Billing.getBillingPtr() == null), 3);
        // Billing is created only when no instance exists yet.
        if (Billing.getBillingPtr() == null) {
            new Billing(this);
        }

        DB database = new DB(this);
        // Must be initialized before the testDB queries below.
        DBManager.initializeInstance(database);
        if (Utils.isDebugMode(this)) {
            Log.d(LOG_TAG, "onCreate tbl log:" + DBManager.testDB("select * from log;"));
            Log.d(LOG_TAG, "onCreate tbl crm:" + DBManager.testDB("select * from crm;"));
        }

        if (!CrmData.setDfaultCurrentCrm()) {
            Log.e(LOG_TAG, "onCreate setDfaultCurrentCrm Error");
        }


        if (GoogleHelper.getInstance() != null) {
            if (CrmData.isCognitoIgnore() && CrmData.isDebugMode()) {
                // With Cognito ignored in debug mode, sets come from the bundled raw js resource,
                // written to a file and loaded from it.
                String filePath = Utils.getReklamaFilePath("set_js");
                boolean saveJSonSets = Utils.saveTxtDataToFile(context, filePath, Utils.getDataFromRawResource(context, R.raw.js));
                if (saveJSonSets) {
                    GoogleHelper.getInstance().saveJSetsFromAmazonFile(filePath, 0);
                }
            }
            // Sets stored in shared preferences are applied before loadSets reads the sets.
            Utils.loadGoogleHelperSetsFromShPref(this);
            try {
                GoogleHelper.getInstance().loadSets();
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate read sets errorl - " + e.getMessage());
            }
        }
    }


    /**
     * Each key is written only when absent, so values already in the "Prefs" file, even false or
     * empty ones, survive restarts.
     */
    private void crPrefKeysAvbRecognize() {
        Log.d(LOG_TAG, "crPrefKeysAvbRecognize", 1);
        if (!context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("abby_access")) {
            Crm.savePrefsByKey(context, "abby_access", true);
        }
        if (!context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("avb_access")) {
            Crm.savePrefsByKey(context, "avb_access", false);
        }
        if (!context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("avb_conn_timeout")) {
            Crm.savePrefsByKey(context, "avb_conn_timeout", "10000");
        }
        if (!context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("avb_recogn_delay")) {
            Crm.savePrefsByKey(context, "avb_recogn_delay", "11");
        }
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Returns the file's absolute path, or "" if an IOException occurs. An existing file is reused
     * unchanged; a new one gets 100 lines of "0123456789\n", which is 1,100 bytes of text despite
     * the .jpg name.
     */
    public String createTestFile(String filename) {
        Log.d(LOG_TAG, "createTestFile " + filename, 3);
        String imageUri = "";
        String path = Utils.createDirectoriesIfNeeded() + "/" + filename;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
                FileWriter fileWritter = new FileWriter(file, true);
                for (int i = 0; i < 100; i++) {
                    fileWritter.write("0123456789\n");
                }
                fileWritter.flush();
                fileWritter.close();
            }
            imageUri = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(LOG_TAG, "onCreate debug mode error cr file " + e.getMessage());
        }
        return imageUri;
    }


    @Override
    public void onTerminate() {
        Log.d(LOG_TAG, "onTerminate()", 3);
        super.onTerminate();
    }

    /**
     * Synchronized so concurrent first calls build only one tracker. The package and CRM type
     * fields are set once at creation, so a later change of CRM type is not reflected in the
     * tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.set("ApplicationPackage", getPackageName());
            mTracker.set("CRMType", Crm.getTypeCrmFromSet(this));
        }
        return mTracker;
    }
}
