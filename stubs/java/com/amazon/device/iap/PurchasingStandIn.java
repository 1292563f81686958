// Stand-in for the Amazon Appstore behind com.amazon.device.iap.PurchasingService (Amazon In-App
// Purchasing SDK): the in-memory, unpaid store that answers its requests. User data, product data
// and purchase updates succeed (the app reads no more than that); a purchase FAILS, unless a test
// called setPurchaseForTest(sku): the next purchase of that SKU then succeeds with a new receipt.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingStandIn {
    private static final Set<String> sTestPurchases = new HashSet<>();

    private PurchasingStandIn() {
    }

    /** Makes the next purchase of sku succeed with a new receipt. */
    public static synchronized void setPurchaseForTest(String sku) {
        sTestPurchases.add(sku);
    }

    static UserDataResponse userData() {
        return new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL);
    }

    static ProductDataResponse productData() {
        return new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL);
    }

    static PurchaseUpdatesResponse purchaseUpdates() {
        return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
    }

    static synchronized PurchaseResponse purchase(String sku) {
        if (!sTestPurchases.remove(sku)) {
            // No purchase dialog appears here: a SKU with no test purchase set simply fails.
            return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(UUID.randomUUID().toString(), sku));
    }
}
