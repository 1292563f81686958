// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics, served
// only as an AAR). No network: trackers keep their hits in memory.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Activity> mStartedActivities = new ArrayList<>();
    private final List<String> mCampaignReferrers = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    /** A tracker configured by the xml resource configResId (the id is kept, not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public synchronized void reportActivityStart(Activity activity) {
        mStartedActivities.add(activity);
    }

    public synchronized void reportActivityStop(Activity activity) {
        mStartedActivities.remove(activity);
    }

    synchronized void addCampaignReferrer(String referrer) {
        mCampaignReferrers.add(referrer);
    }

    /** Activities reported started and not yet stopped (stand-in only, for tests). */
    public synchronized List<Activity> getStartedActivities() {
        return Collections.unmodifiableList(new ArrayList<>(mStartedActivities));
    }

    /** Install referrers handed to CampaignTrackingReceiver (stand-in only, for tests). */
    public synchronized List<String> getCampaignReferrers() {
        return Collections.unmodifiableList(new ArrayList<>(mCampaignReferrers));
    }
}
