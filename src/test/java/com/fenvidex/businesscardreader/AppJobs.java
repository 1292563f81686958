package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.fenvidex.businesscardreader.billing.Billing;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app-job tests (J8, J25..J37): the launcher past the first-run intro, started screens. */
abstract class AppJobs extends AppTestBase {
    /**
     * Set by startMain(). The tests pause and resume it so the launcher runs its resume work
     * again.
     */
    protected ActivityController<MainBaseCrmActivity> mainController;

    /**
     * Starts the launcher and drives the intro as a user does: Next, the account chooser (the phone has
     * a second Google account) with the first account, then "Skip" on the CRM list.
     */
    protected MainBaseCrmActivity startMain() throws Exception {
        return startMain(true);
    }

    /**
     * With one account only, the intro takes it without the chooser and registers nobody at the
     * account server: the credits then come from the Cognito sync alone.
     */
    protected MainBaseCrmActivity startMain(boolean twoAccounts) throws Exception {
        // This account is added on top of the one AppTestBase registers. With two Google accounts
        // the intro shows its chooser, and the neutral button below then takes an account from it.
        if (twoAccounts) shadowOf(AccountManager.get(app)).addAccount(new Account("second" + email, "com.google"));
        // The feature is set, so the "camera without autofocus" notice that CrmFlow.start() has to
        // dismiss is not expected here, and the latest dialog after Next is the account chooser.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        mainController = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        MainBaseCrmActivity main = mainController.get();
        // Lets the launcher's posted work run, so it has started the intro before next() looks for
        // it.
        idle();
        Activity intro = next(main, IntroActivity.class);
        CrmFlow.findByText(intro.getWindow().getDecorView(), intro.getString(R.string.next)).performClick();
        idle();
        if (twoAccounts) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The intro starts the CRM list only after its account step ends. One idle() is not enough
        // for that, so waitUntil keeps pumping the main looper.
        waitUntil("account registered", () -> shadowOf(intro).peekNextStartedActivity() != null);
        Activity crms = next(intro, MultiLogActivity.class);
        // next() built the intro with its own controller, so only that controller can pause, stop
        // and destroy it.
        CrmFlow.controller(intro).pause().stop().destroy();
        crms.findViewById(R.id.btnSkip).performClick();
        idle();
        // The intro's RESULT_OK is handed to the launcher by hand, because the activities were
        // built separately. The pause/resume afterwards lets the launcher act on the result.
        shadowOf(main).receiveResult(new Intent(main, IntroActivity.class), Activity.RESULT_OK, null);
        mainController.pause().resume();
        idle();
        return main;
    }

    /**
     * A new process of the app on the same phone (its files and preferences kept): the statics as a
     * new process has them (CrmFlow.resetApp(), CrmData's context, the throttles and counters), then
     * the Application's onCreate.
     */
    protected static void freshProcess() throws Exception {
        // CrmData keeps its singleton in a private static "instance". Clearing it makes the next
        // use build it anew.
        java.lang.reflect.Field crmData = CrmData.class.getDeclaredField("instance");
        crmData.setAccessible(true);
        crmData.set(null, null);
        // Zeroing these times lifts the throttles, so the downloads timed by them run again at the
        // next start.
        GlobalVariables.timeLastDownloadSettingsMsec = GlobalVariables.timeStartDownloadSettingsMsec = 0;
        GlobalVariables.timeLastDownloadReklMsec = GlobalVariables.timeStartDownloadReklMsec = GlobalVariables.lastTimeSyncSucc = 0;
        GlobalVariables.countAccessWithoutSync = GlobalVariables.countRecgnToday = GlobalVariables.countFullContactRequestToday = 0;
        GlobalVariables.isFirstReadShPref = true;
        CrmFlow.resetApp();
        // Sets the credit counts to -1, which marks them as not yet synced. The tests wait for
        // getTotalCount() >= 0 to know the sync ran. This must follow resetApp(), which builds a
        // new Billing.
        Billing.countsToMinusOne();
        // Runs last so onCreate sees the cleared statics. Anything onCreate reads, such as the
        // installer, must be set before this call.
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
    }

    /** The main screen's menu: Settings. */
    protected static PreferencesActivity settings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return next(main, PreferencesActivity.class);
    }

    /** Main menu -> Settings -> a tap on the check box with this key, when it is not yet as wanted. */
    protected static void setCheckBox(Activity main, int keyRes, boolean on) {
        PreferencesActivity prefs = settings(main);
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(prefs.getString(keyRes));
        ListView rows = prefs.getListView();
        // The tap goes through the list row, so the preference's own click handling runs. Tapping
        // only when the state differs makes repeated calls harmless.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == box && box.isChecked() != on) rows.performItemClick(null, i, i);
        }
        // Fails when no row held the box or when the tap did not change it.
        assertEquals(on, box.isChecked());
    }

    /** A tap on the settings item with this key. */
    protected static void tapPref(PreferencesActivity prefs, int keyRes) {
        Preference p = prefs.findPreference(prefs.getString(keyRes));
        assertNotNull(prefs.getString(keyRes), p);
        // Only the preference's click listener runs, not the list row, so the preference must have
        // a listener.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    /** The served settings file (this JVM's stand-in copy) with one value replaced, before the app loads it. */
    protected static void servedSettings(String from, String to) throws Exception {
        Path f = StandIns.WEB_DATA.resolve("files/bcr/sets/bcr_multicrm_sets");
        String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        // The value to replace must be in the file. Otherwise the replace would silently change
        // nothing and the test would run on the unchanged settings.
        assertTrue(from, s.contains(from));
        Files.write(f, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The account's credit record at the Cognito Sync stand-in (dataset "multicrm"), as another
     * phone of the same Google account would have left it: key -> value.
     */
    protected static void cognitoRecord(String email, String... keyValues) throws Exception {
        // The id is derived from the e-mail alone, so the app's sync for that account finds this
        // record. The hash's absolute value is padded to 12 digits, e.g. 42 gives
        // ...-000000000042. BillingAmazonTest builds the same id.
        String id = "us-east-1:00000000-0000-0000-0000-" + String.format("%012d", Math.abs(email.hashCode()));
        Path ids = StandIns.WEB_DATA.resolve("cognito/identities.properties");
        Files.createDirectories(ids.getParent());
        Properties p = new Properties();
        // Identities already in the file are kept, so records of several accounts can sit side by
        // side.
        if (Files.exists(ids)) try (InputStream in = Files.newInputStream(ids)) { p.load(in); }
        p.setProperty(id, "us-east-1: " + email);
        try (java.io.OutputStream out = Files.newOutputStream(ids)) { p.store(out, null); }
        StringBuilder recs = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // One record per key/value pair, with every value written as a string. An odd number
            // of arguments fails on the missing value.
            recs.append(i > 0 ? "," : "").append(String.format("\"%s\":{\"Value\":\"%s\",\"SyncCount\":1,\"LastModifiedDate\":1.0,"
                    + "\"LastModifiedBy\":\"%s\",\"DeviceLastModifiedDate\":1.0}", keyValues[i], keyValues[i + 1], id));
        }
        // The dataset file sits under the id with ':' turned into '_'. BillingAmazonTest reads the
        // same path.
        Path ds = StandIns.WEB_DATA.resolve("cognito/sync/" + id.replace(':', '_') + "/multicrm.json");
        Files.createDirectories(ds.getParent());
        Files.write(ds, String.format("{\"CreationDate\":1.0,\"LastModifiedDate\":1.0,\"LastModifiedBy\":\"%s\",\"SyncCount\":1,"
                + "\"Records\":{%s}}", id, recs).getBytes(StandardCharsets.UTF_8));
    }

    /** The account server's record of a user: used, total, billing. */
    protected static String ocrUser(String email) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(StandIns.OCR_DATA.resolve("users.properties"))) {
            p.load(in);
        }
        // Null when the server has no record for this e-mail.
        return p.getProperty(email);
    }

    /** The activity `from` started last, which must be of class `cls`, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        return CrmFlow.next(from, cls);
    }
}
