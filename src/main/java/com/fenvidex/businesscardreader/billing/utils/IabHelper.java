/*
 * Drives the Google Play billing service for one-time products. startSetup binds the service and
 * stores the binder in mService, which later calls need: without it launchPurchaseFlow reports
 * billing unavailable, and queryInventory and consumeAsync fail with IllegalStateException. A
 * purchase runs in two halves: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult takes them back once and checks the returned data. queryInventory pages
 * through owned purchases, then fetches SKU details. The async variants run on their own thread
 * and post results to the main thread through mHandler. Purchase data is checked by verifyPurchase
 * against mSignatureBase64.
 */
package com.fenvidex.businesscardreader.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.fenvidex.businesscardreader.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3) for one-time ("inapp") products: binds the billing
 * service, queries owned purchases and SKU details, runs the purchase flow and consumes purchases.
 * Purchase data is accepted only when its signature verifies with the app's public key.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";

    /**
     * Billing API version sent with every service call, including the isBillingSupported check in
     * setup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // codes of this helper (not sent by the service)
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * VERIFICATION_FAILED is the one failure in handleActivityResult that still hands the parsed
     * Purchase to the listener.
     */
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    // bundle keys of the billing service
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Set by getPurchases when more owned items remain; queryInventory keeps requesting pages
     * until it is absent or empty.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Application context rather than the caller's context, so the helper does not keep an
     * activity alive; dispose sets it to null.
     */
    private Context mContext;
    /**
     * Base64 X.509 RSA public key; when it is empty, verifyPurchase rejects every purchase.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * Tied to the main looper, so results posted from the worker threads reach listeners on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose; each method
     * that calls the service checks it first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // purchase flow in progress
    private int mRequestCode;
    /**
     * Paired with mRequestCode: both are set just before the buy intent starts, and the listener
     * is cleared when handleActivityResult takes it. Only one purchase flow is tracked, so a
     * second launch overwrites the first.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Only stores the context and key; nothing is bound until startSetup.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(LOG_TAG, msg);
    }

    /** Binds the billing service; the listener gets the result once the service answered. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection is kept so dispose can unbind it; the setup listener is called from
        // onServiceConnected, except when binding fails at once.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls see null and report that billing is not set up until
                // onServiceConnected runs again, which then calls the setup listener again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Only support for inapp items is checked; a non-zero answer leaves mService
                    // set but reports that code to the listener as a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        result = new IabResult(response, "Setup successful.");
                    else
                        result = new IabResult(response, "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service can be bound; the listener is then
        // told at once on the calling thread, and mServiceConn is cleared so dispose does not
        // unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null)
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper is not usable afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // Guarded because setup may never have run or may have failed to bind; afterwards mService
        // is null, so later calls report that billing is not set up.
        if (mServiceConn != null && mContext != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mContext = null;
    }

    /**
     * Asks the service for a buy intent for the sku and starts it for a result; the outcome arrives
     * through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        logDebug("Constructing buy intent for " + sku);
        // Failures are reported through the listener rather than thrown, so the listener is used
        // on every path and must not be null.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            // Bundle.getInt returns 0, which is OK, when the key is missing.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(LOG_TAG, "Unable to buy item, response " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent is sent so handleActivityResult can match the request code;
            // the catch blocks below clear the listener again.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome arrives in act's onActivityResult, which has to forward it to
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, "SendIntentException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            // The listener is cleared before being called directly, so a later result with this
            // request code is ignored by handleActivityResult.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "RemoteException while launching purchase flow for sku " + sku);
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase flow started by launchPurchaseFlow. Returns false when the
     * request code is not the one of the purchase flow (the caller handles it then).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener check makes each flow answer once: a repeated or late result with the same
        // code returns false once the first result has been handled.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a listener that starts a new purchase flow does not
        // have its new listener wiped out.
        mPurchaseListener = null;

        if (data == null) {
            Log.e(LOG_TAG, "Null data in purchase result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as OK, leaving resultCode alone to decide.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Result table: RESULT_OK with code 0 needs data and signature; RESULT_OK with another
        // code passes that code on; RESULT_CANCELED becomes USER_CANCELED (1); any other
        // resultCode becomes ERROR (6).
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                Log.e(LOG_TAG, "Purchase data or signature missing in purchase result.");
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification so the verification failure can name the sku and hand
                // over the purchase.
                purchase = new Purchase(purchaseData);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to parse purchase data: " + e.getMessage());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                Log.e(LOG_TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unknown purchase response " + resultCode), null);
        }
        return true;
    }

    /**
     * Reads the owned purchases (with a valid signature) and, when querySkuDetails, the details of
     * the owned SKUs and of moreSkus. Runs on the calling thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws Exception {
        // This method throws rather than using a listener, because the caller gets the inventory
        // or the exception directly.
        if (mService == null)
            throw new IllegalStateException("In-app billing is not set up.");

        Inventory inv = new Inventory();
        String packageName = mContext.getPackageName();

        // Null for the first page. Example: sending null returns page A with token t, sending t
        // returns page B with no token, and the loop stops.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new Exception("Error refreshing inventory (querying owned items), response " + response);

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                // A missing or shorter signature list gives a null signature, which verifyPurchase
                // rejects, so that purchase is logged and left out.
                String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
                // Malformed purchase data throws JSONException out of queryInventory; a later
                // purchase with the same sku replaces an earlier one in the map.
                Purchase purchase = new Purchase(purchaseData);
                if (verifyPurchase(purchaseData, signature))
                    inv.purchaseMap.put(purchase.getSku(), purchase);
                else
                    Log.e(LOG_TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
            }
            // getString gives null when there is no token, and TextUtils.isEmpty treats null as
            // empty, ending the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        if (querySkuDetails) {
            // Owned SKUs come first, then each entry of moreSkus not already listed, so every sku
            // is requested once, e.g. owned [a] with moreSkus [a, b] gives [a, b].
            ArrayList<String> skus = new ArrayList<>(inv.purchaseMap.keySet());
            if (moreSkus != null) {
                for (String sku : moreSkus)
                    if (!skus.contains(sku))
                        skus.add(sku);
            }
            // With no owned items and no extra SKUs, no details request is made and skuMap stays
            // empty.
            if (!skus.isEmpty()) {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
                int response = skuDetails.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new Exception("Error refreshing inventory (querying prices of items), response " + response);
                ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (detailsList != null) {
                    for (String json : detailsList) {
                        SkuDetails d = new SkuDetails(json);
                        // Entries are keyed by their own productId, so a sku the service returns
                        // no details for is simply absent from skuMap.
                        inv.skuMap.put(d.getSku(), d);
                    }
                }
            }
        }
        return inv;
    }

    /** queryInventory(true, null) on a background thread; the listener is called on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The query blocks on service calls, so it runs on its own thread. Any exception,
        // including billing not set up, becomes an ERROR result with a null inventory.
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = null;
                IabResult result;
                try {
                    inv = queryInventory(true, null);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "queryInventoryAsync E: " + e.getMessage());
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage());
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                // Posted on success and on failure alike, so the listener gets one call per query.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }, "iab-query").start();
    }

    /** Consumes the purchase on a background thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Checked on the worker thread; this check and the token check reach the
                    // listener as ERROR (6) with the exception's message.
                    if (mService == null)
                        throw new IllegalStateException("In-app billing is not set up.");
                    if (TextUtils.isEmpty(purchase.token))
                        throw new IllegalStateException("No purchase token for sku " + purchase.getSku());
                    // The token is the purchaseToken field that Purchase read from the purchase
                    // data.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.token);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                    else
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
                }
                final IabResult fResult = result;
                // The same Purchase object is handed back with the result, whatever the outcome.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** True when the signature is a valid SHA1withRSA signature of purchaseData by the app's key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // Any empty input gives false at once, without any key or signature work.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature))
            return false;
        try {
            // The key is decoded on every call; a bad key, bad base64 or bad signature ends in the
            // catch and gives false, never an exception to the caller.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "verifyPurchase E: " + e.getMessage());
            return false;
        }
    }
}
