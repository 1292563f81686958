// Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth-base, served
// only as an AAR). A checked exception, which the app catches (GoogleHelper).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
