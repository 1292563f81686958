// Stand-in for com.flurry.android.FlurryAgent (Flurry Analytics, served only as an AAR). No
// network and nothing read back: starting the agent and its sessions does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static class Builder {

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
