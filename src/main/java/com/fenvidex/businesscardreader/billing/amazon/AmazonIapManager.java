package com.fenvidex.businesscardreader.billing.amazon;

import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Log;

/**
 * Receives the Amazon IAP responses (through AmazonPurchasingListener): tells the billing screen
 * which of the preparing requests (user data, product data, purchase updates) have answered and
 * passes each response on to the callback listener.
 */
public class AmazonIapManager {
    private static final String LOG_TAG = "AmazonIapManager";

    /**
     * LEFT_EVENT marks the answers to the preparing requests. Their resultJson is a small status
     * object, not a receipt.
     */
    public enum PurchaseResult { SUCCESSFUL, ALREADY_PURCHASED, INVALID_SKU, FAILED, NOT_SUPPORTED, LEFT_EVENT }

    public interface AmazonIapManagerCallbackListener {
        /** resultJson is the receipt JSON (with "sku") for a SUCCESSFUL purchase. */
        void callback(PurchaseResult purchaseResult, String resultJson);
    }

    private final BillingActivity billingActivity;
    private final AmazonIapManagerCallbackListener listener;

    public AmazonIapManager(BillingActivity billingActivity, AmazonIapManagerCallbackListener listener) {
        this.billingActivity = billingActivity;
        this.listener = listener;
    }

    /**
     * The flag on the billing screen is set before the listener runs, so the listener already sees
     * the new state. The two methods below keep the same order.
     */
    void userDataAnswered(boolean successful, String resultJson) {
        Log.d(LOG_TAG, "userDataAnswered " + successful, 3);
        billingActivity.setIsAmazonGetUser(successful);
        listener.callback(PurchaseResult.LEFT_EVENT, resultJson);
    }

    void productDataAnswered(boolean successful, String resultJson) {
        Log.d(LOG_TAG, "productDataAnswered " + successful, 3);
        billingActivity.setIsAmazonProductData(successful);
        listener.callback(PurchaseResult.LEFT_EVENT, resultJson);
    }

    void purchaseUpdatesAnswered(boolean successful, String resultJson) {
        Log.d(LOG_TAG, "purchaseUpdatesAnswered " + successful, 3);
        billingActivity.setIsAmazonUpdatesResponse(successful);
        listener.callback(PurchaseResult.LEFT_EVENT, resultJson);
    }

    /**
     * Purchase results only reach the listener. No flag on the billing screen changes.
     */
    void purchaseAnswered(PurchaseResult purchaseResult, String resultJson) {
        Log.d(LOG_TAG, "purchaseAnswered " + purchaseResult, 3);
        listener.callback(purchaseResult, resultJson);
    }
}
