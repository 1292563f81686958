/*
 * Walks a first launch as a new user meets it. The main screen starts the intro for a result; the
 * intro shows the autofocus notice, requests permissions, offers the phone's accounts, registers
 * the chosen one and opens the connection list. Each screen is built from the intent the previous
 * one queued. The main screen is paused and stopped while the others run, then receives a
 * cancelled result and is restarted. passIntro is the short route for a phone with one account,
 * without the permission and account dialogs. The full test checks the server's user record, the
 * stored account, the billing type and the ten starting credits.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RadioButton;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import static com.fenvidex.businesscardreader.CrmFlow.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run as a new user meets it: launcher, intro, permissions, account, connection list, main screen. */
public class FirstRunTest extends AppTestBase {

    /**
     * A first start with the phone's one Google account: the launcher opens the intro, "Next" takes the
     * account without a dialog and opens the connection list, "Skip" returns to the main screen.
     */
    static ActivityController<MainBaseCrmActivity> passIntro() throws Exception {
        // setup runs the main screen's launch, which fetches the settings; loc_ip0 appears once
        // they are stored.
        ActivityController<MainBaseCrmActivity> controller = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        MainBaseCrmActivity main = controller.get();
        waitUntil("the settings", () -> !Crm.getPrefsByKey(main, "loc_ip0").isEmpty());
        Intent introIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity(); // the same start, in the other list
        // Pause and stop mimic the main screen going to the background while the intro is in
        // front.
        controller.pause().stop();
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        findByText(intro.get().getWindow().getDecorView(), main.getString(R.string.next)).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no autofocus
        idle();
        Intent list = shadowOf(main).getNextStartedActivity();
        shadowOf(main).getNextStartedActivityForResult(); // the same start, in the other list
        intro.pause().stop().destroy();
        ActivityController<MultiLogActivity> multi = Robolectric.buildActivity(MultiLogActivity.class, list).setup();
        multi.get().findViewById(R.id.btnSkip).performClick();
        multi.pause().stop().destroy();
        // The intro request is closed with RESULT_CANCELED, then restart and resume bring the main
        // screen back to the front.
        shadowOf(main).receiveResult(introIntent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idle();
        return controller;
    }

    @Test
    public void firstRunRegistersTheUserAndReachesTheMainScreen() throws Exception {
        // The base account plus this second one make two accounts, so the intro must show a
        // choice.
        String chosen = "other" + email; // the phone's second account
        shadowOf(AccountManager.get(app)).addAccount(new Account(chosen, "com.google"));
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // Denied first, so the intro must request all four permissions; the count check below
        // relies on that.
        shadowOf(app).denyPermissions(asked);

        ActivityController<MainBaseCrmActivity> mainController = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        MainBaseCrmActivity main = mainController.get();
        waitUntil("the settings", () -> !Crm.getPrefsByKey(app, "loc_ip0").isEmpty());
        // The request record is kept so that the cancelled result can later be delivered under the
        // same intent.
        ShadowActivity.IntentForResult introStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), introStart.intent.getComponent().getClassName());
        shadowOf(main).getNextStartedActivity(); // the same start, in the other list
        mainController.pause().stop();

        ActivityController<IntroActivity> introController = Robolectric.buildActivity(IntroActivity.class, introStart.intent).setup();
        IntroActivity intro = introController.get();
        findByText(intro.getWindow().getDecorView(), intro.getString(R.string.next)).performClick();
        idle();
        AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.dlg_msg_camera_without_autofocus), shadowOf(camera).getMessage().toString());
        camera.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(asked.length, request.requestedPermissions.length);
        // The permission request also queues a started activity; popping it keeps the later read
        // from returning it instead of the connection list.
        shadowOf(intro).getNextStartedActivity(); // the system's permission screen
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not call this callback itself, so the test calls it with all
        // permissions granted, after granting them in the shadow so permission checks agree.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();

        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) findByText(accounts.getWindow().getDecorView(), chosen)).performClick();
        // The neutral button confirms the account picked by the radio button.
        accounts.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil("the connection list", () -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MultiLogActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        introController.pause().stop().destroy();
        // The server's user file must gain an entry keyed by the chosen account with the values
        // 0,10,1.
        assertTrue(new String(Files.readAllBytes(StandIns.OCR_DATA.resolve("users.properties"))).contains(chosen + "=0,10,1"));
        assertEquals(chosen, GoogleHelper.getEmailAccount());
        assertEquals("1", CrmData.getBillingType());

        ActivityController<MultiLogActivity> list = Robolectric.buildActivity(MultiLogActivity.class, next).setup();
        list.get().findViewById(R.id.btnSkip).performClick();
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();

        shadowOf(main).receiveResult(introStart.intent, Activity.RESULT_CANCELED, null);
        mainController.restart().resume();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.takePhotoButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.galleryBtn).getVisibility());
        // Total minus used credits must be ten for the new user.
        assertEquals(10, Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());
        // An empty queue means the main screen did not start the intro again after returning.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
