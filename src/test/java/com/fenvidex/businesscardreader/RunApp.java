package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's "Run" command: starts the stand-ins, gives the phone a Google account and the
 * permissions, starts the launcher activity, prints the texts of the screen that opens and writes
 * it to target/screen.png (the intro on a first start); then passes the intro as a user would and
 * does the same for the main screen (target/screen-main.png). It asserts nothing and is not a test
 * (the normal test run leaves it out).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        Activity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        // Idling lets the launcher start its next screen, the intro on a first start.
        idle();
        Intent next = shadowOf(main).peekNextStartedActivity();
        Activity first = main;
        // When the main screen hands off to another activity, that one is built so it is the
        // screen shown.
        if (next != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked") Class<Activity> cls = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            first = Robolectric.buildActivity(cls, next).setup().get();
            idle();
        }
        show(first, "target/screen.png");
        // The intro is finished before it is passed as a user would.
        first.finish();

        MainBaseCrmActivity after = FirstRunTest.passIntro().get();
        // Any synced credit will do; the exact total is not checked.
        waitUntil("the credit sync", () -> Billing.getBillingPtr().getTotalCount() > 0);
        show(after, "target/screen-main.png");
    }

    private static void show(Activity shown, String png) throws Exception {
        System.out.println("screen: " + shown.getClass().getSimpleName() + " -> " + png);
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // No real window lays the views out, so the root is measured and laid out at a fixed
        // 480x800 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is absent.
        new File(png).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View v) {
        // A hidden view is skipped along with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
