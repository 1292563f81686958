// Stand-in for the Google Play Store's in-app billing service (the service behind
// IInAppBillingService, action "com.android.vending.billing.InAppBillingService.BIND"): an
// in-process, in-memory, unpaid store. No network.
//  - The store lists no product details (getSkuDetails answers an empty list).
//  - Nothing is owned and every buy ends "user cancelled" (RESPONSE_CODE 1), unless a test called
//    setPurchaseForTest(sku, purchaseData, signature): the next getBuyIntent of that sku then
//    answers RESPONSE_CODE 0 with a BUY_INTENT whose intent carries RESPONSE_CODE 0,
//    INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE as given (what the app reads from a finished
//    buy), and the purchase is owned (getPurchases) until consumePurchase of its token.
// The app reaches it as Play's service: its IabHelper binds the intent above and hands the binder
// it gets to IInAppBillingService.Stub.asInterface. A test makes the binder a new BillingStandIn,
// registering it with Robolectric for that intent (see BillingTest).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    // The RESPONSE_CODE values the app's IabHelper tells apart.
    private static final int OK = 0;
    private static final int USER_CANCELLED = 1;
    private static final int UNAVAILABLE = 3;
    private static final int ALREADY_OWNED = 7;
    private static final int NOT_OWNED = 8;

    /** Action of the intent inside BUY_INTENT (the app reads only its extras). */
    private static final String PURCHASE_RESULT = "stand-in.billing.PURCHASE_RESULT";

    /** One-shot purchases set by tests: sku -> {purchaseData, signature}. */
    private static final Map<String, String[]> sTestPurchases = new LinkedHashMap<>();
    /** Owned purchases: {sku, type, purchaseData, signature}. */
    private static final List<String[]> sOwned = new ArrayList<>();
    private static int sNextRequestCode;

    private final Context mContext;

    public BillingStandIn(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Makes the next buy of sku complete with this purchase data and signature. */
    public static synchronized void setPurchaseForTest(String sku, String purchaseDataJson, String signature) {
        sTestPurchases.put(sku, new String[]{purchaseDataJson, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        // skusBundle is ignored and nothing is listed; Play returns details for the SKUs asked
        // for.
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        String[] purchase;
        int requestCode;
        synchronized (BillingStandIn.class) {
            for (String[] owned : sOwned) {
                if (owned[0].equals(sku)) {
                    result.putInt("RESPONSE_CODE", ALREADY_OWNED);
                    return result;
                }
            }
            purchase = sTestPurchases.remove(sku);
            if (purchase == null) {
                result.putInt("RESPONSE_CODE", USER_CANCELLED);
                return result;
            }
            // Owned as soon as the buy intent is made; Play owns it only after the user finishes
            // the buy.
            sOwned.add(new String[]{sku, type, purchase[0], purchase[1]});
            requestCode = sNextRequestCode++;
        }
        // developerPayload is ignored and the purchase data stays as the test set it; Play writes
        // the payload into it.
        Intent data = new Intent(PURCHASE_RESULT).setPackage(packageName)
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, requestCode, data,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (BillingStandIn.class) {
            for (String[] owned : sOwned) {
                if (owned[1].equals(type)) {
                    items.add(owned[0]);
                    data.add(owned[2]);
                    signatures.add(owned[3]);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (BillingStandIn.class) {
            Iterator<String[]> it = sOwned.iterator();
            while (it.hasNext()) {
                String[] owned = it.next();
                if (purchaseToken != null && purchaseToken.equals(tokenOf(owned[2]))) {
                    it.remove();
                    return OK;
                }
            }
        }
        return NOT_OWNED;
    }

    /** The purchase token of Play purchase data ("purchaseToken", or the older "token"). */
    private static String tokenOf(String purchaseDataJson) {
        try {
            JSONObject o = new JSONObject(purchaseDataJson);
            return o.optString("purchaseToken", o.optString("token", null));
        } catch (JSONException e) {
            return null;
        }
    }
}
