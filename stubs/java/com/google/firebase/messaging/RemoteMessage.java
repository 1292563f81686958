// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, served only as an
// AAR). Built from the message extras: keys starting "google." or "gcm." and "from",
// "message_type", "collapse_key" are transport keys; the rest is the data payload. A notification
// part is read from "gcm.notification.title"/"gcm.notification.body" (or the short "gcm.n." form).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;
    private Map<String, String> mData;
    private Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public Map<String, String> getData() {
        if (mData == null) {
            Map<String, String> data = new HashMap<>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            mData = data;
        }
        return mData;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        if (mNotification == null) {
            String title = notificationValue("title");
            String body = notificationValue("body");
            if (title != null || body != null) {
                mNotification = new Notification(title, body);
            }
        }
        return mNotification;
    }

    private String notificationValue(String key) {
        String value = mBundle.getString("gcm.notification." + key);
        return value != null ? value : mBundle.getString("gcm.n." + key);
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
