package com.fenvidex.businesscardreader;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's settings file, credit store (Cognito Sync) and file store (S3) at the web stand-in. */
public class CloudTest extends AppJobs {

    @Test
    public void settingsAndCreditsComeFromTheCloudAtEachStart() throws Exception {
        // A new process, so the settings download and the credit sync run at this start instead of
        // being throttled.
        freshProcess();
        MainBaseCrmActivity main = FirstRunTest.passIntro().get();

        // the settings file downloaded at the start (stubs/server/files/bcr/sets/bcr_multicrm_sets)
        assertEquals("127.0.0.1:7001", Crm.getPrefsByKey(main, "loc_ip0"));
        assertEquals("23", Crm.getPrefsByKey(main, "avb_recogn_delay"));
        assertEquals("12000", Crm.getPrefsByKey(main, "avb_conn_timeout"));
        assertEquals("f000", Crm.getPrefsByKey(main, "pref_halyava"));
        assertEquals("000", Crm.getPrefsByKey(main, "pref_nw_offer_c"));

        // the first credit sync of the new account: the 10 free credits, kept in its Cognito dataset
        waitUntil("the first credit sync", () -> Billing.getBillingPtr().getTotalCount() >= 0);
        // A new account gets 10 credits, none of them used.
        assertEquals(10, Billing.getBillingPtr().getTotalCount());
        assertEquals(0, Billing.getBillingPtr().getUsedCount());
        Path dataset;
        // The identity directory's name is not known here, so the whole tree is searched for the
        // dataset file.
        try (Stream<Path> s = Files.walk(StandIns.WEB_DATA.resolve("cognito/sync"))) {
            dataset = s.filter(p -> p.endsWith("multicrm.json")).findFirst().get();
        }
        String stored = new String(Files.readAllBytes(dataset));
        // The dataset names the account and keeps the total as the string "10".
        assertTrue(stored, stored.contains(email) && stored.contains("\"10\""));

        // a later start of the app (a new process): the launcher's credit sync brings them back
        freshProcess();
        // Only the launcher is built, and its credit sync runs at this start.
        Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        waitUntil("the credit sync of the new start", () -> Billing.getBillingPtr().getTotalCount() >= 0);
        // 10 credits left = total - used, whatever the two counts are separately.
        assertEquals(10, Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());
    }

    /** The CRM fails to store the lead (HTTP 500): the card photo uploaded on Save is deleted from S3 again, the app reports the failed CRM. */
    @Test
    public void cardPhotoUploadedOnSaveIsDeletedWhenTheCrmFails() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("vtigercrm", "http://127.0.0.1/vtigercrm", account("vtigercrm.user"),
                account("vtigercrm.password"), "", true);
        // A plain file where the Leads directory would go means no lead can be stored there, so
        // the save fails with HTTP 500.
        Path leads = StandIns.WEB_DATA.resolve("crm/vtigercrm/Leads");
        Files.createDirectories(leads.getParent());
        Files.write(leads, new byte[0]);                                   // the stand-in can't keep a lead now
        Path images = StandIns.WEB_DATA.resolve("s3").resolve(GlobalVariables.bucketName);
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        // The dialog shown before Save, so the failure dialog can be told apart from it.
        Object before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.SaveBtn).performClick();
        Path[] photo = new Path[1];
        waitUntil("the card photo on S3", () -> {
            // The photo upload runs in a service the app starts, so the .jpg appears only once
            // that service has been run.
            CrmFlow.runStartedServices();
            try (Stream<Path> s = Files.list(images)) {
                photo[0] = s.filter(p -> p.getFileName().toString().endsWith(".jpg")).findFirst().orElse(null);
            } catch (Exception e) {
                return false;
            }
            return photo[0] != null;
        });
        waitUntil("the failure dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        String shown = CrmFlow.dialogText(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(main.getString(R.string.dlg_multicrm_error_for_save)) && shown.contains(CrmFlow.crmName("vtigercrm")));
        assertTrue(shown, !shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
        // The deletion follows the failed CRM save, so it is waited for after the dialog.
        waitUntil("the photo deleted from S3", () -> !Files.exists(photo[0]));
    }
}
