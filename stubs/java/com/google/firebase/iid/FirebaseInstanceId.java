// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, served only as an AAR): the
// push token of this install, made once per process; no network.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase.
     */
    public String getToken() {
        return token;
    }
}
