// Stand-in for com.crashlytics.android.answers.SignUpEvent (Fabric Answers, not served by any
// registry).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", Boolean.toString(success));
    }
}
