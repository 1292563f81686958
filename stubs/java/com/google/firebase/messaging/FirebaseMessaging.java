// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, served only as
// an AAR). No network and no pushes sent by topic here: subscribing does nothing.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Returns nothing: the app uses no result. */
    public void subscribeToTopic(String topic) {
    }
}
