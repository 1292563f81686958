/*
 * Runs one test through the app's system entry points in sequence, all sharing one app state.
 * Served settings and a stored credit record come first, then the main screen starts. The test
 * checks that the gift alarm is armed, fires it, runs the service it starts and checks the
 * notification, the credit count and the next alarm. It cancels the alarm and expects the boot
 * broadcast to re-arm it, then delivers a push message, an install referrer and a package-replaced
 * broadcast, checking each one's effect. The helpers servedSettings, cognitoRecord and startMain
 * come from AppJobs.
 */
package com.fenvidex.businesscardreader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.receivers.AlarmBroadcastReceiver;
import com.fenvidex.businesscardreader.receivers.FirebaseMessagService;
import com.fenvidex.businesscardreader.receivers.NotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the system starts: J32 the daily gift alarm armed from the settings' "present" offer, its
 * receiver and NotificationService (notification, free credits) and the boot receiver re-arming it;
 * J31 a push message's notification opening the main screen; J33 an install referrer carrying a
 * corporate key (not checked by the server, so not taken); J34 the upgrade receiver's statistic.
 */
public class ReceiversTest extends AppJobs {

    @Test
    public void giftAlarmPushReferrerAndUpgrade() throws Exception {
        // Two offer variants are served; the later count check of 2 matches the active one with
        // cnt 2.
        servedSettings("\"present\": { \"active\": false, \"time\": 10, \"cnt\": 1 }", "\"present\": { \"active\": true, \"time\": 10, \"cnt\": 2 }");
        cognitoRecord(email, "total", "31", "used", "31", "type_billing", "0");
        startMain(false);
        // Waits until the stored total of 31 has reached billing, so the launch work is done
        // before the alarm is read.
        waitUntil("credit sync", () -> Billing.getBillingPtr().getTotalCount() == 31);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled; its PendingIntent's saved intent names the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

        shadowOf(am).fireAlarm(alarm);
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        // The service the receiver asked for is created and given one start command by hand.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The gift notification is posted under id 5, and tapping it opens the main screen.
        Notification gift = shadowOf(nm).getNotification(5);
        assertEquals(MainBaseCrmActivity.class.getName(),
                shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, Utils.getHalyavaCount(app));
        // After the service runs, the next alarm must lie more than an hour (3600_000 ms) ahead.
        assertTrue("re-armed for tomorrow", shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 3600_000L);

        // The alarm is cancelled first, so the alarm found after the boot broadcast must have been
        // set by the boot receiver.
        am.cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(AlarmBroadcastReceiver.class.getName(),
                shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        Bundle push = new Bundle();
        // RemoteMessage reads these gcm.notification keys as the notification's title and body.
        push.putString("gcm.notification.title", "Business Card Reader");
        push.putString("gcm.notification.body", "New CRMs supported");
        // onMessageReceived is called directly on a created service instead of through the
        // messaging library.
        Robolectric.buildService(FirebaseMessagService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Notification n = shadowOf(nm).getNotification(4);
        assertEquals("New CRMs supported", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainBaseCrmActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "CORPKEY#ABCD1234EFGH5678"));
        idle();
        // The referrer is stored verbatim, yet the user must not become corporate.
        assertEquals("CORPKEY#ABCD1234EFGH5678", Crm.getPrefsByKey(app, "inst_res_ref"));
        assertFalse(Crm.isCorporateUser(app));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        // The tracker's sent hits are parameter maps; "&ec" and "&ea" are the event category and
        // action, and one hit must carry the update pair.
        assertTrue(((BaseBusinessCardReaderApplication) app).getDefaultTracker().getSentHits().stream()
                .anyMatch(h -> "Update App".equals(h.get("&ec")) && "Updating App".equals(h.get("&ea"))));
    }
}
