/*
 * Turns each Amazon purchasing SDK callback into one call on the AmazonIapManager given at
 * construction. The three preparing responses (user data, product data, purchase updates) are
 * reduced to a success flag plus a small JSON text naming the event and its status, built by
 * statusJson. Purchase responses are mapped status by status onto PurchaseResult. Only a
 * successful purchase carries the receipt JSON, and its receipt is reported to the SDK as
 * fulfilled after the manager has been told.
 */
package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon IAP listener: turns the SDK responses into AmazonIapManager calls. A successful purchase
 * is reported with its receipt and then notified to Amazon as fulfilled.
 */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final String LOG_TAG = "AmazonPurchasingListener";

    /**
     * Every callback reports to this one manager, fixed in the constructor.
     */
    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(LOG_TAG, "onUserDataResponse " + status, 3);
        // Only SUCCESSFUL counts as success; any other status gives false, and the JSON then names
        // that status, e.g. {"event":"user_data","status":"FAILED"}.
        iapManager.userDataAnswered(status == UserDataResponse.RequestStatus.SUCCESSFUL, statusJson("user_data", status));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(LOG_TAG, "onProductDataResponse " + status, 3);
        iapManager.productDataAnswered(status == ProductDataResponse.RequestStatus.SUCCESSFUL, statusJson("product_data", status));
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        Log.d(LOG_TAG, "onPurchaseUpdatesResponse " + status, 3);
        iapManager.purchaseUpdatesAnswered(status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, statusJson("purchase_updates", status));
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(LOG_TAG, "onPurchaseResponse " + status, 3);

        switch (status) {
            case SUCCESSFUL: {
                Receipt receipt = response.getReceipt();
                String json;
                try {
                    // If the receipt cannot be written as JSON, the manager still gets SUCCESSFUL,
                    // but with an empty string in place of the receipt.
                    json = receipt.toJSON().toString();
                } catch (JSONException e) {
                    json = "";
                }
                // The manager is told before fulfillment is sent, so if its callback throws,
                // notifyFulfillment on the next line is not reached.
                iapManager.purchaseAnswered(AmazonIapManager.PurchaseResult.SUCCESSFUL, json);
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                break;
            }
            case ALREADY_PURCHASED:
                iapManager.purchaseAnswered(AmazonIapManager.PurchaseResult.ALREADY_PURCHASED, statusJson("purchase", status));
                break;
            case INVALID_SKU:
                iapManager.purchaseAnswered(AmazonIapManager.PurchaseResult.INVALID_SKU, statusJson("purchase", status));
                break;
            case NOT_SUPPORTED:
                iapManager.purchaseAnswered(AmazonIapManager.PurchaseResult.NOT_SUPPORTED, statusJson("purchase", status));
                break;
            // Every status not listed above, FAILED included, is reported as FAILED with that
            // status in the JSON.
            default:
                iapManager.purchaseAnswered(AmazonIapManager.PurchaseResult.FAILED, statusJson("purchase", status));
                break;
        }
    }

    /**
     * Builds {"event":..., "status":...} with the status as its String.valueOf text, e.g.
     * statusJson("purchase", INVALID_SKU) gives {"event":"purchase","status":"INVALID_SKU"}, and a
     * null status gives "null"; returns an empty string if JSONObject rejects a value.
     */
    private static String statusJson(String event, Object status) {
        try {
            JSONObject o = new JSONObject();
            o.put("event", event);
            o.put("status", String.valueOf(status));
            return o.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
