// Stand-in for com.amazon.device.iap.model.FulfillmentResult (Amazon In-App Purchasing SDK 2.0; see PurchasingService).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
