/*
 * Tests a SugarCRM connection's preferences screen, reached from Settings through the connection
 * list, and the rating prompt that comes with repeated saves. open taps the first list row's
 * settings icon and returns the preferences activity; press clicks a button and waits for the
 * toast or dialog its work ends with, returning that text. The first test shows that a failed
 * connection test keeps the stored password, a passed one closes the screen, Clear wipes the
 * stored login and logs the connection out, and Save writes it back. The second counts three saves
 * to reach the rating dialog and its store link.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static com.fenvidex.businesscardreader.CrmFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25 a connection's CRM preferences from Settings (the connection list in this multi-CRM build):
 * test with a wrong and the right password, clear, save; J37 the rate prompt after the third save.
 */
public class CrmPrefsTest extends AppJobs {
    /**
     * Typed at connect and compared with the value the preferences screen and Crm show afterwards.
     */
    static final String URL = "http://127.0.0.1/sugarcrm";

    @Test
    public void crmPreferencesTestClearAndSave() throws Exception {
        String user = account("sugarcrm.user"), psw = account("sugarcrm.password");
        MainBaseCrmActivity main = CrmFlow.connect("sugarcrm", URL, user, psw, "", true);
        PreferencesActivity prefs = settings(main);
        tapPref(prefs, R.string.prefs_crm_preferences_key);
        MultiLogActivity list = next(prefs, MultiLogActivity.class);

        CrmPreferencesActivity crm = open(list);
        assertEquals(URL, text(crm, R.id.crmUrl));
        assertEquals(user, text(crm, R.id.crmUserName));
        ((EditText) crm.findViewById(R.id.crmPassword)).setText("wrong");
        String shown = press(crm, R.id.TestConnectionBtn);
        assertTrue(shown, shown.contains(crm.getString(R.string.prefs_crm_test_error_msg)));
        // The wrong password was only tested, not stored: the saved password is still the right
        // one.
        assertEquals(psw, Crm.getCrmPassword(app));
        // Dismissed so the next press sees a new dialog or toast, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) crm.findViewById(R.id.crmPassword)).setText(psw);
        assertEquals(crm.getString(R.string.prefs_crm_test_success_msg), press(crm, R.id.TestConnectionBtn));
        // A passed test closes the preferences screen, so the row is opened again below.
        assertTrue(crm.isFinishing());

        crm = open(list);
        crm.findViewById(R.id.ClearBtn).performClick();
        assertEquals("", text(crm, R.id.crmPassword));
        // Concatenated, so one check proves both user name and password are empty.
        assertEquals("", Crm.getCrmUserName(app) + Crm.getCrmPassword(app));
        // Clear also takes the connection out of the logged-in count.
        assertEquals(0, CrmData.getCountLoggedCrm());
        ((EditText) crm.findViewById(R.id.crmUrl)).setText(URL);
        ((EditText) crm.findViewById(R.id.crmUserName)).setText(user);
        ((EditText) crm.findViewById(R.id.crmPassword)).setText(psw);
        assertEquals(crm.getString(R.string.prefs_crm_create_success_msg), press(crm, R.id.SaveBtn));
        // All three stored values must equal the typed ones, compared as one string.
        assertEquals(URL + user + psw, Crm.getCrmUrl(app) + Crm.getCrmUserName(app) + Crm.getCrmPassword(app));
        assertEquals(1, CrmData.getCountLoggedCrm());
    }

    @Test
    public void rateAppPromptAfterTheThirdSave() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("sugarcrm", URL, account("sugarcrm.user"), account("sugarcrm.password"), "", true);
        for (int i = 1; i <= 2; i++) {
            String shown = CrmFlow.save(CrmFlow.openEdit(main, CARD, null));
            assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
            // Each save's dialog is dismissed so the next save's dialog is a new one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        EditBaseCrmActivity edit = CrmFlow.openEdit(main, CARD, null);
        String shown = CrmFlow.save(edit);
        // The third save shows the rating dialog, whose text starts with its title then its
        // message.
        assertTrue(shown, shown.startsWith(main.getString(R.string.billing_rate_title) + "\n" + main.getString(R.string.billing_rate_msg)));
        assertEquals(3, CrmFlow.records("sugarcrm", "Leads").size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the store activity has been started when it is read.
        idle();
        Intent store = shadowOf(edit).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
    }

    /** The connection list's first row: its settings icon opens the connection's CRM preferences. */
    static CrmPreferencesActivity open(MultiLogActivity list) {
        ListView lv = list.findViewById(R.id.listView);
        // The row is built straight from the adapter, and a click on its settings icon opens that
        // connection's preferences.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.setting_log).performClick();
        return next(list, CrmPreferencesActivity.class);
    }

    /** Presses a button whose work ends with a toast or a dialog; returns the toast's text or the dialog's texts. */
    static String press(CrmPreferencesActivity a, int button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        // Ends when the toast count grows or a dialog other than the one before becomes the
        // latest; either marks the end of the check.
        waitUntil("the connection check", () -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != before);
        // When a new dialog appeared its texts are returned, otherwise the latest toast.
        return ShadowDialog.getLatestDialog() != before ? CrmFlow.dialogText(ShadowDialog.getLatestDialog())
                : ShadowToast.getTextOfLatestToast();
    }
}
