package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.receivers.FirebaseMessagService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J36 the banner of the served settings: downloaded, shown on the main screen, its click opens its
 * link; J35 the logs zipped and uploaded to S3 on a push asking for them (on the main screen's resume
 * after a partner-engine scan: ScanPartnerTest).
 */
public class BannerLogsTest extends AppJobs {

    @Test
    public void bannerFromTheSettingsShownOnTheMainScreenOpensItsLink() throws Exception {
        freshProcess();
        // servedSettings swaps the first text for the second in the served settings; the bucket
        // key that follows is part of the match, so only the active flag just before it flips.
        servedSettings("\"active\": false,\n    \"bucket\"", "\"active\": true,\n    \"bucket\"");
        MainBaseCrmActivity main = startMain(false);
        // The total-count part only asks for a non-negative count on the billing singleton, so
        // both the banner flag and the sync must have landed before the test goes on.
        waitUntil("the settings and the credit sync", () -> Crm.getBoolPrefsByKey(app, "reklama_en") && Billing.getBillingPtr().getTotalCount() >= 0);
        File img = new File(Utils.getReklamaFilePath("bcr_pro.png"));
        // The served file's size is the target; waiting for equal length keeps a half-written
        // download from passing.
        long size = Files.size(Paths.get("stubs/server/files/banners/bcr_pro.png"));
        // The download happens after the settings arrived, so it needs this extra resume.
        mainController.pause().resume();
        waitUntil("the banner's download", () -> img.length() == size);
        // The second resume shows the image now on disk; at the first, the file was not there yet.
        mainController.pause().resume();
        ImageButton banner = main.findViewById(R.id.advertising);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);
        // A width of 300 shows the downloaded file was decoded into the button, not some other
        // drawable.
        assertEquals(300, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertEquals("bcr_pro", banner.getTag());
        banner.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/business-card-reader-pro", open.getDataString());
    }

    @Test
    public void logsUploadedOnAPush() throws Exception {
        freshProcess();
        startMain(false);
        Bundle push = new Bundle();
        push.putString("id", "0");
        push.putString("body", "send");
        // The push goes straight to onMessageReceived of a created service, with body "send" as
        // its request.
        Robolectric.buildService(FirebaseMessagService.class).create().get().onMessageReceived(new RemoteMessage(push));
        try (ZipFile zip = new ZipFile(uploaded("_n_").toFile())) {
            ZipEntry info = zip.stream().filter(e -> e.getName().endsWith("device_info.txt")).findFirst().orElse(null);
            assertNotNull("device info in the archive", info);
            String device = new String(zip.getInputStream(info).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(device, device.contains(email) && device.contains("\nInst referrer - "));   // past the connections (none yet)
            assertTrue("today's log in the archive", zip.stream().anyMatch(e -> e.getName().endsWith(".log")));
        }
        // The device info is written to shared storage for the archive and must be gone once it is
        // zipped.
        assertFalse("device info left in shared storage",
                new File(Environment.getExternalStorageDirectory().getPath() + Log.STORAGE_PATH + "device_info.txt").exists());
    }

    /** The log archive uploaded to the app's bucket under logs/ with this reason in its name. */
    static Path uploaded(String reason) throws Exception {
        String prefix = "logs%2F";
        // A one-element array lets the polling lambda hand its find back out.
        Path[] found = new Path[1];
        waitUntil("the logs on S3", () -> {
            // Each poll runs the services the app has started, so the upload can progress between
            // checks.
            CrmFlow.runStartedServices();
            try (Stream<Path> s = Files.list(StandIns.WEB_DATA.resolve("s3/bcr-files"))) {
                found[0] = s.filter(p -> p.getFileName().toString().startsWith(prefix) && p.toString().contains(reason)
                        && p.toString().endsWith(".zip")).findFirst().orElse(null);
            } catch (Exception e) {
                // A bucket folder that is missing or cannot be listed counts as not yet and the
                // poll repeats.
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
