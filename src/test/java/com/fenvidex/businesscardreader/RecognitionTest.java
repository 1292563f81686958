/*
 * Drives the main screen's camera button end to end: photograph draws a card onto a bitmap, writes
 * it as a JPEG to the file the capture intent asked for and returns RESULT_OK, and editScreen
 * waits for the activity the app launches and builds it from that intent. The test first checks
 * that a text card fills the edit fields and spends one credit, then that a blank photo gives an
 * error toast, no edit screen and no further credit. The helpers must run in this order, because
 * each one takes the started-activity entries that the step before it left.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static com.fenvidex.businesscardreader.CrmFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A card photographed on the main screen is recognised by the OCR server (the partner engine: ScanPartnerTest). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionTest extends AppTestBase {

    /** Takes a photo with the main screen's camera button: the camera app writes the card to the asked file. */
    private static void photograph(MainBaseCrmActivity main, String... lines) throws Exception {
        // The click starts the capture asynchronously, so the test polls for a started-for-result
        // entry instead of reading it at once.
        main.findViewById(R.id.takePhotoButton).performClick();
        waitUntil("the camera", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The start is recorded in both the plain and the for-result list, and draining the plain
        // one keeps editScreen's peekNextStartedActivity from seeing the camera intent instead of
        // the edit screen.
        shadowOf(main).getNextStartedActivity(); // the same start, in the other list
        Bitmap card = Bitmap.createBitmap(1400, 1300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(40, 90, 160));
        // A 60-pixel band at the bottom of the 1400x1300 white card, from y 1240 to 1300, is drawn
        // before the text.
        canvas.drawRect(0, 1240, 1400, 1300, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
        for (int i = 0; i < lines.length; i++) {
            // Baselines are 125 px apart starting at 120, so the ninth line sits at 120 + 125 * 8
            // = 1120, above the band; with no lines only the background and the band are drawn.
            canvas.drawText(lines[i], 80, 120 + 125 * i, paint);
        }
        // The app chooses the output file, and writing to its path is what a camera app would do.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            card.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // receiveResult needs the exact intent the activity started; the data is null because a
        // full-size capture returns only the file.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static Activity editScreen(MainBaseCrmActivity main, String extra) throws Exception {
        // Mirrors photograph: it waits for the plain entry, then drains the duplicate in the
        // for-result list.
        waitUntil("the edit screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        shadowOf(main).getNextStartedActivityForResult(); // the same start, in the other list
        assertEquals(EditBaseCrmActivity.class.getName(), edit.getComponent().getClassName());
        // The caller names the extra that carries the result, for example CARD_TEXT, and a real
        // EditBaseCrmActivity is then built from the intent so its fields can be read.
        assertNotNull(edit.getStringExtra(extra));
        return Robolectric.buildActivity(EditBaseCrmActivity.class, edit).setup().get();
    }

    private static void assertCard(Activity edit) {
        assertEquals("Jonathan", text(edit, R.id.FirstName));
        assertEquals("Miller", text(edit, R.id.LastName));
        assertEquals("Northwind Trading Ltd", text(edit, R.id.Company));
        assertEquals("jmiller@northwind.com", text(edit, R.id.Email));
        // The mobile is compared as digits only, with one leading 1 removed, so "+1 646 555 0187"
        // and any formatting the app adds both reduce to 6465550187.
        assertEquals("6465550187", text(edit, R.id.Mobile).replaceAll("\\D", "").replaceFirst("^1", ""));
        // The card prints only a mobile number, so the work field must stay empty.
        assertEquals("", text(edit, R.id.Work));
        assertEquals("Friedrichstrasse 123", text(edit, R.id.StreetAddress));
        assertEquals("Berlin", text(edit, R.id.City));
        assertEquals("10117", text(edit, R.id.ZipCode));
        assertEquals("Germany", text(edit, R.id.Country));
    }

    @Test
    public void cardPhotoIsRecognisedIntoTheEditScreen() throws Exception {
        MainBaseCrmActivity main = FirstRunTest.passIntro().get();
        // The total must reach 10 before scanning, so the used count checked afterwards starts
        // from synced credits.
        waitUntil("the credit sync", () -> Billing.getBillingPtr().getTotalCount() == 10);
        String[] card = {"Jonathan Miller", "Sales Director", "Northwind Trading Ltd", "Mobile: +1 646 555 0187",
                "jmiller@northwind.com", "www.northwind.com", "Friedrichstrasse 123", "10117 Berlin", "Germany"};

        // the own OCR server (settings: recogn_access, loc_ip0 = the stand-in)
        photograph(main, card);
        assertCard(editScreen(main, "CARD_TEXT"));
        assertEquals(1, Billing.getBillingPtr().getUsedCount());

        // a photo without text: the server's error, no edit screen, no credit spent
        photograph(main);
        waitUntil("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.toast_cant_recognition) + "\n" + main.getString(R.string.soc_server_error_invalid_image),
                ShadowToast.getTextOfLatestToast());
        // A null here means the failed recognition started no activity at all.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(1, Billing.getBillingPtr().getUsedCount());
    }
}
