/*
 * Runs card recognition on a worker thread inside a started service. start() packs an image URI
 * and a PendingIntent into the start intent, and onStartCommand hands both to recognize() on a new
 * thread. recognize() reports the outcome by sending that PendingIntent with a result code and
 * extras. While the engine runs, progress percentages go out as broadcasts limited to this
 * package. A new start, the stop broadcast or onDestroy interrupts the current worker, and the
 * progress listener then returns false.
 */
package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.abbyy.mobile.ocr4.BusinessCardRecognizer;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Recognises a card image with the partner's OCR engine on a background thread. Progress goes out as
 * the RECOGNITION_PROGRESS broadcast; the result XML (or the error under THROWABLE_PROXY) is sent
 * back through the caller's PendingIntent.
 */
public class RecognitionService extends Service {
    private static final String TAG = "RecognitionService";
    private static final String PREFIX = "com.fenvidex.businesscardreader.abbyy.ocr4.";
    public static final String ACTION_RECOGNITION_PROGRESS = PREFIX + "action.RECOGNITION_PROGRESS";
    public static final String ACTION_STOP_RECOGNITION = PREFIX + "action.STOP_RECOGNITION";
    public static final String EXTRA_RECOGNITION_PROGRESS = PREFIX + "RECOGNITION_PROGRESS";
    public static final String EXTRA_RECOGNITION_RESULT = PREFIX + "RECOGNITION_RESULT";
    public static final String EXTRA_THROWABLE_PROXY = PREFIX + "THROWABLE_PROXY";
    private static final String EXTRA_IMAGE_URI = PREFIX + "IMAGE_URI";
    private static final String EXTRA_PENDING_RESULT = PREFIX + "PENDING_RESULT";

    /**
     * Thread for the latest request, or null. Each new start interrupts it and replaces it.
     */
    private Thread worker;
    private BroadcastReceiver stopReceiver;

    public static void start(Context context, Uri imageUri, PendingIntent pendingResult) {
        context.startService(new Intent(context, RecognitionService.class)
                .putExtra(EXTRA_IMAGE_URI, imageUri)
                .putExtra(EXTRA_PENDING_RESULT, pendingResult));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, RecognitionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets other components cancel by broadcasting ACTION_STOP_RECOGNITION instead of calling
        // stop(). It stays registered until onDestroy.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "STOP_RECOGNITION");
                stopWorker();
                stopSelf();
            }
        };
        registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP_RECOGNITION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With no intent there is no image or PendingIntent to read, so only this start id is
        // released.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Only the newest request is worked on. An older worker that still finishes calls stopSelf
        // with its older id, which does not stop the service while a newer start id exists.
        stopWorker();
        final Uri imageUri = intent.getParcelableExtra(EXTRA_IMAGE_URI);
        final PendingIntent pendingResult = intent.getParcelableExtra(EXTRA_PENDING_RESULT);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // startId is passed along so the worker releases exactly its own start when done.
                recognize(imageUri, pendingResult, startId);
            }
        }, TAG);
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * interrupt() only flags the thread, and the progress listener notices the flag on its next
     * call. The reference is dropped at once so a new worker can be assigned before the old one
     * ends.
     */
    private void stopWorker() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void recognize(Uri imageUri, PendingIntent pendingResult, int startId) {
        Intent result = new Intent();
        int code;
        try {
            String[] app = partnerApp();
            // Publishes the partner name for other code to read. It is empty when the preference
            // JSON fails to parse.
            GlobalVariables.lastAbbyApp = app[0];
            // The stored value is a comma-separated list: "English,German" becomes two entries for
            // the engine.
            String languages = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));
            File image = new File(Utils.uriImgToPath(this, imageUri));
            Log.d(TAG, "recognize " + image + " languages " + languages);
            String xml = new BusinessCardRecognizer(app[0], app[1]).recognize(image, languages.split(","),
                    new BusinessCardRecognizer.ProgressListener() {
                        @Override
                        public boolean onProgress(int percent) {
                            // setPackage keeps the progress broadcast inside this app.
                            sendBroadcast(new Intent(ACTION_RECOGNITION_PROGRESS).setPackage(getPackageName())
                                    .putExtra(EXTRA_RECOGNITION_PROGRESS, percent));
                            // Returns false once this thread has been interrupted, telling the
                            // recognizer to stop.
                            return !Thread.currentThread().isInterrupted();
                        }
                    });
            result.putExtra(EXTRA_RECOGNITION_RESULT, xml);
            code = Activity.RESULT_OK;
        } catch (InterruptedException e) {
            Log.d(TAG, "recognize stopped");
            // A cancelled run sends no result and does not call stopSelf. Whatever interrupted it
            // (a new start, the stop receiver or onDestroy) controls the service's lifetime.
            return;
        } catch (Exception e) {
            Log.e(TAG, "recognize E: " + e.getMessage());
            // The exception goes in as a Serializable extra. RESULT_FIRST_USER tells the receiver
            // to look there instead of for the XML.
            result.putExtra(EXTRA_THROWABLE_PROXY, e);
            code = Activity.RESULT_FIRST_USER;
        }
        try {
            pendingResult.send(this, code, result);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged, and the service still releases its start
            // below.
            Log.e(TAG, "send result E: " + e.getMessage());
        }
        // stopSelf(int) stops the service only if no later start has arrived since this startId.
        stopSelf(startId);
    }

    /** Partner application name and password from pref "part_set1" (top level, or its "ocr" section). */
    private String[] partnerApp() {
        try {
            JSONObject jo = new JSONObject(Crm.getPrefsByKey(this, "part_set1"));
            // The keys may be at the top level or nested under "ocr". The nested object is used
            // only when the top level has no "name".
            if (!jo.has("name") && jo.has("ocr"))
                jo = jo.getJSONObject("ocr");
            // optString yields "" for absent keys, so the array always has two entries, the second
            // taken from "id".
            return new String[]{jo.optString("name"), jo.optString("id")};
        } catch (JSONException e) {
            // A parse failure returns two empty strings, so the recognizer is then built with
            // empty values.
            return new String[]{"", ""};
        }
    }
}
