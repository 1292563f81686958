// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served by any
// registry). No network, and nothing here reads the events back: logging one does nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    public Answers() {
    }

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    /**
     * Dropped here; Answers sends events.
     */
    public void logSignUp(SignUpEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }
}
