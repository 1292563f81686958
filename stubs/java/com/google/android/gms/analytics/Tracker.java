// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, served only as
// an AAR). No network: each sent hit (tracker parameters merged with the hit) is kept in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final int mConfigResId;
    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private boolean mAdvertisingIdCollection;

    /**
     * Config resource kept but never read; none of its settings apply.
     */
    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public synchronized void set(String key, String value) {
        mParams.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mSentHits.add(hit);
    }

    /** Hits sent so far (stand-in only, for tests). */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(mSentHits));
    }
}
