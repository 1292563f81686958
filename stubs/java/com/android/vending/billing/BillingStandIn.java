// Stand-in for the Google Play Store's in-app billing service (the service behind
// IInAppBillingService, action "com.android.vending.billing.InAppBillingService.BIND"): an
// in-process, in-memory, unpaid store. No network.
//  - getSkuDetails lists the SKU details given with putSkuDetails (JSON in the Play format:
//    productId, type, price, price_amount_micros, price_currency_code, title, description).
//  - Nothing is owned and every buy ends "user cancelled" (RESPONSE_CODE 1), unless a test called
//    setPurchaseForTest(sku, purchaseData, signature): the next getBuyIntent of that sku then
//    answers RESPONSE_CODE 0 with a BUY_INTENT whose intent carries RESPONSE_CODE 0,
//    INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE as given (the result the Play purchase screen
//    returns), and the purchase is owned (getPurchases) until consumePurchase of its token.
// The app's billing code gets the service with
//   IInAppBillingService.Stub.asInterface(new BillingStandIn(context))
// or a test registers new BillingStandIn(context) as the binder bindService delivers.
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
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Action of the intent inside BUY_INTENT. */
    public static final String ACTION_PURCHASE_RESULT = "com.android.vending.billing.PURCHASE_RESULT";

    /** The store, shared by all instances: SKU details JSON by sku. */
    private static final Map<String, String> sSkuDetails = new LinkedHashMap<>();
    /** One-shot purchases set by tests: sku -> {purchaseData, signature}. */
    private static final Map<String, String[]> sTestPurchases = new LinkedHashMap<>();
    /** Owned purchases: {sku, type, purchaseData, signature}. */
    private static final List<String[]> sOwned = new ArrayList<>();
    private static int sNextRequestCode;

    private final Context mContext;

    public BillingStandIn(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Adds (or replaces) the details of one SKU; its "productId" names it. */
    public static void putSkuDetails(String skuDetailsJson) throws JSONException {
        String sku = new JSONObject(skuDetailsJson).getString("productId");
        synchronized (BillingStandIn.class) {
            sSkuDetails.put(sku, skuDetailsJson);
        }
    }

    /** Makes the next buy of sku complete with this purchase data and signature. */
    public static synchronized void setPurchaseForTest(String sku, String purchaseDataJson, String signature) {
        sTestPurchases.put(sku, new String[]{purchaseDataJson, signature});
    }

    /** Empties the store: no SKU details, no test purchases, nothing owned. */
    public static synchronized void clearForTest() {
        sSkuDetails.clear();
        sTestPurchases.clear();
        sOwned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        synchronized (BillingStandIn.class) {
            if (skus != null) {
                for (String sku : skus) {
                    String json = sSkuDetails.get(sku);
                    if (json != null && type.equals(typeOf(json))) {
                        details.add(json);
                    }
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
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
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                    return result;
                }
            }
            purchase = sTestPurchases.remove(sku);
            if (purchase == null) {
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
                return result;
            }
            sOwned.add(new String[]{sku, type, purchase[0], purchase[1]});
            requestCode = sNextRequestCode++;
        }
        Intent data = new Intent(ACTION_PURCHASE_RESULT).setPackage(packageName)
                .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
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
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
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
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private static String typeOf(String skuDetailsJson) {
        try {
            return new JSONObject(skuDetailsJson).optString("type", "inapp");
        } catch (JSONException e) {
            return null;
        }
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
