package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J28 settings screen from the main menu, and what it opens: J29 about, J25 test connection
 * (no CRM set up yet), the vCard settings (a Pro option, open in this multi-CRM "Pro" build) and
 * J35 logs by e-mail.
 */
public class SettingsTest extends AppJobs {

    @Test
    public void settingsScreenOpensAboutTestConnectionProOptionsAndLogMail() throws Exception {
        MainBaseCrmActivity main = startMain(false);
        PreferencesActivity prefs = settings(main);

        tapPref(prefs, R.string.prefs_show_about_key);
        AboutActivity about = next(prefs, AboutActivity.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(String.format(app.getString(R.string.about_version), version),
                ((TextView) about.findViewById(R.id.vetsionTitle)).getText().toString());

        tapPref(prefs, R.string.prefs_show_test_connect_ocr_key);
        TestConnectActivity test = next(prefs, TestConnectActivity.class);
        TextView status = test.findViewById(R.id.testConnectStatus);
        waitUntil("test result", () -> app.getString(R.string.crm_not_configured).equals(status.getText().toString()));

        tapPref(prefs, R.string.prefs_vcf_setting_key);
        assertEquals(VcardDataActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        tapPref(prefs, R.string.prefs_log_send_email_key);
        Intent mail = shadowOf(prefs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);   // in a chooser
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(email));
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull("today's log in the archive", z.stream().filter(e -> e.getName().endsWith(".log")).findFirst().orElse(null));
        }
    }
}
