// Stand-in for com.facebook.CallbackManager (Facebook Android SDK, served only as an AAR): routes
// activity results to the callback registered for their request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }

    /** Handles the result for one request code. */
    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class CallbackManagerImpl implements CallbackManager {
        private final Map<Integer, Callback> mCallbacks = new HashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            mCallbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only callbacks registered on this instance; the SDK also checks static ones.
            Callback callback = mCallbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
