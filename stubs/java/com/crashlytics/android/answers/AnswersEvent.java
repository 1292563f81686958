// Stand-in for com.crashlytics.android.answers.AnswersEvent (Fabric Answers, not served by any
// registry): the attributes an event carries.
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        mAttributes.put(key, value);
        return (T) this;
    }

    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(mAttributes);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mAttributes;
    }
}
