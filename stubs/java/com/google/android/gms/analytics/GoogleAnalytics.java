// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics, served
// only as an AAR). No network: it makes the trackers (which keep their hits in memory); the
// activity starts and stops reported to it are not kept.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A tracker configured by the xml resource configResId (the id is kept, not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
