// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth-base,
// served only as an AAR): carries the Intent the user must go through to recover.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** A copy of the recovery intent, or null. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
