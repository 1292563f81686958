package com.fenvidex.businesscardreader;

import android.widget.TextView;

import com.amazon.device.iap.PurchasingStandIn;
import com.fenvidex.businesscardreader.billing.Billing;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/**
 * J26/J27 from Settings on a phone that installed the app from the Amazon Appstore: the store
 * refuses a buy (the code's message, no credit); a purchase the store completes adds the SKU's
 * credits and the credit sync writes them to the account's Cognito record.
 */
public class BillingAmazonTest extends AppJobs {

    @Test
    public void amazonPurchaseAddsCreditsAndSyncsThem() throws Exception {
        // This installer package marks an Amazon Appstore install. It must be set before
        // freshProcess(), whose onCreate reads it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        freshProcess();                          // the Application reads its installer at the start
        // All 31 credits are used, so the billing screen shows 0 left.
        cognitoRecord(email, "total", "31", "used", "31", "type_billing", "0");
        MainBaseCrmActivity main = startMain(false);
        // 31 means the sync has taken the record's total.
        waitUntil("credit sync", () -> Billing.getBillingPtr().getTotalCount() == 31);
        PreferencesActivity prefs = settings(main);
        tapPref(prefs, R.string.prefs_show_billing_key);
        BillingActivity billing = next(prefs, BillingActivity.class);
        TextView left = billing.findViewById(R.id.totalCount);
        // 0 left = 31 total - 31 used.
        waitUntil("billing screen", () -> "0".equals(left.getText().toString()));

        billing.findViewById(R.id.BuyBtn).performClick();
        waitUntil("the store's answer", () -> ShadowToast.getLatestToast() != null);
        // No purchase is set yet, so the store answers FAILED and the total stays 31.
        assertEquals(String.format(app.getString(R.string.toast_amazon_purchase_unsuccessful), "FAILED"), ShadowToast.getTextOfLatestToast());
        assertEquals(31, Billing.getBillingPtr().getTotalCount());

        String sku = billing.getSelectedSku();
        // From here on, the store completes a purchase of the selected SKU.
        PurchasingStandIn.setPurchaseForTest(sku);
        billing.findViewById(R.id.BuyBtn).performClick();
        // 100 left with 31 used means a total of 131, so the SKU added 100 credits.
        waitUntil("credits added and synced", () -> "100".equals(left.getText().toString()));
        // The same id that AppJobs.cognitoRecord derives from the e-mail.
        String id = "us-east-1:00000000-0000-0000-0000-" + String.format("%012d", Math.abs(email.hashCode()));
        Path record = StandIns.WEB_DATA.resolve("cognito/sync/" + id.replace(':', '_') + "/multicrm.json");
        waitUntil("the Cognito record", () -> total(record).equals("131"));
    }

    /**
     * Returns "" while the file is missing or half written, so waitUntil keeps trying.
     */
    static String total(Path record) {
        try {
            return new JSONObject(new String(Files.readAllBytes(record))).getJSONObject("Records").getJSONObject("total").getString("Value");
        } catch (Exception e) {
            return "";
        }
    }
}
