// Stand-in for com.amazon.device.iap.model.RequestId (Amazon In-App Purchasing SDK 2.0; see PurchasingService).
package com.amazon.device.iap.model;

import java.util.UUID;

/** Identifies one PurchasingService request; its response carries the same id. */
public final class RequestId {
    private final String mId;

    public RequestId() {
        mId = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestId && ((RequestId) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
