// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served by any
// registry). No network, and nothing here reads the log back: log() only checks that the app
// gave Fabric.with a Crashlytics kit first.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void log(String msg) {
        // The message is dropped here; Crashlytics keeps it for reports.
        if (getInstance() == null) {
            throw new IllegalStateException("Crashlytics.log without a Crashlytics kit in Fabric.with");
        }
    }
}
