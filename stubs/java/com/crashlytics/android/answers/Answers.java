// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served by any
// registry). No network: logged events are kept in memory.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private final List<AnswersEvent<?>> mEvents = new ArrayList<>();

    public Answers() {
    }

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public synchronized void logSignUp(SignUpEvent event) {
        mEvents.add(event);
    }

    public synchronized void logPurchase(PurchaseEvent event) {
        mEvents.add(event);
    }

    /** Events logged so far (stand-in only, for tests). */
    public synchronized List<AnswersEvent<?>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }
}
