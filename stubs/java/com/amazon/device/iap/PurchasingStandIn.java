// Stand-in for the Amazon Appstore behind com.amazon.device.iap.PurchasingService (Amazon
// In-App Purchasing SDK): the in-memory, unpaid sandbox store that answers its requests. Tests
// add products (addProductForTest) and make the next purchase of a SKU succeed
// (setPurchaseForTest); otherwise nothing is for sale, nothing is owned and a purchase FAILS.
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingStandIn {
    /** The sandbox user of this process. */
    private static final UserData sUser = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static final Map<String, Product> sProducts = new LinkedHashMap<>();
    private static final Set<String> sTestPurchases = new HashSet<>();
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static final Map<String, FulfillmentResult> sFulfillments = new HashMap<>();

    private PurchasingStandIn() {
    }

    public static synchronized void addProductForTest(Product product) {
        sProducts.put(product.getSku(), product);
    }

    /** Makes the next purchase of sku succeed with a new receipt. */
    public static synchronized void setPurchaseForTest(String sku) {
        sTestPurchases.add(sku);
    }

    /** Fulfillment results notified so far, by receipt id (for tests). */
    public static synchronized Map<String, FulfillmentResult> getFulfillmentsForTest() {
        return new HashMap<>(sFulfillments);
    }

    /** Empties the store. */
    public static synchronized void clearForTest() {
        sProducts.clear();
        sTestPurchases.clear();
        sReceipts.clear();
        sFulfillments.clear();
    }

    static synchronized UserDataResponse userData(RequestId requestId) {
        return new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, sUser);
    }

    static synchronized ProductDataResponse productData(RequestId requestId, Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            Product product = sProducts.get(sku);
            if (product != null) {
                found.put(sku, product);
            } else {
                unavailable.add(sku);
            }
        }
        return new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, found);
    }

    static synchronized PurchaseUpdatesResponse purchaseUpdates(RequestId requestId) {
        return new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUser,
                new ArrayList<>(sReceipts), false);
    }

    static synchronized PurchaseResponse purchase(RequestId requestId, String sku) {
        if (!sTestPurchases.remove(sku)) {
            return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, sUser, null);
        }
        Product product = sProducts.get(sku);
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku,
                product != null ? product.getProductType() : ProductType.CONSUMABLE, new Date(), null);
        sReceipts.add(receipt);
        return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, sUser, receipt);
    }

    /** Records the result; a fulfilled consumable no longer shows in purchase updates. */
    static synchronized void fulfill(String receiptId, FulfillmentResult result) {
        sFulfillments.put(receiptId, result);
        if (result == FulfillmentResult.FULFILLED) {
            Iterator<Receipt> it = sReceipts.iterator();
            while (it.hasNext()) {
                Receipt receipt = it.next();
                if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE) {
                    it.remove();
                }
            }
        }
    }
}
