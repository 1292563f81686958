// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, served
// only as an AAR). A plain android.app.Service: a start intent with action
// "com.google.firebase.MESSAGING_EVENT" carries the message as extras (the data keys, plus
// "gcm.notification.title"/"gcm.notification.body" for a notification message) and is handed to
// onMessageReceived on the calling thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        // Messages arrive as start commands; the service offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message; subclasses override it (here the base class does nothing). */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
