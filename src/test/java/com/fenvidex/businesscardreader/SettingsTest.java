/*
 * Opens settings from a main screen connected to a CRM and taps the preferences one by one,
 * reading each started activity through next or the shadow. Test connection runs twice: first at
 * the configured address, where both the server and the CRM report success, then after loc_ip0
 * points at a port nothing listens on, where the server reports an error. The vCard entry must
 * open VcardDataActivity. The log mail must come as an ACTION_SENDTO inside a chooser, with the
 * account's email in its text and a zip attachment holding a .log entry.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.zip.ZipFile;

import static com.fenvidex.businesscardreader.CrmFlow.account;
import static com.fenvidex.businesscardreader.CrmFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J28 settings screen from the main menu, and what it opens: J29 about, J25 test connection
 * (the recognition server, also at a closed port, and the CRM), the vCard settings (a Pro option,
 * open in this multi-CRM "Pro" build) and J35 logs by e-mail.
 */
public class SettingsTest extends AppJobs {

    @Test
    public void settingsScreenOpensAboutTestConnectionProOptionsAndLogMail() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("sugarcrm", CrmPrefsTest.URL, account("sugarcrm.user"), account("sugarcrm.password"), "", true);
        PreferencesActivity prefs = settings(main);

        tapPref(prefs, R.string.prefs_show_about_key);
        AboutActivity about = next(prefs, AboutActivity.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The expected text is built from the package's versionName, so the check follows any
        // build version.
        assertEquals(String.format(app.getString(R.string.about_version), version),
                ((TextView) about.findViewById(R.id.vetsionTitle)).getText().toString());

        tapPref(prefs, R.string.prefs_show_test_connect_ocr_key);
        TestConnectActivity test = next(prefs, TestConnectActivity.class);
        // The progress view is hidden only once the tests end, so polling on it waits for both
        // results.
        waitUntil("both tests", () -> !test.findViewById(R.id.testConnectProgress).isShown());
        assertEquals(app.getString(R.string.test_connect_server_ok), text(test, R.id.testConnectServerStatus));
        assertEquals(app.getString(R.string.prefs_crm_test_success_msg), text(test, R.id.testConnectStatus));
        // The OCR server listens on 7001, so the address at 7002 gets a refused connection.
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:7002");          // the server address of the settings at a closed port
        tapPref(prefs, R.string.prefs_show_test_connect_ocr_key);
        TestConnectActivity failed = next(prefs, TestConnectActivity.class);
        // Only the server status is awaited, because the CRM result is not checked on this second
        // run.
        waitUntil("server test result", () -> !text(failed, R.id.testConnectServerStatus).isEmpty());
        assertEquals(app.getString(R.string.test_connect_server_error), text(failed, R.id.testConnectServerStatus));

        tapPref(prefs, R.string.prefs_vcf_setting_key);
        assertEquals(VcardDataActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        tapPref(prefs, R.string.prefs_log_send_email_key);
        // The chooser wraps the real mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(prefs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);   // in a chooser
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(email));
        // The attachment is a file URI, read here as a zip; any entry whose name ends in .log
        // passes.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull("today's log in the archive", z.stream().filter(e -> e.getName().endsWith(".log")).findFirst().orElse(null));
        }
    }
}
