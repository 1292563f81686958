package com.fenvidex.businesscardreader;

import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's settings file, credit store (Cognito Sync) and file store (S3) at the web stand-in. */
public class CloudTest extends AppTestBase {

    @Test
    public void settingsCreditsAndUploadsGoThroughTheCloud() throws Exception {
        MainBaseCrmActivity main = FirstRunTest.passIntro().get();

        // the settings file downloaded at the start (stubs/server/files/bcr/sets/bcr_multicrm_sets)
        assertEquals("127.0.0.1:7001", Crm.getPrefsByKey(main, "loc_ip0"));
        assertEquals("", Crm.getPrefsByKey(main, "loc_ip1"));
        assertEquals("23", Crm.getPrefsByKey(main, "avb_recogn_delay"));
        assertEquals("12000", Crm.getPrefsByKey(main, "avb_conn_timeout"));
        assertEquals("f000", Crm.getPrefsByKey(main, "pref_halyava"));
        assertEquals("000", Crm.getPrefsByKey(main, "pref_nw_offer_c"));

        // the first credit sync of the new account: the 10 free credits, kept in its Cognito dataset
        waitUntil("the first credit sync", () -> Billing.getBillingPtr().getTotalCount() >= 0);
        assertEquals(10, Billing.getBillingPtr().getTotalCount());
        assertEquals(0, Billing.getBillingPtr().getUsedCount());
        Path dataset;
        try (Stream<Path> s = Files.walk(StandIns.WEB_DATA.resolve("cognito/sync"))) {
            dataset = s.filter(p -> p.endsWith("multicrm.json")).findFirst().get();
        }
        String stored = new String(Files.readAllBytes(dataset));
        assertTrue(stored, stored.contains(email) && stored.contains("\"10\""));

        // a later start on a fresh phone (not a new user, no local copy, no token): the sync reads them back
        GoogleHelper.getInstance().isNewUser = false;
        GoogleHelper.getInstance().setExpirationToken(0);
        Utils.clearCognitoDB(main);
        Billing.countsToMinusOne();
        Billing.getBillingPtr().sync(main, null);
        waitUntil("the second credit sync", () -> Billing.getBillingPtr().getTotalCount() >= 0);
        assertEquals(10, Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());

        // an upload to the app's bucket, then its deletion
        File file = new File(main.getCacheDir(), "note" + System.nanoTime() + ".txt");
        Files.write(file.toPath(), ("voice note of " + email).getBytes());
        List<TransferState> states = new ArrayList<>();
        TransferListener listener = new TransferListener() {
            public void onStateChanged(int id, TransferState state) { states.add(state); }
            public void onProgressChanged(int id, long current, long total) { }
            public void onError(int id, Exception e) { states.add(TransferState.FAILED); }
        };
        GoogleHelper.getInstance().doTransfer(Constants.BUCKET_SUB_DIR + " " + file.getPath(), listener, null);
        waitUntil("the transfer service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TransferService.class, service).create().startCommand(0, 1);
        waitUntil("the upload", () -> states.contains(TransferState.COMPLETED) || states.contains(TransferState.FAILED));
        assertEquals(TransferState.COMPLETED, states.get(states.size() - 1));
        Path uploaded = StandIns.WEB_DATA.resolve("s3").resolve(GlobalVariables.bucketName)
                .resolve(java.net.URLEncoder.encode(Constants.BUCKET_SUB_DIR + file.getName(), "UTF-8"));
        assertEquals("voice note of " + email, new String(Files.readAllBytes(uploaded)));
        AmazonUtil.deleteFile(main, Constants.BUCKET_SUB_DIR + file.getName());
        assertFalse(Files.exists(uploaded));
    }
}
