// Stand-in for com.amazon.device.iap.model.FulfillmentResult (Amazon In-App Purchasing SDK; see
// PurchasingService): what the app tells the store about a receipt it has credited.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * The SDK also has UNAVAILABLE.
     */
    FULFILLED
}
