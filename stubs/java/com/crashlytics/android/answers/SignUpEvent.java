// Stand-in for com.crashlytics.android.answers.SignUpEvent (Fabric Answers, not served by any
// registry): the app fills it for Answers.logSignUp, which reads nothing of it.
package com.crashlytics.android.answers;

public class SignUpEvent {

    /**
     * Values are discarded here.
     */
    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
