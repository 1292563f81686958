package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8's credit gate and J26/J27 on Google Play: a user whose synced credits are all used (31 of 31
 * in the account's Cognito record) gets the code's buy dialog and no
 * recognition; its "Buy" opens the billing screen, where a buy the store cancels, a purchase with a
 * signature not made by the app's key and a corporate key the account server doesn't know add nothing.
 */
public class BillingTest extends AppJobs {

    @Test
    public void noCreditsBuyDialogThenBillingScreenAddsNothingUnpaid() throws Exception {
        cognitoRecord(email, "total", "31", "used", "31", "type_billing", "0");
        MainBaseCrmActivity main = startMain(false);
        // With no credits left, the photo button shows the buy dialog instead of opening the
        // camera.
        main.findViewById(R.id.takePhotoButton).performClick();
        // The dialog comes only after the credit sync, hence the wait.
        waitUntil("credit sync", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.billing_next_bye_credits_used_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull("no camera, no recognition", shadowOf(main).peekNextStartedActivity());
        assertEquals(31, Billing.getBillingPtr().getTotalCount());
        assertEquals(31, Billing.getBillingPtr().getUsedCount());

        // The Play billing intent is bound to BillingStandIn. This must happen before the billing
        // screen opens and binds it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn(app));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        BillingActivity billing = next(main, BillingActivity.class);
        waitUntil("billing screen", () -> "0".equals(((TextView) billing.findViewById(R.id.totalCount)).getText().toString()));

        billing.findViewById(R.id.BuyBtn).performClick();                         // the store: user cancelled
        idle();
        // No purchase screen was sent, so nothing was bought.
        assertNull(shadowOf(billing).getLastIntentSenderRequest());
        assertEquals(0, Billing.getBuyCount());

        String sku = billing.getSelectedSku();
        // This purchase carries a signature not made by the app's key, so the app must reject it.
        BillingStandIn.setPurchaseForTest(sku, "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\""
                + "x\",\"purchaseToken\":\"tok1\"}", "bm90IHRoZSBzdG9yZSdzIHNpZ25hdHVyZQ==");
        billing.findViewById(R.id.BuyBtn).performClick();
        idle();
        ShadowActivity.IntentSenderRequest play = shadowOf(billing).getLastIntentSenderRequest();
        play.send();                                                              // the Play purchase screen, whose result is
        Intent answer = shadowOf(app).getNextStartedActivity();                   // the intent the store put in BUY_INTENT
        // onActivityResult is protected, so it is called by reflection with the request code the
        // billing screen used.
        ReflectionHelpers.callInstanceMethod(Activity.class, billing, "onActivityResult", ClassParameter.from(int.class, play.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer));
        idle();
        // Neither the buy count nor the total changed: the rejected purchase added nothing.
        assertEquals(0, Billing.getBuyCount());
        assertEquals(31, Billing.getBillingPtr().getTotalCount());

        ((EditText) billing.findViewById(R.id.key)).setText("CORP-1234-5678-9012");
        // The server does not know this key. The app shows the "key not found" message and the
        // user stays non-corporate.
        billing.findViewById(R.id.btnKeyChange).performClick();
        waitUntil("the server's answer to the key", () -> app.getString(R.string.soc_server_error_key_dont_find)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Crm.isCorporateUser(app));
    }
}
