// Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing SDK; the served
// appstore-sdk jar lacks IS_SANDBOX_MODE). No network: the requests the app makes are answered by
// the in-memory, unpaid store PurchasingStandIn. Each request returns a new RequestId at once; its
// answer reaches the registered listener later, on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public final class PurchasingService {
    /** This stand-in is always a test store. */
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
        return answerLater(new Runnable() {
            @Override
            public void run() {
                listener().onUserDataResponse(PurchasingStandIn.userData());
            }
        });
    }

    /**
     * skus is ignored here; Amazon's service answers with data for just the SKUs asked for.
     */
    public static RequestId getProductData(Set<String> skus) {
        return answerLater(new Runnable() {
            @Override
            public void run() {
                listener().onProductDataResponse(PurchasingStandIn.productData());
            }
        });
    }

    /**
     * reset is ignored here; the SDK uses it to choose which purchases come back.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        return answerLater(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseUpdatesResponse(PurchasingStandIn.purchaseUpdates());
            }
        });
    }

    public static RequestId purchase(final String sku) {
        return answerLater(new Runnable() {
            @Override
            public void run() {
                listener().onPurchaseResponse(PurchasingStandIn.purchase(sku));
            }
        });
    }

    /** The store keeps nothing the app asks for again after a receipt is credited. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static synchronized RequestId answerLater(Runnable answer) {
        if (sListener == null) {
            throw new IllegalStateException("PurchasingService request before registerListener");
        }
        sHandler.post(answer);
        return new RequestId();
    }

    private static synchronized PurchasingListener listener() {
        return sListener;
    }
}
