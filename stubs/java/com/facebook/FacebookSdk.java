// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK, served only as an AAR). No network:
// initializing keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        sApplicationContext = applicationContext.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}
