// Stand-in for com.amazon.device.iap.model.RequestId (Amazon In-App Purchasing SDK; see
// PurchasingService): what a request returns at once; the app only logs it.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String mId = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return mId;
    }
}
