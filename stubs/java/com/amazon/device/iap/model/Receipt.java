// Stand-in for com.amazon.device.iap.model.Receipt (Amazon In-App Purchasing SDK; see
// PurchasingService): the app reports a receipt's id back as fulfilled and reads the bought SKU
// from its JSON ("sku").
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;

    public Receipt(String receiptId, String sku) {
        mReceiptId = receiptId;
        mSku = sku;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public JSONObject toJSON() throws JSONException {
        // Holds only receiptId and sku, fewer fields than the SDK's receipt.
        return new JSONObject().put("receiptId", mReceiptId).put("sku", mSku);
    }
}
