/*
 * Receives Firebase Cloud Messaging messages and turns them into local notifications or a log
 * send. onMessageReceived sends a message with a data payload to handleData, which switches on its
 * "id" key. A message with only a notification part goes to sendNotif with its title and body.
 * Both notification paths post under the same id, 4, so a newer notification replaces the one
 * shown before. Tapping it opens an activity and dismisses it. Each step is wrapped in try/catch,
 * so a malformed message is logged rather than thrown back to the messaging service.
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.SocNetworkOfferActivity;
import com.fenvidex.businesscardreader.Utils;

import java.util.Map;

/**
 * Firebase Notification Receiver
 */
public class FirebaseMessagService extends FirebaseMessagingService {
    public FirebaseMessagService() {
    }

    private static final String TAG = "FCM Service";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Data messages take precedence. When the payload map has any entry, the notification
            // part is not looked at.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload:  data > 0", 5);
                handleData(remoteMessage.getData());

            } else {
                // These empty defaults stay when the message has no notification part.
                // getNotification() then returns null, and the inner catch logs the resulting
                // exception.
                String body = "";
                String title = "";
                try {
                    body = remoteMessage.getNotification().getBody();
                    title = remoteMessage.getNotification().getTitle();
                } catch (Exception e1) {
                    Log.e(TAG, "onMessageReceived getbody E: " + e1.getMessage());
                }
                Log.d(TAG, "onMessageReceived Body: " + body);
                // A message whose body is null or empty produces no notification, even if it has a
                // title.
                if (!TextUtils.isEmpty(body)) {
                    sendNotif(title, body);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "onMessageReceived E0: " + ex.getMessage());
        }
    }

    void sendNotif(String title, String text) {
        Log.d(TAG, "sendNotif", 5);
        // Does nothing when text is null or empty. A null title is passed to the builder
        // unchanged.
        if (!TextUtils.isEmpty(text)) {
            try {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(text);

                Intent notificationIntent = new Intent(this, MainBaseCrmActivity.class);


                // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for
                // the same activity intent and replaces it with this one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentIntent(contentIntent);

                Notification notification2 = builder.build();
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification2.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Fixed id 4 is also used by the id "1" branch of handleData. Each new push
                // notification therefore replaces the previous one instead of stacking.
                int id = 4;
                nm.notify(id, notification2);
            } catch (Exception e) {
                Log.e(TAG, "sendNotif: E " + e.getMessage());
            }
        }
    }

    /**
     * Reads the data keys "id", "body", "title" and "gg". Only "id" selects an action: ids other
     * than "1" and "0", or a missing id, fall through and do nothing.
     */
    void handleData(Map<String, String> data) {

        try {
            String id = data.get("id");
            String text = data.get("body");
            String title = data.get("title");
            String gg = data.get("gg");

            // The emptiness check guards the switch, since switching on a null String would throw.
            if (!TextUtils.isEmpty(id)) {
                switch (id) {
                    case "1":
                        // Id "1" shows an offer notification only when the body is non-empty and
                        // Crm.isCorporateUser returns false for this service.
                        if (!TextUtils.isEmpty(text) && !Crm.isCorporateUser(this)) {

                            // Tapping this notification opens SocNetworkOfferActivity rather than
                            // the main activity.
                            Intent notificationIntent = new Intent(this, SocNetworkOfferActivity.class);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(title)
                                    .setContentText(text);

                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            builder.setContentIntent(contentIntent);

                            Notification notification2 = builder.build();
                            notification2.flags |= Notification.FLAG_AUTO_CANCEL;
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            int id2 = 4;
                            nm.notify(id2, notification2);

                            // After posting, one "Push Notification"/"Recived" event with value 1
                            // goes through the application's default tracker. A failure here is
                            // caught by the outer handler, after the notification is already
                            // shown.
                            Tracker mTracker = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker();
                            Utils.sendStatistic(mTracker, "Push Notification", "Recived", null, 1L);
                        }
                        break;

                    case "0":
                        // Id "0" acts only when the body equals "send", compared
                        // case-insensitively. Any other body is ignored.
                        if ("send".equalsIgnoreCase(text)) {
                            Log.d(TAG, "sendNotif: service notif lg", 5);
                            try {
                                // Its own try/catch keeps a failure in this Log call, given this
                                // service and "n", from reaching the outer handler.
                                Log.sendLogsToAmazon(this, "n");
                            } catch (Exception e1) {
                                Log.e(TAG, "handleData: E123 " + e1.getMessage());
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleData: E " + ex.getMessage());
        }
    }
}
