/*
 * Exercises the gallery path when the served settings turn server recognition off and the partner
 * flag on: the test picks a drawn JPEG, runs RecognitionService by hand, checks the edit fields
 * and the per-account iteration count, then pauses and resumes the main screen so the engine's log
 * is uploaded and log_pref is cleared. The two shadows work as a pair. PendingResults records each
 * PendingIntent from createPendingResult in TARGETS together with its activity and request code.
 * PendingResultSender, when a recorded one is sent, posts onActivityResult to the main looper.
 * PendingIntents that were never recorded go to Robolectric's usual send.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import static com.fenvidex.businesscardreader.CrmFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 from the gallery button, with the settings turning the server recognition off: the partner engine (RecognitionService); J35 the logs it asks for, uploaded on the main screen's resume. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScanPartnerTest.PendingResults.class, ScanPartnerTest.PendingResultSender.class})
public class ScanPartnerTest extends AppJobs {

    /** Robolectric has no Activity.createPendingResult: the system's part, a result sent to it reaches onActivityResult. */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {
        /**
         * Keyed by object identity, so a lookup hits only with the very instance
         * createPendingResult returned; each value holds the activity at [0] and the request code
         * at [1]. The map is static and keeps its entries for the rest of the JVM.
         */
        static final Map<PendingIntent, Object[]> TARGETS = new IdentityHashMap<>();
        @RealObject Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // The broadcast only provides a real PendingIntent object to key the map, and its
            // action is never delivered because send intercepts recorded entries; the data and
            // flags arguments are ignored.
            PendingIntent pi = PendingIntent.getBroadcast(activity, requestCode, new Intent("pending-result"), PendingIntent.FLAG_MUTABLE);
            TARGETS.put(pi, new Object[]{activity, requestCode});
            return pi;
        }
    }

    @Implements(PendingIntent.class)
    public static class PendingResultSender extends ShadowPendingIntent {
        @RealObject PendingIntent pi;

        @Implementation
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            Object[] t = PendingResults.TARGETS.get(pi);
            if (t == null) {
                // Not made by createPendingResult, so Robolectric's normal send handles it.
                super.send(context, code, intent);
                return;
            }
            // Posting delivers the result later on the main thread, as a result from outside would
            // arrive; onActivityResult is protected, hence reflection, and the sent code becomes
            // the resultCode.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(t[0], "onActivityResult",
                    ClassParameter.from(int.class, t[1]), ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, intent)));
        }
    }
    /** A business card as the camera would deliver it. */
    static void drawCard(File out) throws Exception {
        Bitmap b = Bitmap.createBitmap(1400, 1100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        // Text 64 px high, with baselines 140 apart from 120, puts the seventh line at 120 + 140 *
        // 6 = 960, inside the 1100-pixel height.
        p.setTextSize(64);
        String[] lines = {"John Smith", "Acme Corporation", "Mobile: +1 415 555 0123", "john.smith@acme.com",
                "Keizersgracht 452", "1017 EG Amsterdam", "Netherlands"};
        for (int i = 0; i < lines.length; i++) {
            c.drawText(lines[i], 80, 120 + i * 140, p);
        }
        // Creates the parent directory so the write also works in a fresh files directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, f);
        }
    }

    static void assertCardFields(Activity edit) {
        assertEquals("John", text(edit, R.id.FirstName));
        assertEquals("Smith", text(edit, R.id.LastName));
        // Loose check: only the word must appear, and the actual value is the failure message.
        assertTrue(text(edit, R.id.Company), text(edit, R.id.Company).contains("Acme"));
        assertEquals("john.smith@acme.com", text(edit, R.id.Email));
        // Only the last ten digits must match, so a kept or dropped +1 prefix both pass.
        assertTrue(text(edit, R.id.Mobile), text(edit, R.id.Mobile).replaceAll("\\D", "").endsWith("4155550123"));
        assertEquals("", text(edit, R.id.Work));
        assertEquals("Keizersgracht 452", text(edit, R.id.StreetAddress));
        assertEquals("Amsterdam", text(edit, R.id.City));
        // The postal code keeps both parts, "1017 EG", and the city line keeps only the city.
        assertEquals("1017 EG", text(edit, R.id.ZipCode));
        assertEquals("Netherlands", text(edit, R.id.Country));
    }

    @Test
    public void galleryScanThroughPartnerEngineWhenServerRecognitionIsOff() throws Exception {
        servedSettings("\"recogn_access\": true", "\"recogn_access\": false");
        servedSettings("\"abby_recogn_access\": false", "\"abby_recogn_access\": true");
        // The settings are changed before startMain, so they are in place when the main screen
        // starts.
        MainBaseCrmActivity main = startMain();
        main.findViewById(R.id.galleryBtn).performClick();
        // One wait covers both the credit sync and the gallery launch that follows it.
        waitUntil("credit sync, then the gallery", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File card = new File(app.getFilesDir(), "card.jpg");
        drawCard(card);
        // The file URI goes back as the result's data, as a gallery pick returns it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        // The app only starts the service, so the test must create it and call startCommand itself
        // for recognition to run.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecognitionService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RecognitionService.class, service).create().startCommand(0, 1);
        waitUntil("partner recognition", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertCardFields(next(main, EditBaseCrmActivity.class));
        // One recognition is counted under a key that ends with the account's email.
        assertEquals(1, Crm.getIntPrefsByKey(app, "recognizeIterationAdd" + email));

        // Pausing and then resuming the main screen is the trigger for the log upload that is
        // checked next.
        mainController.pause().resume();                                       // J35: back on the main screen, the logs go up
        BannerLogsTest.uploaded("_aby_rec_log_");
        // The upload runs asynchronously, so the test polls until log_pref becomes empty.
        waitUntil("the reason cleared", () -> Crm.getPrefsByKey(app, "log_pref").isEmpty());
    }

}
