// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK, served only as an AAR). No network
// and nothing to set up: initializing does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Does nothing, unlike the SDK.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
