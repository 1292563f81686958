// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, served only as
// an AAR). No network: topic subscriptions are recorded in memory.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /** The real method returns a Task; the app ignores the result. */
    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    /** Topics subscribed so far (stand-in only, for tests). */
    public Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(mTopics);
    }
}
