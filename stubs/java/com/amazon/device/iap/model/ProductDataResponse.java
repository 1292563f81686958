// Stand-in for com.amazon.device.iap.model.ProductDataResponse (Amazon In-App Purchasing SDK 2.0; see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Set<String> mUnavailableSkus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Set<String> unavailableSkus,
                               Map<String, Product> productData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUnavailableSkus = unavailableSkus;
        mProductData = productData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }

    /** Products by sku. */
    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
