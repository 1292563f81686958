// Stand-in for com.amazon.device.iap.model.PurchaseResponse (Amazon In-App Purchasing SDK; see
// PurchasingService): the outcome of a purchase and, when it succeeded, its receipt.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    /** The outcomes the app tells apart. */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        mRequestStatus = requestStatus;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    /** The receipt of a SUCCESSFUL purchase, else null. */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
