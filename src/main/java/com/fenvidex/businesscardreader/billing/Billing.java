/*
 * Tracks recognition credits for the signed-in account (a total and a used count) and keeps them
 * in step with an Amazon Cognito dataset through GoogleHelper. A sync runs in two phases. The get
 * phase ("1…") reads total and used, then folds in changes that are pending locally: bought
 * credits, corporate purchases, manual adjustments and locally counted recognitions. It encodes
 * these as letters in a put phase ("2…"), whose success clears the same local sources. Purchases
 * are stored in SharedPreferences and written to a log file uploaded to S3. State is shared
 * through static fields, so a Billing must be constructed before any static getter is used.
 */
package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Constants;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.ZeroActivity;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The first instance built is published through getBillingPtr, but every construction overwrites
 * the static context that all static helpers read.
 */
public class Billing {

    private static final String LOG_TAG = "Billing";

    /**
     * Number of entries Bought scans in skusBiz and skusValues, and the number the constructor
     * copies from skusMultiMode, so it must not exceed those arrays' lengths.
     */
    public static final int skuCount = 5;
    /**
     * Number of entries Bought scans in skusCorp and skusCorpValues when the corporate price page
     * is active.
     */
    public static final int skuCorpCount = 4;
    /**
     * Holds only the first constructed instance; later constructions log an error and leave it
     * unchanged.
     */
    private static Billing  billingPtr = null;

    /**
     * Parallel to skusValues: matching a SKU at index i grants skusValues[i] credits, so index 1
     * adds 200. In multi mode the constructor replaces this array with a copy of skusMultiMode.
     */
    public static String[] skusBiz = {
            "100bizcards.10usd",
            "200bizcards.18usd",
            "500bizcards.35usd",
            "1000bizcards.99usd",
            "5bizcards.test"

    };
    public static String[] skusMultiMode = {
            "100bizcards",
            "200bizcards",
            "500bizcards",
            "1000bizcards",
            "5bizcards.test"
    };
    /**
     * Credit counts, index-aligned with both skusBiz and skusMultiMode.
     */
    public static final int[] skusValues = {100, 200, 500, 1000, 5};
    /**
     * Price details used by Bought for the analytics event; when null, the event is logged without
     * price or currency.
     */
    public static SkuDetails skuDetails = null;

    /**
     * Corporate SKUs, index-aligned with skusCorpValues; used only when Crm.isBillingCorpPricePage
     * is true.
     */
    public static String[] skusCorp = {
            "1000corpcards",
            "2500corpcards",
            "5000corpcards",
            "8000corpcards"
    };
    public static final int[] skusCorpValues = {1000, 2500, 5000, 8000};

    /**
     * Receives the outcome of a sync started by sync(); viewResult calls isSyncSucc once the whole
     * get/put chain ends or fails.
     */
    public interface GetResultSyncListener {
        void isSyncSucc(boolean res);
        void needResync();
    }

    /**
     * Static so that the static helpers (getBuyCount, clearDataOnBuy and the pref readers) can
     * reach SharedPreferences; it stays null until a Billing is constructed.
     */
    private static Context context = null;

    /**
     * Both counts are -1 while unknown, before the first successful sync or after
     * countsToMinusOne; getUsedCount and getTotalCount pass the -1 through in billing type "0".
     */
    private static int usedCount = -1;
    private static int totalCount = -1;
    /**
     * Consecutive sync failures; onFailure uses it to decide between retrying and reporting, and a
     * successful sync resets it.
     */
    private static int failedSyncAtempt = 0;
    /**
     * Added to the total only in billing type "1" (see getTotalCount). It is set by the add-one
     * button in isCanRecognize and reset to 0 whenever isCanRecognize finds credits left.
     */
    private static int extrCredit = 0; /*extra credit granted when the recognitions run out*/
    /**
     * Under billing type "1" the value is also persisted under pref_lst_us, so
     * getLastUsedCountForBilling_1 can return it later. Any exception from the save is swallowed
     * and only the in-memory value changes.
     */
    public static void setUsedCount( int usedCount_ ) {
        usedCount = usedCount_;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_us", usedCount_);
            }catch (Exception exx){}
        }
    }
    /**
     * Same as setUsedCount, but for the total, persisted under pref_lst_tt.
     */
    public static void setTotalCount( int totalCount_ ) {
        totalCount = totalCount_; 
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_tt", totalCount_);
            }catch (Exception exx){}
        }
    }

    /**
     * Pending manual adjustment to the total. It exists only in memory and is not persisted.
     * getTotalCount adds it in billing type "0"; the get phase pushes it as letter 'C', and a
     * successful put with 'C' zeroes it.
     */
    private int countChangeDifference;

    /**
     * Whether the user picked "ask later" in the rate dialog. Load restores it from the
     * "rateLater" pref and Save stores it there.
     */
    boolean rateLatter = false;

    /**
     * Set when the remote total or used value is missing or unparsable, or on first launch. It
     * forces a put ('C') even when no local changes are pending.
     */
    private boolean isNeedChangeCount = false;

    /**
     * Operation code of the running sync. The first character is '1' (get) or '2' (put); for a
     * put, the remaining letters name the local sources to clear after it succeeds.
     */
    private String lastSyncOp = "";
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;
    private GetResultSyncListener getResultSyncListener  = null;
    /**
     * Taken from sync(); every callback casts it to Activity to post work onto the UI thread, so
     * it must be an Activity.
     */
    private Context ctx = null;
    /**
     * True from doSync until viewResult; while true, sync() refuses to start a new chain.
     */
    private boolean inProcceed = false;

    /**
     * Dataset that records from merged datasets are copied into; used only by onDatasetsMerged.
     */
    private Dataset ourDataset;

    /**
     * Drives the get/put chain: each outcome either launches the next doSync or ends the chain
     * through viewResult.
     */
    private class SyncCallBack implements Dataset.SyncCallback {

        /**
         * Reached in both phases. A get computes future counts and launches the put, returning
         * early. A put clears the local sources named by its letters. Only the final step updates
         * totalCount and usedCount and reports success.
         */
        @Override
        public void onSuccess(final Dataset dataset, final List<Record> updatedRecords) {

            int cnt = 0;
            int used = 0;
            Log.d(LOG_TAG, "Synch onSuccess " + lastSyncOp);

            failedSyncAtempt = 0;
            String s;
            String tmpTypOp = "";

            // Any value other than "1", including a missing one, is treated as billing type "0".
            s = dataset.get("type_billing");
            Log.d(LOG_TAG, "Synch onSuccess billing = " + s);
            if (!"1".equalsIgnoreCase(s)) {
                s = "0";
            }
            String old = CrmData.getBillingType();
            if (!s.equalsIgnoreCase(old)) {
                CrmData.setBillingType(s);
            }

            // An empty remote total means the dataset was never written for this account, which
            // leads to the first-launch branch below.
            s = dataset.get("total");
            if (!TextUtils.isEmpty(s)) {
                try {
                    cnt = Integer.parseInt(s);
                    Log.d(LOG_TAG, "Synch onSuccess count = " + cnt);
                } catch(Exception ec) {
                    Log.e(LOG_TAG, "Synch onSuccess error unkn data count = " + s);
                    if (totalCount >= 0) {
                        cnt = totalCount;
                    }
                    isNeedChangeCount = true;
                }

                s = dataset.get("used");
                if (!TextUtils.isEmpty(s)) {
                    try {
                        used = Integer.parseInt(s);
                        Log.d(LOG_TAG, "Synch onSuccess used = " + used);
                    } catch(Exception ec) {
                        Log.e(LOG_TAG, "Synch onSuccess error unkn data used = " + s);
                        if (usedCount >= 0) {
                            used = usedCount;
                        }
                        isNeedChangeCount = true;
                    }
                } else {
                    if (usedCount >= 0) {
                        used = usedCount;
                    }
                    isNeedChangeCount = true;
                }

            } else  { // первый запуск
                Log.d(LOG_TAG, "Synch onSuccess first launch");
                // Legacy path: counts that were stored only in local prefs, as longs, are adopted
                // as the starting remote values.
                if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationTotal")) {
                    Log.i(LOG_TAG, "Synch onSuccess old user without cognito");
                    cnt = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationTotal", 0);

                    used = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationCount", 0);
                    GoogleHelper.getInstance().tmpTypeUser = "active";
                } else {
                    // A new user starts with a total of 10 and 0 used. Any other account without
                    // remote data gets a total of 31 with 31 used, so used equals total and no
                    // credit is left.
                    if (GoogleHelper.getInstance().isNewUser) {
                        Log.d(LOG_TAG, "Synch onSuccess new user (present free recgn)");
                        cnt = 10;
                        GoogleHelper.getInstance().tmpTypeUser = "new";
                    } else {
                        Log.d(LOG_TAG, "Synch onSuccess ch acc to sync");
                        cnt = 31;
                        used = cnt;
                    }
                }
                // The 'F' letter makes the put phase zero the legacy pref counts through
                // clearDataOnShPref. Because tmpTypOp is then non-empty, no extra 'C' is added
                // below.
                isNeedChangeCount = true;
                tmpTypOp = "F";
            }

            // lastSyncOp is never empty here, because doSync always sets it before the dataset is
            // synced.
            String typOp = lastSyncOp.substring(0, 1);
            if (typOp.equalsIgnoreCase("1")) {
                // A purchase log still waiting from an earlier attempt is uploaded again on each
                // get.
                if (!TextUtils.isEmpty(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", ""))) {
                    anazonTransferPurchaseFile( );
                }

                GoogleHelper.getInstance().tmpBuyCount = getBuyCount();
                if (GoogleHelper.getInstance().tmpBuyCount > 0) {
                    // The remote total_buy value is read into tmpAllBuyCount for GoogleHelper; a
                    // missing or unparsable value becomes 0.
                    s = dataset.get("total_buy");
                    Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCount " + GoogleHelper.getInstance().tmpBuyCount);
                    if (TextUtils.isEmpty(s)) {
                        GoogleHelper.getInstance().tmpAllBuyCount=0;
                    } else {
                        try {
                            GoogleHelper.getInstance().tmpAllBuyCount = Integer.parseInt(s);
                        } catch (Exception ec) {
                            GoogleHelper.getInstance().tmpAllBuyCount=0;
                            Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY = " + s);
                        }
                    }
                    tmpTypOp += "B";
                }
                if (getBuyCorpCount() > 0) {
                    // Corporate credits are queued only when the recognizeCorpBuyDone flag for
                    // this email is 1. saveBoughtToShPref writes 0 there, so a fresh corporate
                    // purchase is held back until the flag reads 1.
                    if (Crm.getIntPrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase()) == 1) {
                        GoogleHelper.getInstance().tmpBuyCorpCount = getBuyCorpCount();
                        if (GoogleHelper.getInstance().tmpBuyCorpCount > 0) {
                            s = dataset.get("total_buy_corp");
                            Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCorpCount " + GoogleHelper.getInstance().tmpBuyCorpCount);
                            if (TextUtils.isEmpty(s)) {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                            } else {
                                try {
                                    GoogleHelper.getInstance().tmpAllBuyCorpCount = Integer.parseInt(s);
                                } catch (Exception ec) {
                                    GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                                    Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY_CORP = " + s);
                                }
                            }
                            // 'O' does not change futureCount in the switch below; it only makes
                            // the put phase clear the stored corporate count.
                            tmpTypOp += "O";
                        }
                    }
                }

                int tmpChangeCount = getChangeCount();
                if (tmpChangeCount != 0) {
                    tmpTypOp += "C";
                }

                // Starts from the remote values; the letters below add the pending local deltas on
                // top.
                int futureCount = cnt;
                int futureUsed = used;

                int incRecognize = getIncRcgnFromShPref();
                if (incRecognize > 0) {
                    tmpTypOp += "R";
                }

                // With no pending change, 'C' adds tmpChangeCount (0), so the remote values are
                // written back unchanged. This repairs missing or bad fields.
                if (isNeedChangeCount && TextUtils.isEmpty(tmpTypOp)) {
                    tmpTypOp += "C";
                }

                // Example: remote total 100 and used 40, with 200 bought, a change of 1 and 3
                // local recognitions. The letters are "BCR", giving futureCount 301, futureUsed 43
                // and a next op of "2BCR".
                if (!TextUtils.isEmpty(tmpTypOp)) {
                    for (char ch : tmpTypOp.toCharArray()) {
                        switch (ch) {
                        case 'B':
                            futureCount += GoogleHelper.getInstance().tmpBuyCount;
                            break;
                        case 'C':
                            futureCount += tmpChangeCount;
                            break;
                        case 'R':
                            futureUsed += incRecognize;
                            break;
                        default:
                            break;
                        }
                    }
                }

                // The get phase does not report to the listener. The put's own onSuccess reads
                // total and used again, and those become the in-memory counts.
                if (!TextUtils.isEmpty(tmpTypOp)) {
                    GoogleHelper.getInstance().prepareChCountRecgn(futureCount, futureUsed);
                    launchNextTask("2" + tmpTypOp);
                    return;
                }

            }

            // Letters are cleared only after the put has succeeded, so a failed put leaves every
            // local delta in place to be pushed again later.
            if (typOp.equalsIgnoreCase("2")) {
                for (char ch : lastSyncOp.substring(1,lastSyncOp.length()).toCharArray()) {
                    switch (ch) {
                        case 'F':
                            clearDataOnShPref( );
                            break;
                        case 'B':
                            clearDataOnBuy(false);
                            break;
                        case 'O':
                            clearDataOnBuy(true);
                            break;
                        case 'C':
                            clearDataOnChangeCount( );
                            break;
                        case 'R':
                            zeroIncRcgnToShPref( );
                            break;
                        default:
                            break;
                    }
                }
            }


            // Counts and the success timestamp are applied on the UI thread, together with the
            // listener callback.
            final int finalCnt = cnt;
            final int finalUsed = used;
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {

                    totalCount = finalCnt;
                    usedCount = finalUsed;
                    GlobalVariables.lastTimeSyncSucc = Calendar.getInstance().getTimeInMillis();

                    viewResult("succ", GoogleHelper.statusOperation.OK);
                }
            });
        }

        @Override
        public void onFailure(final DataStorageException dse) {
            Log.e(LOG_TAG, "Synch onFailure " + dse.getMessage());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    failedSyncAtempt++;
                    if (failedSyncAtempt == 2) {
                        GoogleHelper.getInstance().setExpirationToken(0L);
                    }
                    if (failedSyncAtempt > 3) {
                        viewResult(String.format("Failure (attempts = %d)", (failedSyncAtempt-1)), GoogleHelper.statusOperation.ERROR);
                    } else {
                        doSync(lastSyncOp);
                    }
                }
            });
        }

        @Override
        public boolean onConflict(final Dataset dataset,
                                  final List<SyncConflict> conflicts) {
            Log.e(LOG_TAG, "Synch onConflict");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {

                    List<Record> resolvedRecords = new ArrayList<Record>();

                    for (SyncConflict conflict : conflicts) {
                        Log.d(LOG_TAG, String.format(
                                "remote: %s; local: %s",
                                conflict.getRemoteRecord(), conflict.getLocalRecord()));
                        resolvedRecords.add(conflict.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolvedRecords);

                    launchNextTask(lastSyncOp);
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(final Dataset dataset, final String datasetName) {
            Log.e(LOG_TAG, "Synch onDatasetDeleted");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {

                    viewResult("DatasetDeleted", GoogleHelper.statusOperation.ERROR);
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetNames) {
            Log.e(LOG_TAG, "onDatasetsMerged");
            CognitoSyncManager client = AmazonUtil.getSyncManag(context);
            ourDataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            for (final String name : datasetNames) {
                Log.e(LOG_TAG, "Merge syncing merged: " + name);
                Dataset d = client.openOrCreateDataset(name);
                d.synchronize(new Dataset.SyncCallback() {

                    @Override
                    public void onSuccess(Dataset dataset, List<Record> records) {
                        Log.e(LOG_TAG, "Merge joining records");
                        ourDataset.putAll(dataset.getAll());
                        Log.e(LOG_TAG, "Merge deleting merged: " + name);
                        dataset.delete();
                        dataset.synchronize(new Dataset.SyncCallback() {
                            @Override
                            public void onSuccess(Dataset dataset, List<Record> records) {
                                Log.e(LOG_TAG, "Merged dataset deleted");
                                launchNextTask(lastSyncOp);
                            }

                            @Override
                            public boolean onConflict(Dataset dataset, List<SyncConflict> syncConflicts) {
                                Log.e(LOG_TAG, "Merge Unhandled onConflict 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetDeleted(Dataset dataset, String s) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetsMerged(Dataset dataset, List<String> strings) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged 1");
                                return false;
                            }

                            @Override
                            public void onFailure(DataStorageException e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG, "Merge Exception 1");
                            }
                        });
                    }

                    @Override
                    public boolean onConflict(Dataset dataset, List<SyncConflict> syncConflicts) {
                        Log.e(LOG_TAG, "Merge Unhandled onConflict");
                        return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String s) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted");
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> strings) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged");
                        return false;
                    }

                    @Override
                    public void onFailure(DataStorageException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Merge Exception");
                    }
                });
            }
            return true;
        }
    }

    /**
     * Created lazily by doSync and reused for every later sync of this instance.
     */
    private Dataset.SyncCallback syncCallback;

    public void setCountChangeDifference(int countChangeDifference) {
        this.countChangeDifference = countChangeDifference;
    }

    public static Billing getBillingPtr() {
        return billingPtr;
    }

    /**
     * Marks both counts as unknown, so the next getters return -1 until a sync succeeds.
     */
    public static void countsToMinusOne() { usedCount = totalCount = -1;}


    IInAppBillingService mService;

    /**
     * Returns the context from the most recent construction, or null before any.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Records a purchase locally, keyed by the lowercased email. A regular purchase adds to the
     * amount still pending: with 100 pending, buying 200 stores the encoding of 300. A corporate
     * purchase replaces the stored value and resets its done flag to 0. A log line is also
     * appended for a later upload.
     */
    private void saveBoughtToShPref(int count) {
        Log.d(LOG_TAG, "saveBoughtToShPref = " + count, 1);
        boolean bCorpPay = Crm.isBillingCorpPricePage(context);
        String mSlf = bCorpPay?"corp_":"";

        // Nothing is saved for a zero count or when no email is set up.
        if (count == 0 || !GoogleHelper.isEmailInitial() || GoogleHelper.getInstance() == null) {
            Log.e(LOG_TAG, String.format("saveBoughtToShPref %d %s", count, GoogleHelper.isEmailInitial( )), 1);
        } else {
            int beforeBuy = bCorpPay?0:getBuyCount();
            String res = Utils.getEncrStrBought(count+beforeBuy);

            String fileName = "";
            String addToFile = "";
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat jdf = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US);
                // Each log line holds the timestamp, the credit count, a fixed "124" field and the
                // Cognito identity id; new lines are appended to any log data not yet uploaded.
                String crFilePurchase = String.format("%s %d (%s) %s", jdf.format(c.getTime()), count, "124", AmazonUtil.getIdentityId(context));
                String beforeFilePurchase = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "");
                addToFile = String.format("%s%s\n", beforeFilePurchase, crFilePurchase);
                fileName = String.format("%d_%s%s_%s.txt", c.getTimeInMillis(), mSlf, Crm.getTypeCrmFromSet(context), GoogleHelper.getInstance().getEmailAccount().toLowerCase( ).replaceAll("\\W", "_"));
            } catch (Exception ex) {
                Log.e(LOG_TAG, "saveBoughtToShPref error crFilePurchase", 1);
            }
            // If building the log line or name threw, both are written as empty strings, which
            // replaces any pending log data.
            SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
            ed.putString("purchase_file_data", addToFile);
            ed.putString("purchase_file_name", fileName);
            if (bCorpPay) {
                ed.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), res);
                ed.putInt("recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
            } else {
                ed.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), res);
            }
            // commit() writes synchronously, so the pending purchase is on disk before Bought
            // returns.
            ed.commit();
        }
    }

    /**
     * Returns -1 unless billing type is "1" and a total was saved by setTotalCount; an exception
     * while reading also yields -1.
     */
    public static int getLastTotalCountForBilling_1() {
        int count = -1;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                count = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_tt", -1);
            } catch (Exception ex) {

            }
        }
        return count;
    }

    public static int getLastUsedCountForBilling_1() {
        int count = -1;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                count = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_us", -1);
            } catch (Exception ex) {

            }
        }
        return count;
    }

    /**
     * Matches the SKU case-insensitively against the regular or corporate table and saves the
     * matching credit count. It then logs a purchase event to Answers. It returns false without
     * saving anything when no SKU matches.
     */
    public boolean Bought(final String sku) {
        Log.i(LOG_TAG, "Bought = " + sku, 1);
        int skuCnt = Billing.skuCount;
        String[] skuss = Billing.skusBiz;
        int[] skussValues = Billing.skusValues;
        if (Crm.isBillingCorpPricePage(context)) {
            skuCnt = Billing.skuCorpCount;
            skuss = Billing.skusCorp;
            skussValues = Billing.skusCorpValues;
        } else {
            Crm.savePrefsByKey(context, "canshowdlgltcr", true);
        }
        for (int i=0; i< skuCnt; i++) {
            if (sku.equalsIgnoreCase(skuss[i])) {
                saveBoughtToShPref(skussValues[i]);
                if (Billing.skuDetails != null) {
                    try {
                        Log.d(LOG_TAG, String.format("(skuDetails  %s", Billing.skuDetails.toString()), 1);
                        // Divides the micros amount by 1000000 to get the price units passed to
                        // the event; any failure here only loses the analytics event, since the
                        // credits are already saved.
                        BigDecimal bigDecimal = new BigDecimal(Billing.skuDetails.getPriceAmountMicros()/1000000);
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(bigDecimal)
                                .putCurrency(Currency.getInstance(Billing.skuDetails.getPriceCurrencyCode()))
                                .putItemId(skuss[i] )
                                .putSuccess(true));
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, String.format("Bought Answers (%s) error = %s", Billing.skuDetails.toString(), ex.getMessage()), 1);
                    }
                } else {
                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemId(skuss[i])
                            .putSuccess(true));
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Writes the pending purchase log to a fresh file under the app directory and starts an S3
     * upload of it. The prefs are cleared only when the upload completes, so a failed file write
     * or upload leaves them in place for the next get-phase sync to retry.
     */
    public void anazonTransferPurchaseFile( ) {
        Log.d(LOG_TAG, "anazonTransferPurchaseFile", 1);

        String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
        String purchaseData = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "");

        // Incomplete pending data (a name without data, or data without a name) is discarded, not
        // uploaded.
        if (TextUtils.isEmpty(shortFileName) || TextUtils.isEmpty(purchaseData)) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile shortFileName = " + shortFileName, 1);
            Log.e(LOG_TAG, "anazonTransferPurchaseFile purchaseData = " + purchaseData, 1);
            clearShPrefPurchaseFile();
        } else {
            String fn = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;
            final File f;
            try {

                f = new File(fn);
                // An existing file of the same name is deleted first, so the file holds only the
                // current log data despite the append-mode writer.
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                FileWriter writer = new FileWriter(f, true);
                writer.write(purchaseData);
                writer.flush();
                writer.close();
            } catch (IOException ie) {
                Log.e(LOG_TAG, "anazonTransferPurchaseFile error cr file " + ie.getMessage());
                return;
            }

            // doTransfer receives the bucket subdirectory and the absolute file path as one string
            // separated by a space.
            String subdirAndFilePath = String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, f.getAbsolutePath());
            try {
                Log.d(LOG_TAG, "file transfer = " + subdirAndFilePath, 1);
                if (uploadAmazonListener == null) {
                    uploadAmazonListener = new UploadAmazonListener();
                }
                GoogleHelper.getInstance().doTransfer(subdirAndFilePath, uploadAmazonListener, null);
                Log.sendLogsToAmazon(BaseBusinessCardReaderApplication.getAppContext(), "p");
                Log.d(LOG_TAG, "startAmazonTransfer beg succ!", 1);

            } catch (Exception ie) {
                Log.e(LOG_TAG, "startAmazonTransfer error "+ie.getMessage());
            }
        }

    }

    /**
     * Created on first upload and reused for every later upload by this instance.
     */
    private UploadAmazonListener uploadAmazonListener;

    private class UploadAmazonListener implements TransferListener {
        @Override
        public void onError(int id, Exception ex) {
            Log.e(LOG_TAG, "Error during upload purchase: " + id + " " + ex.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(LOG_TAG, "onProgressChanged upload (bytesCurrent) purchase: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        /**
         * On COMPLETED, the file name is read before clearShPrefPurchaseFile blanks it, so the
         * uploaded local copy can then be deleted. Other states are only logged.
         */
        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(LOG_TAG, String.format("onStateChanged purchase %s", newState), 1);
            switch (newState) {
                case COMPLETED:
                    String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
                    clearShPrefPurchaseFile();
                    try {
                        if (TextUtils.isEmpty(shortFileName)) {
                            Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC but shortFileName = " + shortFileName, 1);
                        } else {
                            String fn = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;
                            File f = new File(fn);
                            if (f.exists() ) { f.delete(); }
                        }

                    } catch (Exception ie) {
                        Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC Error = " + ie.getMessage(), 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the shared static context, creates or re-points the GoogleHelper singleton, and routes
     * GoogleHelper results to viewResult. It applies multi-mode SKUs and restores the rate-later
     * flag.
     */
    public Billing(Context localCtx) {
        context = localCtx;
        Log.d(LOG_TAG, "Init", 3);

        if (GoogleHelper.getInstance() == null) {
            new GoogleHelper(localCtx);
            Log.d(LOG_TAG, "googleHelper is null = " + (GoogleHelper.getInstance() == null), 3);
        } else {
            GoogleHelper.getInstance().setContext(localCtx);
        }
        if (billingPtr == null) {
            billingPtr = this;
        } else {
            Log.e(LOG_TAG, "billingPtr() - billingPtr != null", 1);
        }

        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String res, GoogleHelper.statusOperation rs) {
                viewResult(res, rs);
            }
        };

        // In multi mode, skusBiz becomes a copy of the first skuCount multi-mode SKUs, so Bought
        // matches those names instead.
        if (CrmData.isMultiMode()) {
            Billing.skusBiz = null;
            Billing.skusBiz = new String[Billing.skuCount];
            System.arraycopy(Billing.skusMultiMode, 0, Billing.skusBiz,   0, Billing.skuCount) ;
        }

        Load();
    }

    /**
     * Billing type "1" returns the synced value as is. Type "0" adds recognitions counted locally
     * but not yet pushed; for example, 40 synced plus 3 local gives 43. It stays -1 while unknown.
     */
    public long getUsedCount() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return usedCount;
        } else {
            return (usedCount < 0) ? -1 : (usedCount + getIncRcgnFromShPref());
        }
    }

    /**
     * Type "1" adds extrCredit. Type "0" adds pending regular purchases and the manual adjustment;
     * for example, 100 + 200 + 1 gives 301, and it stays -1 while unknown.
     */
    public long getTotalCount() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return totalCount + extrCredit;
        } else {
            return (totalCount == -1) ? totalCount : (totalCount + getBuyCount() + getChangeCount());
        }
    }

    /**
     * Starts a get phase, or returns false without touching the listener when a chain is already
     * running. activityContext must be an Activity, because callbacks cast it.
     */
    public boolean sync( final Context activityContext , GetResultSyncListener g ) {
        if (inProcceed) { return false; }
        ctx = activityContext;
        getResultSyncListener = g;
        doSync( "1S" ); // 1: GET       2+PART:PUT
        return true;
    }

    /**
     * Sets inProcceed and lastSyncOp before delegating, so the retry, conflict and merge callbacks
     * can rerun the same operation through lastSyncOp.
     */
    public void doSync(String typeOperation) {
        Log.i(LOG_TAG, "doSync op = " +typeOperation);
        inProcceed = true;
        lastSyncOp = typeOperation;
        if (syncCallback == null) {
            syncCallback = new SyncCallBack();
        }
        GoogleHelper.getInstance().doSync(typeOperation, syncCallback, ghCallbackListener);
    }



    /**
     * Returns true in debug mode or while used is below total. Otherwise it shows a dialog and
     * returns false, so the caller must not recognize. The dialog text and buttons depend on the
     * total: 15 or less, 0, over 15, or over 30.
     */
    public boolean isCanRecognize(final Context activityContext) {
        if (Utils.isDebugMode(activityContext)) {
            return true;
        }

        long _total = getTotalCount( );
        long _used = getUsedCount( );

        if(_used < _total) {
            // With credits available, any extra credit granted earlier is dropped, so it lasts
            // only until used catches up with total again.
            extrCredit = 0;
            return true;
        }

        Log.d(LOG_TAG, String.format("isCR (%d) = (%d)", getUsedCount(), _total), 5);

        // A total of 15 or less offers a neutral button that adds one credit, except when the
        // total is 0; then only buying or cancelling is offered.
        if(_total <= 15) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);

            alert.setTitle(context.getString(R.string.app_name));
            String msg;
            String addCountButtonText = "" ;
            if (_total == 15) {
                addCountButtonText = context.getString(R.string.billing_add_last_recognition_btn);
                msg = String.format(context.getString(R.string.billing_add_last_recognition_msg), 10,15);
            } else{
                // propose to add one more recognition
                msg = String.format(context.getString(R.string.billing_add_one_recognition_msg), 10);
                addCountButtonText = context.getString(R.string.billing_add_one_recognition_btn);
                if (_total == 0) {
                    msg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg );
                    addCountButtonText = "";
                }
            }
            alert.setMessage(msg);

            alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(activityContext, BillingActivity.class);
                    activityContext.startActivity(intent);
                }
            });
            if (!TextUtils.isEmpty(addCountButtonText)) {
                final long ttl = _total;
                final long usd = _used;
                alert.setNeutralButton(addCountButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Adds one credit in two ways. countChangeDifference is pushed as 'C' on
                        // the next sync and also raises the type "0" total at once. extrCredit
                        // makes the type "1" total exceed used by one; for example, total 12 with
                        // 12 used gives extrCredit 1 and a total of 13.
                        countChangeDifference++;
                        // Resetting the success timestamp to 0 marks the counts as not recently
                        // synced.
                        GlobalVariables.lastTimeSyncSucc = 0;

                        try {
                            Toast.makeText(activityContext, activityContext.getString(R.string.add_one_recogn) , Toast.LENGTH_SHORT).show();
                            extrCredit = (int) (usd - ttl)+1;
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "isCanRecognize; E: " + ex.getMessage());
                        }
                    }
                });
            }
            alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Canceled.
                    dialog.cancel();
                }
            });
            alert.show();
        } else {
            // Above 15 there is no add-one option, only buying or cancelling; above 30 the generic
            // "credits used" message replaces the formatted one.
            if (_total > 15) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
                alert.setTitle(context.getString(R.string.app_name));
                String msg = String.format(context.getResources().getString(R.string.billing_recognition_credits_used_msg), 10, usedCount);
                if (getTotalCount( ) > 30) {
                    msg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
                }
                alert.setMessage(msg);
                alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activityContext, BillingActivity.class);
                        activityContext.startActivity(intent);
                    }
                });
                alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        }

        return false;
    }

    /**
     * Counts one local recognition for the current email. Any value left under the global key is
     * folded into the per-email key, and the global key is then zeroed. For example, global 2 and
     * per-email 5 give per-email 8 and global 0.
     */
    private void saveIncRcgnToShPref() {
        int count = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd",0);
        int cnt_acc = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase() , 0);

        SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        count += cnt_acc + 1;
        ed.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), count);
        if (count != 0) {
            ed.putInt("recognizeIterationAdd",0);
        }
        ed.commit();
    }

    /**
     * Called after a put containing 'R' succeeds, because the local recognitions are now included
     * in the remote used value.
     */
    private void zeroIncRcgnToShPref() {
        SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        ed.putInt("recognizeIterationAdd",0);
        ed.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        ed.commit();
    }

    /**
     * Sums the global and per-email counters; getUsedCount and the get phase both rely on this
     * total.
     */
    private int getIncRcgnFromShPref() {
        int count = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd",0);
        int cnt_acc = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd"+GoogleHelper.getInstance().getEmailAccount().toLowerCase(),0);
        return count + cnt_acc;
    }

    /**
     * Counted only locally; the next get-phase sync pushes it as 'R'.
     */
    public void increaseRecognizeIterration() {
        //this operation save to shared pref
        saveIncRcgnToShPref();
    }

    /**
     * Shows the rate prompt when the saved-card count is exactly 3, or, after "ask later", at 13,
     * 23 and so on. It returns true when no prompt is shown and false when one is. Each button
     * calls dialog.cancel(), which fires the cancel listener, so any choice or dismissal finishes
     * the activity.
     */
    public boolean chechRateRecognizeIterration(final Activity activity) {
        int count =  Crm.getIntPrefsByKey(activity, "countsuccsaved");

        if(count == 3 || (rateLatter && count%10==3)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(context.getString(R.string.billing_rate_title));
            alert.setMessage(context.getString(R.string.billing_rate_msg));

            alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Yes!
                    Log.d(LOG_TAG,"Rate Business Card - Yes",5);
                    Utils.RateApp(activity, "");
                    rateLatter = false;
                    Save();
                    rate_it_statistic(activity, "Yes Rate It");
                    dialog.cancel();
                }
            });

            alert.setNeutralButton(context.getString(R.string.ask_later), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Ask Later!
                    Log.d(LOG_TAG,"Rate Business Card - Ask later",5);
                    rateLatter = true;
                    Save();
                    rate_it_statistic(activity, "Ask Later Rate It");
                    dialog.cancel();
                }
            });

            alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Canceled.
                    Log.d(LOG_TAG,"Rate Business Card - No",5);
                    rateLatter = false;
                    Save();
                    rate_it_statistic(activity, "No Rate It");
                    dialog.cancel();
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    activity.finish();
                }
            });

            alert.show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sends the statistic only when ctx is a ZeroActivity; otherwise the cast fails and the
     * exception is swallowed, so nothing is sent.
     */
    private void rate_it_statistic(Context ctx, String lbl)
    {
        try {
            Utils.sendStatistic(((ZeroActivity)ctx).mTracker, "Rate It Ask", lbl, null, 1L);
        } catch (Exception er) {
            // empty
        }
    }

    private void Load() {
        SharedPreferences preferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        rateLatter = preferences.getBoolean("rateLater",false);
    }

    /**
     * Persists rateLatter synchronously so the next Load sees the choice.
     */
    private void Save() {
        SharedPreferences preferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("rateLater",rateLatter);
        ed.commit();
    }

    /**
     * Ends a sync chain. For a non-OK result, a toast is shown only when the last recognize click
     * was under 10000 ms ago. It then clears inProcceed and notifies the listener; any exception
     * from the listener, including a null listener, is only logged.
     */
    public void viewResult(String res, GoogleHelper.statusOperation rs)  {
        Log.i(LOG_TAG, String.format("viewResult  res = %s   status = %s",res, rs));
        if (rs != GoogleHelper.statusOperation.OK) {//not SUCC
            long lastClick = Crm.getLongPrefsByKey(context, "tm_last_rcgn_click");
            if (Calendar.getInstance().getTimeInMillis() - 10000 < lastClick ) {//if last click < 10 sec
                Toast.makeText((Activity)ctx, res, Toast.LENGTH_LONG).show();
            }
        }
        inProcceed = false;
        try {
            getResultSyncListener.isSyncSucc( rs == GoogleHelper.statusOperation.OK);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Return value  Error = %s", e.getMessage()));
        }
    }

    /**
     * Posts the next doSync onto the UI thread, whichever thread the sync callback ran on.
     */
    private void launchNextTask(final String task) {
        Log.i(LOG_TAG, "launchNextTask task: " + task);
        final String ts = task;
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                doSync(ts);
            }
        });
    }



    /**
     * Returns the regular credits bought but not yet synced for the current email, or 0 when none
     * are stored. If decoding throws, the stored value is overwritten through clearDataOnBuy and 0
     * is returned.
     */
    public static int getBuyCount(  ) {
        int count = 0;
        try {
            String encr = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(),"");
            if (TextUtils.isEmpty(encr)) {
                return 0;
            } else {
                count = Utils.getDecrStrBought(encr);
            }
        } catch (Exception ec) {
            count = 0;
            clearDataOnBuy(false);
            Log.e(LOG_TAG, "getBuyCount err = "+ec.getMessage());
        }
        if (count != 0) {
            Log.i(LOG_TAG, "getBuyCount = " + count);
        }
        return count;
    }

    /**
     * Same as getBuyCount, but for the corporate key, which is cleared with clearDataOnBuy(true).
     */
    public static int getBuyCorpCount() {
        int count = 0;
        try {
            String encr = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(),"");
            if (TextUtils.isEmpty(encr)) {
                return 0;
            } else {
                count = Utils.getDecrStrBought(encr);
            }
        } catch (Exception ec) {
            count = 0;
            clearDataOnBuy(true);
            Log.e(LOG_TAG, "getBuyCorpCount err = "+ec.getMessage());
        }
        if (count != 0) {
            Log.i(LOG_TAG, "getBuyCorpCount = " + count);
        }
        return count;
    }



    /**
     * Overwrites the stored count with Utils.randomEncrypt(22) rather than removing the key;
     * cleaCorp chooses the corporate or the regular key for the current email.
     */
    public static void clearDataOnBuy(boolean cleaCorp) {
        Log.i(LOG_TAG, "clearDataOnBuy");
        SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (cleaCorp) {
            ed.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        } else {
            ed.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        }
        ed.commit();
    }

    /**
     * Zeroes the legacy counts but keeps the keys, so a later first-launch check still takes the
     * legacy path and reads 0 and 0.
     */
    private void clearDataOnShPref( ) {
        Log.i(LOG_TAG, "clearDataOnShPref");
        SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationTotal")) {
            ed.putLong("recognizeIterationTotal", 0);
        }
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationCount")) {
            ed.putLong("recognizeIterationCount", 0);
        }
        ed.commit();
    }

    /**
     * Returns the in-memory adjustment only; it resets to 0 for each new Billing instance.
     */
    private int getChangeCount() {
        return countChangeDifference;
    }

    private void clearDataOnChangeCount() {
        countChangeDifference = 0;
    }

    /**
     * Blanks both purchase-file prefs, so the next get phase has nothing to upload.
     */
    private void clearShPrefPurchaseFile( ) {
        SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        ed.putString("purchase_file_data", "");
        ed.putString("purchase_file_name", "");
        ed.commit();
    }


}
