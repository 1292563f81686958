// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served by any
// registry). No network: log() keeps the messages in memory.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private final List<String> mLog = new ArrayList<>();

    public Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void log(String msg) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) prior to logging");
        }
        synchronized (crashlytics.mLog) {
            crashlytics.mLog.add(msg);
        }
    }

    /** Messages logged so far (stand-in only, for tests). */
    public List<String> getLoggedMessages() {
        synchronized (mLog) {
            return Collections.unmodifiableList(new ArrayList<>(mLog));
        }
    }
}
