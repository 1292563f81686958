/*
 * Parses the purchase JSON once in the constructor into the sku (productId), order id, developer
 * payload and the purchase token that consumeAsync sends. Missing fields become empty strings
 * through optString; only text that is not a JSON object throws.
 */
package com.fenvidex.businesscardreader.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, built from the INAPP_PURCHASE_DATA JSON of the billing service.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    final String token;

    Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
