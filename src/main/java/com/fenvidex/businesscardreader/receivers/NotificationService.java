/*
 * A started service that decides whether to post a reminder notification, then calls
 * Utils.procesingPresent with false. onStartCommand needs three things: the preference flag on,
 * Utils.showNotificationToday returning false, and a non-empty parameter 0 from
 * Utils.getHalyavaParam. It then reads total and used counts from Billing. When the total is
 * negative, it falls back to stored or GoogleHelper values. When fewer than 5 remain, sendNotif
 * picks a title, posts notification id 5, and records the show day and count through Utils.
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.util.Calendar;
import java.util.Random;

/**
 * Notification Service
 */
public class NotificationService extends Service {

    private static final String TAG = "NotificationService";
    private static final int NOTIF_ID = 5;
    NotificationManager nm;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate", 10);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // The flag defaults to true when the preference key has not been stored.
            boolean bReceiveNotifParam = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_get_gift_notif_key), true);
            if (bReceiveNotifParam && !Utils.showNotificationToday(this) && !TextUtils.isEmpty(Utils.getHalyavaParam(this, 0))) {
                try {
                    long totalCount = Billing.getBillingPtr().getTotalCount();
                    long usedCount = Billing.getBillingPtr().getUsedCount();
                    Log.d(TAG, String.format("onStartCommand : total - %d; used  - %d", totalCount, usedCount), 5);
                    // A negative total is treated as unknown. Billing type "1" takes the last
                    // stored counts from Billing. Any other type asks GoogleHelper for "total" and
                    // "used", each parsed with -1 as the default. Without a GoogleHelper instance,
                    // both counts stay as Billing returned them.
                    if (totalCount < 0) {
                        String billingT = CrmData.getBillingType();
                        if ("1".equalsIgnoreCase(billingT)) {
                            totalCount = Billing.getBillingPtr().getLastTotalCountForBilling_1();
                            usedCount = Billing.getBillingPtr().getLastUsedCountForBilling_1();
                        } else {
                            if (GoogleHelper.getInstance() != null) {
                                totalCount = Utils.strToInt(GoogleHelper.getInstance().getDataFromCognitoDB("total"), -1);
                                usedCount = Utils.strToInt(GoogleHelper.getInstance().getDataFromCognitoDB("used"), -1);
                            }
                        }
                        Log.d(TAG, String.format("onStartCommand data from bill: %s; total - %d; used  - %d", billingT, totalCount, usedCount), 5);
                    }

                    // A total that is still negative skips the notification. Otherwise the
                    // notification fires when total minus used is below 5. For example, total 20
                    // and used 16 leaves 4 and posts, while used 15 leaves 5 and does not.
                    if (totalCount >= 0) {
                        if (totalCount - usedCount < 5) {
                            Log.d(TAG, String.format("onStartCommand send notif: total - %d; used  - %d", totalCount, usedCount), 5);
                            sendNotif();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onStartCommand E0: " + ex.getMessage());
                }
            } else {
                Log.d(TAG, "onStartCommand dont send notif", 5);
            }

            // Runs whether or not a notification was sent, unless the preference or Utils checks
            // above throw.
            Utils.procesingPresent(this, false);

        } catch (Exception ex) {
            Log.e(TAG, "onStartCommand E " + ex.getMessage());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    void sendNotif() {
        Log.d(TAG, "sendNotif", 10);

        String titleToSend = "";

        try {
            // The title resource may hold several titles separated by "#". A single title is used
            // as is; otherwise one is chosen at random.
            String titles = getString(R.string.notification_halyava_title);
            String[] arrTitles = titles.split("#");
            if (arrTitles.length == 1) {
                titleToSend = arrTitles[0];
            } else {
                // The generator is seeded with the current millisecond within the second, 0 to
                // 999. nextInt(length) returns an index from 0 to length-1.
                int millisecond = (int) (Calendar.getInstance().getTimeInMillis() % 1000);
                Random rand = new Random(millisecond);
                int n = rand.nextInt(arrTitles.length);
                if (n < arrTitles.length) {
                    titleToSend = arrTitles[n];
                }
            }
        } catch (Exception e1) {
            Log.e(TAG, "sendNotif E " + e1.getMessage());
        }

        // An empty title, from the resource or after the exception above, means nothing is posted
        // or recorded.
        if (!TextUtils.isEmpty(titleToSend)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(titleToSend)
                    .setContentText(String.format(getString(R.string.notification_halyava_text), Utils.getHalyavaParam(this, 2)));

            Intent notificationIntent = new Intent(this, MainBaseCrmActivity.class);

            // Tapping opens MainBaseCrmActivity. Request code 0 with FLAG_CANCEL_CURRENT replaces
            // any earlier pending intent for that same activity intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);

            Notification notification2 = builder.build();
            notification2.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 5 differs from the id 4 used by FirebaseMessagService, so this notification and
            // push notifications do not replace each other.
            int id2 = NOTIF_ID;
            nm.notify(id2, notification2);

            Log.d(TAG, "sendNotif sh pr");

            Utils.saveHalyavaShowDay(this);

            // Parameter 2 is parsed as an int. A non-numeric value throws into onStartCommand's
            // inner catch after the notification is already shown and the day saved.
            Utils.saveHalyavaCount(this, Integer.parseInt(Utils.getHalyavaParam(this, 2)));
        } else {
            Log.e(TAG, "sendNotif ERROR Empty title");
        }

    }
}
