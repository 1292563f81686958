// Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing SDK 2.0). No
// network: an in-memory, unpaid sandbox store (PurchasingStandIn). Each request returns a new
// RequestId at once; its response is delivered to the registered listener on the main looper.
// Product data lists only the products a test gave with PurchasingStandIn.addProductForTest (the
// other SKUs are unavailable); there are no receipts; a purchase ends FAILED (Amazon's status
// for a purchase the user cancelled) unless a test called PurchasingStandIn.setPurchaseForTest.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public final class PurchasingService {
    /** This stand-in is always a sandbox (test) store. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;
    private static Handler sHandler;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener().onUserDataResponse(PurchasingStandIn.userData(requestId));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(final Set<String> skus) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener().onProductDataResponse(PurchasingStandIn.productData(requestId, skus));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(final boolean reset) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseUpdatesResponse(PurchasingStandIn.purchaseUpdates(requestId));
            }
        });
        return requestId;
    }

    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseResponse(PurchasingStandIn.purchase(requestId, sku));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        PurchasingStandIn.fulfill(receiptId, fulfillmentResult);
    }

    private static synchronized void post(Runnable response) {
        if (sListener == null) {
            throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
        }
        sHandler.post(response);
    }

    private static synchronized PurchasingListener listener() {
        return sListener;
    }
}
