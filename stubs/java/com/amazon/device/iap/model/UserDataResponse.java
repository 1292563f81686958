// Stand-in for com.amazon.device.iap.model.UserDataResponse (Amazon In-App Purchasing SDK; see
// PurchasingService): the app reads only whether the request succeeded.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus {
        /**
         * The SDK also has FAILED and NOT_SUPPORTED.
         */
        SUCCESSFUL
    }

    private final RequestStatus mRequestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        mRequestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }
}
