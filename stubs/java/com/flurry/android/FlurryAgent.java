// Stand-in for com.flurry.android.FlurryAgent (Flurry Analytics, served only as an AAR). No
// network: the API key and the open sessions are kept in memory.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private static String sApiKey;
    private static boolean sLogEnabled;
    private static int sOpenSessions;

    private FlurryAgent() {
    }

    public static class Builder {
        private boolean mLogEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (context == null) {
                throw new NullPointerException("Context passed to FlurryAgent.Builder.build() was null.");
            }
            synchronized (FlurryAgent.class) {
                sApiKey = apiKey;
                sLogEnabled = mLogEnabled;
            }
        }
    }

    /** Opens a session; without an initialized agent it does nothing, as the SDK does. */
    public static synchronized void onStartSession(Context context) {
        if (sApiKey != null) {
            sOpenSessions++;
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }

    public static synchronized boolean isSessionActive() {
        return sOpenSessions > 0;
    }
}
